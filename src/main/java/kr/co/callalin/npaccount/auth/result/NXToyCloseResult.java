package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Result for a closed screen; screenName names the screen.
 */
public class NXToyCloseResult extends NXToyResult {
    public String screenName;

    public NXToyCloseResult() {
        super();
    }

    public NXToyCloseResult(int errorCode, String errorText) {
        super(errorCode, errorText);
    }
}
