package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXAuthConnectionStatus;

/**
 * Whether each SNS provider is connected to the account.
 */
public class NXAuthConnectionStatusListResult extends NXToyResult {
    public ResultSet result;

    public NXAuthConnectionStatusListResult() {
        // Created here, so callers can fill or read it without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public List<NXAuthConnectionStatus> list;
    }
}
