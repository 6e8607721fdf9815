/*
 * Shows a full-screen, immersive community dialog with three tabs: a native home view built from
 * community data passed as JSON in the fragment arguments, and board and profile web views loaded
 * from the community server with session parameters in the query string. The adapter callbacks
 * create tab content views lazily and cache them in an enum map, so they survive when the whole
 * layout is rebuilt after an orientation change. Pages call back through custom scheme URLs that
 * open external links, switch tabs or turn on maintenance mode. Below Lollipop, a gallery
 * JavaScript bridge hands a picked file to a background task that posts it as multipart form data
 * and passes the server reply back to the page through a JavaScript call. Keyboard visibility is
 * inferred from layout passes and shrinks the current web view.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.EnumMap;
import java.util.Map;

import kr.co.callalin.mdev.android.util.NXFileUtil;
import kr.co.callalin.mdev.android.web.NXPWebSchemeActionListener;
import kr.co.callalin.mdev.android.web.jsinterface.NXPToyGalleryJsInterface;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.board.result.NXToyGetCommunityResult;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityBanner;
import kr.co.callalin.npaccount.board.result.model.NXToyCommunityThread;
import kr.co.callalin.npaccount.listener.NPBannerClickListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.web.NXPWebURLRequest;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityBannerListener;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityContentView;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityHomeView;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityTabItem;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityThreadListener;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityView;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityWebView;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.android.ui.common.view.NXPTabBar;
import kr.co.callalin.toy.android.ui.web.NXPWebView;

/**
 * Acts as its own view adapter, banner listener and thread listener, so the community view and the
 * home view call straight back into this dialog for tabs, content and clicks.
 */
public class NXPCommunityDialog extends NPDialogBase implements NXPCommunityView.NXPCommunityViewAdapter, NXPCommunityBannerListener, NXPCommunityThreadListener {
    public static final String TAG = NXPCommunityDialog.class.getSimpleName();

    /**
     * Reported as the screen name in the close result built in onDismiss.
     */
    public static final String SCREEN_NAME = "community";

    /**
     * Argument keys written by newInstance and read back in onCreate and onCreateView.
     */
    private static final String KEY_COMMUNITY_INFO = "communityInfo";
    private static final String KEY_THREAD_ID = "threadId";
    private static final String KEY_MAINTENANCE_MODE = "maintenanceMode";

    /**
     * Prefixes registered on every page request by setCommunitySchemeActions; the link prefix's
     * length is also used to cut the encoded target URL out of the scheme data.
     */
    private static final String COMMUNITY_SCHEME_LINK = "toy://community/link?url=";
    private static final String COMMUNITY_SCHEME_TABS = "toy://community/tabs/";
    private static final String COMMUNITY_SCHEME_MAINTENANCE = "toy://community/maintenance";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes for board uploads; the profile limit below is 1,048,576
     * bytes.
     */
    private static final long MAX_UPLOAD_FILE_SIZE = 10 * 1024 * 1024;
    private static final long MAX_PROFILE_IMAGE_SIZE = 1024 * 1024;

    /**
     * Declaration order defines the tab indexes the tab bar and adapter use: HOME is 0, BOARD is 1
     * and PROFILE is 2.
     */
    enum NXPCommunityTab {
        HOME, BOARD, PROFILE;

        static int size() {
            return values().length;
        }

        @Nullable
        static NXPCommunityTab valueOf(final int tabIndex) {
            NXPCommunityTab[] tabs = NXPCommunityTab.values();
            return tabIndex >= 0 && tabIndex < tabs.length ? tabs[tabIndex] : null;
        }

        static int indexOf(@NonNull NXPCommunityTab tab) {
            NXPCommunityTab[] tabs = NXPCommunityTab.values();
            for (int i = 0; i < tabs.length; i++) {
                if (tabs[i] == tab) return i;
            }
            return -1;
        }

        /**
         * Matches case-sensitively against the upper-case constant names, so processTabScheme
         * upper-cases the path segment first; names that NXStringUtil treats as null give -1.
         */
        static int indexOf(String name) {
            if (NXStringUtil.isNull(name)) return -1;

            NXPCommunityTab[] tabs = NXPCommunityTab.values();
            for (int i = 0; i < tabs.length; i++) {
                if (name.equals(tabs[i].name())) return i;
            }

            return -1;
        }

    }

