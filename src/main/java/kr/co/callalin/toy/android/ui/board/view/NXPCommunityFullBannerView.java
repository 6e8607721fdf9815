/*
 * Shows a list of banners in a ViewPager that loops, with a row of dots and a page change every
 * five seconds. With two or more banners, the adapter adds a copy of the last banner in front and
 * a copy of the first at the end, and the pager starts on page 1. When the pager comes to rest on
 * one of these copies, onPageScrollStateChanged jumps without animation to the matching real page,
 * so swiping looks endless. The selectedPageIndex field is shared by the dot mapping, the jump
 * logic and the auto-scroll runnable. autoScrollHandler is only created in initView, so the
 * auto-scroll methods need initView to have run first.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.mdev.android.view.NXPConstraintLayout;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;

public class NXPCommunityFullBannerView extends NXPConstraintLayout implements NXPCommunityContentView, ViewPager.OnPageChangeListener {

    /**
     * Delay in milliseconds before each automatic page change, counted again from each time the
     * pager comes to rest.
     */
    private static final int autoScrollInterval = 5000;

    private NXPCommunityPageIndicator pageIndicator;
    private ViewPager viewPager;

    private NXPCommunityBannerListener bannerListener;
    private BannerViewPagerAdapter pagerAdapter;
    /**
     * Pager position, not banner index: with padding it runs from 0 to bannerCount + 1, where 0
     * and the last position are the copies.
     */
    private int selectedPageIndex;
    /**
     * Kept here so that an adapter built later in setBanners starts with the current orientation.
     */
    private int screenOrientation = 0;

    /**
     * Bound to the main looper, so the runnable changes the pager on the UI thread.
     */
    private Handler autoScrollHandler;

    public NXPCommunityFullBannerView(Context context) {
        super(context);
    }

    public NXPCommunityFullBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPCommunityFullBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        pageIndicator = findViewById(R.id.page_indicator);
        viewPager = findViewById(R.id.banner_view_pager);
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
        }
        autoScrollHandler = new Handler(Looper.getMainLooper());
    }

    public void setBannerListener(NXPCommunityBannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    private void notifyOnClickBanner(NXToyCommunityBanner banner) {
        if (this.bannerListener != null) {
            this.bannerListener.onClickBanner(banner);
        }
    }

    /**
     * A null list counts as zero banners. Each call builds a new adapter, so the item views cached
     * by the old one are dropped. For example, 3 banners give an adapter count of 5, the pager
     * opens on page 1 (banner 0), and the indicator gets 3 dots. Auto-scroll is not started here;
     * it starts through setVisibility or when the pager comes to rest.
     */
    public void setBanners(List<NXToyCommunityBanner> banners) {
        int bannerCount = 0;
        if (banners != null) {
            bannerCount = banners.size();
        }
        if (viewPager != null) {
            BannerViewPagerAdapter pagerAdapter = new BannerViewPagerAdapter(banners);
            pagerAdapter.setOrientation(this.screenOrientation);
            viewPager.setAdapter(pagerAdapter);
            this.pagerAdapter = pagerAdapter;
            // Page 1 is the first real banner, because page 0 holds the copy of the last one.
            if (bannerCount > 1) {
                viewPager.setCurrentItem(1, false);
                this.selectedPageIndex = 1;
            } else {
                viewPager.setCurrentItem(0, false);
                this.selectedPageIndex = 0;
            }
        }
        if (pageIndicator != null) {
            pageIndicator.setPageCount(bannerCount);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Showing the view starts auto-scroll and any other visibility stops it, so no page
        // changes are posted while the view is hidden or gone.
        if (visibility == VISIBLE) {
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
    }

    /**
     * Does nothing unless there are at least two banners, which means an adapter count of 4 or
     * more. Removing the pending runnable before posting means repeated calls keep only one timer.
     */
    public void startAutoScroll() {
        if (this.pagerAdapter != null && this.pagerAdapter.getCount() > 1) {
            this.autoScrollHandler.removeCallbacks(autoScrollRunnable);
            this.autoScrollHandler.postDelayed(autoScrollRunnable, autoScrollInterval);
        }
    }

    public void stopAutoScroll() {
        this.autoScrollHandler.removeCallbacks(autoScrollRunnable);
    }

    @Override
    public void setScreenOrientation(int orientation) {
        this.screenOrientation = orientation;
        if (this.pagerAdapter != null) {
            this.pagerAdapter.setOrientation(orientation);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Turns the pager position into a dot index. For 3 banners (count 5), position 0 (copy of the
     * last banner) gives dot 5 - 3 = 2, position 4 (copy of the first) gives dot 0, and position 2
     * gives dot 1.
     */
    @Override
    public void onPageSelected(int position) {
        this.selectedPageIndex = position;
        if (pagerAdapter != null && pageIndicator != null) {
            int pageCount = pagerAdapter.getCount();
            if (pageCount > 1) {
                int bannerIndex;
                if (this.selectedPageIndex <= 0) {
                    bannerIndex = pageCount - 3;
                } else if (this.selectedPageIndex >= (pageCount - 1)) {
                    bannerIndex = 0;
                } else {
                    bannerIndex = this.selectedPageIndex - 1;
                }
                pageIndicator.setCurrentIndex(bannerIndex);
            }
        }
    }

    /**
     * A drag stops the timer. Each rest restarts it. The runnable does not post itself again, so
     * the rest that follows each animated change is what keeps auto-scroll going.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (pagerAdapter != null) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                stopAutoScroll();
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                int pageCount = pagerAdapter.getCount();
                // For count 5, resting on page 4 jumps to page 1 and resting on page 0 jumps to
                // page 3. ViewPager reports the jump through onPageSelected, which updates
                // selectedPageIndex.
                if (pageCount > 1) {
                    if (this.selectedPageIndex == 0) {
                        this.viewPager.setCurrentItem(pageCount - 2, false);
                    } else if (this.selectedPageIndex == pageCount - 1) {
                        this.viewPager.setCurrentItem(1, false);
                    }
                    startAutoScroll();
                }
            }
        }
    }

    /**
     * Moves forward one page with animation. On page 3 of 5 it goes to the copy on page 4, and the
     * next rest then jumps back to page 1.
     */
    private final Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (viewPager != null && pagerAdapter != null && pagerAdapter.getCount() > 1) {
                viewPager.setCurrentItem(selectedPageIndex + 1);
            }
        }
    };

    /**
     * Maps padded pager positions to banners and keeps one item view per position.
     */
    class BannerViewPagerAdapter extends PagerAdapter {

        private final List<NXToyCommunityBanner> banners;

        /**
         * Number of banners plus 2 when there are more than one, otherwise the plain size (0 or
         * 1).
         */
        private final int pageCount;

        /**
         * Item views are kept after destroyItem and used again when their position comes back, so
         * each one gets its click listener only once.
         */
        private SparseArray<NXPCommunityBannerItem> cachedBannerItems = new SparseArray<>();

        private int orientation = 0;

        BannerViewPagerAdapter(List<NXToyCommunityBanner> banners) {
            this.banners = banners;

            // With more than one banner, a copy of the last banner is placed first and
            // a copy of the first banner last, so the pager can loop.
            int pageCount = banners != null ? banners.size() : 0;
            if (pageCount > 1) {
                pageCount += 2;
            }
            this.pageCount = pageCount;
        }

        /**
         * notifyDataSetChanged together with POSITION_NONE from getItemPosition makes the pager
         * build every item again, and instantiateItem then binds them with the new orientation.
         */
        void setOrientation(int orientation) {
            if (this.orientation != orientation) {
                this.orientation = orientation;
                notifyDataSetChanged();
            }
        }

        /**
         * For 3 banners (count 5): position 0 gives banners[2], positions 1 to 3 give banners[0]
         * to banners[2], and position 4 gives banners[0]. Any other position gives null.
         */
        private NXToyCommunityBanner getBanner(int position) {

            NXToyCommunityBanner banner = null;
            if (this.pageCount == 0) {
                // no banners
            } else if (this.pageCount == 1) {
                if (position == 0) {
                    banner = this.banners.get(position);
                }
            } else {
                if (position == 0) {
                    banner = this.banners.get(this.banners.size() - 1);
                } else if (position > 0 && position < this.pageCount - 1) {
                    banner = this.banners.get(position - 1);
                } else if (position == this.pageCount - 1) {
                    banner = this.banners.get(0);
                }
            }
            return banner;
        }

        @Override
        public int getCount() {
            return this.pageCount;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            NXPCommunityBannerItem bannerItem = cachedBannerItems.get(position);
            if (bannerItem == null) {
                bannerItem = (NXPCommunityBannerItem) View.inflate(getContext(), R.layout.nxp_community_banner_item, null);
                bannerItem.setOnClickBannerListener(new NXPCommunityBannerItem.OnClickBannerListener() {
                    @Override
                    public void onClickBanner(NXToyCommunityBanner banner) {
                        notifyOnClickBanner(banner);
                    }
                });
                cachedBannerItems.put(position, bannerItem);
            }
            // Binds on every call, cached view or not, so the current orientation always reaches
            // the view.
            bannerItem.setBanner(getBanner(position), this.orientation);
            container.addView(bannerItem);
            return bannerItem;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            NXPCommunityBannerItem bannerItem = (NXPCommunityBannerItem) object;
            container.removeView(bannerItem);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reports every item as changed, so a data-set change rebuilds all pages.
            return POSITION_NONE;
        }
    }
}
