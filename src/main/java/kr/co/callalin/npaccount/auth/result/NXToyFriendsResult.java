package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyUserInfo;

import java.util.List;

/**
 * SNS friends split into those with an npsn (friends) and those without (invites). hasNext is 1
 * when the provider has another page.
 */
public class NXToyFriendsResult extends NXToyResult {
    public ResultSet result;

    public NXToyFriendsResult() {
        this(0, "", "");
    }

    public NXToyFriendsResult(int errorCode, String errorText) {
        this(errorCode, errorText, "");
    }

    public NXToyFriendsResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
        // Created even on error, so callers can read it without a null check.
        result = new ResultSet();
    }

    public NXToyFriendsResult(int errorCode, String errorText, String errorDetail, int requestTag) {
        this(errorCode, errorText, errorDetail);
        this.requestTag = requestTag;
    }

    public class ResultSet extends NXClassInfo {
        public List<NXToyUserInfo> friends;
        public List<NXToyUserInfo> invites;
        public int hasNext;
    }
}