    /**
     * Remembers the last keyboard state so checkKeyboardLayout resizes only on a show or hide
     * transition, not on every layout pass.
     */
    private boolean isKeyboardShowing;
    /**
     * Set from the arguments and later by the maintenance scheme; while true, createView builds
     * the view without adapter or tab listener and no thread is opened.
     */
    private boolean isMaintenanceMode;

    /**
     * Stays null when the arguments carry no JSON or it fails to parse; the home view still
     * receives it as is.
     */
    private NXToyGetCommunityResult communityInfo;

    /**
     * Captured in onCreateDialog so keyboard measuring has a view; checkKeyboardLayout does
     * nothing while it is null.
     */
    private View decorView;
    private NXPCommunityView communityView;
    /**
     * Tab views keyed by tab, filled by getContentView and kept across createView rebuilds, so web
     * views keep their loaded pages when the layout is recreated.
     */
    private Map<NXPCommunityTab, View> contentViews = new EnumMap<>(NXPCommunityTab.class);

    private NPBannerClickListener bannerClickListener;
    private NPCloseListener closeListener;

    /**
     * Undefined until the first createView; onConfigurationChanged compares against it to decide
     * whether to rebuild.
     */
    private int screenOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Stores the community result as a JSON string; if serialization throws, a null string is
     * stored and onCreate leaves communityInfo null.
     */
    public static NXPCommunityDialog newInstance(final NXToyGetCommunityResult communityInfo, final long threadId, final boolean isMaintenanceMode) {
        NXPCommunityDialog communityDialog = new NXPCommunityDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyCommunityDialogTheme);

        String communityInfoString = null;
        try {
            communityInfoString = NXJsonUtil.toJsonString(communityInfo);
        } catch (Exception e) {
            ToyLog.d("Exception while toJsonString(communityInfo) : " + e.getMessage());
            e.printStackTrace();
        }

        args.putString(KEY_COMMUNITY_INFO, communityInfoString);
        // A value above 0 makes onCreateView open that thread on the board tab; 0 means no thread.
        args.putLong(KEY_THREAD_ID, threadId);
        args.putBoolean(KEY_MAINTENANCE_MODE, isMaintenanceMode);

        communityDialog.setArguments(args);

