package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * Answer of a terms agreement: the terms with the agreement state the user chose.
 */
public class NXToyTermResult extends NXToyResult {
    public ResultSet result;

    public NXToyTermResult() {
        // Created here, so callers can fill or read it without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public List<NXToyTerm> terms;
    }
}
