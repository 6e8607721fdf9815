/*
 * Sends each log call to a set of loggers, at most one per logger class. It starts with only the
 * plex logger, and setupLogcatLogger adds a logcat logger once when the controller app is
 * installed. log builds a feature map from name/value varargs and finds the calling frame once,
 * then passes the same objects to every logger. setSendToServer reaches the plex logger by its
 * class key. The single instance is created through a holder class.
 */
package com.callalin.core.toylog;

import android.content.pm.PackageManager;

import com.callalin.core.toylog.constant.NXToyIntegrationTestCode;
import com.callalin.core.toylog.constant.NXToyLogLevel;
import com.callalin.core.toylog.logger.NXToyLogcatLogger;
import com.callalin.core.toylog.logger.NXToyLogger;
import com.callalin.core.toylog.logger.NXToyPlexLogger;
import com.callalin.core.toylog.model.NXToyStackTraceInfo;
import com.callalin.core.util.NXPackageUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class NXToyLogManager {
    /**
     * A concurrent map lets setupLogcatLogger add an entry while log is iterating. Keying by class
     * keeps at most one logger of each kind.
     */
    private final Map<Class<? extends NXToyLogger>, NXToyLogger> loggers = new ConcurrentHashMap<>();

    private NXToyLogManager() {
        loggers.put(NXToyPlexLogger.class, new NXToyPlexLogger());
    }

    public void log(NXToyLogLevel logLevel, NXToyIntegrationTestCode integrationTestCode, String message, Object... columnNameAndData) {
        if (loggers.size() == 0) {
           return;
        }

        String IntegrationTestCodeName = integrationTestCode.getName();
        Map<Object, Object> featureMap = parseVarargs(columnNameAndData);
        NXToyStackTraceInfo stackTraceInfo = extractStackTrace();

        // Values are looked up again by key, and a null result is skipped, in case an entry is
        // gone by the time it is read.
        for (Iterator<Class<? extends NXToyLogger>> keyIterator = loggers.keySet().iterator(); keyIterator.hasNext(); ) {
            NXToyLogger logger = loggers.get(keyIterator.next());
            if (logger != null) {
                logger.addLog(logLevel, IntegrationTestCodeName, message, featureMap, stackTraceInfo);
            }
        }
    }

    public void setSendToServer(boolean sendToServer) {
        // Only the constructor puts an entry under this key, and it puts an NXToyPlexLogger, so
        // the cast matches.
        NXToyPlexLogger plexLogger = (NXToyPlexLogger) loggers.get(NXToyPlexLogger.class);
        if (plexLogger != null) {
            plexLogger.setSendToServer(sendToServer);
        }
    }

    public void setupLogcatLogger(PackageManager packageManager) {
        // The null check stops a second logcat logger from replacing the first.
        if (loggers.get(NXToyLogcatLogger.class) == null && NXPackageUtil.isToyControllerAppInstalled(packageManager)) {
            loggers.put(NXToyLogcatLogger.class, new NXToyLogcatLogger());
        }
    }

    private Map<Object, Object> parseVarargs(Object... varargs) {
        Map<Object, Object> varargsMap;
        // A null or empty array, or a null first name, gives an empty map.
        if (varargs == null || varargs.length == 0 || varargs[0] == null) {
            varargsMap = new LinkedHashMap<>();
        } else {
            Object[] nameAndValues = varargs;
            // An odd count gets a trailing null, so the last name still has a value: ("a", 1, "b")
            // becomes {a="1", b="null value"}.
            if (varargs.length % 2 != 0) {
                nameAndValues = new Object[varargs.length + 1];
                System.arraycopy(varargs, 0, nameAndValues, 0, varargs.length);
                nameAndValues[varargs.length] = null;
            }

            varargsMap = new LinkedHashMap<>();

            for (int i = 0; i < nameAndValues.length; i += 2) {
                Object nameObject = nameAndValues[i];
                // A pair whose name is null is dropped entirely.
                if (nameObject != null) {
                    String key;
                    if (nameObject instanceof String) {
                        key = (String) nameObject;
                    } else {
                        key = nameObject.toString();
                    }
                    // Values are stored as strings, and null is stored as the text "null value".
                    varargsMap.put(key, nameAndValues[i + 1] == null ? "null value" : nameAndValues[i + 1].toString());
                }
            }
        }

        return varargsMap;
    }

    private NXToyStackTraceInfo extractStackTrace() {
        // Index 5 relies on a fixed call depth from the original caller down to here. If that
        // frame is still inside ToyLog, the next frame up is used, so the caller of ToyLog is
        // reported.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[5];
        if (stackTraceElement.getClassName().equals(ToyLog.class.getName())) {
            stackTraceElement = Thread.currentThread().getStackTrace()[6];
        }

        int lineNumber = stackTraceElement.getLineNumber();
        String className = stackTraceElement.getClassName();
        final String methodName = stackTraceElement.getMethodName();
        // Removes the package: "a.b.Foo" becomes "Foo". A name with no dot is kept whole, because
        // lastIndexOf returns -1.
        className = className.substring(className.lastIndexOf(".") + 1);

        return new NXToyStackTraceInfo(className, methodName, "" + lineNumber);
    }

    /**
     * The instance is built when getInstance first touches this class, and the JVM's class
     * initialization makes that happen only once across threads.
     */
    private static class Singleton {
        private static final NXToyLogManager instance = new NXToyLogManager();
    }

    public static NXToyLogManager getInstance() {
        return Singleton.instance;
    }

    public boolean isEnabledLogcatLogger() {
        return loggers.containsKey(NXToyLogcatLogger.class);
    }
}
