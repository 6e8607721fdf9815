package kr.co.callalin.npaccount.push.result.v1;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Answer to NXToyOnPushRequest. status is "on" or "off": the push state after the call.
 */
public class NXToyOnPushResult extends NXToyResult {
    public ResultSet result;

    public NXToyOnPushResult() {
        super();
        result = new ResultSet();
    }

    public static class ResultSet extends NXClassInfo {
        public String status;
    }
}
