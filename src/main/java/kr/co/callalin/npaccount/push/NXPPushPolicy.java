package kr.co.callalin.npaccount.push;

/**
 * One kind of push the user consents to or not.
 */
public class NXPPushPolicy {
    private boolean enabled;

    public NXPPushPolicy(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
