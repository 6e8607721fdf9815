package com.callalin.platform.store.internal;

import android.util.Base64;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.Constants;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Decodes Base64 text into UTF-8 text. null or text that is not Base64 gives null.
     */
    public static String base64DecodeStr(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            ToyLog.e("base64DecodeStr failed. " + e.getMessage());
            return null;
        }
    }

    /**
     * null when the text is not a JSON object.
     */
    public static JSONObject toJSONObject(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            ToyLog.e("toJSONObject failed. " + e.getMessage());
            return null;
        }
    }

    /**
     * The store server reports store codes, which pass as they are. Codes of the request layer
     * become the store's network, parse or unknown error.
     */
    public static int wrappingToyErrorToStoreErrorCode(int toyErrorCode) {
        for (Constants.ErrorCode storeCode : Constants.ErrorCode.values()) {
            if (storeCode.getValue() == toyErrorCode) {
                return toyErrorCode;
            }
        }

        switch (NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(toyErrorCode)) {
            case NETWORK_UNAVAILABLE:
            case NETWORK_CONNECTION_LOST:
            case NETWORK_TIMEOUT:
            case INVALID_NETWORK:
                return Constants.ErrorCode.NetworkError.getValue();
            case PARSE_ERR1:
            case PARSE_ERR2:
            case PARSE_ERR3:
            case PARSE_ERR5:
                return Constants.ErrorCode.InternalParseError.getValue();
            default:
                return Constants.ErrorCode.UnknownError.getValue();
        }
    }
}
