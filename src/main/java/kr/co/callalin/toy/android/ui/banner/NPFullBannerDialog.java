/*
 * newInstance builds a themed dialog, and setBannerInfoList writes the banner list as JSON into
 * the same arguments bundle, so it must be called before the dialog is shown. createView parses
 * that list, inflates one view and binds the banner at bannerIndex. The close button either
 * advances the index and rebinds the same view, or ends through onBackPressed, which leaves
 * dismissal to NXBannerManager. bannerIndex lives only in the field, so a new instance starts at
 * the first banner.
 */
package kr.co.callalin.toy.android.ui.banner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.auth.result.model.NXToyBanner;
import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * Shows the starting banners one at a time: the image, an install button when the banner has a
 * button text, and "don't show today". Closing a banner moves to the next one; closing the last one,
 * or Back, closes the dialog. Clicks go to NXBannerManager.
 */
public class NPFullBannerDialog extends NPDialogBase {
    private static final String KEY_BANNER_LIST = "bannerList";
    private List<NXToyBanner> bannerList;
    private int bannerIndex;

    public static NPFullBannerDialog newInstance(Activity activity) {
        NPFullBannerDialog dialog = new NPFullBannerDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Kept in the arguments as JSON, so the list survives the dialog's re-creation.
     */
    public void setBannerInfoList(List<NXToyBanner> bannerInfoList) {
        // getArguments is the bundle that newInstance set; without it getArguments returns null
        // and this call throws NullPointerException.
        getArguments().putString(KEY_BANNER_LIST, NXJsonUtil.toJsonString(bannerInfoList));
    }

    @Override
    public View createView() {
        // An empty list passes here but makes bindBanner's get(0) throw IndexOutOfBoundsException.
        bannerList = NXJsonUtil.fromObject(getArguments().getString(KEY_BANNER_LIST), new TypeToken<List<NXToyBanner>>() {
        }.getType());

        View bannerView = View.inflate(applicationContext, R.layout.nxp_full_banner_view, null);
        bindBanner(bannerView);
        return bannerView;
    }

    private void bindBanner(final View bannerView) {
        // bannerIndex stays in range because the close button only advances it while a next banner
        // exists.
        final NXToyBanner banner = bannerList.get(bannerIndex);
        ToyLog.d("show banner : " + banner.sn);

        ImageView imageView = (ImageView) bannerView.findViewById(R.id.full_banner_image);
        // Initialises the shared ImageLoader with default settings only when nothing has done so
        // yet, since it must be initialised before displayImage.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(applicationContext));
        }
        ImageLoader.getInstance().displayImage(banner.imgURL, imageView);
        imageView.setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                // Image and button clicks differ only in the request code, REQ_BANNER_CLICK_IMG
                // here and REQ_BANNER_CLICK_BTN below, which tells NXBannerManager which one was
                // hit.
                NXBannerManager.getInstance(applicationContext).clickBanner(getActivity(), NPFullBannerDialog.this, banner, NXBannerManager.REQ_BANNER_CLICK_IMG);
            }
        });

        Button installButton = (Button) bannerView.findViewById(R.id.full_banner_button);
        installButton.setVisibility(NXStringUtil.isNull(banner.buttonText) ? View.GONE : View.VISIBLE);
        // The text is set even when the button is hidden.
        installButton.setText(banner.buttonText);
        installButton.setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                NXBannerManager.getInstance(applicationContext).clickBanner(getActivity(), NPFullBannerDialog.this, banner, NXBannerManager.REQ_BANNER_CLICK_BTN);
            }
        });

        final CheckBox notTodayCheckBox = (CheckBox) bannerView.findViewById(R.id.full_banner_not_today);
        // The same checkbox serves every banner, so it is cleared on each bind; otherwise a tick
        // would carry over to the next banner.
        notTodayCheckBox.setChecked(false);
        // Each bind replaces the three listeners, so every click acts on the banner now shown.
        bannerView.findViewById(R.id.closeBtn).setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                if (notTodayCheckBox.isChecked()) {
                    // Stores today's date, formatted yyyyMMdd, against the banner's sn.
                    NXBannerManager.getInstance(applicationContext).setNotShowDateForBanner(banner.sn, NXDateUtil.getCurrentTimeFormat("yyyyMMdd"));
                }
                // With three banners, closing at index 0 and then 1 moves to 1 and 2; at 2 the
                // test 3 < 3 fails and the dialog ends.
                if (bannerIndex + 1 < bannerList.size()) {
                    bannerIndex++;
                    bindBanner(bannerView);
                } else {
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        NXBannerManager.getInstance(applicationContext).dismissBannerDialog(getDialog());
    }
}
