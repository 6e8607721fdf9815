package com.callalin.core.requestpostman.constants;

/**
 * Share targets: the number the game passes and the app package that receives the text. ALL is the
 * share sheet that offers every target.
 */
public enum NXToyShareType {
    ALL(0, ""),
    FACEBOOK(1, "com.facebook.katana"),
    TWITTER(2, "com.twitter.android"),
    LINE(3, "jp.naver.line.android"),
    BAND(4, "com.nhn.android.band"),
    SMS(5, "com.google.android.apps.messaging"),
    EMAIL(6, "com.google.android.gm");

    private final int type;
    private final String packageName;

    NXToyShareType(int type, String packageName) {
        this.type = type;
        this.packageName = packageName;
    }

    public int getType() {
        return type;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * An unknown number reads as ALL, so the user picks the target.
     */
    public static NXToyShareType getShareTypeFromType(int type) {
        for (NXToyShareType shareType : values()) {
            if (shareType.type == type) {
                return shareType;
            }
        }
        return ALL;
    }
}
