/*
 * Renders a scrollable grid of menu tiles plus a title and a close button. initView finds the
 * grid, scroll view, title and buttons in the inflated layout. setBaseplateInfo then turns each
 * NXToyPlateInfo into an inflated NXPBasePlateItem, with an icon picked from its code and a
 * background picked from its grid position. A single NXClickListener handles the close button and
 * every tile, telling them apart by view id. Each tile carries its NXToyPlateInfo as its tag,
 * which the item listener receives. Both listener fields are read only at click time, so they may
 * be set before or after the tiles are added.
 */
package kr.co.callalin.toy.android.ui.baseplate.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.auth.result.model.NXToyBasePlate;
import kr.co.callalin.npaccount.auth.result.model.NXToyPlateInfo;
import kr.co.callalin.toy.android.ui.common.NPScrollView;

public class NXPBaseplateView extends NXPLinearLayout {
    /**
     * Its column count drives the border choice in adjustBorderLine. It is null if the layout
     * lacks the id, and setBaseplateInfo does not check for that.
     */
    private GridLayout baseplateContanier;
    private NPScrollView scrollview;
    private TextView titleTextView;
    private OnClickListener closeButtonClickListener;
    private BaseplateItemClickListener itemClickListener;
    /**
     * One instance serves the close button and all tiles, so the view id is the only way it tells
     * them apart.
     */
    private NXClickListener onSwallowClickListener = new NXClickListener() {
        @Override
        protected void onSwallowClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.closeBtn) {
                if (closeButtonClickListener != null) {
                    closeButtonClickListener.onClick(view);
                }
            } else {
                if (itemClickListener != null) {
                    Object tag = view.getTag();

                    ToyLog.d("NXPBasePlateItem tag info:" + tag);

                    if (tag instanceof NXToyPlateInfo) {
                        NXToyPlateInfo basePlateInfo = (NXToyPlateInfo) tag;
                        itemClickListener.onItemClick(basePlateInfo);
                    }
                }
            }
        }
    };

    public NXPBaseplateView(Context context) {
        super(context);
    }

    public NXPBaseplateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPBaseplateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        // Any lookup may return null. setTitle and setScrollEnabled guard against that, but
        // setBaseplateInfo uses the grid directly.
        baseplateContanier = (GridLayout) findViewById(R.id.baseplate_container);
        scrollview = (NPScrollView) findViewById(R.id.baseplate_scrollview);
        titleTextView = (TextView) findViewById(R.id.title);

        View backButtonView = findViewById(R.id.backBtn);
        if(backButtonView != null) {
            // INVISIBLE rather than GONE keeps the back button's space, so the title stays where
            // it would be with the button shown.
            backButtonView.setVisibility(View.INVISIBLE);
        }
        View closeButtonView = findViewById(R.id.closeBtn);
        if(closeButtonView != null) {
            // The close button goes through the shared listener, which forwards to
            // closeButtonClickListener only if one is set by then.
            closeButtonView.setOnClickListener(onSwallowClickListener);
        }
    }

    public void setTitle(String title) {
        if(titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    public void setOnCloseButtonClickListener(OnClickListener listener) {
        closeButtonClickListener = listener;
    }

    public void setItemClickListener(BaseplateItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setBaseplateInfo(@NonNull NXToyBasePlate baseplateInfo) {
        // A null item list adds nothing. Each call appends tiles after any existing children
        // without clearing them, and the position count starts again at 0.
        if (baseplateInfo.items != null) {
            // A column count of zero would make the modulo in adjustBorderLine throw
            // ArithmeticException on the second item.
            int columnCount = baseplateContanier.getColumnCount();
            int basePlateItemCount = baseplateInfo.items.size();

            ToyLog.d("Set baseplate info. columnCount:" + columnCount + " , basePlateItem count:" + basePlateItemCount);
            for(int i = 0; i < basePlateItemCount; ++i) {
                NXToyPlateInfo plateInfo = baseplateInfo.items.get(i);

                NXPBasePlateItem basePlateItem = createBasePlateItem(plateInfo);
                baseplateContanier.addView(basePlateItem);

                adjustBorderLine(basePlateItem, columnCount, i);
            }
        }
    }

    /**
     * The background is picked from the tile's index and the column count. With 3 columns, index 0
     * gets type1 and indexes 1 and 2 get type2. Indexes 3 and 6 get type3, since 3 % 3 and 6 % 3
     * are 0. Indexes 4, 5 and 7 get type4.
     */
    private void adjustBorderLine(NXPBasePlateItem basePlateItem, int columnCount, int nth) {
        if(nth == 0) {
            // 제일 좌측 상단
            basePlateItem.setBackgroundResource(R.drawable.baseplate_item_type1_selector);
        } else if (nth < columnCount) {
            // 좌측 상단을 제외한 최상단
            basePlateItem.setBackgroundResource(R.drawable.baseplate_item_type2_selector);
        } else if (nth % columnCount == 0) {
            // 좌측면
            basePlateItem.setBackgroundResource(R.drawable.baseplate_item_type3_selector);
        } else {
            // The remaining tiles sit in neither the first row nor the first column.
            basePlateItem.setBackgroundResource(R.drawable.baseplate_item_type4_selector);
        }
    }

    public void setScrollEnabled(boolean enabled) {
        if(scrollview != null) {
            scrollview.setScrollEnabled(enabled);
        }
    }

    @Nullable
    public NXPBasePlateItem createBasePlateItem(NXToyPlateInfo info) {
        // Inflating with no parent means the item's XML root layout params are not applied, so
        // GridLayout's default params from addView are used.
        NXPBasePlateItem basePlateItem = (NXPBasePlateItem) View.inflate(getContext(), R.layout.nxp_baseplate_view_item, null);
        basePlateItem.setTitle(info.title);
        int iconResId = getBaseplateItemResouceIdByCode(info.code);
        basePlateItem.setIconResource(iconResId);
        basePlateItem.setOnClickListener(onSwallowClickListener);
        // The tag is what onSwallowClickListener reads back to pass the plate info to the item
        // listener.
        basePlateItem.setTag(info);

        return basePlateItem;
    }

    /**
     * Codes are compared ignoring case. A null code or an unknown code gets the meta icon from the
     * final else.
     */
    private int getBaseplateItemResouceIdByCode(String code) {
        int resouce;
        if("notice".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_notice;
        } else if("faq".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_faq;
        } else if("terms".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_terms;
        } else if("gameinfo".equalsIgnoreCase(code)) {
            // The gameinfo icon depends on the stored rating, not on the item itself. A null
            // rating would make the String switch throw NullPointerException.
            String grbRating = NXToyCommonPreferenceController.getInstance().getGRBRating();
                switch(grbRating)
                {
                    case "99":
                        resouce = R.drawable.icon_baseplate_grade_test;
                        break;
                    case "0":
                        resouce = R.drawable.icon_baseplate_grade_all;
                        break;
                    case "12":
                        resouce = R.drawable.icon_baseplate_grade_12;
                        break;
                    case "15":
                        resouce = R.drawable.icon_baseplate_grade_15;
                        break;
                    case "18":
                        resouce = R.drawable.icon_baseplate_grade_18;
                        break;
                    default:
                        // Any rating not listed gets the same icon as "0".
                        resouce = R.drawable.icon_baseplate_grade_all;
                        break;
                }
        } else if("account".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_account;
        } else if("cc".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_support;
        } else if("forum".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_forum;
        } else if("url".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_link;
        } else if("url_extern".equalsIgnoreCase(code)) {
            // "url" and "url_extern" share the link icon, so the two kinds look the same in the
            // grid.
            resouce = R.drawable.icon_baseplate_link;
        } else if("meta_js".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_meta;
        } else if("game_data_migration_backup".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_backup;
        } else if("game_data_migration_restore".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_restore;
        } else if("push_sms".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_push;
        } else if("today".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_today;
        } else if("probability".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_probability;
        } else if("community".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_community;
        } else if("account_withdrawal".equalsIgnoreCase(code)) {
            resouce = R.drawable.icon_baseplate_nexon_unregister;
        } else {
            resouce = R.drawable.icon_baseplate_meta;
        }
        return resouce;
    }

    /**
     * Gets the NXToyPlateInfo stored as the tapped tile's tag.
     */
    public interface BaseplateItemClickListener {
        void onItemClick(NXToyPlateInfo basePlateInfo);
    }
}
