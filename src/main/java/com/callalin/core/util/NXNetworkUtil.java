package com.callalin.core.util;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;
import java.util.Map;

public class NXNetworkUtil {
    /**
     * User-facing texts of the errors the postman makes itself. English only: every locale gets
     * these until the SDK's translated strings are wired in.
     */
    private static final Map<Integer, String> LOCALIZED_ERROR_TEXTS = new HashMap<>();

    static {
        LOCALIZED_ERROR_TEXTS.put(NXToyErrorCode.NETWORK_UNAVAILABLE.getCode(), "The network is unavailable. Please check your network connection.");
        LOCALIZED_ERROR_TEXTS.put(NXToyErrorCode.NETWORK_CONNECTION_LOST.getCode(), "The connection to the server was lost. Please try again.");
        LOCALIZED_ERROR_TEXTS.put(NXToyErrorCode.NETWORK_TIMEOUT.getCode(), "The server did not respond in time. Please try again.");
        LOCALIZED_ERROR_TEXTS.put(NXToyErrorCode.INVALID_NETWORK.getCode(), "A network error occurred. Please try again.");
        LOCALIZED_ERROR_TEXTS.put(NXToyErrorCode.TOYSERVER_INTERNAL_SERVER_ERROR.getCode(), "A server error occurred. Please try again later.");
        LOCALIZED_ERROR_TEXTS.put(NXToyErrorCode.PARSE_ERR1.getCode(), "The server's response could not be read.");
        LOCALIZED_ERROR_TEXTS.put(NXToyErrorCode.PARSE_ERR2.getCode(), "The server's response could not be read.");
        LOCALIZED_ERROR_TEXTS.put(NXToyErrorCode.PARSE_ERR3.getCode(), "The server's response could not be read.");
        LOCALIZED_ERROR_TEXTS.put(NXToyErrorCode.PARSE_ERR5.getCode(), "The server's response could not be read.");
        LOCALIZED_ERROR_TEXTS.put(NXToyErrorCode.INVALID_ARGS.getCode(), "The request could not be processed.");
        LOCALIZED_ERROR_TEXTS.put(NXToyErrorCode.UNKNOWN_ERROR.getCode(), "An unknown error occurred.");
    }

    /**
     * Builds a result of resultClass (a plain NXToyResult when it is null) the way Gson builds a
     * parsed answer, then sets the code and texts. Also used for SUCCESS.
     */
    public static NXToyResult makeErrorResult(int errorCode, String errorText, String errorDetail, Class<? extends NXToyResult> resultClass) {
        NXToyResult result = NXJsonUtil.fromObject("{}", resultClass == null ? NXToyResult.class : resultClass);
        result.errorCode = errorCode;
        result.errorText = errorText;
        result.errorDetail = errorDetail;
        return result;
    }

    /**
     * Replaces errorText with the user-facing text for its code, when there is one. errorDetail keeps
     * the technical description.
     */
    public static void convertLocalizedText(String locale, NXToyResult result) {
        if (result == null) {
            return;
        }

        String localizedText = LOCALIZED_ERROR_TEXTS.get(result.errorCode);
        if (localizedText != null) {
            result.errorText = localizedText;
        }
    }
}
