package kr.co.callalin.mdev.android.web;

/**
 * A URL scheme a web view intercepts, and the listener that handles it. The listener is not
 * kept when the action goes through JSON.
 */
public class NXPSchemeAction {
    private String scheme;
    private transient NXPWebSchemeActionListener schemeActionListener;

    public NXPSchemeAction(String scheme, NXPWebSchemeActionListener schemeActionListener) {
        this.scheme = scheme;
        this.schemeActionListener = schemeActionListener;
    }

    public String getScheme() {
        return scheme;
    }

    public NXPWebSchemeActionListener getSchemeActionListener() {
        return schemeActionListener;
    }

    @Override
    public String toString() {
        return "scheme:" + scheme;
    }
}
