/*
 * Wraps one NXPWebFragment built by create, and showing, loading, going back, closing and settings
 * all forward to it. The wrapper registers itself as the fragment's view listener, so page events
 * come back through onStartedLoading, onFinishedLoading and onReceivedError and go out to the
 * listener set for each. Start and finish events become a new result carrying the url; error
 * results pass through unchanged.
 */
package kr.co.callalin.npaccount.web;

import android.app.Activity;

import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.web.listener.NXPWebListener;
import kr.co.callalin.npaccount.web.result.NXPToyWebResult;
import kr.co.callalin.toy.android.ui.web.NXPWebFragment;
import kr.co.callalin.toy.android.ui.web.NXPWebViewListener;

/**
 * The web view the game drives: an NXPWebFragment shown over the activity. Its page events reach
 * one listener each, as an NXPToyWebResult holding the page's url.
 */
public class NXPWeb implements NXPWebViewListener {
    private final NXPWebFragment webFragment;

    private NXPWebListener startedLoadingListener;
    private NXPWebListener finishedLoadingListener;
    private NXPWebListener receivedErrorListener;

    /**
     * Private, so create is the only way to get an instance, and each instance owns a fresh
     * fragment.
     */
    private NXPWeb(NXPWebSettings webSettings) {
        webFragment = NXPWebFragment.newInstance(webSettings);
        webFragment.setWebViewListener(this);
    }

    public static NXPWeb create(NXPWebSettings webSettings) {
        return new NXPWeb(webSettings);
    }

    /**
     * Each event has one slot: a later call replaces the listener, and null silences the event.
     */
    public void setOnStartedLoadingListener(NXPWebListener listener) {
        startedLoadingListener = listener;
    }

    public void setOnFinishedLoadingListener(NXPWebListener listener) {
        finishedLoadingListener = listener;
    }

    public void setOnReceivedErrorListener(NXPWebListener listener) {
        receivedErrorListener = listener;
    }

    public void setCloseListener(NPCloseListener listener) {
        webFragment.setCloseListener(listener);
    }

    public void show(Activity activity, String url) {
        webFragment.show(activity, url);
    }

    public void show(Activity activity, NXPWebURLRequest request) {
        webFragment.show(activity, request);
    }

    public void load(String url) {
        webFragment.load(url);
    }

    public void load(NXPWebURLRequest request) {
        webFragment.load(request);
    }

    public void close() {
        webFragment.close();
    }

    public void setWebSettings(NXPWebSettings webSettings) {
        webFragment.setWebSettings(webSettings);
    }

    public NXPWebSettings getWebSettings() {
        return webFragment.getWebSettings();
    }

    public boolean canGoBack() {
        return webFragment.canGoBack();
    }

    public void goBack() {
        webFragment.goBack();
    }

    @Override
    public void onStartedLoading(String url) {
        dispatchResult(startedLoadingListener, url);
    }

    @Override
    public void onFinishedLoading(String url) {
        dispatchResult(finishedLoadingListener, url);
    }

    /**
     * The fragment's own result goes on as is, unlike the other two events, which build one from
     * the url.
     */
    @Override
    public void onReceivedError(NXPToyWebResult result) {
        if (receivedErrorListener != null) {
            receivedErrorListener.onResult(result);
        }
    }

    /**
     * With no listener nothing is built; otherwise onStartedLoading(u) yields a result whose
     * result.url is u.
     */
    private void dispatchResult(NXPWebListener listener, String url) {
        if (listener != null) {
            NXPToyWebResult result = new NXPToyWebResult();
            result.result.url = url;
            listener.onResult(result);
        }
    }
}
