/*
 * Drives two overlay web views under Robolectric, with the PostingWebView shadow recording POST
 * loads. The first test calls NXPWebJNISupport's static entry points on one NXPWeb handle in this
 * order: create from JSON settings, set listeners, show, load, go back and close, draining the
 * main looper after each call that posts UI work. The second test drives the
 * NXPCustomWebViewManager singleton, whose calls answer an NPListener with one result class per
 * operation. Both tests find the views they check by walking the activity's window, and they fire
 * page events by calling the WebViewClient directly instead of loading real pages.
 */
package kr.co.callalin.npaccount.web;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.spw.global.MainActivity;
import com.callalin.testing.Harness;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.board.NXPCustomWebViewManager;
import kr.co.callalin.npaccount.board.result.NXCloseCustomWebResult;
import kr.co.callalin.npaccount.board.result.NXPGoUrlCustomWebResult;
import kr.co.callalin.npaccount.board.result.NXShowCustomWebResult;
import kr.co.callalin.npaccount.jnisupport.NXPWebJNISupport;
import kr.co.callalin.npaccount.web.listener.NXPWebListener;
import kr.co.callalin.npaccount.web.result.NXPToyWebResult;
import kr.co.callalin.toy.android.ui.board.WebDialogsTest.PostingWebView;
import kr.co.callalin.toy.android.ui.board.view.NXPCustomWebView;
import kr.co.callalin.toy.android.ui.web.NXPWebView;
import kr.co.callalin.toy.listener.NPListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web views the game lays over its screen: NXPWeb through its JNI entry points, and the custom web view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class WebViewApiTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Harness.start();
    }

    @Test
    public void gameWebViewShowsLoadsRunsSchemesReportsPageEventsAndCloses() {
        final List<String> events = new ArrayList<>();
        final List<NXToyCloseResult> closes = new ArrayList<>();
        // The margins in the settings JSON become the view's FrameLayout margins. The tag comes
        // back as the screen name in the close result and inside getWebSettings.
        NXPWeb web = NXPWebJNISupport.create("{\"margins\":{\"left\":10,\"top\":20,\"right\":30,\"bottom\":40},\"tag\":\"event\"}");
        // Each listener tags its entries, so events holds a single ordered log of started,
        // finished and error events.
        NXPWebJNISupport.setOnStartedLoadingListener(web, recorder(events, "started"));
        NXPWebJNISupport.setOnFinishedLoadingListener(web, recorder(events, "finished"));
        NXPWebJNISupport.setOnReceivedErrorListener(web, recorder(events, "error"));
        NXPWebJNISupport.setCloseListener(web, closes::add);

        NXPWebJNISupport.showWithUrl(web, activity, "https://event.example/");
        // showWithUrl posts its work to the main thread, so the view exists only after the looper
        // is drained.
        idle();
        NXPWebView view = webView();
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(new Rect(10, 20, 30, 40), new Rect(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
        // The real WebView is the NXPWebView's first child. The test fires its WebViewClient
        // callbacks itself because no pages actually load.
        WebView page = (WebView) view.getChildAt(0);
        assertEquals("https://event.example/", shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, "https://event.example/", null);
        client.onPageFinished(page, "https://event.example/");
        // A host lookup failure reaches the error listener with the INVALID_NETWORK code instead
        // of the WebView's own code, while the started and finished events carry 0.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://event.example/x");
        assertEquals("[started https://event.example/ 0, finished https://event.example/ 0, error https://event.example/x "
                + NXToyErrorCode.INVALID_NETWORK.getCode() + "]", events.toString());

        final List<String> actions = new ArrayList<>();
        NXPWebJNISupport.showWithRequest(web, activity, "{\"url\":\"https://event.example/shop\",\"requestHeader\":{\"x-game\":\"spw\"},"
                + "\"schemeActions\":{\"spw://\":{}},\"webLinkURLs\":[\"https://outside.example\"]}",
                (scheme, data) -> actions.add(scheme + " " + data));
        idle();
        assertEquals("https://event.example/shop", shadowOf(page).getLastLoadedUrl());
        assertEquals("spw", shadowOf(page).getLastAdditionalHttpHeaders().get("x-game"));
        assertTrue(client.shouldOverrideUrlLoading(page, "spw://buy?id=3"));
        assertEquals("[spw:// spw://buy?id=3]", actions.toString());
        assertTrue(client.shouldOverrideUrlLoading(page, "https://outside.example/news"));
        assertEquals("https://outside.example/news", shadowOf(activity).getNextStartedActivity().getDataString());
        // false tells the WebView to load this URL itself.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://event.example/next"));
        NXPWebJNISupport.loadUrl(web, "https://event.example/next");
        idle();
        assertEquals("https://event.example/next", shadowOf(page).getLastLoadedUrl());
        NXPWebJNISupport.loadRequest(web, "{\"url\":\"https://event.example/item\",\"schemeActions\":{\"item://\":{}}}",
                (scheme, data) -> actions.add(scheme + " " + data));
        idle();
        assertEquals("https://event.example/item", shadowOf(page).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(page, "item://open"));
        assertEquals("item:// item://open", actions.get(1));

        // After setCanGoBack, the test fires a finished page event before asking canGoBack again,
        // and that answer is then true.
        assertFalse(NXPWebJNISupport.canGoBack(web));
        shadowOf(page).setCanGoBack(true);
        client.onPageFinished(page, "https://event.example/shop");
        assertTrue(NXPWebJNISupport.canGoBack(web));
        NXPWebJNISupport.goBack(web);
        idle();
        assertEquals(1, shadowOf(page).getGoBackInvocations());

        // getWebSettings returns JSON text that still holds the tag given to create.
        assertTrue(NXPWebJNISupport.getWebSettings(web).contains("\"tag\":\"event\""));
        // Closing reports SUCCESS under the screen name "event", taken from the tag, and removes
        // the view from the window.
        NXPWebJNISupport.close(web);
        idle();
        assertEquals("event", closes.get(0).screenName);
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), closes.get(0).errorCode);
        assertNull(webView());
    }

    @Test
    public void customWebViewShowsGoesToUrlsGoesBackAndCloses() {
        final List<NXToyResult> results = new ArrayList<>();
        NPListener listener = results::add;
        NXPCustomWebViewManager manager = NXPCustomWebViewManager.getInstance();
        // goUrl answers with a NXPGoUrlCustomWebResult even before any show. results.remove(0)
        // both checks the result and empties the list for the next check.
        manager.goUrl("https://custom.example/", null, listener);
        assertEquals(NXPGoUrlCustomWebResult.class, results.remove(0).getClass());

        // The Rect arguments are left, top, right and bottom, so bottom 8 becomes bottomMargin 8.
        manager.show(activity, new Rect(5, 6, 7, 8), listener);
        assertEquals(NXShowCustomWebResult.class, results.remove(0).getClass());
        NXPCustomWebView view = customWebView();
        assertEquals(8, ((FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin);
        // A second show while the view is up keeps the same view and only changes its margins,
        // here to 1.
        manager.show(activity, new Rect(1, 1, 1, 1), listener);
        assertEquals(NXShowCustomWebResult.class, results.remove(0).getClass());
        assertEquals(1, ((FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin);
        assertTrue(view == customWebView());

        WebView page = (WebView) view.getChildAt(0);
        manager.goUrl("https://custom.example/a", null, listener);
        assertEquals("https://custom.example/a", shadowOf(page).getLastLoadedUrl());
        // -2 is WebViewClient's host lookup error. The goUrl result is read from the list after
        // this page error.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "lookup", "https://custom.example/a");
        assertEquals(NXPGoUrlCustomWebResult.class, results.remove(0).getClass());
        // With post data, goUrl posts instead of loading. The last GET URL stays /a, and the
        // shadow records the posted URL and body.
        manager.goUrl("https://custom.example/post", "a=1", listener);
        assertEquals("https://custom.example/a", shadowOf(page).getLastLoadedUrl());
        assertEquals("https://custom.example/post", ((PostingWebView) Shadow.extract(page)).postedUrl);
        assertEquals("a=1", ((PostingWebView) Shadow.extract(page)).postedData);

        assertFalse(manager.canGoBack());
        shadowOf(page).setCanGoBack(true);
        assertTrue(manager.canGoBack());
        manager.goBack(listener);
        assertEquals(1, shadowOf(page).getGoBackInvocations());

        // Closing answers with NXCloseCustomWebResult and takes the view off the decor view, so
        // isShowing turns false.
        manager.close(listener);
        assertEquals(NXCloseCustomWebResult.class, results.remove(0).getClass());
        assertFalse(manager.isShowing());
        assertNull(customWebView());
    }

    /**
     * Logs each web result as "name url errorCode" into the shared list. The url is read from
     * result.result.
     */
    private static NXPWebListener recorder(final List<String> events, final String name) {
        return new NXPWebListener() {
            @Override
            public void onResult(NXPToyWebResult result) {
                events.add(name + " " + result.result.url + " " + result.errorCode);
            }
        };
    }

    /**
     * The NXPWebView is not a direct child of the content frame; it is the first child of a
     * container added there. Returns null once the view is closed.
     */
    private NXPWebView webView() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof NXPWebView) {
                return (NXPWebView) ((ViewGroup) child).getChildAt(0);
            }
        }
        return null;
    }

    /**
     * The custom view is added directly to the decor view rather than the content frame, so this
     * scans the decor view's children.
     */
    private NXPCustomWebView customWebView() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof NXPCustomWebView) {
                return (NXPCustomWebView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
