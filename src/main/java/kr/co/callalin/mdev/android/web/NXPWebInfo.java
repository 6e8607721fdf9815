/*
 * A mutable settings holder describing a web page to open: its URL, display flags, an optional
 * title and POST body, extra request headers, and scheme actions. A scheme action pairs a URL
 * scheme with a listener. The headers and the scheme-action list stay null until first set or
 * added, and then grow lazily. Nothing here validates values; readers of getHeaders and
 * getSchemeActions must handle null.
 */
package kr.co.callalin.mdev.android.web;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NXPWebInfo {
    private String url;
    private boolean fullScreen = false;
    private String title;
    private String postData;
    private boolean eventWeb = false;
    private Map<String, String> headers;
    private List<NXPSchemeAction> schemeActions;

    public NXPWebInfo() {
    }

    public NXPWebInfo(String url) {
        this();
        this.url = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isFullScreen() {
        return this.fullScreen;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setPostData(@Nullable String postData) {
        this.postData = postData;
    }

    public String getPostData() {
        return this.postData;
    }

    public void setEventWeb(boolean eventWeb) {
        this.eventWeb = eventWeb;
    }

    public boolean isEventWeb() { return eventWeb; }

    /**
     * Stores the given map itself rather than a copy, so later setHeader calls write into the
     * caller's map.
     */
    public void setHeaders(@NonNull Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * The lazily created LinkedHashMap keeps headers in insertion order, and setting an existing
     * key replaces its value.
     */
    public void setHeader(@NonNull String key, String value) {
        if (this.headers == null) {
            this.headers = new LinkedHashMap<>();
        }
        this.headers.put(key, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Each call appends a new entry, so the same scheme added twice appears twice in the list.
     */
    public void addSchemeAction(@NonNull String scheme, @Nullable NXPWebSchemeActionListener schemeActionListener) {
        if (this.schemeActions == null) {
            this.schemeActions = new ArrayList<>();
        }
        this.schemeActions.add(new NXPSchemeAction(scheme, schemeActionListener));
    }

    /**
     * Returns null when no scheme action has been added.
     */
    public List<NXPSchemeAction> getSchemeActions() {
        return schemeActions;
    }

    @Override
    public String toString() {
        return "url:" + url + " fullScreen:" + fullScreen + " title:" + title + " eventWeb:" + eventWeb + " postData:" + postData + " headers:" + headers + " schemeActions:" + schemeActions;
    }
}
