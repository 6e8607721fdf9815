package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Answer of connecting or disconnecting an SNS: its login type and service name.
 */
public class NXAuthResult extends NXToyResult {
    public ResultSet result;

    public NXAuthResult() {
        // Created here, so callers can fill or read it without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public int type;
        public String name;
    }
}
