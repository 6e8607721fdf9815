package kr.co.callalin.mdev.android.web.jsinterface;

/**
 * An object a page reaches by script, under its name.
 */
public interface NXPWebJavascriptInterface {
    String getName();
}
