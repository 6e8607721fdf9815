/*
 * Tab bar whose tabs are its child views. initView wraps each existing child in a Tab, and addTab
 * appends more; every tab view shares one click listener that finds the clicked view's index and
 * selects it as a user action. Selection state is the index field plus each view's selected flag.
 * setSelectedTabIndex keeps these in step and reports unselect, select or reselect to an optional
 * listener, with a flag that tells user clicks from code calls. removeAllTabs clears the children,
 * the tabs and the index together.
 */
package kr.co.callalin.toy.android.ui.common.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;

public class NXPTabBar extends NXPLinearLayout {

    private ArrayList<Tab> tabs = new ArrayList<>();
    private OnTabSelectedListener listener;
    /**
     * -1 means no selection; any other value is an index into tabs that setSelectedTabIndex checks
     * against the tab count.
     */
    private int selectedTabIndex = -1;
    /**
     * Null until initView runs, so tabs added with addTab before then get a null click listener.
     */
    private NXClickListener tabClickListener;

    public NXPTabBar(Context context) {
        super(context);
    }

    public NXPTabBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPTabBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        tabClickListener = new NXClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                // Linear search by view identity. Example: clicking the third tab's view selects
                // index 2 with fromUser true.
                for(int i = 0; i < tabs.size(); ++i) {
                    if(tabs.get(i).getView() == view) {
                        setSelectedTabIndex(i, true);
                        break;
                    }
                }
            }
        };

        // Child order becomes tab order, so index 0 is the first child.
        int childCount = getChildCount();
        for(int i = 0; i < childCount; ++i) {
            View childView = getChildAt(i);
            childView.setOnClickListener(tabClickListener);
            Tab tab = new Tab(childView);
            tabs.add(tab);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public void addTab(Tab tab) {
        if(tab == null) return;

        View tabView = tab.getView();
        if(tabView == null) return;

        tabView.setOnClickListener(tabClickListener);
        // The view is appended both as the last child and as the last tab, which keeps child and
        // tab indexes aligned while every child is a tab.
        addView(tabView);

        tabs.add(tab);
    }

    public void removeAllTabs() {
        this.removeAllViews();
        tabs.clear();
        // Reset without callbacks, so the listener gets no onTabUnselected for the selection that
        // was removed.
        selectedTabIndex = -1;
    }

    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    /**
     * Programmatic selection takes the same path as a click but with fromUser false; an
     * out-of-range index is ignored.
     */
    public void setSelectedTabIndex(int index) {
        setSelectedTabIndex(index, false);
    }

    private void setSelectedTabIndex(int index, boolean fromUser) {
        if (index < 0 || index >= tabs.size())
            return;

        // The previous selection, or null when nothing was selected yet.
        Tab tab = (selectedTabIndex >= 0) ?
                tabs.get(selectedTabIndex) : null;

        Tab nextTab = tabs.get(index);
        // Reselecting sends only onTabReselected; here tab and nextTab are the same, and no
        // selected flag changes.
        if(selectedTabIndex == index) {
            if(listener != null) {
                listener.onTabReselected(tab, index, fromUser);
            }
        } else {
            // The old tab is cleared and reported with its old index before the index moves.
            // Example: going from 0 to 2 sends onTabUnselected(tab0, 0) and then
            // onTabSelected(tab2, 2).
            if(tab != null) {
                tab.setSelected(false);
                if(listener != null) {
                    listener.onTabUnselected(tab, selectedTabIndex, fromUser);
                }
            }
            nextTab.setSelected(true);
            selectedTabIndex = index;
            if(listener != null) {
                listener.onTabSelected(nextTab, selectedTabIndex, fromUser);
            }
        }
    }

    /**
     * Thin wrapper that forwards selection to its view. A Tab with a null view is allowed, but
     * addTab skips it.
     */
    public static class Tab {
        private View tabView;

        public Tab(View tabView) {
            this.tabView = tabView;
        }

        public View getView() {
            return tabView;
        }

        public void setSelected(boolean selected) {
            if(tabView != null) {
                tabView.setSelected(selected);
            }
        }
    }

    public interface OnTabSelectedListener {

        void onTabReselected(Tab tab, int index, boolean fromUser);

        void onTabSelected(Tab tab, int index, boolean fromUser);

        void onTabUnselected(Tab tab, int index, boolean fromUser);
    }
}
