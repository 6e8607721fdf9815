/*
 * Displays one community banner image and reports taps on it. setBanner stores the banner and
 * picks the landscape or portrait image URL for the given orientation. The image is loaded through
 * the shared Universal Image Loader, which is set up on first use. A tap passes the stored banner
 * to the registered listener.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import kr.co.callalin.mdev.android.view.NXPConstraintLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;

public class NXPCommunityBannerItem extends NXPConstraintLayout {

    public interface OnClickBannerListener {
        /**
         * Receives the banner stored at the time of the tap; this is null if setBanner was never
         * called.
         */
        void onClickBanner(NXToyCommunityBanner banner);
    }

    private ImageView bannerImageView;
    private NXToyCommunityBanner banner;

    private OnClickBannerListener onClickBannerListener;

    public NXPCommunityBannerItem(Context context) {
        super(context);
    }

    public NXPCommunityBannerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPCommunityBannerItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        // If the layout has no banner_image_view, displayBanner does nothing from then on.
        bannerImageView = (ImageView) findViewById(R.id.banner_image_view);

        setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                notifyOnClickBanner();
            }
        });
    }

    public void setOnClickBannerListener(OnClickBannerListener listener) {
        this.onClickBannerListener = listener;
    }

    private void notifyOnClickBanner() {
        if (onClickBannerListener != null) {
            onClickBannerListener.onClickBanner(banner);
        }
    }

    /**
     * The orientation is not stored, so the caller must pass it again on each call.
     */
    public void setBanner(NXToyCommunityBanner banner, int orientation) {
        this.banner = banner;
        displayBanner(orientation);
    }

    public NXToyCommunityBanner getBanner() {
        return banner;
    }

    private void displayBanner(int orientation) {
        // Skips loading when initView has not found the image view or no banner is set.
        if (bannerImageView == null || banner == null) {
            return;
        }

        String url;

        // Any orientation other than landscape, including undefined, uses the vertical image.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            url = banner.horizontalImageUrl;
        } else {
            url = banner.verticalImageUrl;
        }

        if (NXStringUtil.isNull(url)) {
            // Clears the image so a recycled view does not keep showing the previous banner's
            // picture.
            bannerImageView.setImageDrawable(null);
        } else {
            ensureInitImageLoader();
            ImageLoader.getInstance().displayImage(url, bannerImageView);
        }
    }

    private void ensureInitImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton, so only the first banner to load sets it up,
        // with disk caching on by default.
        if (!imageLoader.isInited()) {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
            ImageLoaderConfiguration configuration = (new ImageLoaderConfiguration.Builder(getContext())).defaultDisplayImageOptions(defaultOptions).build();
            imageLoader.init(configuration);
        }
    }
}
