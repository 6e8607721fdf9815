package com.callalin.core.util;

import android.text.Editable;

import java.util.Arrays;

/**
 * Helpers for passwords held as char arrays, so they never become Strings.
 */
public class NXCharUtil {

    /**
     * Copies the text out of an Editable.
     */
    public static char[] getChars(Editable editable) {
        char[] chars = new char[editable.length()];
        editable.getChars(0, editable.length(), chars, 0);
        return chars;
    }

    public static boolean isNullOrEmpty(char[] chars) {
        return chars == null || chars.length == 0;
    }

    public static boolean isNotEmpty(char[] chars) {
        return !isNullOrEmpty(chars);
    }

    public static boolean equals(char[] chars, char[] otherChars) {
        return Arrays.equals(chars, otherChars);
    }

    /**
     * Returns a new array with the XML special characters (&amp; &lt; &gt; &quot; &apos;) written as
     * entities. The source array is left as it is.
     */
    public static char[] escape(char[] chars) {
        StringBuilder escaped = new StringBuilder(chars.length);
        for (char c : chars) {
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
                    break;
            }
        }

        char[] escapedChars = new char[escaped.length()];
        escaped.getChars(0, escaped.length(), escapedChars, 0);
        // clear sensitive data
        for (int i = 0; i < escaped.length(); i++) {
            escaped.setCharAt(i, '\0');
        }
        return escapedChars;
    }
}
