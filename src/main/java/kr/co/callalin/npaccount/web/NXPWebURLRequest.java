package kr.co.callalin.npaccount.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.web.NXPSchemeAction;
import kr.co.callalin.mdev.android.web.NXPWebSchemeActionListener;

/**
 * A page to load: its url and request headers, the schemes handled by the app, and which urls
 * stay in the web view (inAppWebLinkURLs) or open in the browser (webLinkURLs), by prefix.
 */
public class NXPWebURLRequest {
    private String url;
    private Map<String, String> requestHeader;
    private Map<String, NXPSchemeAction> schemeActions = new HashMap<>();
    private List<String> inAppWebLinkURLs;
    private List<String> webLinkURLs;

    public NXPWebURLRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getRequestHeader() {
        return requestHeader;
    }

    public Map<String, NXPSchemeAction> getSchemeActions() {
        return schemeActions;
    }

    public void setSchemeAction(String scheme, NXPWebSchemeActionListener schemeActionListener) {
        schemeActions.put(scheme, new NXPSchemeAction(scheme, schemeActionListener));
    }

    public List<String> getInAppWebLinkURLs() {
        return inAppWebLinkURLs;
    }

    public List<String> getWebLinkURLs() {
        return webLinkURLs;
    }
}
