package kr.co.callalin.toy.android.ui.web;

import android.app.Activity;

import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.web.NXPWebSettings;
import kr.co.callalin.npaccount.web.NXPWebURLRequest;

/**
 * A web view shown over an activity: shown with a first page, then loaded, moved back and closed.
 */
public interface INXPWeb {
    void setWebViewListener(NXPWebViewListener webViewListener);

    void setCloseListener(NPCloseListener listener);

    void show(Activity activity, String url);

    void show(Activity activity, NXPWebURLRequest initialRequest);

    void load(String url);

    void load(NXPWebURLRequest request);

    void close();

    void setWebSettings(NXPWebSettings webSettings);

    NXPWebSettings getWebSettings();

    boolean canGoBack();

    void goBack();
}
