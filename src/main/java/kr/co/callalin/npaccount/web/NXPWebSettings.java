package kr.co.callalin.npaccount.web;

import android.graphics.Rect;

/**
 * Settings of a web view shown over the activity: its margins from the content's edges, and the
 * tag that names it in its close result.
 */
public class NXPWebSettings {
    private Rect margins = new Rect();
    private String tag;

    public NXPWebSettings() {
    }

    public Rect getMargins() {
        return margins;
    }

    public String getTag() {
        return tag;
    }
}
