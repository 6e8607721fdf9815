package com.callalin.platform.auth.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NXPProviderAuthenticationInfo {
    private int loginType;
    private String id;
    private String password;
    private String email;
    private String fbBizToken;
    private char[] passwordChars;
    private Integer withdrawExpiresIn;
    private String gcid;
    private String naverAccessToken;

    public NXPProviderAuthenticationInfo(int loginType, String id, String password) {
        this(loginType, id, password, null);
    }

    public NXPProviderAuthenticationInfo(int loginType, String id, String password, String email) {
        this(loginType, id, password, email, null);
    }

    public NXPProviderAuthenticationInfo(int loginType, String id, String password, String email, String fbBizToken) {
        this.loginType = loginType;
        this.id = id;
        this.email = email;
        this.fbBizToken = fbBizToken;
        if (password != null) {
            this.passwordChars = password.toCharArray();
        }
    }


    public NXPProviderAuthenticationInfo(int loginType, String id, char[] passwordChars) {
        this(loginType, id, passwordChars, null);
    }

    public NXPProviderAuthenticationInfo(int loginType, String id, char[] passwordChars, String email) {
        this(loginType, id, passwordChars, email, null);
    }

    public NXPProviderAuthenticationInfo(int loginType, String id, char[] passwordChars, String email, String fbBizToken) {
        this.loginType = loginType;
        this.id = id;

        if (passwordChars != null) {
            this.passwordChars = Arrays.copyOf(passwordChars, passwordChars.length);
        }
        this.email = email;
        this.fbBizToken = fbBizToken;
    }

    public int getLoginType() {
        return loginType;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @Nullable
    public char[] getPasswordChars() {
        if (NXStringUtil.isNotBlank(password)) {
            return password.toCharArray();
        } else {
            return passwordChars;
        }
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getFbBizToken() {
        return fbBizToken;
    }

    public void clearPasswordChars() {
        if (passwordChars != null) {
            Arrays.fill(passwordChars, '\u0000');
            passwordChars = null;
        }
    }

    public void setWithdrawExpiresIn(Integer withdrawExpiresIn) {
        this.withdrawExpiresIn = withdrawExpiresIn;
    }

    public Integer getWithdrawExpiresIn() {
        return withdrawExpiresIn;
    }

    public void setGcid(String gcid) {
        this.gcid = gcid;
    }

    public String getGcid() {
        return gcid;
    }

    public NXPProviderAuthenticationInfo copy() {
        char[] pwCharArr = null;
        if (NXStringUtil.isNotEmpty(password)) {
            pwCharArr = password.toCharArray();
        } else if (this.passwordChars != null) {
            pwCharArr = Arrays.copyOf(passwordChars, passwordChars.length);
        }

        NXPProviderAuthenticationInfo info = new NXPProviderAuthenticationInfo(this.loginType, this.id, pwCharArr, this.email, this.fbBizToken);
        info.setWithdrawExpiresIn(this.withdrawExpiresIn);
        info.setGcid(this.gcid);

        return info;
    }

    @NonNull
    @Override
    public String toString() {
        Map<String, Object> map = new HashMap<>();
        map.put("loginType", loginType);
        map.put("id", id);
        map.put("pw", "hidden");
        map.put("email", NXStringUtil.getMaskedEmail(email));
        map.put("fbBizToken", fbBizToken);
        map.put("withdrawExpiresIn", withdrawExpiresIn);
        return NXJsonUtil.toJsonString(map);
    }
}
