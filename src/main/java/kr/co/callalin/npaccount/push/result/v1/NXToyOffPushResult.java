package kr.co.callalin.npaccount.push.result.v1;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Answer to NXToyOffPushRequest. status is "on" or "off": the push state after the call.
 */
public class NXToyOffPushResult extends NXToyResult {
    public ResultSet result;

    public NXToyOffPushResult() {
        super();
        result = new ResultSet();
    }

    public static class ResultSet extends NXClassInfo {
        public String status;
    }
}
