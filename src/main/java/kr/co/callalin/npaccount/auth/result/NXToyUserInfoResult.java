package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyUserInfo;

/**
 * The logged-in user as the server knows them (npsn, member serial number, login type and id),
 * or, for an SNS, the provider's profile in npsnUserInfo.
 */
public class NXToyUserInfoResult extends NXToyResult {
    public ResultSet result;

    public NXToyUserInfoResult() {
        // Created here, so callers can fill or read it without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public long npsn;
        public long NexonSN;
        public int memType;
        public String memID;
        public String name;
        public NXToyUserInfo npsnUserInfo;
    }
}
