/*
 * Result type that carries a server error code, text and detail through its base class, plus a
 * nested ResultSet holding shareAppNo; every constructor creates that ResultSet.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

public class NXToyShareResult extends NXToyResult {
    public ResultSet result;

    /**
     * Defaults to error code 0 with empty error text and detail.
     */
    public NXToyShareResult() {
        this(0, "", "");
    }

    public NXToyShareResult(int errorCode, String errorText) {
        this(errorCode, errorText, "");
    }

    public NXToyShareResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {

        public int shareAppNo;
    }

}
