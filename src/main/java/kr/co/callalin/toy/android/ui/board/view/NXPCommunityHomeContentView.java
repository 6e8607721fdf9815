/*
 * Holds one child at a time. Each show method inflates its view, fills it, gives it the stored
 * listener and swaps it in through setContentView, which removes the old child. Listeners are kept
 * in fields so a later show call can hand them on, and the setters also pass them to the current
 * child when its type accepts them. Orientation goes to any child that is an
 * NXPCommunityContentView, while resume and pause only start and stop auto scrolling on a full
 * banner view.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityThread;

/**
 * One place of the community home. It shows a full banner, a banner list or a thread list, and
 * passes listeners, orientation and resume/pause on to it.
 */
public class NXPCommunityHomeContentView extends FrameLayout implements NXPCommunityContentView {

    /**
     * The single child now shown, or null before the first show call; replaced only by
     * setContentView.
     */
    private View contentView;

    /**
     * Kept for banner views created later as well as passed to the current one.
     */
    private NXPCommunityBannerListener bannerListener;
    private NXPCommunityThreadListener threadListener;

    public NXPCommunityHomeContentView(Context context) {
        super(context);
    }

    public NXPCommunityHomeContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPCommunityHomeContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBannerListener(NXPCommunityBannerListener bannerListener) {
        this.bannerListener = bannerListener;
        // Only the two banner view types accept this listener; a thread list is left alone.
        if (contentView instanceof NXPCommunityFullBannerView) {
            ((NXPCommunityFullBannerView) contentView).setBannerListener(bannerListener);
        } else if (contentView instanceof NXPCommunityBannerListView) {
            ((NXPCommunityBannerListView) contentView).setBannerListener(bannerListener);
        }
    }

    public void setThreadListener(NXPCommunityThreadListener threadListener) {
        this.threadListener = threadListener;
        // Only a thread list accepts this listener.
        if (contentView instanceof NXPCommunityThreadListView) {
            ((NXPCommunityThreadListView) contentView).setThreadListener(threadListener);
        }
    }

    /**
     * A null stored listener is handed on as it is; a later setBannerListener call updates this
     * view.
     */
    public void showFullBanner(List<NXToyCommunityBanner> banners) {
        NXPCommunityFullBannerView fullBannerView = (NXPCommunityFullBannerView) inflate(getContext(), R.layout.nxp_community_full_banner_view, null);
        fullBannerView.setBanners(banners);
        fullBannerView.setBannerListener(bannerListener);
        // Auto scroll is not started here; only resume starts it.
        setContentView(fullBannerView);
    }

    /**
     * The ratios are set before the banners, since the list binds its items with them.
     */
    public void showBannerList(List<NXToyCommunityBanner> banners, String dimensionRatioLandscape, String dimensionRatioPortrait) {
        NXPCommunityBannerListView bannerListView = (NXPCommunityBannerListView) inflate(getContext(), R.layout.nxp_community_banner_list_view, null);
        bannerListView.setDimensionRatio(dimensionRatioLandscape, dimensionRatioPortrait);
        bannerListView.setBanners(banners);
        bannerListView.setBannerListener(bannerListener);
        setContentView(bannerListView);
    }

    public void showThreadList(String title, List<NXToyCommunityThread> threads) {
        NXPCommunityThreadListView threadListView = (NXPCommunityThreadListView) inflate(getContext(), R.layout.nxp_community_thread_list_view, null);
        threadListView.setTitle(title);
        threadListView.setThreads(threads);
        threadListView.setThreadListener(threadListener);
        setContentView(threadListView);
    }

    private void setContentView(View view) {
        // Cleared first so there is never more than one child.
        removeAllViews();
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Recorded after adding, so the listener setters, orientation and resume/pause reach the
        // new view.
        contentView = view;
    }

    @Override
    public void setScreenOrientation(int orientation) {
        // A child that does not take an orientation is skipped, and a null contentView fails
        // instanceof and is skipped too.
        if (contentView instanceof NXPCommunityContentView) {
            ((NXPCommunityContentView) contentView).setScreenOrientation(orientation);
        }
    }

    /**
     * Only a full banner view scrolls by itself; other content ignores resume and pause.
     */
    public void resume() {
        if (contentView instanceof NXPCommunityFullBannerView) {
            ((NXPCommunityFullBannerView) contentView).startAutoScroll();
        }
    }

    public void pause() {
        if (contentView instanceof NXPCommunityFullBannerView) {
            ((NXPCommunityFullBannerView) contentView).stopAutoScroll();
        }
    }
}
