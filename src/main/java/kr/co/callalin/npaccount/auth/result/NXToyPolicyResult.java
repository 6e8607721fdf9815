/*
 * Holds the V1 policy entries of one category. The constructor builds the ResultSet, so result
 * starts non-null, though policy stays null until the answer fills it.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXToyPolicy;

/**
 * Answer to the V1 policy list of one category.
 */
public class NXToyPolicyResult extends NXToyResult {
    public ResultSet result;

    public NXToyPolicyResult() {
        super();
        result = new ResultSet();
    }

    public static class ResultSet extends NXClassInfo {
        public List<NXToyPolicy> policy;
    }
}
