/*
 * Holds one process-wide login session and stores it as JSON in a private SharedPreferences file
 * named "NPSNSPref". initialize must run first: it opens the preferences, loads the stored state
 * and stamps the configured service id. loadSession and saveSession read and write the same three
 * keys: the session, the SNS enable flags and the SNS user info. Every setter here saves at once.
 * A separate provider authentication record lives under its own key and is written with apply.
 * lastSession is an in-memory backup that saveSession never writes.
 */
package com.callalin.core.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.session.model.NXToyUserInfo;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.platform.NXPFinalizer;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NXToySessionManager {
    /**
     * Built lazily by getInstance. When the finalizer's finalize runs it sets this back to null,
     * so the next getInstance builds a new manager that needs initialize again.
     */
    private static NXToySessionManager instance = null;
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };
    private NXToySession session;
    /**
     * Starts as an empty session; only backupToLastSession and restoreLastSession move data
     * through it.
     */
    private NXToySession lastSession = new NXToySession();
    private SharedPreferences preference;
    private String serviceId;
    /**
     * Keys are login type numbers turned into strings, so type 3 is stored under "3".
     */
    HashMap<String, Boolean> snsEnableMap;
    private NXToyUserInfo snsUserinfo;
    private static final String AUTHENTICATION_INFO_SHARED_KEY = "nxp_authentication_info";

    public static NXToySessionManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer check from building two managers.
        if (instance == null) {
            synchronized (NXToySessionManager.class) {
                if (instance == null) {
                    instance = new NXToySessionManager();
                }
            }
        }
        return instance;
    }

    protected SharedPreferences.Editor getEditor() {
        return preference.edit();
    }

    public void initialize(Context applicationContext) {
        // The preferences must be opened before loadSession, which reads from them.
        preference = applicationContext.getSharedPreferences("NPSNSPref", Context.MODE_PRIVATE);
        ToyLog.d("Load preference. preference : " + preference);
        loadSession();
        // The service id is set after loading, so the configured id replaces any stored one, and
        // it is then saved back.
        String serviceID = NXPApplicationConfigManager.getInstance().getServiceId();
        ToyLog.d("Set service id. serviceId : " + serviceID);
        serviceId = serviceID;
        session.setServiceId(serviceId);
        saveSession();
    }

    public NXToySession getSession() {
        return session;
    }

    public void setSession(NXToySession session) {
        // Moves the current session's pending auth info onto the incoming session, which changes
        // the argument, so replacing the session keeps that pending info. It needs a loaded
        // session, so initialize must have run.
        session.setPendingAuthInfo(this.session.getPendingAuthInfo());
        this.session = session;
        saveSession();
    }

    public void removeSession() {
        synchronized (NXToySessionManager.class) {
            ToyLog.d("Remove session.");
            // The session returns to a logged-out state but keeps the service id. The separately
            // stored authentication info is not cleared here.
            session = new NXToySession();
            session.setServiceId(serviceId);
            snsEnableMap.clear();

            snsUserinfo = new NXToyUserInfo();
            lastSession = new NXToySession();
            saveSession();
        }
    }

    public void saveSession() {
        synchronized (NXToySessionManager.class) {
            ToyLog.d("Save session.");
            // Each key gets its own editor and its own synchronous commit.
            getEditor().putString("toy", NXJsonUtil.toJsonString(session)).commit();
            getEditor().putString("snsStatus", NXJsonUtil.toJsonString(snsEnableMap)).commit();
            getEditor().putString("snsUserinfo", NXJsonUtil.toJsonString(snsUserinfo)).commit();
        }
    }

    public void loadSession() {
        synchronized (NXToySessionManager.class) {
            ToyLog.d("Load session.");
            // A missing key falls back to an empty JSON object, which is parsed instead of leaving
            // the field null.
            session = NXJsonUtil.fromObject(preference.getString("toy", "{}"), NXToySession.class);
            // The cast does not check value types; Boolean holds only because setSnsEnable is what
            // fills the map.
            snsEnableMap = (HashMap<String, Boolean>)NXJsonUtil.fromObject(preference.getString("snsStatus", "{}"), HashMap.class);
            snsUserinfo = NXJsonUtil.fromObject(preference.getString("snsUserinfo", "{}"), NXToyUserInfo.class);
        }
    }

    public void setSnsEnable(int type, boolean enable) {
        snsEnableMap.put(String.valueOf(type), enable);
        saveSession();
    }

    public boolean getSnsEnable(int type) {
        Boolean enable = snsEnableMap.get(String.valueOf(type));
        // A type that was never set counts as disabled.
        return enable == null ? false : enable.booleanValue();
    }

    public NXToyUserInfo getSnsUserinfo() {
        return snsUserinfo;
    }

    public void setSnsUserinfo(NXToyUserInfo userinfo) {
        snsUserinfo = userinfo;
        saveSession();
    }

    public void snsAllDisable() {
        snsEnableMap.clear();
        saveSession();
    }

    public void backupToLastSession() {
        // A copy is stored, so later edits to session do not change the backup.
        lastSession = session.copy();
    }

    public void restoreLastSession() {
        // The backup is emptied, so a second restore gives a logged-out session. The restored
        // session is not saved here.
        session = lastSession.copy();
        lastSession = new NXToySession();
    }

    @Nullable
    public NXPProviderAuthenticationInfo getLastNexonAuthenticationInfo() {
        NXPProviderAuthenticationInfo info = null;

        String authenticationInfoJsonStr = preference.getString(AUTHENTICATION_INFO_SHARED_KEY, "");
        // A missing or empty value, or one that fails to parse, gives null; a parse error is only
        // logged.
        if (!NXStringUtil.isNullOrEmpty(authenticationInfoJsonStr)) {
            try {
                info = NXJsonUtil.fromObject(authenticationInfoJsonStr, NXPProviderAuthenticationInfo.class);
            } catch (Exception e) {
                ToyLog.e("string to object convert failed. :" + e);
            }
        }
        return info;
    }

    public void saveLastNexonAuthenticationInfo(@NonNull NXPProviderAuthenticationInfo authenticationInfo) {
        // apply writes in the background, unlike the commit calls in saveSession.
        getEditor().putString(AUTHENTICATION_INFO_SHARED_KEY, NXJsonUtil.toJsonString(authenticationInfo)).apply();
    }

    public void clearLastNexonAuthenticationInfo() {
        getEditor().remove(AUTHENTICATION_INFO_SHARED_KEY).apply();
    }

    @Override
    public String toString() {
        // The SNS flags go in first as top-level keys and are followed by the fields. The
        // LinkedHashMap keeps that order in the JSON.
        Map<String, Object> map = new LinkedHashMap<>();
        if (snsEnableMap != null) {
            for (String key : snsEnableMap.keySet()) {
                boolean value = snsEnableMap.get(key);
                map.put(key, value);
            }
        }
        map.put("session", session.toString());
        map.put("lastSession", lastSession.toString());
        map.put("serviceId", serviceId);
        map.put("preference", preference.toString());
        map.put("snsUserinfo", snsUserinfo.toMap());

        return NXJsonUtil.toJsonString(map);
    }
}
