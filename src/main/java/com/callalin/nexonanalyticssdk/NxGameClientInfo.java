/*
 * Holds identifying values of the game client and turns them into a map with lowercase keys.
 */
package com.callalin.nexonanalyticssdk;

import java.util.HashMap;
import java.util.Map;

public class NxGameClientInfo {
    public String serviceId;
    public String toyVersion;
    public String nxlogVersion;
    public String countryName;
    public String regionDomain;
    public String sessionId;
    public String mid;
    public String accountNo;
    public String accountType;
    public String appLocale;

    /**
     * serviceid is always put, even when it is null; every other key is added only when its field
     * is non-null and non-empty, so unset values are left out rather than sent blank. toyVersion
     * and regionDomain are never part of the map, and nxlogVersion goes under the key "version".
     */
    public Map<String, Object> info() {
        Map<String, Object> clientInfo = new HashMap<String, Object>();
        clientInfo.put("serviceid", this.serviceId);
        if (this.sessionId != null && !this.sessionId.isEmpty()) {
            clientInfo.put("sessionid", this.sessionId);
        }
        if (this.mid != null && !this.mid.isEmpty()) {
            clientInfo.put("mid", this.mid);
        }
        if (this.accountNo != null && !this.accountNo.isEmpty()) {
            clientInfo.put("accountno", this.accountNo);
        }

        if (this.accountType != null && !this.accountType.isEmpty()) {
            clientInfo.put("accounttype", this.accountType);
        }
        if (this.nxlogVersion != null && !this.nxlogVersion.isEmpty()) {
            clientInfo.put("version", this.nxlogVersion);
        }
        if (this.appLocale != null && !this.appLocale.isEmpty()) {
            clientInfo.put("applocale", this.appLocale);
        }
        if (this.countryName != null && !this.countryName.isEmpty()) {
            clientInfo.put("countryname", this.countryName);
        }
        return clientInfo;
    }
}
