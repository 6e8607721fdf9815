package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * Answer of the sign-in and recover requests: the account's npsn, the tokens of its new session and
 * the terms the account has agreed to.
 */
public class NXToyLoginResult extends NXToyResult {
    public ResultSet result;

    public NXToyLoginResult() {
        // Created here, so callers can fill or read it without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public long npSN;
        public String npToken;
        public String umKey;
        public int loginResultType;
        public Integer withdrawExpiresIn;
        public List<NXToyTerm> terms;
    }
}
