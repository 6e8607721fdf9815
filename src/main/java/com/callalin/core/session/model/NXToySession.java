/*
 * Plain data holder for one login session, which the session manager turns into JSON and back. The
 * constructor marks it as not logged in with an auth level of -1. copy builds a separate instance:
 * primitives and strings are assigned, the terms list is rebuilt through a JSON round trip, and
 * the pending auth info is copied with its own copy method. toString writes a JSON summary that
 * replaces the external token with "hidden" and masks both email fields. copy does not carry over
 * the two temporary login-info maps.
 */
package com.callalin.core.session.model;

import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NXToySession {
    private long npsn;
    private String nptoken;
    private String serviceId;
    private String umKey;
    private String emailAccountId;

    /**
     * Holds the value of a login type; the constructor sets it to the not-logged-in value.
     */
    private int type;
    private String externalAuthId;
    private String externalAuthToken;
    private String npacode;
    private String gcId;
    private String gpgId;
    private String agcId;
    private String name;
    private String emailId;
    private List<NXToyTerm> loginTermsList;
    private long nexonSn;
    /**
     * Starts at -1 from the constructor rather than Java's default of 0.
     */
    private int nexonAuthLevel;
    private String nexonNickName;

    /**
     * The session manager's setSession copies this across when it swaps in a new session.
     */
    private NXPProviderAuthenticationInfo pendingAuthInfo;
    private Map<String, Object> tempUserLoginInfo;
    private Map<Long, Map<String, Object>> tempUserLoginInfoForNpsn;

    public NXToySession()
    {
        // Without this, a new session would hold type 0 instead of the not-logged-in value.
        this.type = NXToyLoginType.LoginTypeNotLogined.getValue();
        this.nexonAuthLevel = -1;
    }

    public long getNpsn() {
        return npsn;
    }

    public String getNptoken() {
        return nptoken;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getAccountId() {
        return emailAccountId;
    }

    public int getType() {
        return type;
    }

    public void setNPToken(String NPToken) {
        nptoken = NPToken;
    }

    public void setNpsn(long npsn) {
        this.npsn = npsn;
    }

    public void setUMKey(String UMKey) {
        this.umKey = UMKey;
    }

    public String getUMKey() {
        return umKey;
    }

    public void setAccountId(String emailAccountId) {
        this.emailAccountId = emailAccountId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setExternalAuthId(String externalAuthId) {this.externalAuthId = externalAuthId;}

    public String getExternalAuthId() {
        // Null is returned as an empty string, so callers never get null here;
        // getExternalAuthToken and getNpaCode do the same.
        return externalAuthId == null ? "" : externalAuthId;
    }

    public void setExternalAuthToken(String externalAuthToken) {this.externalAuthToken = externalAuthToken;}

    public String getExternalAuthToken() {
        return externalAuthToken == null ? "" : externalAuthToken;
    }

    /**
     * The two temporary login-info maps are left null in the copy.
     */
    public NXToySession copy() {
        NXToySession toySession = new NXToySession();
        toySession.npsn = this.npsn;
        toySession.nptoken = this.nptoken;
        toySession.serviceId = this.serviceId;
        toySession.umKey = this.umKey;
        toySession.emailAccountId = this.emailAccountId;
        toySession.type = this.type;
        toySession.externalAuthId = this.externalAuthId;
        toySession.externalAuthToken = this.externalAuthToken;
        toySession.npacode = this.npacode;
        toySession.gcId = this.gcId;
        toySession.gpgId = this.gpgId;
        toySession.agcId = this.agcId;
        toySession.name = this.name;
        toySession.emailId = this.emailId;
        if (this.loginTermsList != null) {
            // Serializing and parsing the list builds new term objects, so the copy and the
            // original share no list or elements.
            String tempTermsListToCopy = NXJsonUtil.toJsonString(this.loginTermsList);
            // The TypeToken keeps the element type, so items come back as NXToyTerm and not as
            // generic maps.
            Type type = new TypeToken<List<NXToyTerm>>(){}.getType();
            // A null list stays null in the copy.
            toySession.loginTermsList = NXJsonUtil.fromObject(tempTermsListToCopy, type);
        }
        toySession.nexonSn = this.nexonSn;
        toySession.nexonAuthLevel = this.nexonAuthLevel;
        toySession.nexonNickName = this.nexonNickName;
        // A null pending auth info stays null in the copy.
        if (this.pendingAuthInfo != null) {
            toySession.pendingAuthInfo = this.pendingAuthInfo.copy();
        }
        return toySession;
    }

    public void setPendingAuthInfo(@Nullable NXPProviderAuthenticationInfo authenticationInfo){
        this.pendingAuthInfo = authenticationInfo;
    }

    @Nullable
    public NXPProviderAuthenticationInfo getPendingAuthInfo(){
        return pendingAuthInfo;
    }

    public String getNpaCode() {
        return npacode == null ? "" : npacode;
    }

    public void setNpaCode(String npacode) {
        this.npacode = npacode;
    }

    public void setGcId(String gcId) {
        this.gcId = gcId;
    }

    public String getGcId() {
        return gcId;
    }

    public void setGpgId(String gpgId) {
        this.gpgId = gpgId;
    }

    public String getGpgId() {
        return gpgId;
    }

    public void setAgcId(String agcId) {
        this.agcId = agcId;
    }

    public String getAgcId() {
        return agcId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getName() {
        return name;
    }

    public void setLoginTermsList(List<NXToyTerm> loginTermsList) {
        this.loginTermsList = loginTermsList;
    }

    public List<NXToyTerm> getLoginTermsList() {
        return loginTermsList;
    }

    public long getNexonSn() {
        return nexonSn;
    }

    public void setNexonSn(long nexonSn) {
        this.nexonSn = nexonSn;
    }

    public int getNexonAuthLevel() {
        return nexonAuthLevel;
    }

    public void setNexonAuthLevel(int nexonAuthLevel) {
        this.nexonAuthLevel = nexonAuthLevel;
    }

    public String getNexonNickName() {
        return nexonNickName;
    }

    public void setNexonNickName(String nexonNickName) {
        this.nexonNickName = nexonNickName;
    }

    @Override
    public String toString() {
        // The LinkedHashMap keeps the JSON keys in the order they are added.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("npsn", npsn);
        map.put("nptoken", nptoken);
        map.put("serviceId", serviceId);
        map.put("umKey", umKey);
        // Both email fields go through getMaskedEmail.
        map.put("emailAccountId", NXStringUtil.getMaskedEmail(emailAccountId));
        map.put("type", type);
        map.put("externalAuthId", externalAuthId);
        // The external auth token is never printed, whatever its value.
        map.put("externalAuthToken", "hidden");
        map.put("npacode", npacode);
        map.put("gcId",gcId);
        map.put("gpgId",gpgId);
        map.put("agcId",agcId);
        map.put("name",name);
        map.put("emailId",NXStringUtil.getMaskedEmail(emailId));
        map.put("loginTermsList",loginTermsList);
        map.put("nexonSn",nexonSn);
        map.put("nexonAuthLevel",nexonAuthLevel);
        map.put("nexonNickName",nexonNickName);
        return NXJsonUtil.toJsonString(map);
    }

}
