package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * The encrypted session the real-name authentication page takes.
 */
public class NXToyNXKEncryptResult extends NXToyResult {
    public ResultSet result;

    public NXToyNXKEncryptResult() {
        // Created here, so callers can fill or read it without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public String encrypt;
    }
}
