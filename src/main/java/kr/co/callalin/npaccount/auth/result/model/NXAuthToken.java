/*
 * Plain public fields with no defaults, so a token left unset stays null.
 */
package kr.co.callalin.npaccount.auth.result.model;

import com.callalin.core.requestpostman.result.NXClassInfo;

/**
 * One SNS provider's tokens.
 */
public class NXAuthToken extends NXClassInfo {
    public String sns;
    public String accessToken;
    public String secretToken;
}
