package kr.co.callalin.npaccount.auth.result.model;

import com.callalin.core.requestpostman.result.NXClassInfo;

/**
 * One SNS provider's connection: isConnect is 1 when it is connected to the account.
 */
public class NXAuthConnectionStatus extends NXClassInfo {
    public String name;
    public int type;
    public int isConnect;
}
