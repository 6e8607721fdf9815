package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

/**
 * Services the npsn has joined.
 */
public class NXPGetJoinServiceListByNpsnResult extends NXToyResult {
    public ResultSet result;

    public NXPGetJoinServiceListByNpsnResult() {
        // Created here, so callers can fill or read it without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public List<String> serviceList;
    }
}
