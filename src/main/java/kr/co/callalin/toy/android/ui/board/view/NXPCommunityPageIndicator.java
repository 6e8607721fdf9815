/*
 * Shows a row of dot views, one for each page, and marks one of them as selected. setPageCount
 * adds or removes dots to match the count and keeps the dots that are already there.
 * setCurrentIndex moves the selected state from the old dot to the new one.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.callalin.npaccount.R;

import java.util.ArrayList;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

public class NXPCommunityPageIndicator extends NXPLinearLayout {

    /**
     * -1 means no dot is selected: at the start, and again after the count drops to 0.
     */
    private int currentIndex = -1;

    /**
     * The dots this class added, in the same order as the row.
     */
    private ArrayList<View> dotViews = new ArrayList<>();

    public NXPCommunityPageIndicator(Context context) {
        super(context);
    }

    public NXPCommunityPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPCommunityPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        setOrientation(HORIZONTAL);
    }

    /**
     * When the count is unchanged, the selection is kept. Going from 3 to 5 adds dots 3 and 4.
     * Going from 5 to 2 removes dots 2 to 4, and if dot 4 was selected, dot 1 is selected instead.
     */
    public void setPageCount(int pageCount) {
        if (dotViews.size() != pageCount) {
            for (int i = dotViews.size(); i < pageCount; i++) {
                View dotView = View.inflate(getContext(), R.layout.nxp_community_page_indicator_dot_view, null);
                addView(dotView);
                dotViews.add(dotView);
            }
            // Removed dots are collected first and taken from the list afterwards, because
            // removing them inside the loop would shift the indexes and the loop bound.
            ArrayList<View> removeDotViews = new ArrayList<>();
            for (int i = pageCount; i < dotViews.size(); i++) {
                View dotView = dotViews.get(i);
                removeView(dotView);
                removeDotViews.add(dotView);
            }
            if (removeDotViews.size() > 0) {
                dotViews.removeAll(removeDotViews);
            }
            // The first count selects dot 0. If the count shrinks below the selection, the last
            // remaining dot is selected. With a count of 0 no dot exists, and the selection is
            // cleared.
            if (this.currentIndex < 0) {
                setCurrentIndex(0);
            } else if (pageCount <= 0) {
                this.currentIndex = -1;
            } else if (this.currentIndex >= pageCount) {
                setCurrentIndex(pageCount - 1);
            }
        }
    }

    /**
     * An index outside the dots, or the index already selected, changes nothing. The old index is
     * checked against the bounds because its dot may already be gone after the count shrank.
     */
    public void setCurrentIndex(int currentIndex) {
        if (currentIndex >= 0 && currentIndex < dotViews.size()) {
            if (this.currentIndex != currentIndex) {
                int prevIndex = this.currentIndex;
                this.currentIndex = currentIndex;

                dotViews.get(this.currentIndex).setSelected(true);
                if (prevIndex >= 0 && prevIndex < dotViews.size()) {
                    dotViews.get(prevIndex).setSelected(false);
                }
            }
        }
    }
}
