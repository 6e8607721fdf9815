package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;
import java.util.Map;

/**
 * An answer whose result is a map of named values.
 */
public class NXToyMapResult extends NXToyResult {
    public Map<String, Object> result;

    public NXToyMapResult() {
        this(0, "", "");
    }

    public NXToyMapResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
        // Created even on error, so callers can put into it without a null check.
        result = new HashMap<>();
    }
}
