package kr.co.callalin.npaccount.auth.result.model;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * One policy of the user: its type (1 phone number, 3 funds settlement), its status (0 none, 1
 * subscribed, 2 not subscribed) and the terms it rests on. The V2 policy list carries these as
 * they are.
 */
public class NXPPolicy extends NXClassInfo {
    private int type;
    private int status;
    private List<NXToyTerm> termsList;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTermsList(List<NXToyTerm> termsList) {
        this.termsList = termsList;
    }
}
