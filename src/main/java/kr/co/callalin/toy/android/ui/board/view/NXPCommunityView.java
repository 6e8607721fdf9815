/*
 * Hosts a tabbed community screen made of a tab bar, a stack of per-tab content views, a close
 * button and a maintenance overlay. Tabs and content come from an NXPCommunityViewAdapter. The tab
 * bar and content stack are rebuilt from it by initView or by setAdapter, whichever of them runs
 * once both the adapter and the views are present. The view is the tab bar's own listener: on a
 * selection it first shows the matching content view and hides the rest, then hides the soft
 * keyboard, and only then forwards the event. Close clicks and tab events reach outside code only
 * through the listeners set on this view.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.content.Context;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.NXPConstraintLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.common.view.NXPTabBar;

public class NXPCommunityView extends NXPConstraintLayout implements NXPTabBar.OnTabSelectedListener {
    public NXPCommunityView(Context context) {
        super(context);
    }

    public NXPCommunityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPCommunityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private NXPTabBar tabBar;
    private ViewGroup contentLayout;
    private View maintenanceView;
    /**
     * Used only for its window token when hiding the soft keyboard.
     */
    private EditText dummyEditText;

    /**
     * Maps an adapter tab index to its content view. Indexes whose content view was null have no
     * entry, so the keys can have gaps.
     */
    private SparseArray<View> contentViews = new SparseArray<>();

    @Override
    protected void initView() {
        contentLayout = findViewById(R.id.content_layout);
        maintenanceView = findViewById(R.id.maintenance_view);
        dummyEditText = findViewById(R.id.dummy_edit_text);

        tabBar = findViewById(R.id.tabbar);
        if (tabBar != null) {
            tabBar.setOnTabSelectedListener(this);
        }

        ImageButton closeButton = findViewById(R.id.btn_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new NXClickListener() {
                @Override
                protected void onSwallowClick(View v) {
                    if (onClickCloseListener != null) {
                        onClickCloseListener.onClickClose();
                    }
                }
            });
        }

        // If setAdapter ran before the views were looked up, its build found no tab bar or content
        // layout and did nothing, so the build is repeated here.
        if (adapter != null) {
            initTabBar();
            initContent();
        }

        initMaintenanceView();
    }

    private void initTabBar() {
        if (tabBar != null) {
            // Clearing first keeps repeated builds, from initView and setAdapter, from duplicating
            // tabs.
            tabBar.removeAllTabs();

            int tabCount = adapter.getTabCount();
            if (tabCount > 0) {
                // Tab views the adapter returns as null are skipped, and no tab is added for them.
                for (int tabIndex = 0; tabIndex < tabCount; tabIndex++) {
                    View tabView = adapter.getTabView(tabIndex);
                    if (tabView != null) {
                        NXPTabBar.Tab tab = new NXPTabBar.Tab(tabView);
                        tabBar.addTab(tab);
                    }
                }
            }
        }
    }

    private void initContent() {
        if (contentLayout != null) {
            // Old content views are removed from both the layout and the map before the adapter's
            // views are added.
            removeAllContentViews();

            int tabCount = adapter.getTabCount();
            if (tabCount > 0) {
                for (int tabIndex = 0; tabIndex < tabCount; tabIndex++) {
                    View contentView = adapter.getContentView(tabIndex);
                    if (contentView != null) {
                        // All content views go into the same layout, and visibility alone decides
                        // which one shows.
                        contentLayout.addView(contentView);
                        contentViews.put(tabIndex, contentView);
                    }
                }

                // Runs only when there is at least one tab. Example: with three tabs where
                // getContentView(1) returns null, the map holds keys 0 and 2; with tab 0 selected,
                // view 0 is visible and view 2 is invisible.
                updateContentView();
            }
        }
    }

    private void initMaintenanceView() {
        if (maintenanceView != null) {
            // The text comes from the locale manager rather than straight from resources.
            NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(getContext().getApplicationContext());

            TextView titleView = maintenanceView.findViewById(R.id.maintenance_title);
            if (titleView != null) {
                titleView.setText(localeManager.getString(R.string.npres_community_maintenance_title));
            }

            TextView descriptionView = maintenanceView.findViewById(R.id.maintenance_description);
            if (descriptionView != null) {
                descriptionView.setText(localeManager.getString(R.string.npres_community_maintenance_description));
            }
        }
    }

    private NXPCommunityViewAdapter adapter;

    public void setAdapter(NXPCommunityViewAdapter adapter) {
        this.adapter = adapter;
        // A null adapter is stored but leaves the current tabs and content in place.
        if (this.adapter != null) {
            initTabBar();
            initContent();
        }
    }

    private NXPTabBar.OnTabSelectedListener onTabSelectedListener;

    public void setOnTabSelectedListener(NXPTabBar.OnTabSelectedListener listener) {
        onTabSelectedListener = listener;
    }

    private OnClickCloseListener onClickCloseListener;

    public void setOnClickCloseListener(OnClickCloseListener listener) {
        onClickCloseListener = listener;
    }

    public int getSelectedTabIndex() {
        // Without a tab bar this reports tab 0.
        return tabBar != null ? tabBar.getSelectedTabIndex() : 0;
    }

    public void setSelectedTabIndex(int index) {
        if (tabBar != null) {
            // Content visibility follows only through the onTabSelected callback, if the tab bar
            // issues one.
            tabBar.setSelectedTabIndex(index);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps hidden content views laid out in the stack. If the selected
     * index has no entry in the map, every content view ends up invisible.
     */
    private void updateContentView() {
        if (tabBar != null) {
            int selectedTabIndex = tabBar.getSelectedTabIndex();
            int contentViewCount = contentViews.size();
            for (int i = 0; i < contentViewCount; i++) {
                int tabIndex = contentViews.keyAt(i);
                View contentView = contentViews.get(tabIndex);
                if (tabIndex == selectedTabIndex) {
                    contentView.setVisibility(VISIBLE);
                } else {
                    contentView.setVisibility(INVISIBLE);
                }
            }
        }
    }

    public void removeAllContentViews() {
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
        // The map is cleared even when no content layout was found.
        contentViews.clear();
    }


    public void setMaintenanceMode(boolean isMaintenanceMode) {
        if (maintenanceView != null) {
            // GONE takes the overlay out of the layout entirely when maintenance is off.
            maintenanceView.setVisibility(isMaintenanceMode ? VISIBLE : GONE);
        }
    }

    private void hideSoftKeyboard() {
        if (dummyEditText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                IBinder windowToken = dummyEditText.getWindowToken();
                // Any view attached to the window supplies the right token, and flag 0 does not
                // limit when the keyboard may be hidden.
                imm.hideSoftInputFromWindow(windowToken, 0);
            }
        }
    }

    @Override
    public void onTabReselected(NXPTabBar.Tab tab, int tabIndex, boolean fromUser) {
        if (onTabSelectedListener != null) {
            onTabSelectedListener.onTabReselected(tab, tabIndex, fromUser);
        }
    }

    @Override
    public void onTabSelected(NXPTabBar.Tab tab, int tabIndex, boolean fromUser) {
        // Visibility is updated before the outer listener runs, so that listener sees the new tab
        // already shown.
        updateContentView();
        hideSoftKeyboard();

        if (onTabSelectedListener != null) {
            onTabSelectedListener.onTabSelected(tab, tabIndex, fromUser);
        }
    }

    @Override
    public void onTabUnselected(NXPTabBar.Tab tab, int tabIndex, boolean fromUser) {
        if (onTabSelectedListener != null) {
            onTabSelectedListener.onTabUnselected(tab, tabIndex, fromUser);
        }
    }

    public interface OnClickCloseListener {
        void onClickClose();
    }

    /**
     * For each tab index from 0 to getTabCount() minus one, supplies a tab view and a content
     * view. Either may be null, and a null one is skipped.
     */
    public interface NXPCommunityViewAdapter {
        int getTabCount();

        View getTabView(int tabIndex);

        View getContentView(int tabIndex);
    }
}
