package kr.co.callalin.npaccount.auth.result.model;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * One entry of the V1 policy list: the policy's code, its terms and whether they are agreed (1).
 */
public class NXToyPolicy extends NXClassInfo {
    public int code;
    public List<NXToyTerm> terms;
    public int isTermsAgree;
}
