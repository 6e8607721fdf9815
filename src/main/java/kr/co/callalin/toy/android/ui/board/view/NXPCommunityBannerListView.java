/*
 * Lists community banners vertically in a RecyclerView, one NXPCommunityBannerItem per banner. The
 * adapter holds its own copy of the banners together with the current orientation and the two
 * aspect ratios, and uses them to rebind items. A tap on an item goes from the item's listener
 * through notifyOnClickBanner to the NXPCommunityBannerListener set on this view. When the layout
 * has no recycler_view, no adapter is created and every setter does nothing.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.NXPConstraintLayout;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;

public class NXPCommunityBannerListView extends NXPConstraintLayout implements NXPCommunityContentView {

    private BannerListAdapter adapter;
    private NXPCommunityBannerListener bannerListener;

    public NXPCommunityBannerListView(Context context) {
        super(context);
    }

    public NXPCommunityBannerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPCommunityBannerListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        if (recyclerView == null) {
            return;
        }

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        BannerListAdapter adapter = new BannerListAdapter();
        recyclerView.setAdapter(adapter);

        this.adapter = adapter;
    }

    public void setBannerListener(NXPCommunityBannerListener listener) {
        this.bannerListener = listener;
    }

    private void notifyOnClickBanner(NXToyCommunityBanner banner) {
        if (bannerListener != null) {
            bannerListener.onClickBanner(banner);
        }
    }

    /**
     * Ratios are stored only; they apply to items bound afterwards, for example after setBanners
     * or an orientation change.
     */
    public void setDimensionRatio(String dimensionRatioLandscape, String dimensionRatioPortrait) {
        if (adapter != null) {
            adapter.setDimensionRatio(dimensionRatioLandscape, dimensionRatioPortrait);
        }
    }

    public void setBanners(List<NXToyCommunityBanner> banners) {
        if (adapter != null) {
            adapter.setBanners(banners);
        }
    }

    @Override
    public void setScreenOrientation(int orientation) {
        if (adapter != null) {
            adapter.setOrientation(orientation);
        }
    }

    /**
     * Binds banner items using the current orientation, which selects both the image URL and the
     * aspect ratio.
     */
    class BannerListAdapter extends RecyclerView.Adapter<BannerItemViewHolder> {
        private final List<NXToyCommunityBanner> banners = new ArrayList<>();
        private String dimensionRatioLandscape;
        private String dimensionRatioPortrait;
        /**
         * Starts as undefined, so items bound before setOrientation use the portrait ratio and
         * vertical image.
         */
        private int orientation = Configuration.ORIENTATION_UNDEFINED;

        void setBanners(List<NXToyCommunityBanner> banners) {
            // The caller's list is copied rather than kept, and a null list simply empties the
            // adapter.
            this.banners.clear();

            if (banners != null) {
                this.banners.addAll(banners);
            }

            notifyDataSetChanged();
        }

        public void setDimensionRatio(String dimensionRatioLandscape, String dimensionRatioPortrait) {
            this.dimensionRatioLandscape = dimensionRatioLandscape;
            this.dimensionRatioPortrait = dimensionRatioPortrait;
        }

        void setOrientation(int orientation) {
            // An unchanged orientation returns early so all items are not rebound for nothing.
            if (this.orientation == orientation) {
                return;
            }

            this.orientation = orientation;
            notifyDataSetChanged();
        }

        private NXToyCommunityBanner getBanner(int position) {
            // An out-of-range position yields null, and the item then shows an empty image.
            if (position < 0 || position >= banners.size()) {
                return null;
            }

            return banners.get(position);
        }

        @Override
        public BannerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            NXPCommunityBannerItem view = (NXPCommunityBannerItem) inflater.inflate(R.layout.nxp_community_banner_item, parent, false);
            // Every item forwards its clicks to this view's bannerListener, looked up at the
            // moment of the tap.
            view.setOnClickBannerListener(new NXPCommunityBannerItem.OnClickBannerListener() {
                @Override
                public void onClickBanner(NXToyCommunityBanner banner) {
                    notifyOnClickBanner(banner);
                }
            });

            return new BannerItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BannerItemViewHolder holder, int position) {
            NXToyCommunityBanner banner = getBanner(position);
            holder.setBanner(banner, orientation);

            String dimensionRatio;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dimensionRatio = dimensionRatioLandscape;
            } else {
                dimensionRatio = dimensionRatioPortrait;
            }

            holder.setDimensionRatio(dimensionRatio);
        }

        @Override
        public int getItemCount() {
            return banners.size();
        }
    }

    class BannerItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView bannerImageView;

        public BannerItemViewHolder(NXPCommunityBannerItem itemView) {
            super(itemView);

            // Items fill the list's width and take their height from their content.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            itemView.setLayoutParams(layoutParams);
            bannerImageView = (ImageView) itemView.findViewById(R.id.banner_image_view);
        }

        void setDimensionRatio(String dimensionRatio) {
            if (bannerImageView == null) {
                return;
            }

            // The zero height lets ConstraintLayout derive the height from the ratio; for example
            // "16:9" with a width of 1600 gives a height of 900. These params replace the image
            // view's previous layout params entirely.
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0
            );

            layoutParams.dimensionRatio = dimensionRatio;

            bannerImageView.setLayoutParams(layoutParams);
        }

        void setBanner(NXToyCommunityBanner banner, int orientation) {
            NXPCommunityBannerItem item = (NXPCommunityBannerItem) itemView;
            item.setBanner(banner, orientation);
        }
    }
}
