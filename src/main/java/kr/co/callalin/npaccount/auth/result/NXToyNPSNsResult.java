package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;
import java.util.Map;

/**
 * The npsn of each SNS id asked for, in the order asked (0 when the id has none), and for each SNS
 * id the other npsns linked to it.
 */
public class NXToyNPSNsResult extends NXToyResult {
    public ResultSet result;

    public NXToyNPSNsResult() {
        // Created here, so callers can read it without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public List<Long> npSNs;
        public Map<String, List<Long>> linkWithSNS;
    }
}
