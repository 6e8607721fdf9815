package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Result for an advertising ID request; the result payload is always present.
 */
public class NXToyAdIdResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public class ResultSet extends NXClassInfo {

        public String adId;
        public boolean isLimitAdTrackingEnabled;
    }
}
