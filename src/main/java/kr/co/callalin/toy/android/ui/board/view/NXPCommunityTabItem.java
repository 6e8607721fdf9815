/*
 * setIconResource passes the resource straight to setImageResource. No selection logic lives here,
 * so any change with the selected state comes from the drawable given.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A community tab button; its icon follows the tab's selected state.
 */
public class NXPCommunityTabItem extends ImageView {

    public NXPCommunityTabItem(Context context) {
        super(context);
    }

    public NXPCommunityTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPCommunityTabItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconResource(int drawableRes) {
        setImageResource(drawableRes);
    }
}
