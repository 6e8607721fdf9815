package kr.co.callalin.mdev.android.web;

/**
 * Handles a URL with an intercepted scheme.
 */
public interface NXPWebSchemeActionListener {
    void actionPerformed(String scheme, String data);
}
