/*
 * Plain holder for the login types and three tri-state switches; no value is validated, and
 * toString hands the whole object to NXJsonUtil.
 */
package kr.co.callalin.npaccount.setting;

import com.callalin.core.util.NXJsonUtil;

import java.util.List;

/**
 * SDK options the game sets through NPOptionManager: the login types to offer and three switches.
 * Each switch reads -1 while unset, else 0 (off) or 1 (on).
 */
public class NPOptions {
    /**
     * The caller's list itself is kept, not a copy, so later changes to it show through
     * getLoginTypeList.
     */
    private List<Integer> loginTypeList;
    private int googleSignInInsteadOfGcidLogin = -1;
    private int ngsmEnabled = -1;
    private int useNexonCI = -1;

    public NPOptions(List<Integer> loginTypeList) {
        this.loginTypeList = loginTypeList;
    }

    public List<Integer> getLoginTypeList() {
        return loginTypeList;
    }

    public int getGoogleSignInInsteadOfGcidLogin() {
        return googleSignInInsteadOfGcidLogin;
    }

    /**
     * Once set, a switch moves only between 0 and 1; no setter returns it to -1.
     */
    public void setGoogleSignInInsteadOfGcidLogin(boolean enabled) {
        googleSignInInsteadOfGcidLogin = enabled ? 1 : 0;
    }

    public int getNgsmEnabled() {
        return ngsmEnabled;
    }

    public void setNgsmEnabled(boolean enabled) {
        ngsmEnabled = enabled ? 1 : 0;
    }

    public int getUseNexonCI() {
        return useNexonCI;
    }

    public void setUseNexonCI(boolean enabled) {
        useNexonCI = enabled ? 1 : 0;
    }

    /**
     * Only 1 counts as on: unset (-1) and off (0) both give false.
     */
    public boolean useNexonCI() {
        return useNexonCI == 1;
    }

    @Override
    public String toString() {
        return NXJsonUtil.toJsonString(this);
    }
}
