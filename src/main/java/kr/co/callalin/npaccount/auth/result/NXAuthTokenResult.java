package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXAuthToken;

/**
 * The access tokens of the SNS providers that gave one.
 */
public class NXAuthTokenResult extends NXToyResult {
    public ResultSet result;

    public NXAuthTokenResult() {
        // Created here, so callers can fill or read it without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public List<NXAuthToken> list;
    }
}
