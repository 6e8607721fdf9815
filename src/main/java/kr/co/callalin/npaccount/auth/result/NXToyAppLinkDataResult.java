package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * The deferred app link the app was installed from.
 */
public class NXToyAppLinkDataResult extends NXToyResult {
    public ResultSet result;

    public NXToyAppLinkDataResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
        // Created even on error, so callers can read url without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public String url;
    }
}
