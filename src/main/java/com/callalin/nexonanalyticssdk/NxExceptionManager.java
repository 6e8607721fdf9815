/*
 * Turns exceptions into JSON crash records and stores or drains them through the exception file
 * manager. writeException builds a record with createExceptionMessage and appends it, while
 * readException reads all stored records and then deletes the file. Both take the same class-level
 * lock, so a read-then-delete cannot interleave with a write and lose a record.
 */
package com.callalin.nexonanalyticssdk;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NxExceptionManager {
    public static final String EXCEPTION_ARRAY_KEY = "crashdumps";
    public static final String EXCEPTION_OCCURREDTIME_KEY = "occurredtime";
    public static final String EXCEPTION_MESSAGE_KEY = "exceptionmessage";
    public static final String EXCEPTION_STACKTRACE_KEY = "stacktrace";
    public static final String EXCEPTION_TIMESYNC_KEY = "exceptiontimesync";
    public static final String EXCEPTION_SDKPLAYTIME_KEY = "sdkplaytime";
    public static final String TYPE_SDK_EXCEPTION = "NXLog_Exception";


    /**
     * Renders one frame per line, each ending in a newline, without the exception's message or
     * causes.
     */
    public String getStackTraceMessage(Exception ex) {
        // stack trace as a string
        StackTraceElement[] stackTraceElements = ex.getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : stackTraceElements) {
            sb.append(element.toString() + "\n");
        }
        String exceptionMeg = sb.toString();
        return exceptionMeg;
    }

    /**
     * Copies only the message and the stack trace into the database exception; no cause is
     * attached.
     */
    public NxDatabaseException createNxDatabaseException(Exception ex) {
        String errorMeg = ex.getMessage();
        NxDatabaseException exception = new NxDatabaseException(errorMeg);
        exception.setStackTrace(ex.getStackTrace());
        return exception;
    }

    public void writeException(Exception ex) {
        NxExceptionFileManager efm = new NxExceptionFileManager(NxContextManager.getInstance().getContext());
        synchronized (NxExceptionManager.class) {
            String exceptionMeg = createExceptionMessage(ex);
            NxLogcat.d("Exception Meg : " + exceptionMeg);
            efm.writeFile(exceptionMeg);
            NxLogcat.i("Writing Exception, Completed!");
        }
    }

    public List<Map<String, Object>> readException() {
        NxExceptionFileManager efm = new NxExceptionFileManager(NxContextManager.getInstance().getContext());
        synchronized (NxExceptionManager.class) {
            List<Map<String, Object>> exceptions = efm.readFile();
            // The file is deleted only after a non-empty parse; an empty or unparsable result is
            // returned as null and the file is left in place.
            if (exceptions != null && !exceptions.isEmpty()) {
                boolean deleteOk = efm.deleteFile();
                NxLogcat.d("File Delete Success : " + deleteOk);
            } else {
                exceptions = null;
            }
            return exceptions;
        }
    }

    public String createExceptionMessage(Exception exception) {
        Map<String, Object> excepData = new HashMap<String, Object>();
        NxLogInfo logInfo = NxLogInfo.getInstance();

        // Records whether the log clock was synced; the same flag selects the format of the
        // occurred-time string.
        excepData.put(EXCEPTION_TIMESYNC_KEY, logInfo.isTimeSync());

        long currentMilli = logInfo.getCurrentTime();
        String occurredTime = NxUtils.convertToTimeString(currentMilli, logInfo.isTimeSync());
        excepData.put(EXCEPTION_OCCURREDTIME_KEY, occurredTime);
        excepData.put(EXCEPTION_MESSAGE_KEY, exception.toString());
        // Seconds since the SDK's init uptime, as a decimal: 125500 ms elapsed gives 125.5.
        double sdkplaytime = (SystemClock.elapsedRealtime() - logInfo.getInitUpTime()) / 1000.0;
        excepData.put(EXCEPTION_SDKPLAYTIME_KEY, sdkplaytime);
        String stackTraceMessage = getStackTraceMessage(exception);
        excepData.put(EXCEPTION_STACKTRACE_KEY, stackTraceMessage);
        // Produces one JSON object per exception; the file layer joins several of these with
        // commas.
        String crashDumps = new Gson().toJson(excepData);

        return crashDumps;
    }
}
