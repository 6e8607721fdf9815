/*
 * The banner travels as JSON in the fragment arguments: newInstance writes it and createView reads
 * it back into the banner field. Every view listener then routes through click, which hands the
 * activity, this dialog, the banner and a click type to NXBannerManager. Back and cancel share
 * onBackPressed, so both report the dismiss type before the base class handles the press. The
 * shared ImageLoader is given a default configuration on first use if nothing has set it up.
 */
package kr.co.callalin.toy.android.ui.banner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.auth.result.model.NXToyBanner;
import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * Asks whether to quit the game, with the ending banner when there is one: its image, and its
 * button when it has a button text. Every click goes to NXBannerManager; quitting and closing also
 * close the dialog.
 */
public class NXPClosingBannerDialog extends NPDialogBase {
    /**
     * Argument key under which the banner is kept as a JSON string.
     */
    private static final String KEY_BANNER = "banner";
    /**
     * Filled in createView from the arguments and null when no banner was given; every report to
     * NXBannerManager passes it on as it stands.
     */
    private NXToyBanner banner;

    /**
     * banner may be null: the dialog then only asks whether to quit.
     */
    public static NXPClosingBannerDialog newInstance(Activity activity, NXToyBanner banner) {
        NXPClosingBannerDialog dialog = new NXPClosingBannerDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        // The banner is stored as text so it can live in the arguments bundle; createView treats a
        // parsed null as no banner.
        bundle.putString(KEY_BANNER, NXJsonUtil.toJsonString(banner));
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View createView() {
        // Read again on every createView, so a recreated dialog shows the same banner.
        banner = NXJsonUtil.fromObject(getArguments().getString(KEY_BANNER), NXToyBanner.class);

        View bannerView = View.inflate(applicationContext, R.layout.nxp_closing_banner_view, null);
        ImageView imageView = (ImageView) bannerView.findViewById(R.id.closing_banner_image);
        Button installButton = (Button) bannerView.findViewById(R.id.closing_banner_button);
        // Without a banner, both the image and the install button are hidden, leaving only the
        // exit and cancel choices.
        if (banner == null) {
            imageView.setVisibility(View.GONE);
            installButton.setVisibility(View.GONE);
        } else {
            // displayImage needs an initialised ImageLoader; if the host has not set one up, a
            // default configuration on the application context is used.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(applicationContext));
            }
            ImageLoader.getInstance().displayImage(banner.imgURL, imageView);
            imageView.setOnClickListener(new NXClickListener() {
                @Override
                protected void onSwallowClick(View v) {
                    click(NXBannerManager.REQ_ENDINGBANNER_CLICK_IMG);
                }
            });
            // The button is shown only when there is button text; its text and listener are set
            // either way.
            installButton.setVisibility(NXStringUtil.isNull(banner.buttonText) ? View.GONE : View.VISIBLE);
            installButton.setText(banner.buttonText);
            installButton.setOnClickListener(new NXClickListener() {
                @Override
                protected void onSwallowClick(View v) {
                    click(NXBannerManager.REQ_ENDINGBANNER_CLICK_BTN);
                }
            });
        }

        // Quitting reports the end click first and then closes the dialog itself.
        bannerView.findViewById(R.id.closing_banner_exit).setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                click(NXBannerManager.REQ_ENDINGBANNER_CLICK_END);
                dismiss();
            }
        });
        bannerView.findViewById(R.id.closing_banner_cancel).setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                // Cancel reuses the back path, so it reports the dismiss type exactly like the
                // back key.
                onBackPressed();
            }
        });
        return bannerView;
    }

    /**
     * Single route for every report: the click type tells NXBannerManager whether the image,
     * button, end or dismiss happened.
     */
    private void click(int clickType) {
        NXBannerManager.getInstance(applicationContext).clickClosingBanner(getActivity(), this, banner, clickType);
    }

    @Override
    public void onBackPressed() {
        // Reported before super.onBackPressed, so the manager hears of the dismissal before the
        // base class handles the back press.
        click(NXBannerManager.REQ_ENDINGBANNER_DISMISS);
        super.onBackPressed();
    }
}
