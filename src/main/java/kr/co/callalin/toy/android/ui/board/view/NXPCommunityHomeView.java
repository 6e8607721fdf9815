/*
 * Fills two content areas, place1 and place2, according to the home type in a community result.
 * setCommunityInfo picks one of four setups: a full banner alone, a full banner with a banner
 * list, a banner list alone, or a full banner with a thread list. setScreenOrientation passes the
 * orientation to the visible areas and lays them out again: side by side when the value is 2, one
 * above the other otherwise, or place1 filling the view when place2 is not visible. Listeners,
 * resume and pause are passed on to both areas, and changes in visibility call resume or pause.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.mdev.android.view.NXPConstraintLayout;
import kr.co.callalin.npaccount.board.result.NXToyGetCommunityResult;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityHome;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityThread;

public class NXPCommunityHomeView extends NXPConstraintLayout implements NXPCommunityContentView {

    private NXPCommunityHomeContentView place1;
    private NXPCommunityHomeContentView place2;

    /**
     * Starts at 0, so a first setScreenOrientation(0) counts as no change and lays nothing out.
     */
    private int orientation = 0;

    private NXToyGetCommunityResult communityInfo;

    public NXPCommunityHomeView(Context context) {
        super(context);
    }

    public NXPCommunityHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPCommunityHomeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        place1 = findViewById(R.id.place1);
        place2 = findViewById(R.id.place2);
    }

    public void setBannerListener(NXPCommunityBannerListener bannerListener) {
        if (this.place1 != null) {
            this.place1.setBannerListener(bannerListener);
        }
        if (this.place2 != null) {
            this.place2.setBannerListener(bannerListener);
        }
    }

    public void setThreadListener(NXPCommunityThreadListener threadListener) {
        if (this.place1 != null) {
            this.place1.setThreadListener(threadListener);
        }
        if (this.place2 != null) {
            this.place2.setThreadListener(threadListener);
        }
    }

    public void resume() {
        if (this.place1 != null) {
            this.place1.resume();
        }
        if (this.place2 != null) {
            this.place2.resume();
        }
    }

    public void pause() {
        if (this.place1 != null) {
            this.place1.pause();
        }
        if (this.place2 != null) {
            this.place2.pause();
        }
    }

    /**
     * The result is stored even when it or its communityHome is null, and then nothing on screen
     * changes. Layout parameters are not set again here; only setScreenOrientation changes them.
     */
    public void setCommunityInfo(NXToyGetCommunityResult communityInfo) {
        this.communityInfo = communityInfo;

        if (this.communityInfo == null || this.communityInfo.communityHome == null) {
            return;
        }

        // A type value that valueOrNullOf does not know gives null, and the areas keep their
        // current content.
        NXToyCommunityHome.NXToyCommunityHomeType homeType = NXToyCommunityHome.NXToyCommunityHomeType.valueOrNullOf(this.communityInfo.communityHome.communityHomeType);
        if (homeType != null) {
            switch (homeType) {
                case TYPE1:
                    prepareHomeType1();
                    break;
                case TYPE2:
                    prepareHomeType2();
                    break;
                case TYPE3:
                    prepareHomeType3();
                    break;
                case TYPE4:
                    prepareHomeType4();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Type 1: place2 is hidden and place1 shows the place1 banners as a full banner, or null
     * banners when place1 data is absent.
     */
    private void prepareHomeType1() {
        if (this.place2 != null) {
            this.place2.setVisibility(GONE);
        }

        if (this.place1 != null) {
            List<NXToyCommunityBanner> banners = null;
            if (communityInfo.communityHome.place1 != null) {
                banners = communityInfo.communityHome.place1.banners;
            }
            this.place1.showFullBanner(banners);
        }
    }

    /**
     * Type 2: unlike types 1 and 3, this calls both areas without checking them, so place1 and
     * place2 must both be present in the layout.
     */
    private void prepareHomeType2() {
        List<NXToyCommunityBanner> banners = null;
        if (this.communityInfo.communityHome.place1 != null) {
            banners = this.communityInfo.communityHome.place1.banners;
        }
        this.place1.showFullBanner(banners);

        banners = null;
        if (this.communityInfo.communityHome.place2 != null) {
            banners = this.communityInfo.communityHome.place2.banners;
        }
        this.place2.setVisibility(VISIBLE);
        this.place2.showBannerList(banners, "820:218", "940:218");
    }

    private void prepareHomeType3() {
        if (this.place2 != null) {
            this.place2.setVisibility(GONE);
        }

        if (this.place1 != null) {
            List<NXToyCommunityBanner> banners = null;
            if (this.communityInfo.communityHome.place1 != null) {
                banners = this.communityInfo.communityHome.place1.banners;
            }
            this.place1.showBannerList(banners, "1640:480", "940:480");
        }
    }

    /**
     * Type 4: place1 shows the full banner and place2 the thread list with the user title. The
     * visibility of place2 is not set here, so it stays as before.
     */
    private void prepareHomeType4() {
        List<NXToyCommunityBanner> banners = null;
        if (this.communityInfo.communityHome.place1 != null) {
            banners = this.communityInfo.communityHome.place1.banners;
        }
        this.place1.showFullBanner(banners);

        List<NXToyCommunityThread> threads = null;
        if (this.communityInfo.communityHome.place2 != null) {
            threads = this.communityInfo.communityHome.place2.threads;
        }
        this.place2.showThreadList(this.communityInfo.userTitle, threads);
    }

    /**
     * Orientation goes only to areas that are visible right now, so an area shown later does not
     * get it from this call.
     */
    @Override
    public void setScreenOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            if (this.place1 != null && this.place1.getVisibility() == VISIBLE) {
                this.place1.setScreenOrientation(orientation);
            }
            if (this.place2 != null && this.place2.getVisibility() == VISIBLE) {
                this.place2.setScreenOrientation(orientation);
            }
            layoutContentView();
        }
    }

    /**
     * Nothing happens while place1 is not visible. When it is visible, the layout depends on
     * whether place2 is visible too.
     */
    private void layoutContentView() {
        if (this.place1 != null && this.place1.getVisibility() == VISIBLE) {
            if (this.place2 != null && this.place2.getVisibility() == VISIBLE) {
                if (orientation == 2) {
                    layoutLandscapeContentView();
                } else {
                    layoutPortraitContentView();
                }
            } else {
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                this.place1.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Width 0 with ratio 820:820 makes place1 a square as wide as the view is tall; for example, a
     * height of 600 gives a width of 600. place2 takes the space from place1's right edge to the
     * right edge of this view.
     */
    private void layoutLandscapeContentView() {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.MATCH_PARENT);
        layoutParams.dimensionRatio = "820:820";
        this.place1.setLayoutParams(layoutParams);

        layoutParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftToRight = R.id.place1;
        layoutParams.rightToRight = getId();
        this.place2.setLayoutParams(layoutParams);
    }

    /**
     * Height 0 with ratio 940:820 gives place1 a height of width × 820 / 940; for example, a width
     * of 940 gives 820. place2 fills the space from place1's bottom edge to the bottom of this
     * view.
     */
    private void layoutPortraitContentView() {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        layoutParams.dimensionRatio = "940:820";
        this.place1.setLayoutParams(layoutParams);

        layoutParams = new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        layoutParams.topToBottom = R.id.place1;
        layoutParams.bottomToBottom = getId();
        this.place2.setLayoutParams(layoutParams);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            resume();
        } else {
            pause();
        }
    }
}
