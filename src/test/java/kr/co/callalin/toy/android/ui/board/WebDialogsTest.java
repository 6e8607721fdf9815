/*
 * Robolectric tests that open each web dialog the way the game does, find it by its fragment tag
 * and take its WebView out of the dialog's container. Page events are played by calling the
 * dialog's WebViewClient directly rather than through a real page. The shared closes list is
 * filled by closeListener and drained from the front by assertClosed, so each close must be
 * checked in the order it arrived. idle runs queued main-looper work after each action, and shown
 * idles first so the pending showDialog transaction is committed before the fragment is looked up.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.auth.result.NXToyWebShopResult;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.toy.listener.NPListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's web dialogs, shown as the game shows them, with page events played through their WebViewClient. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebDialogsTest.PostingWebView.class)
public class WebDialogsTest {
    /** Robolectric's WebView, keeping the POST load it was last asked for (Robolectric keeps none). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Both fields hold only the most recent postUrl call and stay null until one happens.
         */
        public String postedUrl;
        public String postedData;

        /**
         * Replaces WebView.postUrl so a POST load can be checked; the body bytes are decoded as
         * UTF-8, so posting "a=1" reads back as the string "a=1".
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData, StandardCharsets.UTF_8);
        }
    }

    private MainActivity activity;
    /**
     * A queue of close results: assertClosed removes index 0, so a close left unchecked would
     * shift every later check by one.
     */
    private final List<NXToyCloseResult> closes = new ArrayList<>();
    private final NPCloseListener closeListener = new NPCloseListener() {
        @Override
        public void onClose(NXToyCloseResult result) {
            closes.add(result);
        }
    };

    @Before
    public void setUp() {
        // Each test gets a fresh activity, so no dialog or fragment carries over between tests.
        activity = Harness.start();
    }

    @Test
    public void generalWebLoadsGetPostAndHeadersRunsSchemesGoesBackThenCloses() {
        // Final because the scheme action lambda below captures it to close the web from inside
        // its own callback.
        final NXBoardManager boardManager = NXBoardManager.getInstance(activity);
        final List<String> schemes = new ArrayList<>();
        NXPWebInfo webInfo = new NXPWebInfo("https://page.example/join");
        webInfo.setHeader("x-game", "spw");
        webInfo.addSchemeAction("nxp://webviewclose", (scheme, data) -> {
            schemes.add(scheme + " " + data);
            boardManager.closeWeb();
        });
        boardManager.showWeb(activity, webInfo, closeListener);
        NXPWebDialog dialog = shown(NXPWebDialog.TAG);
        WebView webView = webView(dialog);
        // A page without post data is loaded with loadUrl, and the custom header travels as an
        // additional HTTP header.
        assertEquals("https://page.example/join", shadowOf(webView).getLastLoadedUrl());
        assertEquals("spw", shadowOf(webView).getLastAdditionalHttpHeaders().get("x-game"));

        // An upper-case scheme still matches the lower-case action; the handler gets the scheme
        // lower-cased and the query left percent-encoded, and true means the dialog consumed the
        // URL.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "NXP://webviewclose?email=a%40b"));
        // Runs the work the action and closeWeb posted before the close is checked.
        idle();
        assertEquals("[nxp://webviewclose email=a%40b]", schemes.toString());
        assertClosed(dialog, "web", NXToyRequestTag.CloseWeb);

        NXPWebInfo postInfo = new NXPWebInfo("https://page.example/post");
        postInfo.setPostData("a=1");
        boardManager.showWeb(activity, postInfo, closeListener);
        dialog = shown(NXPWebDialog.TAG);
        webView = webView(dialog);
        // With post data set, loadUrl is never called, so the last loaded URL stays null and the
        // POST is seen only through the PostingWebView shadow.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://page.example/post", ((PostingWebView) Shadow.extract(webView)).postedUrl);
        assertEquals("a=1", ((PostingWebView) Shadow.extract(webView)).postedData);
        // An ordinary https link returns false, leaving the WebView to load it itself.
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, "https://page.example/next"));

        // With history, back goes back one page and the dialog stays added; without history, the
        // same back closes it and reports CloseWeb.
        shadowOf(webView).setCanGoBack(true);
        dialog.getDialog().onBackPressed();
        idle();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(dialog.isAdded());
        shadowOf(webView).setCanGoBack(false);
        dialog.getDialog().onBackPressed();
        idle();
        assertClosed(dialog, "web", NXToyRequestTag.CloseWeb);

        NXPWebInfo eventInfo = new NXPWebInfo("https://page.example/event");
        eventInfo.setEventWeb(true);
        // No close listener here, so nothing is added to closes and no assertClosed follows.
        boardManager.showWeb(activity, eventInfo, null);
        webView = webView(shown(NXPWebDialog.TAG));
        // An event page adds an OS header built as "Android_" plus the release; the npsn header is
        // only checked to be present, not its value.
        assertEquals("Android_" + Build.VERSION.RELEASE, shadowOf(webView).getLastAdditionalHttpHeaders().get("x-toy-os"));
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().containsKey("x-toy-npsn"));
    }

    @Test
    public void customerCenterInjectsInfoAndHidesBackAtItsRoot() {
        // The third argument is the game's meta info as JSON, which ends up in the injected
        // script.
        NPCSDialog dialog = NPCSDialog.newInstance(activity, new NXPWebInfo(pageServer() + "/cc/faq"), "{\"server\":\"asia\"}");
        dialog.setCloseListener(closeListener);
        dialog.showDialog(activity, NPCSDialog.TAG);
        WebView webView = webView(shown(NPCSDialog.TAG));
        assertEquals(pageServer() + "/cc/faq", shadowOf(webView).getLastLoadedUrl());

        // The dialog opened /cc/faq, but finishing the /cc root page is what injects the info
        // script, clears history and hides the back button.
        client(webView).onPageFinished(webView, pageServer() + "/cc");
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("javascript:npaInfo = {"));
        assertTrue(script, script.contains("\"gameMetaInfo\":{\"server\":\"asia\"}"));
        assertTrue(script, script.contains("getEmailAddr: function() {return {\"emailAddr\":\"\"}; }"));
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals(View.INVISIBLE, dialog.getDialog().findViewById(R.id.btnBack).getVisibility());

        // The close button reports the screen name "customerCenter" with the CloseWeb tag.
        dialog.getDialog().findViewById(R.id.btnClose).performClick();
        idle();
        assertClosed(dialog, "customerCenter", NXToyRequestTag.CloseWeb);
    }

    @Test
    public void helpdeskAddsDeviceAndQuestionsAndUploadsAPickedFile() throws Exception {
        // Each string in questionInfos becomes one query parameter, in order.
        NPNCSDialog dialog = NPNCSDialog.newInstance(activity, new NXPWebInfo(pageServer() + "/cc/ask?lang=en"),
                "{\"questionInfos\":[\"crash at start\",\"lv 3\"]}");
        dialog.showDialog(activity, NPNCSDialog.TAG);
        WebView webView = webView(shown(NPNCSDialog.TAG));
        // Because the URL already has "?lang=en", the device and question parameters are appended
        // with "&"; spaces are form-encoded as "+", so "crash at start" becomes "crash+at+start".
        assertEquals(pageServer() + "/cc/ask?lang=en&P1=" + Build.MODEL + "&P2=Android+OS" + Build.VERSION.RELEASE
                + "&P3=crash+at+start&P4=lv+3", shadowOf(webView).getLastLoadedUrl());

        // A gallery image (content://media/external/images/media/<n>), named by the media store.
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "shot 1.png");
        // The inserted row gives a content URI whose display name the dialog can read; the
        // registered stream of 1234 zero bytes gives it a size.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[1234]));
        pickFile(webView, "attach", picked);
        // Waits for the script that targets the popup with id "attach" and reports the picked
        // file's size and name.
        String script = waitForScript(webView, "$(\"#attach\")");
        assertTrue(script, script.contains("data-file-totalsize='1234'"));
        assertTrue(script, script.contains("shot 1.png</li>"));
    }

    @Test
    public void webShopHandsMetaToTheListenerOpensLinksAndRefusesAnEmptyLinkType() {
        final List<NXToyResult> results = new ArrayList<>();
        NPShopDialog dialog = NPShopDialog.newInstance(activity, new NXPWebInfo("https://shop.example/main"));
        dialog.setResultListener(new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                results.add(result);
            }
        });
        dialog.setCloseListener(closeListener);
        dialog.showDialog(activity, NPShopDialog.TAG);
        WebView webView = webView(shown(NPShopDialog.TAG));
        // The shop dialog turns the wide viewport off.
        assertFalse(webView.getSettings().getUseWideViewPort());

        // With linktype META, the link value reaches the result listener as meta under the WebShop
        // tag, and the dialog closes with a "webshop" close.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "webshop://catalog.example?linktype=META&link=gem_100"));
        idle();
        NXToyWebShopResult result = (NXToyWebShopResult) results.get(0);
        assertEquals("gem_100", result.result.meta);
        assertEquals(NXToyRequestTag.WebShop.getValue(), result.requestTag);
        assertClosed(dialog, "webshop", NXToyRequestTag.WebShop);

        dialog = NPShopDialog.newInstance(activity, new NXPWebInfo("https://shop.example/main"));
        dialog.showDialog(activity, NPShopDialog.TAG);
        webView = webView(shown(NPShopDialog.TAG));
        client(webView).shouldOverrideUrlLoading(webView, "webshop://catalog.example?linktype=URL_SCHEME&link=spw%3A%2F%2Fbox");
        idle();
        List<Uri> opened = new ArrayList<>();
        // Drains every started intent, since the link may not be the only activity started.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            opened.add(intent.getData());
        }
        assertTrue(opened.toString(), opened.contains(Uri.parse("spw://box")));
        assertFalse(dialog.isAdded());

        dialog = NPShopDialog.newInstance(activity, new NXPWebInfo("https://shop.example/main"));
        dialog.showDialog(activity, NPShopDialog.TAG);
        webView = webView(shown(NPShopDialog.TAG));
        // A link with no linktype also ends with the dialog removed.
        client(webView).shouldOverrideUrlLoading(webView, "webshop://catalog.example?link=x");
        idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void showTodayStoresTodayWhenTheUserOptsOutAndIsNotShownAgainToday() {
        // Group 7 is shown; its page URL carries the group as its last parameter.
        NPAccount.getInstance().showToday(activity, 7, true, closeListener);
        NPShowTodayDialog dialog = shown(NPShowTodayDialog.TAG);
        WebView webView = webView(dialog);
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().endsWith("&group=7"));
        // Finishing the page is what makes the don't-show-today row visible.
        client(webView).onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        View row = dialog.getDialog().findViewById(R.id.dontShowTodayLayout);
        CheckBox checkBox = (CheckBox) dialog.getDialog().findViewById(R.id.dontShowTodayCheckBox);
        assertEquals(View.VISIBLE, row.getVisibility());

        // Tapping the row checks the box, stores today's date as yyyyMMdd for group 7 and closes
        // with a "today" close under the ShowToday tag.
        row.performClick();
        idle();
        assertTrue(checkBox.isChecked());
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()),
                NXToyCommonPreferenceController.getInstance().getNotShowDateForShowToday(7));
        assertClosed(dialog, "today", NXToyRequestTag.ShowToday);

        // The game's showToday of that group then shows nothing today and reports the close at once; another group shows.
        NPAccount.getInstance().showToday(activity, 7, true, closeListener);
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(NPShowTodayDialog.TAG));
        assertEquals(NXToyRequestTag.ShowToday.getValue(), closes.remove(0).requestTag);
        // Group 8 has no stored date, so its dialog is shown with group=8 in its arguments.
        NPAccount.getInstance().showToday(activity, 8, true, closeListener);
        assertTrue(shown(NPShowTodayDialog.TAG).getArguments().toString().contains("group=8"));
    }

    @Test
    public void offerwallTogglesItsHelpPageAndLaunchesTheTargetGame() throws Exception {
        NXPOfferwallDialog dialog = NXPOfferwallDialog.newInstance(activity, new NXPWebInfo("https://offer.example/list"), "Free gems");
        dialog.showDialog(activity, NXPOfferwallDialog.TAG);
        WebView webView = webView(shown(NXPOfferwallDialog.TAG));
        String help = pageServer() + "/offerwall/help";

        // Once the list page has finished, the back button opens the help page from the page
        // server instead of closing.
        client(webView).onPageFinished(webView, "https://offer.example/list");
        dialog.getDialog().findViewById(R.id.backBtn).performClick();
        assertEquals(help, shadowOf(webView).getLastLoadedUrl());
        // Starting and finishing the help page switches the title to "Help", and back then reloads
        // the list URL.
        client(webView).onPageStarted(webView, help, null);
        client(webView).onPageFinished(webView, help);
        assertEquals("Help", ((android.widget.TextView) dialog.getDialog().findViewById(R.id.title)).getText().toString());
        dialog.getDialog().onBackPressed();
        assertEquals("https://offer.example/list", shadowOf(webView).getLastLoadedUrl());

        // The JavaScript bridge is called by reflection; setAccessible lets the call through when
        // the bridge's class is not public.
        Object offerwall = shadowOf(webView).getJavascriptInterface("Offerwall");
        Method launch = offerwall.getClass().getMethod("CallOnTargetGame", String.class, String.class);
        launch.setAccessible(true);
        // With no launcher activity for the package, the market details page for that package id
        // is opened.
        launch.invoke(offerwall, "game://", "com.example.other");
        assertEquals(Uri.parse("market://details?id=com.example.other"), shadowOf(activity).getNextStartedActivity().getData());
        // an installed game is launched
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.example.other";
        game.activityInfo.name = "com.example.other.Main";
        // Once the package manager resolves a launcher intent for the package, the same call
        // starts that game's main activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other"), game);
        launch.invoke(offerwall, "game://", "com.example.other");
        assertEquals("com.example.other.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Grants camera and storage permissions first, calls the bridge's open with the popup id,
     * idles so the chooser is started, then returns RESULT_OK with the picked URI as data.
     */
    private void pickFile(WebView webView, String popupId, Uri picked) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Object gallery = shadowOf(webView).getJavascriptInterface("Android");
        Method open = gallery.getClass().getMethod("open", String.class);
        open.setAccessible(true);
        open.invoke(gallery, popupId);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * Base URL of the page server from the app config; tests build expected page URLs from it.
     */
    static String pageServer() {
        return NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Page).getUrl();
    }

    /**
     * Checks that the dialog is no longer added and that the oldest close carries this screen name
     * and tag; it throws if no close was recorded.
     */
    private void assertClosed(DialogFragment dialog, String screenName, NXToyRequestTag tag) {
        assertFalse(dialog.isAdded());
        NXToyCloseResult close = closes.remove(0);
        assertEquals(screenName, close.screenName);
        assertEquals(tag.getValue(), close.requestTag);
    }

    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T shown(String tag) {
        idle();
        T dialog = (T) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    static WebView webView(DialogFragment dialog) {
        // The WebView is taken as the first child of the dialog's web view container.
        return (WebView) ((ViewGroup) dialog.getDialog().findViewById(R.id.webViewContainer)).getChildAt(0);
    }

    static WebViewClient client(WebView webView) {
        // Returns the client the dialog set on the WebView, as recorded by the shadow.
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Polls up to 500 rounds, each idling the main looper then sleeping 10 ms, so at most about 5
     * s; only the latest evaluated script is seen, so a match overwritten between rounds is
     * missed.
     */
    static String waitForScript(WebView webView, String prefix) throws InterruptedException {
        ShadowWebView shadow = shadowOf(webView);
        for (int i = 0; i < 500; i++) {
            idle();
            String script = shadow.getLastEvaluatedJavascript();
            if (script != null && script.contains(prefix)) {
                return script;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no script " + prefix + " but " + shadow.getLastEvaluatedJavascript());
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so posted dismissals and callbacks happen
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
