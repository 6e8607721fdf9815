/*
 * Opens the community board through NXPCommunityManager.showCommunity and checks the dialog it
 * builds: the home tab for each home type, the board and profile pages, thread and banner links,
 * the URL schemes pages use, maintenance, server errors and image upload. The static
 * WebPaths.homeType and homeErrorCode choose the server's answer. They are reset before and after
 * each test because they outlive a test instance. Every request goes through requestCommunity,
 * whose three listeners fill bannerClicks, closes and failures. show() polls the fragment manager
 * until the dialog is up.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.WebPaths;
import com.callalin.testing.Harness;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.board.NXPCommunityManager;
import kr.co.callalin.npaccount.listener.NPBannerClickListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityBannerListView;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityFullBannerView;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityThreadListView;
import kr.co.callalin.toy.android.ui.board.view.NXPCommunityWebView;
import kr.co.callalin.toy.android.ui.common.view.NXPTabBar;
import kr.co.callalin.toy.listener.NPListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The community board as NXPCommunityManager shows it, with the community server played by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    private MainActivity activity;
    /**
     * Each of these three lists is filled by one listener from requestCommunity. Tests read
     * entries by position, so order matters.
     */
    private final List<String> bannerClicks = new ArrayList<>();
    private final List<NXToyCloseResult> closes = new ArrayList<>();
    private final List<NXToyResult> failures = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Harness.start();
        // Home type 1 with no error is the server's default answer.
        WebPaths.homeType = 1;
        WebPaths.homeErrorCode = 0;
    }

    @After
    public void tearDown() {
        WebPaths.homeType = 1;
        WebPaths.homeErrorCode = 0;
    }

    @Test
    public void homeTabIsBuiltFromEachHomeTypeAndCloseReportsTheScreen() {
        // One row per home type, 1 to 4, indexed type - 1. Each row gives the view class expected
        // first in place1 and in place2; null means place2 is GONE. For example, type 2 expects a
        // full banner and then a banner list.
        Class<?>[][] places = {
                {NXPCommunityFullBannerView.class, null},
                {NXPCommunityFullBannerView.class, NXPCommunityBannerListView.class},
                {NXPCommunityBannerListView.class, null},
                {NXPCommunityFullBannerView.class, NXPCommunityThreadListView.class}};
        for (int type = 1; type <= 4; type++) {
            WebPaths.homeType = type;
            // Thread 0 opens the dialog on the home tab, index 0.
            NXPCommunityDialog dialog = show(0);
            Dialog window = dialog.getDialog();
            ViewGroup place1 = (ViewGroup) window.findViewById(R.id.place1);
            ViewGroup place2 = (ViewGroup) window.findViewById(R.id.place2);
            assertEquals(places[type - 1][0], place1.getChildAt(0).getClass());
            if (places[type - 1][1] == null) {
                assertEquals(View.GONE, place2.getVisibility());
            } else {
                assertEquals(places[type - 1][1], place2.getChildAt(0).getClass());
            }
            assertEquals(0, ((NXPTabBar) window.findViewById(R.id.tabbar)).getSelectedTabIndex());

            // Each close reports "community" with the ShowCommunity tag. closes.remove(0) empties
            // the list, and the idle lets the close finish before the next round shows another
            // dialog.
            window.findViewById(R.id.btn_close).performClick();
            idle();
            NXToyCloseResult close = closes.remove(0);
            assertEquals("community", close.screenName);
            assertEquals(NXToyRequestTag.ShowCommunity.getValue(), close.requestTag);
        }
        // After the home tabs have been built, the shared ImageLoader singleton is initialised.
        assertTrue(com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited());
    }

    @Test
    public void boardAndProfileTabsLoadTheirPagesAndAThreadOpensInTheBoard() {
        WebPaths.homeType = 4;
        NXPCommunityDialog dialog = show(0);
        Dialog window = dialog.getDialog();
        // In content_layout, index 1 holds the board page and index 2 the profile page; each tab
        // view wraps its WebView as its first child.
        WebView board = innerWebView(window, 1);
        WebView profile = innerWebView(window, 2);
        assertTrue(shadowOf(board).getLastLoadedUrl(), shadowOf(board).getLastLoadedUrl().startsWith(community() + "/sdk/board_main?serviceID="));
        // The clientID parameter is taken from the application config; its value is the same one
        // the banner test expects.
        assertTrue(shadowOf(board).getLastLoadedUrl().contains("&clientID=c3B3Z2xvYmFs&"));
        assertTrue(shadowOf(profile).getLastLoadedUrl(), shadowOf(profile).getLastLoadedUrl().startsWith(community() + "/sdk/profile?serviceID="));

        NXPTabBar tabBar = (NXPTabBar) window.findViewById(R.id.tabbar);
        // Clicking the third tab button selects tab 2 and makes that tab's page visible.
        tabBar.getChildAt(2).performClick();
        assertEquals(2, tabBar.getSelectedTabIndex());
        assertEquals(View.VISIBLE, ((ViewGroup) window.findViewById(R.id.content_layout)).getChildAt(2).getVisibility());

        // With home type 4, place2 holds the hot-thread list.
        NXPCommunityThreadListView threads = (NXPCommunityThreadListView) ((ViewGroup) window.findViewById(R.id.place2)).getChildAt(0);
        assertTrue(((TextView) threads.findViewById(R.id.title_view)).getText().toString().startsWith("Hot threads in "));
        RecyclerView list = (RecyclerView) threads.findViewById(R.id.recycler_view);
        // A RecyclerView creates no item views until it is measured and laid out. 480 by 1600
        // pixels leaves room for the rows clicked below.
        layout(list);
        // Row 1 is thread 1002. Clicking it switches to the board tab and loads board_view for
        // that thread.
        list.getChildAt(1).performClick();
        assertEquals(1, tabBar.getSelectedTabIndex());
        assertTrue(shadowOf(board).getLastLoadedUrl(), shadowOf(board).getLastLoadedUrl().startsWith(community() + "/sdk/board_view?"));
        assertTrue(shadowOf(board).getLastLoadedUrl().endsWith("&thread=1002"));

        // the game may open the community at a thread
        window.findViewById(R.id.btn_close).performClick();
        idle();
        // A non-zero thread id, here 1003, opens the dialog on the board tab at that thread.
        window = show(1003).getDialog();
        assertEquals(1, ((NXPTabBar) window.findViewById(R.id.tabbar)).getSelectedTabIndex());
        assertTrue(shadowOf(innerWebView(window, 1)).getLastLoadedUrl().endsWith("&thread=1003"));
    }

    @Test
    public void bannerLinksOpenTheBrowserAThreadOrHandMetaToTheListener() {
        // With home type 3, the banner list is in place1, so it is the first recycler_view found
        // in the window.
        WebPaths.homeType = 3;
        NXPCommunityDialog dialog = show(0);
        Dialog window = dialog.getDialog();
        RecyclerView list = (RecyclerView) window.findViewById(R.id.recycler_view);
        layout(list);

        // Row 0 is a browser link. It starts ACTION_VIEW with a URL ending in the
        // NXToyLocaleManager country code.
        list.getChildAt(0).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().endsWith("/news?country=" + country()));

        // Row 1 links to thread 1001, which loads in the board tab.
        list.getChildAt(1).performClick();
        assertTrue(shadowOf(innerWebView(window, 1)).getLastLoadedUrl().endsWith("&thread=1001"));

        // Row 2 is a meta link. Its value goes to the banner click listener, and the community
        // closes and reports "community".
        list.getChildAt(2).performClick();
        idle();
        assertEquals(1, bannerClicks.size());
        // the client id of the application config
        assertEquals("meta:c3B3Z2xvYmFs", bannerClicks.get(0));
        assertEquals("community", closes.get(0).screenName);
    }

    @Test
    public void pageSchemesSwitchTabsOpenLinksAndShowMaintenance() {
        NXPCommunityDialog dialog = show(0);
        Dialog window = dialog.getDialog();
        WebView board = innerWebView(window, 1);
        WebView profile = innerWebView(window, 2);

        // The url parameter is decoded to profile?tab=posts, loaded under community()/sdk/ in the
        // profile page, and the profile tab is selected.
        assertTrue(WebDialogsTest.client(board).shouldOverrideUrlLoading(board, "toy://community/tabs/profile?url=profile%3Ftab%3Dposts"));
        assertEquals(2, ((NXPTabBar) window.findViewById(R.id.tabbar)).getSelectedTabIndex());
        assertEquals(community() + "/sdk/profile?tab=posts", shadowOf(profile).getLastLoadedUrl());

        // The url parameter is decoded and opened as an activity outside the dialog.
        assertTrue(WebDialogsTest.client(profile).shouldOverrideUrlLoading(profile, "toy://community/link?url=https%3A%2F%2Fnews.example%2F7"));
        assertEquals(Uri.parse("https://news.example/7"), shadowOf(activity).getNextStartedActivity().getData());

        // The maintenance scheme only reveals the overlay and queues no activity. The link
        // activity was already taken off the queue above.
        assertTrue(WebDialogsTest.client(profile).shouldOverrideUrlLoading(profile, "toy://community/maintenance"));
        assertEquals(View.VISIBLE, window.findViewById(R.id.maintenance_view).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void maintenanceOpensTheOverlayAndServerErrorsReachTheFailureListener() {
        // A maintenance code still opens the dialog, with the overlay showing and an empty tab
        // bar.
        WebPaths.homeErrorCode = NXToyErrorCode.COMMUNITY_MAINTENANCE.getCode();
        NXPCommunityDialog dialog = show(123);
        Dialog window = dialog.getDialog();
        assertEquals(View.VISIBLE, window.findViewById(R.id.maintenance_view).getVisibility());
        assertEquals("Community under maintenance", ((TextView) window.findViewById(R.id.maintenance_title)).getText().toString());
        assertEquals(0, ((ViewGroup) window.findViewById(R.id.tabbar)).getChildCount());
        window.findViewById(R.id.btn_close).performClick();
        idle();

        // Other codes go to the failure listener with the ShowCommunity tag and add no dialog: 4
        // arrives offset by COMMUNITY_NOT_AVAILABLE's code, and 2 arrives unchanged.
        WebPaths.homeErrorCode = 4;
        requestCommunity(0);
        waitFor(failures);
        assertEquals(NXToyErrorCode.COMMUNITY_NOT_AVAILABLE.getCode() + 4, failures.get(0).errorCode);
        assertEquals(NXToyRequestTag.ShowCommunity.getValue(), failures.get(0).requestTag);

        WebPaths.homeErrorCode = 2;
        requestCommunity(0);
        waitFor(failures);
        assertEquals(2, failures.get(1).errorCode);
        assertNull(activity.getFragmentManager().findFragmentByTag(NXPCommunityDialog.TAG));
    }

    @Test
    public void imageUploadKeepsToTheSizeLimitsAndHandsTheServersAnswerToThePage() throws Exception {
        // Below Lollipop the community pages pick images through window.Android.open, as on an older device.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        Dialog window;
        try {
            window = show(0).getDialog();
        } finally {
            // The SDK level is restored even if show throws, so later tests see the real value.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Camera and storage permissions are granted before any page asks to pick an image.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        WebView board = innerWebView(window, 1);
        // 2048 bytes is under the limit. The server's answer reaches the page as an imgInputData
        // call with errorCode 0, the file name and the size.
        pick(board, file("board.png", 2048));
        String script = WebDialogsTest.waitForScript(board, "imgInputData(");
        assertTrue(script, script.startsWith("javascript:imgInputData('{\"errorCode\":0,"));
        assertTrue(script, script.contains("\"name\":\"board.png\",\"size\":2048"));

        WebView profile = innerWebView(window, 2);
        // 1024 * 1024 + 1 bytes is one byte over 1 MB, so no script runs on the page and an alert
        // states the limit.
        pick(profile, file("face.png", 1024 * 1024 + 1));
        idle();
        assertNull(shadowOf(profile).getLastEvaluatedJavascript());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(hasText(alert.getWindow().getDecorView(), "Images up to 1 MB can be uploaded."));
    }

    /**
     * Calls open("upload") on the page's "Android" JavaScript interface by reflection, as page
     * script would. It then answers the chooser that started with the file's URI, as if the user
     * had picked it.
     */
    private void pick(WebView webView, File file) throws Exception {
        Object gallery = shadowOf(webView).getJavascriptInterface("Android");
        gallery.getClass().getMethod("open", String.class).invoke(gallery, "upload");
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Writes size zero bytes into the activity's cache directory. Only the name and the length
     * matter to the upload checks.
     */
    private File file(String name, int size) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Searches depth-first for a TextView whose whole text equals the given text.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The server request completes off the main thread, so this polls up to 500 rounds of idle
     * plus 10 ms. On timeout the error message lists the failures received so far.
     */
    private NXPCommunityDialog show(long threadId) {
        requestCommunity(threadId);
        for (int i = 0; i < 500; i++) {
            idle();
            NXPCommunityDialog dialog = (NXPCommunityDialog) activity.getFragmentManager().findFragmentByTag(NXPCommunityDialog.TAG);
            if (dialog != null && dialog.getDialog() != null) {
                return dialog;
            }
            sleep();
        }
        throw new AssertionError("community not shown; failures " + failures);
    }

    /**
     * Uses one set of listeners for every request, each writing into its own list of this test
     * instance.
     */
    private void requestCommunity(long threadId) {
        NXPCommunityManager.getInstance().showCommunity(activity, threadId, new NPBannerClickListener() {
            @Override
            public void onClickBanner(String linkValue) {
                bannerClicks.add(linkValue);
            }
        }, new NPCloseListener() {
            @Override
            public void onClose(NXToyCloseResult result) {
                closes.add(result);
            }
        }, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                failures.add(result);
            }
        });
    }

    /**
     * Returns as soon as the list grows past its size at the time of the call, or after 500
     * rounds. It never fails on timeout and leaves that to the caller's assertions.
     */
    private void waitFor(List<?> list) {
        int size = list.size();
        for (int i = 0; i < 500 && list.size() == size; i++) {
            idle();
            sleep();
        }
    }

    private static WebView innerWebView(Dialog window, int tab) {
        NXPCommunityWebView tabView = (NXPCommunityWebView) ((ViewGroup) window.findViewById(R.id.content_layout)).getChildAt(tab);
        return (WebView) tabView.getChildAt(0);
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    /**
     * The community server's base URL from the application config. The expected page URLs are
     * built on it.
     */
    private static String community() {
        return NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Community).getUrl();
    }

    private static String country() {
        return kr.co.callalin.npaccount.NXToyLocaleManager.getInstance().getCountry().getCountryCode();
    }

    private static void idle() {
        WebDialogsTest.idle();
    }

    /**
     * Wraps an interruption in an AssertionError, so callers need no throws clause.
     */
    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
