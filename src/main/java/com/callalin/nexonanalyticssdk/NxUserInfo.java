package com.callalin.nexonanalyticssdk;

import java.util.HashMap;
import java.util.Map;

public class NxUserInfo {
    public String accountNo;
    public String sessionId;
    public long npsn;
    public Long nexonSn;
    public String umk;
    public int tpaType;

    /**
     * A new map per call, for the log headers. Empty and null fields are left out; npsn and
     * tpatype are always put.
     */
    public Map<String, Object> info() {
        Map<String, Object> userInfo = new HashMap<String, Object>();
        if (this.accountNo != null && !this.accountNo.isEmpty()) {
            userInfo.put("accountno", this.accountNo);
        }
        if (this.sessionId != null && !this.sessionId.isEmpty()) {
            userInfo.put("sessionid", this.sessionId);
        }
        userInfo.put("npsn", this.npsn);
        if (this.nexonSn != null) {
            userInfo.put("nexonsn", this.nexonSn);
        }
        if (this.umk != null && !this.umk.isEmpty()) {
            userInfo.put("umk", this.umk);
        }
        userInfo.put("tpatype", this.tpaType);
        return userInfo;
    }
}
