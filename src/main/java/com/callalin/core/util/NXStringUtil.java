package com.callalin.core.util;

import android.util.Base64;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class NXStringUtil {
    /**
     * Characters kept at the start of an e-mail's local part when it is masked.
     */
    private static final int EMAIL_VISIBLE_LENGTH = 2;

    /**
     * True for null or "".
     */
    public static boolean isNull(String string) {
        return string == null || string.length() == 0;
    }

    public static boolean isNotNull(String string) {
        return !isNull(string);
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isNotEmpty(String string) {
        return !isNullOrEmpty(string);
    }

    /**
     * True for null, "" or whitespace only.
     */
    public static boolean isNullOrBlank(String string) {
        return string == null || string.trim().isEmpty();
    }

    public static boolean isNotBlank(String string) {
        return !isNullOrBlank(string);
    }

    /**
     * True when the string is one or more decimal digits.
     */
    public static boolean isNumeric(String string) {
        if (isNullOrEmpty(string)) {
            return false;
        }

        for (int i = 0; i < string.length(); i++) {
            if (!Character.isDigit(string.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidEmail(String string) {
        return string != null && Patterns.EMAIL_ADDRESS.matcher(string).matches();
    }

    public static boolean containsEmail(String string) {
        return string != null && Patterns.EMAIL_ADDRESS.matcher(string).find();
    }

    /**
     * Masks every e-mail address in the text, keeping the first characters of each local part and
     * the domain: "user1234@example.com" becomes "us******@example.com". Null stays null.
     */
    public static String getMaskedEmail(String string) {
        if (string == null) {
            return null;
        }

        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(string);
        StringBuffer maskedString = new StringBuffer();
        while (matcher.find()) {
            String email = matcher.group();
            int atIndex = email.indexOf('@');
            int visibleLength = Math.min(EMAIL_VISIBLE_LENGTH, Math.max(atIndex - 1, 1));

            StringBuilder maskedEmail = new StringBuilder(email.substring(0, visibleLength));
            for (int i = visibleLength; i < atIndex; i++) {
                maskedEmail.append('*');
            }
            maskedEmail.append(email.substring(atIndex));

            matcher.appendReplacement(maskedString, Matcher.quoteReplacement(maskedEmail.toString()));
        }
        matcher.appendTail(maskedString);

        return maskedString.toString();
    }

    /**
     * Splits "a=1&b=x%20y" into {a=1, b=x y}. A name without "=" gets "".
     */
    public static Map<String, String> parseQueryString(String query) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (isNullOrEmpty(query)) {
            return parameters;
        }

        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equalIndex = pair.indexOf('=');
            String name = equalIndex < 0 ? pair : pair.substring(0, equalIndex);
            String value = equalIndex < 0 ? "" : pair.substring(equalIndex + 1);
            parameters.put(urlDecode(name), urlDecode(value));
        }
        return parameters;
    }

    /**
     * Decodes Base64 text, in the standard or the URL-safe alphabet, with or without padding, as
     * UTF-8.
     */
    public static String base64DecodeStr(String base64String) {
        String standardBase64 = base64String.replace('-', '+').replace('_', '/');
        return new String(Base64.decode(standardBase64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static String urlDecode(String string) {
        try {
            return URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return string;
        }
    }
}
