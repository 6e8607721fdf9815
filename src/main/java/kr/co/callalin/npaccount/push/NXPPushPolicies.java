/*
 * Wraps the ad-push consent that NXPPush.setPushPolicy hands to NXPPushSetting.
 */
package kr.co.callalin.npaccount.push;

/**
 * The user's push consent, sent through NXPPushSetting.setPolicy.
 */
public class NXPPushPolicies {
    private NXPPushPolicy adPolicy;

    public NXPPushPolicies(NXPPushPolicy adPolicy) {
        this.adPolicy = adPolicy;
    }

    public NXPPushPolicy getAdPolicy() {
        return adPolicy;
    }

    @Override
    public String toString() {
        // Prints the ad flag, or null when no ad policy was given, e.g. {adPolicy:true}.
        return "{adPolicy:" + (adPolicy == null ? null : adPolicy.isEnabled()) + "}";
    }
}