        return communityDialog;
    }

    public void setBannerClickListener(NPBannerClickListener bannerClickListener) {
        this.bannerClickListener = bannerClickListener;
    }

    public void setCloseListener(NPCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores community data and the maintenance flag from the arguments so createView and
        // the content factories can read them.
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String communityInfoString = args.getString(KEY_COMMUNITY_INFO);
            if (NXStringUtil.isNotNull(communityInfoString)) {
                try {
                    communityInfo = NXJsonUtil.fromObject(communityInfoString, NXToyGetCommunityResult.class);
                } catch (Exception e) {
                    ToyLog.d("Exception while fromObject(communityInfoString) : " + e.getMessage());
                    e.printStackTrace();
                }
            }

            isMaintenanceMode = args.getBoolean(KEY_MAINTENANCE_MODE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window != null) {
                // Only on a fresh creation the window starts non-focusable; showImmersive clears
                // the flag once the immersive flags are applied, while a restored dialog keeps its
                // normal focus.
                if (savedInstanceState == null) window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                final View decorView = window.getDecorView();
                // Every layout pass of the window re-checks whether the soft keyboard covers part
                // of the screen.
                final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        checkKeyboardLayout();
                    }
                };
                decorView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                // When a user gesture brings the status bar back, the fullscreen bit drops out of
                // the visibility value and the immersive flags are reapplied.
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Detect when fullscreen mode is left
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // Re-hide system UI
                            hideSystemUi();
                        }
                    }
                });
                // Stored after both listeners are attached; checkKeyboardLayout skips work until
                // this is set.
                this.decorView = decorView;
            }
        }

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to the dialog can bring the system bars back, so immersive mode is reapplied
        // on every resume.
        hideSystemUi();
    }

    /**
     * Compares the window's bottom with the visible frame's bottom: e.g. bottom 1920 and visible
     * 1100 give a difference of 820, above a 126 px navigation bar, so the web view is cut to end
     * at 1100; once the difference falls back to 126 or less the full size is restored.
     */
    private void checkKeyboardLayout() {
        if (decorView != null) {
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);

            int bottomScreen = decorView.getBottom();
            int bottomVisible = r.bottom;
            int bottomDiff = bottomScreen - bottomVisible;

            // root layout의 bottom 값이 실제 스크린 bottom 값보다 navigationBar 높이보다 크면 keyboard 가 올라온 것 처럼 처리
            int navBarHeight = getNavigationBarHeight();
            if (!isKeyboardShowing && bottomDiff > navBarHeight) {
                resizeWebView(r.bottom);
                isKeyboardShowing = true;
            } else if (isKeyboardShowing && bottomDiff <= navBarHeight) {
                resizeWebView(0);
                isKeyboardShowing = false;
            }
        }
    }

    private int getNavigationBarHeight() {
        Resources resources = getResources();
        // Reads the platform's navigation bar dimension by name; getIdentifier returns 0 when it
        // does not exist, which makes the height 0.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * A position of 0 or less restores full size on every cached web view, so whichever tab was
     * shrunk gets reset; a positive value shrinks only the current tab's web view to end at the
     * keyboard, e.g. keyboard top 1100 and view top 200 give height 900.
     */
    private void resizeWebView(int keyboardPosY) {
        if (keyboardPosY <= 0) {
            for (View contentView : contentViews.values()) {
                if (contentView instanceof NXPWebView) {
                    contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        } else {
            NXPCommunityTab selectedTab = getCurrentTab();
            View contentView = contentViews.get(selectedTab);
            if (contentView instanceof NXPWebView) {
                int[] location = new int[2];
                contentView.getLocationInWindow(location);
                int computedHeight = keyboardPosY - location[1];
                contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, computedHeight));
            }
        }
    }

    private void hideSystemUi() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Immersive sticky mode exists from API 19, so older devices keep their system
                // bars.
                if (Build.VERSION.SDK_INT >= 19) {
                    window.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view first; only then is a passed thread id opened, which
        // needs the board web view in the cache and the community view set.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            if (!isMaintenanceMode) {
                Bundle args = getArguments();
                if (args != null) {
                    long threadId = args.getLong(KEY_THREAD_ID, 0);
                    if (threadId > 0) {
                        showThread(threadId);
                    }
                }
            }
        }

        return view;
    }

    @Override
    public View createView() {
        // Captured only on the first build; later changes arrive through onConfigurationChanged,
        // which updates the field before rebuilding.
        if (screenOrientation == Configuration.ORIENTATION_UNDEFINED) {
            screenOrientation = getResources().getConfiguration().orientation;
        }

        // The home view is paused during a rebuild and resumed at the end only outside maintenance
        // mode.
        pauseHomeView();

        int selectedTabIndex = -1;

        // On a rebuild the old view's selected tab is kept, its adapter detached and its content
        // views removed, since an Android view can have only one parent and the cached views are
        // attached again to the new layout.
        if (communityView != null) {
            selectedTabIndex = communityView.getSelectedTabIndex();
            communityView.setAdapter(null);
            communityView.removeAllContentViews();
        }

        NXPCommunityView communityView = (NXPCommunityView) View.inflate(applicationContext, R.layout.nxp_community_view, null);
        communityView.setMaintenanceMode(isMaintenanceMode);

        this.communityView = communityView;

        communityView.setOnClickCloseListener(new NXPCommunityView.OnClickCloseListener() {
            @Override
            public void onClickClose() {
                dismiss();
            }
        });

        if (!isMaintenanceMode) {
            // Both -1 from a first build and 0 select HOME; any earlier tab index is carried over
            // to the new layout.
            if (selectedTabIndex <= 0) selectedTabIndex = 0;

            communityView.setAdapter(this);
            communityView.setSelectedTabIndex(selectedTabIndex);
            communityView.setOnTabSelectedListener(new NXPTabBar.OnTabSelectedListener() {
                @Override
                public void onTabSelected(NXPTabBar.Tab tab, int index, boolean byUser) {
                    // Only a user tap on PROFILE reloads the profile page, so programmatic
                    // selection (e.g. after a scheme link) keeps the page already shown.
                    if (byUser) {
                        NXPCommunityTab selectedTab = NXPCommunityTab.valueOf(index);
                        if (selectedTab == NXPCommunityTab.PROFILE) {
                            View contentView = contentViews.get(selectedTab);
                            if (contentView instanceof NXPWebView) {
                                ((NXPWebView) contentView).load(getProfilePageRequest());
                            }
                        }
                    }
                }

                @Override
                public void onTabUnselected(NXPTabBar.Tab tab, int index, boolean byUser) {
                }

                @Override
                public void onTabReselected(NXPTabBar.Tab tab, int index, boolean byUser) {
                }
            });

            resumeHomeView();
        }

        return communityView;
    }

    private void resumeHomeView() {
        View homeView = contentViews.get(NXPCommunityTab.HOME);
        if (homeView instanceof NXPCommunityHomeView) {
            ((NXPCommunityHomeView) homeView).resume();
        }
    }

    private void pauseHomeView() {
        View homeView = contentViews.get(NXPCommunityTab.HOME);
        if (homeView instanceof NXPCommunityHomeView) {
            ((NXPCommunityHomeView) homeView).pause();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        // The dialog window exists only after the show transaction runs, which showImmersive
        // forces before applying the flags.
        showImmersive(manager);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int result = super.show(transaction, tag);
        // The transaction variant has no manager parameter, so the fragment's own manager runs the
        // pending show.
        showImmersive(getFragmentManager());
        return result;
    }

    /**
     * Executes the pending transaction so getDialog returns the window, applies the same immersive
     * flags as hideSystemUi and then clears the non-focusable flag set in onCreateDialog, letting
     * the dialog take input.
     */
    private void showImmersive(FragmentManager manager) {
        // runs the pending show transaction so that the dialog exists
        manager.executePendingTransactions();

        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window != null) {
                if (Build.VERSION.SDK_INT >= 19) {
                    window.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }

                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real orientation change rebuilds the layout; other configuration changes leave
        // the view untouched. Cached content views are reused and getContentView passes them the
        // new orientation.
        int configOrientation = getResources().getConfiguration().orientation;
        if (screenOrientation != configOrientation) {
            screenOrientation = configOrientation;

            Dialog dialog = getDialog();
            if (dialog != null) dialog.setContentView(createView());
        }
    }

    @Override
    public void onBackPressed() {
        NXPCommunityTab selectedTab = getCurrentTab();
        View contentView = contentViews.get(selectedTab);
        // Back first walks the current tab's web history and only closes the dialog when there is
        // none or the tab is the native home view.
        if (contentView instanceof NXPWebView && ((NXPWebView)contentView).canGoBack()) {
            ((NXPWebView)contentView).goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The close listener is notified once and then cleared, so a second dismiss callback
        // reports nothing.
        if (closeListener != null) {
            NXToyCloseResult result = new NXToyCloseResult();
            result.screenName = SCREEN_NAME;
            result.requestTag = NXToyRequestTag.ShowCommunity.getValue();
            closeListener.onClose(result);
            closeListener = null;
        }
    }

    private NXPCommunityTab getCurrentTab() {
        // Returns null when no view exists yet or the selected index is out of range; EnumMap
        // lookups with null simply return null.
        return communityView == null ? null : NXPCommunityTab.valueOf(communityView.getSelectedTabIndex());
    }

    /* NXPCommunityBannerListener : BEGIN */
    @Override
    public void onClickBanner(final NXToyCommunityBanner banner) {
        if (banner != null) {
            // Unknown link types map to null and the click is ignored.
            NXToyCommunityBanner.NXToyCommunityBannerLinkType linkType = NXToyCommunityBanner.NXToyCommunityBannerLinkType.valueOrNullOf(banner.linkType);
            if (linkType != null) {
                switch (linkType) {
                    case WEB_LINK:
                        showWebLink(banner.linkValue);
                        break;
                    case THREAD:
                        showThread(banner.linkValue);
                        break;
                    case META:
                        dispatchMetaResult(banner.linkValue);
                        break;
                }
            }
        }
    }

    private void showWebLink(String url) {
        if (NXStringUtil.isNull(url)) return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Opens the link in whatever app handles the URL; a failure such as no matching
            // activity is only logged.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            ToyLog.d("Exception while showWebLink :" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void dispatchMetaResult(String linkValue) {
        // The raw link value goes to the host listener if one is set, and the dialog closes either
        // way.
        if (bannerClickListener != null) bannerClickListener.onClickBanner(linkValue);
        dismiss();
    }
    /* NXPCommunityBannerListener : END */


    /* NXPCommunityThreadListener : BEGIN */
    @Override
    public void onClickThread(final NXToyCommunityThread boardMainHotThread) {
        if (boardMainHotThread != null) showThread(boardMainHotThread.threadId);
    }

    /**
     * Banner and thread values arrive as strings; a non-numeric value such as "abc" stops here
     * without any effect.
     */
    private void showThread(final String threadIdValue) {
        if (NXStringUtil.isNull(threadIdValue)) return;

        long threadId = 0;
        try {
            threadId = Long.valueOf(threadIdValue);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        showThread(threadId);
    }

    /**
     * Loads the thread page and switches to the board tab only when the board web view is already
     * cached; otherwise the call does nothing.
     */
    private void showThread(long threadId) {
        int boardTabIndex = NXPCommunityTab.indexOf(NXPCommunityTab.BOARD);
        if (boardTabIndex >= 0) {
            View contentView = contentViews.get(NXPCommunityTab.BOARD);
            if (contentView instanceof NXPWebView) {
                ((NXPWebView) contentView).load(getBoardViewPageRequest(threadId));
                communityView.setSelectedTabIndex(boardTabIndex);
            }
        }
    }
    /* NXPCommunityThreadListener : END */


    /* NXPCommunityViewAdapter : BEGIN */
    @Override
    public int getTabCount() {
        // Always 3, one tab per enum constant.
        return NXPCommunityTab.size();
    }

    @Override
    public View getTabView(int tabIndex) {
        NXPCommunityTabItem tabItem = null;

        // Out-of-range indexes return a null tab view.
        NXPCommunityTab tab = NXPCommunityTab.valueOf(tabIndex);
        if (tab != null) {
            tabItem = (NXPCommunityTabItem) View.inflate(applicationContext, R.layout.nxp_community_tab_item, null);

            LinearLayout.LayoutParams tabItemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // In landscape each tab keeps full width and a fixed height from resources; in
            // portrait width 0 with weight 1 makes the three tabs share the bar width equally.
            if (isLandscape()) {
                tabItemLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.community_tab_size);
            } else {
                tabItemLayoutParams.width = 0;
                tabItemLayoutParams.weight = 1;
            }
            tabItem.setLayoutParams(tabItemLayoutParams);

            switch (tab) {
                case HOME:
                    tabItem.setIconResource(R.drawable.btn_community_home_selector);
                    break;
                case BOARD:
                    tabItem.setIconResource(R.drawable.btn_community_board_selector);
                    break;
                case PROFILE:
                    tabItem.setIconResource(R.drawable.btn_community_profile_selector);
                    break;
            }
        }
        return tabItem;
    }

    @Override
    public View getContentView(int tabIndex) {
        View contentView = null;

        // Creates a tab's view on first request and caches it; cached views get only the current
        // orientation. A null from a factory is not cached, so the next request tries again.
        NXPCommunityTab tab = NXPCommunityTab.valueOf(tabIndex);
        if (tab != null) {
            contentView = contentViews.get(tab);

            boolean isNewContent = false;

            if (contentView == null) {
                isNewContent = true;
                switch (tab) {
                    case HOME: {
                        contentView = createHomeView();
                        break;
                    }
                    case BOARD: {
                        contentView = createBoardView();
                        break;
                    }
                    case PROFILE: {
                        contentView = createProfileView();
                        break;
                    }
                }
            }

            if (contentView != null) {
                if (contentView instanceof NXPCommunityContentView) {
                    ((NXPCommunityContentView)contentView).setScreenOrientation(screenOrientation);
                }

                if (isNewContent) contentViews.put(tab, contentView);
            }
        }

        return contentView;
    }

    private View createHomeView() {
        NXPCommunityHomeView homeView = (NXPCommunityHomeView) View.inflate(applicationContext, R.layout.nxp_community_home_view, null);
        homeView.setCommunityInfo(communityInfo);
        homeView.setBannerListener(this);
        homeView.setThreadListener(this);
        return homeView;
    }

    @Nullable
    private View createBoardView() {
        // The web view is built with the activity, which the gallery bridge also uses, so nothing
        // is created while the activity is not running.
        if (isNotRunningActivity()) return null;

        Activity activity = getActivity();

        final NXPCommunityWebView boardWebView = new NXPCommunityWebView(activity);
        boardWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Before Lollipop the page reaches the gallery through this JavaScript bridge; the picked
        // file goes to the upload task with the board size limit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            String dialogTitle = NXToyLocaleManager.getInstance(activity.getApplicationContext())
                    .getString(R.string.npres_community_runtime_permission_title);
            boardWebView.addJavascriptInterface(
                    new NXPToyGalleryJsInterface(activity, dialogTitle, new NXPToyGalleryJsInterface.NXPToyGalleryJsListener() {
                        @Override
                        public void onResult(final String uri, final String tag) {
                            executeUploadFileTask(uri, MAX_UPLOAD_FILE_SIZE, boardWebView);
                        }
                    }));
        }
        
        // Loading starts as soon as the view is created, before it is attached to the tab layout.
        boardWebView.load(getBoardMainPageRequest());

        return boardWebView;
    }

    @Nullable
    private View createProfileView() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        
        final NXPCommunityWebView profileWebView = new NXPCommunityWebView(activity);
        profileWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Same bridge as the board view, but profile uploads use the 1 MiB limit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            String dialogTitle = NXToyLocaleManager.getInstance(activity.getApplicationContext())
                    .getString(R.string.npres_community_runtime_permission_title);
            profileWebView.addJavascriptInterface(
                    new NXPToyGalleryJsInterface(activity, dialogTitle, new NXPToyGalleryJsInterface.NXPToyGalleryJsListener() {
                        @Override
                        public void onResult(final String uri, final String tag) {
                            executeUploadFileTask(uri, MAX_PROFILE_IMAGE_SIZE, profileWebView);
                        }
                    }));
        }
        
        profileWebView.load(getProfilePageRequest());

        return profileWebView;
    }
    /* NXPCommunityViewAdapter : END */


    private NXPWebURLRequest getBoardMainPageRequest() {
        // Produces the community base URL followed by "/sdk/board_main?" and the session query
        // string.
        String url = getCommunityUrl() + "/sdk/board_main?" + getParams();

        NXPWebURLRequest request = new NXPWebURLRequest(url);
        setCommunitySchemeActions(request);

        return request;
    }

    private NXPWebURLRequest getBoardViewPageRequest(long threadId) {
        // Same as the main page, with a thread parameter appended by getParams.
        String url = getCommunityUrl() + "/sdk/board_view?" + getParams(threadId);

        NXPWebURLRequest request = new NXPWebURLRequest(url);
        setCommunitySchemeActions(request);

        return request;
    }

    private NXPWebURLRequest getProfilePageRequest() {
        String url = getCommunityUrl() + "/sdk/profile?" + getParams();

        NXPWebURLRequest request = new NXPWebURLRequest(url);
        setCommunitySchemeActions(request);

        return request;
    }

    /**
     * Each request carries all three scheme handlers, so any page loaded in a tab can switch tabs,
     * open links or enter maintenance mode.
     */
    private void setCommunitySchemeActions(@NonNull NXPWebURLRequest request) {
        request.setSchemeAction(COMMUNITY_SCHEME_LINK, new NXPWebSchemeActionListener() {
            @Override public void actionPerformed(String scheme, String parameterString) {
                processLinkScheme(parameterString);
            }
        });
        request.setSchemeAction(COMMUNITY_SCHEME_TABS, new NXPWebSchemeActionListener() {
            @Override public void actionPerformed(String scheme, String parameterString) {
                processTabScheme(parameterString);
            }
        });
        request.setSchemeAction(COMMUNITY_SCHEME_MAINTENANCE, new NXPWebSchemeActionListener() {
            @Override public void actionPerformed(String scheme, String parameterString) {
                processMaintenanceScheme();
            }
        });
    }

    private String getCommunityUrl() {
        return NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Community).getUrl();
    }

    private String getParams() {
        return getParams(0);
    }

    /**
     * Builds the shared query string, e.g. for a user who is not logged in:
     * serviceID=..&npsn=&token=&type=sdk&country=..&clientID=..&isGuest=true; a guest login sends
     * npsn and token but still isGuest=true, and threadId 42 appends &thread=42.
     */
    private String getParams(long threadId) {
        NXToySession session = NXToySessionManager.getInstance().getSession();

        final long npsn = session.getNpsn();
        String npToken = session.getNptoken();
        final NXToyLoginType loginType = NXToyLoginType.convertIntLoginTypeToEnumLoginType(NXToySessionManager.getInstance().getSession().getType());
        final boolean isGuest = loginType == NXToyLoginType.LoginTypeNotLogined || loginType == NXToyLoginType.LoginTypeGuest;

        StringBuilder sb = new StringBuilder();
        sb.append("serviceID=")
                .append(session.getServiceId())
                .append("&npsn=")
                .append(loginType != NXToyLoginType.LoginTypeNotLogined ? npsn : "")
                .append("&token=")
                .append(loginType != NXToyLoginType.LoginTypeNotLogined ? npToken : "")
                .append("&type=sdk")
                .append("&country=")
                .append(NXToyLocaleManager.getInstance(applicationContext).getCountry().getCountryCode())
                .append("&clientID=")
                .append(NXToyCommonPreferenceController.getInstance().getServiceClientId())
                .append("&isGuest=")
                .append(isGuest ? "true" : "false");

        if (threadId > 0) {
            sb.append("&thread=").append(threadId);
        }

        return sb.toString();
    }

    private void processLinkScheme(String schemeDataString) {
        if (isNotRunningActivity() || NXStringUtil.isNull(schemeDataString)) return;

        int schemeLength = COMMUNITY_SCHEME_LINK.length();
        if (schemeDataString.length() > schemeLength) {
            String encodedUrl = schemeDataString.substring(schemeLength);

            String url = null;
            try {
                url = URLDecoder.decode(encodedUrl, "UTF-8");
            } catch (Exception e) {
                ToyLog.d("failed url decoding(" + encodedUrl + ") : " + e.getMessage());
                e.printStackTrace();
            }

            // A decoding failure leaves the URL null, so nothing is opened.
            if (!NXStringUtil.isNull(url)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    ToyLog.d("failed to open in external browser:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    private void processTabScheme(String schemeDataString) {
        if (isNotRunningActivity() || communityView == null || NXStringUtil.isNull(schemeDataString)) return;

        int schemeLength = COMMUNITY_SCHEME_TABS.length();
        if (schemeDataString.length() > schemeLength) {
            Uri uri = Uri.parse(schemeDataString);
            String path = uri.getPath();
            if (path != null) {
                int tabStartIndex = path.indexOf("tabs/");
                if (tabStartIndex >= 0) {
                    String tabString = path.substring(tabStartIndex + 5).toUpperCase();
                    int tabIndex = NXPCommunityTab.indexOf(tabString);
                    if (tabIndex >= 0) {
                        NXPCommunityTab tab = NXPCommunityTab.valueOf(tabIndex);
                        if (tab != null) {
                            // The tab switches even when the data carries no url parameter or the
                            // tab holds the native home view.
                            communityView.setSelectedTabIndex(tabIndex);

                            View tabView = contentViews.get(tab);
                            if (tabView instanceof NXPWebView) {
                                String encodedUrl = uri.getQueryParameter("url");
                                if (encodedUrl != null) {
                                    String url = null;
                                    try {
                                        url = URLDecoder.decode(encodedUrl, "UTF-8");
                                    } catch (Exception e) {
                                        ToyLog.d("failed url decoding(" + encodedUrl + ") : " + e.getMessage());
                                        e.printStackTrace();
                                    }

                                    if (NXStringUtil.isNotNull(url)) {
                                        NXPWebURLRequest request = new NXPWebURLRequest(getCommunityUrl() + "/sdk/" + url);
                                        setCommunitySchemeActions(request);
                                        ((NXPWebView)tabView).load(request);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the view and the field together, so a later rebuild in createView also keeps the
     * maintenance layout without tabs.
     */
    private void processMaintenanceScheme() {
        if (isNotRunningActivity() || communityView == null) return;

        communityView.setMaintenanceMode(true);
        isMaintenanceMode = true;
    }

    /**
     * Turns the page's URI into a file and stops silently when that fails or the file is missing;
     * an oversized file gets an alert, others are uploaded in the background.
     */
    private void executeUploadFileTask(String uri, long maxFileSize, final NXPCommunityWebView communityWebView) {
        if (isNotRunningActivity() || NXStringUtil.isNull(uri)) return;

        Activity activity = getActivity();
        File file = null;
        try {
            file = NXFileUtil.uriToFile(activity, Uri.parse(uri));
        } catch (Exception e) {
            ToyLog.d("failed uriToFile(" + uri + ") : " + e.getMessage());
            e.printStackTrace();
        }

        if (file == null || !file.exists()) return;

        if (file.length() > maxFileSize) {
            // Integer division gives the whole-megabyte limit for the message: 10,485,760 / 1024 /
            // 1024 = 10 for the board and 1 for the profile.
            long maxFileSizeKB = maxFileSize / 1024;
            long maxFileSizeMB = maxFileSizeKB / 1024;

            NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(activity.getApplicationContext());
            String message = String.format(localeManager.getString(R.string.npres_community_image_size_limit_message), maxFileSizeMB);
            NXPAlertDialog dialog = new NXPAlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(localeManager.getString(R.string.confirm), null)
                    .create();
            dialog.show();
        } else {
            new UploadFileTask(activity, file, new UploadFileTaskListener() {
                @Override public void processResult(String result) {
                    // The upload reply is passed to the page's imgInputData function; a failed
                    // upload yields a null result and the page receives an empty string.
                    final String fileUploadJson = "javascript:imgInputData('" + (result == null ? "" : result) + "');";
                    communityWebView.evaluateJavascript(fileUploadJson);
                }
            }).execute();
        }
    }

    private interface UploadFileTaskListener {
        void processResult(String uploadResultJson);
    }

    /**
     * Runs the upload off the main thread; the context is held weakly and is needed only to build
     * the upload URL, so a collected context makes the upload return null.
     */
    private static class UploadFileTask extends AsyncTask<Void, Void, String> {
        private WeakReference<Context> weakContext;
        private File file;
        private UploadFileTaskListener listener;

        UploadFileTask(@NonNull Context context, @NonNull File file, UploadFileTaskListener listener) {
            this.weakContext = new WeakReference<>(context);
            this.file = file;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return uploadFile(file);
        }

        private String uploadFile(final File file) {
            URL requestUrl = null;
            try {
                String requestString = getFileUploadURL();
                if (NXStringUtil.isNull(requestString)) return null;

                requestUrl = new URL(requestString);
            } catch (Exception e) {
                ToyLog.d("file upload url exception : " + e.getMessage());
                e.printStackTrace();
            }
            if (requestUrl == null) return null;

            String result = null;

            HttpURLConnection connection = null;
            DataOutputStream outputStream = null;
            FileInputStream inputStream = null;

            final String lineEnd = "\r\n";
            final String twoHyphens = "--";
            // The same boundary goes into the Content-Type header; the body is the opening
            // delimiter, part headers, a blank line, raw file bytes, CRLF and the closing
            // delimiter ending in "--".
            final String boundary = "*******boundary*******";
            // Reads and writes the file in chunks of up to 65,535 bytes.
            final int maxBufferSize = 0xFFFF;

            try {
                connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // The file name is URL-encoded before it is placed in the quoted
                // Content-Disposition value.
                final String filename = URLEncoder.encode(file.getName(), "UTF-8");

                outputStream = new DataOutputStream(connection.getOutputStream());

                outputStream.writeBytes(twoHyphens + boundary);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"");
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(file.getName()));
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes("Content-Transfer-Encoding: binary");
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(lineEnd);

                //send file
                outputStream.flush();

                byte[] buffer = new byte[maxBufferSize];

                int bytesRead;
                inputStream = new FileInputStream(file);
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                // end
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens);
                outputStream.writeBytes(lineEnd);
                outputStream.flush();

                // Only status 200 reads the response body; any other status or exception leaves
                // the result null.
                int statusCode = connection.getResponseCode();
                if(statusCode == 200) {
                    InputStream is = connection.getInputStream();
                    result = streamToString(is);
                }
            } catch (Exception e) {
                ToyLog.d("Exception while uploading file : " + e.getMessage());
                e.printStackTrace();
            } finally {
                // The connection and both streams are released whether or not the upload
                // succeeded.
                if (connection != null) connection.disconnect();
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        /**
         * Builds the upload endpoint "/api/v1/community/upload" with the same session values as
         * getParams, but without clientID or isGuest.
         */
        private String getFileUploadURL() {
            Context context = weakContext.get();
            if (context == null) return null;

            NXToySession session = NXToySessionManager.getInstance().getSession();
            long npsn = session.getNpsn();
            String npToken = session.getNptoken();
            NXToyLoginType loginType = NXToyLoginType.convertIntLoginTypeToEnumLoginType(session.getType());

            StringBuilder sb = new StringBuilder();
            sb.append(NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Community).getUrl())
                    .append("/api/v1/community/upload?")
                    .append("serviceID=")
                    .append(session.getServiceId())
                    .append("&npsn=")
                    .append(loginType != NXToyLoginType.LoginTypeNotLogined ? npsn : "")
                    .append("&token=")
                    .append(loginType != NXToyLoginType.LoginTypeNotLogined ? npToken : "")
                    .append("&type=sdk")
                    .append("&country=")
                    .append(NXToyLocaleManager.getInstance(context.getApplicationContext()).getCountry().getCountryCode());

            return sb.toString();
        }

        /**
         * Joins lines with their line breaks dropped; on a read error the text read so far is
         * returned.
         */
        private String streamToString(@NonNull final InputStream inputStream) {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String str;
                while ((str = reader.readLine()) != null) {
                    stringBuilder.append(str);
                }
            } catch (Exception e) {
                ToyLog.d("Exception while converting input stream to string : " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return stringBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            if (listener != null) {
                listener.processResult(result);
            }
        }
    }
}
