package com.callalin.core.toylog;

import android.content.pm.PackageManager;

import com.callalin.core.toylog.constant.NXToyIntegrationTestCode;
import com.callalin.core.toylog.constant.NXToyLogLevel;

/**
 * The SDK's logging facade. Each call goes straight to NXToyLogManager.log, so the manager finds the
 * calling code one frame above this class. Arguments after the message are name, value pairs.
 */
public class ToyLog {

    public static void d(String message, Object... columnNameAndData) {
        NXToyLogManager.getInstance().log(NXToyLogLevel.DEBUG, NXToyIntegrationTestCode.None, message, columnNameAndData);
    }

    /**
     * Developer detail, such as request and response bodies. Kept below DEBUG, so it reaches logcat
     * but is never sent to the log server.
     */
    public static void dd(String message, Object... columnNameAndData) {
        NXToyLogManager.getInstance().log(NXToyLogLevel.DEVELOP, NXToyIntegrationTestCode.None, message, columnNameAndData);
    }

    public static void i(String message, Object... columnNameAndData) {
        NXToyLogManager.getInstance().log(NXToyLogLevel.INFO, NXToyIntegrationTestCode.None, message, columnNameAndData);
    }

    public static void e(String message, Object... columnNameAndData) {
        NXToyLogManager.getInstance().log(NXToyLogLevel.ERROR, NXToyIntegrationTestCode.None, message, columnNameAndData);
    }

    /**
     * Logs at INFO with an integration test code, which the loggers put beside the message.
     */
    public static void it(NXToyIntegrationTestCode integrationTestCode, String message, Object... columnNameAndData) {
        NXToyLogManager.getInstance().log(NXToyLogLevel.INFO, integrationTestCode, message, columnNameAndData);
    }

    public static void setupLogcatLogger(PackageManager packageManager) {
        NXToyLogManager.getInstance().setupLogcatLogger(packageManager);
    }

    /**
     * Switches the sending of DEBUG records to the log server; INFO and above are sent either way.
     */
    public static void setSendToServer(boolean sendToServer) {
        NXToyLogManager.getInstance().setSendToServer(sendToServer);
    }
}
