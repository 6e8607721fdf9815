/*
 * Formats each log call into one text line on the caller's thread and puts it on an unbounded
 * blocking queue. A background thread, started by the constructor, takes the records one at a time
 * and writes each to Android logcat under one shared tag. Long text is cut into fixed-size chunks,
 * and the log level picks the logcat priority. Interrupting that thread ends its loop for good.
 */
package com.callalin.core.toylog.logger;

import android.util.Log;

import com.callalin.core.toylog.constant.NXToyLogLevel;
import com.callalin.core.toylog.model.NXToyLog;
import com.callalin.core.toylog.model.NXToyStackTraceInfo;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NXToyLogcatLogger extends NXToyLogger {

    /**
     * Chunk length in characters: a 5000-character line prints as chunks of 2048, 2048 and 904.
     */
    private final int LOG_CHUNK_SIZE = 2048;
    private final BlockingQueue<NXToyLog> logBuffer = new LinkedBlockingQueue<>();
    private final String TOY_LOG_TAG = "[ToyLog]";
    /**
     * Prefixed to every chunk after the first, so a reader can tell that the chunk carries on the
     * entry before it.
     */
    private final String CONTINUE_DELIMITER = "!CONTINUE!";

    @Override
    public void addLog(final NXToyLogLevel logLevel, final String integrationTestCode, final String message, final Map features, final NXToyStackTraceInfo stackTraceInfo) {

        if (NXStringUtil.isNull(message)) {
            return;
        }

        // A test code is wrapped in angle brackets, and without one the line starts with a single
        // space; code T1 and message hi give "<T1> hi " before the features and stack info.
        String log = NXStringUtil.isNull(integrationTestCode) ? " " : "<" + integrationTestCode + "> ";
        log += message + " ";

        if (features.size() > 0) {
            log += NXJsonUtil.toPrettyPrintingJsonString(features) + " ";
        }

        log += stackTraceInfo.toString();

        // Only queues the record, so the caller never waits on logcat output.
        logBuffer.add(new NXToyLog(logLevel, log));
    }

    public NXToyLogcatLogger(){
        Thread logger = new Thread(new Runnable() {
            @Override
            public void run() {
                NXToyLog logcatLog;
                while(true){
                    try {
                        // take blocks until a record arrives.
                        logcatLog = logBuffer.take();
                    } catch (InterruptedException e) {
                        //ignore error
                        break;
                    }

                    String log = logcatLog.getLog();

                    int logLength = log.length();
                    for (int i = 0; i < logLength; i+=LOG_CHUNK_SIZE) {

                        String subLog = log.substring(i, Math.min(i + LOG_CHUNK_SIZE, logLength));

                        if (i > 0) {
                            subLog = CONTINUE_DELIMITER + subLog;
                        }

                        switch (logcatLog.getLogLevel()){
                            case ERROR:
                                Log.e(TOY_LOG_TAG, subLog);
                                break;
                            case DEBUG:
                                Log.d(TOY_LOG_TAG, subLog);
                                break;
                            case INFO:
                                Log.i(TOY_LOG_TAG, subLog);
                                break;
                            // DEVELOP shares debug priority with DEBUG, and any level without its
                            // own case prints as verbose.
                            case DEVELOP:
                                Log.d(TOY_LOG_TAG, subLog);
                                break;
                            case VERBOSE:
                            default:
                                Log.v(TOY_LOG_TAG, subLog);
                                break;
                        }
                    }
                }
            }
        });

        logger.start();
    }
}
