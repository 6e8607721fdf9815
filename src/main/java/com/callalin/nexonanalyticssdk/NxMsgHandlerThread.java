/*
 * Runs a Looper thread whose Handler maps each request code to the matching NxLogManager method,
 * passing msg.obj as the request map. Requests posted to that Handler therefore run one at a time
 * on this thread. startAndWait() starts the thread and blocks until run() has created the Handler,
 * so callers can post to getNxMsgHandler() once it returns.
 */
package com.callalin.nexonanalyticssdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread receiving requests through its MessageQueue.<br>
 * Handling Request of initialize, stage, error, track, system info.<br>
 *
 */

class NxMsgHandlerThread extends Thread {
    public static final int REQUEST_INITIALIZE = 1;
    public static final int REQUEST_STAGE_LOG = 2;
    public static final int REQUEST_ERROR_LOG = 3;
    public static final int REQUEST_LOG = 4;
    public static final int REQUEST_SYSTEM_LOG = 5;
    public static final int REQUEST_SET_PERIOD = 6;
    public static final int REQUEST_INITIALIZE_TEST = 7;

    private Handler msgHandler;
    private Lock handlerLock = new ReentrantLock();
    private Condition condition = handlerLock.newCondition();
    private NxLogManager logManager = NxLogManager.getInstance();

    Handler getNxMsgHandler() {
        return msgHandler;
    }

    /**
     * Starts the thread and waits until run() has created the Handler.<br>
     * run() then signals the condition and this method wakes up from its wait state.
     *
     */
    void startAndWait() {

        this.start();

        handlerLock.lock();
        try {
            // The null check runs under the lock, and run() signals under the same lock, so a
            // signal sent before the wait cannot be missed. If the wait is interrupted, the method
            // returns with the Handler possibly still null.
            if (msgHandler == null)
                condition.await();
        } catch (InterruptedException e) {
            NxLogcat.e("startAndWait : " + e.getMessage());
        } finally {
            handlerLock.unlock();
        }
    }

    public void run() {

        Looper.prepare();

        // Created after Looper.prepare(), so it is bound to this thread's message queue.
        msgHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {

                // The cast is unchecked. REQUEST_INITIALIZE ignores the map, and an unknown what
                // value does nothing.
                Map<String, Object> unprocessedReq = (Map<String, Object>) msg.obj;

                switch (msg.what) {
                    case REQUEST_INITIALIZE:
                        logManager.initialize();

                        break;

                    case REQUEST_STAGE_LOG:
                        logManager.enqueueStageLog(unprocessedReq);
                        break;

                    case REQUEST_ERROR_LOG:
                        logManager.enqueueErrorLog(unprocessedReq);
                        break;

                    case REQUEST_LOG:
                        logManager.enqueueLog(unprocessedReq);
                        break;

                    case REQUEST_SYSTEM_LOG:
                        logManager.enqueueSystemInfoLog(unprocessedReq);
                        break;

                    case REQUEST_SET_PERIOD:
                        logManager.restartLogSender(unprocessedReq);
                        break;
                    case REQUEST_INITIALIZE_TEST:
                        logManager.initialize_TEST(unprocessedReq);
                        break;
                }
            }
        };

        handlerLock.lock();
        try {
            condition.signalAll();
        } finally {
            handlerLock.unlock();
        }

        // Blocks here dispatching messages until the looper quits.
        Looper.loop();
    }
}
