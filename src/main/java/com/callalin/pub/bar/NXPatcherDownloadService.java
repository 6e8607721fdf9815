/*
 * Runs a patch download as a service. A START intent loads the file list, the patch and the counts
 * left by an earlier run, then hands every file to a pool of workers. Each worker fetches one file
 * and checks it against its hash, and a watcher thread reports onComplete or onError once the pool
 * is empty. A stop, asked for through the binder or a STOP bind, disconnects open transfers and
 * reports onStop instead. Listener calls are posted to the main thread, and the `stopped` and
 * `running` flags keep a stopped or finished run from reporting anything else.
 */
package com.callalin.pub.bar;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Downloads the files listed by PatchFileManager.saveDownloadFilesInfo from the patch file host
 * into Temp/group, checks each against its hash and tells the bound NXPatcher of progress, stop,
 * errors and completion. NXPatcher finishes the patch and then calls finish().
 */
public class NXPatcherDownloadService extends Service {
    static final String ACTION_START = "com.callalin.pub.bar.action.DOWNLOAD_START";
    static final String ACTION_STOP = "com.callalin.pub.bar.action.DOWNLOAD_STOP";
    private static final String CHANNEL_ID = "nxpatcher_download";
    private static final int NOTIFICATION_ID = 0x5042;

    /**
     * Static, so it spans service instances and is what isRunning reports. A START that arrives
     * while it is true is ignored, and only end() clears it.
     */
    private static volatile boolean running = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DownloadBinder binder = new DownloadBinder();
    /**
     * Handed to each entry's download so that stopDownload can disconnect whatever transfers the
     * set holds at that moment.
     */
    private final Set<HttpURLConnection> connections = Collections.synchronizedSet(new HashSet<HttpURLConnection>());
    /**
     * Set through the binder and read on the main thread; while it is null, every event is
     * dropped.
     */
    private volatile DownloadListener listener = null;
    /**
     * Checked by the workers before and after each transfer and by the watcher thread, so once a
     * stop is asked for no progress, completion or error is reported.
     */
    private volatile boolean stopped = false;
    private volatile ExecutorService executor = null;
    /**
     * received and count start from the saved previous values and then grow only in fileDone, so a
     * resumed download continues its progress.
     */
    private long received = 0;
    private int count = 0;
    private long total = 0;
    /**
     * Counts started activities; it begins at one because the download is launched from a visible
     * activity.
     */
    private int startedActivities = 1;
    private Application.ActivityLifecycleCallbacks lifecycle = null;

    interface DownloadListener {
        void onComplete();

        void onProgress(long receivedBytes, int fileCount);

        void onError(NXPatcher.Error err, List<NXPatcher.FileEntry> failed);

        void onAppStateChanged(boolean isForeground);

        void onStop();
    }

    class DownloadBinder extends Binder {
        void setListener(DownloadListener downloadListener) {
            listener = downloadListener;
        }

        void stop() {
            stopDownload();
        }

        void finish() {
            // Called after the patch is applied: shows the configured completion message, then
            // ends the service.
            Toast.makeText(getApplicationContext(), NXPatcher.getConfig().getDownloadCompletedMessage(), Toast.LENGTH_SHORT).show();
            end();
        }
    }

    static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding with the STOP action stops the download and still returns the binder, so the
        // caller can receive onStop.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopDownload();
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only begins a run when none is active. NOT_STICKY means the system will not
        // restart the service after it is killed.
        if (intent != null && ACTION_START.equals(intent.getAction()) && running == false) {
            startDownload();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters the callbacks so the Application stops calling into a destroyed service.
        if (lifecycle != null) {
            getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
            lifecycle = null;
        }
        super.onDestroy();
    }

    private void startDownload() {
        final Context context = getApplicationContext();
        final List<NXPatcher.FileEntry> files = PatchFileManager.loadDownloadFilesInfo(context);
        final PatchData patch = PatchFileManager.loadPatchData(context, true);
        Map<String, Object> prev = PatchFileManager.loadPrevInformation(context);

        running = true;
        stopped = false;
        // Missing keys count as zero. For example, a saved total of 1000 and a saved previous size
        // of 400 make the notification show 40% at once.
        total = prev.containsKey("com.callalin.pub.bar.patch.size_total") ? (Long) prev.get("com.callalin.pub.bar.patch.size_total") : 0;
        received = prev.containsKey("com.callalin.pub.bar.patch.size.prev") ? (Long) prev.get("com.callalin.pub.bar.patch.size.prev") : 0;
        count = prev.containsKey("com.callalin.pub.bar.patch.count.prev") ? (Integer) prev.get("com.callalin.pub.bar.patch.count.prev") : 0;
        // The notification goes up before the checks below, so even the early failure paths are in
        // the foreground until end() removes it.
        showProgress();
        watchAppState();

        // Any missing input is reported as a storage error with no failed-file list.
        if (files == null || patch == null || patch.getPatchFileBaseUrl() == null) {
            fail(NXPatcher.Error.build(context, NXPatcher.Error.CodeCanNotAccessStorage, NXPatcher.Error.MessageCanNotAccessStorage), null);
            return;
        }
        if (NXPatcher.getConfig().getAllowCellular() == false && DeviceUtil.getNetworkType(context) == ConnectivityManager.TYPE_MOBILE) {
            fail(NXPatcher.Error.build(context, NXPatcher.Error.CodeNoConnection, "Downloads over mobile data are not allowed"), null);
            return;
        }

        Logger.info("Download " + files.size() + " files from " + patch.getPatchFileBaseUrl());
        final List<NXPatcher.FileEntry> failed = Collections.synchronizedList(new ArrayList<NXPatcher.FileEntry>());
        // At least one worker is used even if the configured concurrency is zero or negative.
        final ExecutorService workers = Executors.newFixedThreadPool(Math.max(1, NXPatcher.getConfig().getConcurrentNumber()));
        executor = workers;
        for (final NXPatcher.FileEntry entry : files) {
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    // After a stop, files still queued are skipped without being fetched.
                    if (stopped) {
                        return;
                    }
                    try {
                        // A transfer error is only logged; the hash check below decides whether
                        // the file counts as failed.
                        entry.download(context, patch.getPatchFileBaseUrl(), connections);
                    } catch (IOException ex) {
                        Logger.warn(entry.getFileName() + " : " + ex);
                    }
                    if (stopped) {
                        return;
                    }

                    if (PatchFileManager.isResourceValid(context, entry, true)) {
                        fileDone(entry);
                    } else {
                        // A file that fails its check is deleted from Temp, so a later run fetches
                        // it again, and it is kept for the error report.
                        PatchFileManager.deleteTempFile(context, PatchFileManager.joinPath(entry.getGroupName(), entry.getFileName()));
                        failed.add(entry);
                    }
                }
            });
        }
        // Lets the queued tasks finish but accepts no more; awaitTermination below can only return
        // after this.
        workers.shutdown();

        // Waits for the workers away from the main thread, then reports the outcome once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits with no time limit. An interrupt ends the watcher without any report.
                    workers.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    return;
                }
                // A stop is reported by stopDownload as onStop, so the watcher stays silent.
                if (stopped) {
                    return;
                }

                if (failed.isEmpty()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }
                    });
                } else {
                    // The listener gets a copy, not the shared synchronized list.
                    fail(NXPatcher.Error.build(context, NXPatcher.Error.CodeDownloadsFail, "Failed to download " + failed.size() + " files"), new ArrayList<>(failed));
                }
            }
        }).start();
    }

    /**
     * Synchronized because workers finish concurrently. The totals are copied before posting so
     * the main thread sees the values at this completion: 400 bytes and 3 files plus a 100-byte
     * file give 500 and 4.
     */
    private synchronized void fileDone(NXPatcher.FileEntry entry) {
        received += entry.getSize();
        count++;
        final long bytes = received;
        final int files = count;
        showProgress();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(bytes, files);
                }
            }
        });
    }

    /**
     * Cuts the open transfers, waits for the workers (off the calling thread) and then reports
     * onStop. Files already checked stay in Temp for a resume.
     */
    private void stopDownload() {
        // Nothing to stop once every file is handled: completion or the error is on its way.
        if (running == false || stopped || (executor != null && executor.isTerminated())) {
            return;
        }
        // Set before the pool is shut down, so workers that finish afterwards skip their reports.
        stopped = true;
        final ExecutorService workers = executor;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Iterating a synchronized set needs its own lock held for the whole loop.
                synchronized (connections) {
                    for (HttpURLConnection conn : connections) {
                        conn.disconnect();
                    }
                }
                if (workers != null) {
                    // Interrupts running workers and drops queued ones, then waits up to ten
                    // seconds for them to end.
                    workers.shutdownNow();
                    try {
                        workers.awaitTermination(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                Logger.info("Download stopped");
                // The service is ended before onStop is posted.
                end();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onStop();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the main thread for setup failures (with a null list) and on the watcher thread for
     * failed files; it ends the service, then posts onError.
     */
    private void fail(final NXPatcher.Error err, final List<NXPatcher.FileEntry> failed) {
        Logger.error("Download failed : " + err);
        end();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(err, failed);
                }
            }
        });
    }

    /**
     * Clearing running lets a later START begin a new run; stopForeground(true) also removes the
     * notification.
     */
    private void end() {
        running = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * Puts onComplete, onProgress, onError and onStop on the main looper.
     */
    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * The ongoing notification, with the configured progress message ("{p}" becomes the percent).
     */
    private void showProgress() {
        // The percent is received * 100 / total, capped at 100 and 0 while the total is unknown.
        // 250 of 1000 bytes gives 25, and a message "Downloading {p}" becomes "Downloading 25%".
        String percent = (total > 0 ? Math.min(100, received * 100 / total) : 0) + "%";
        String text = NXPatcher.getConfig().getDownloadProgressMessage();
        Notification.Builder builder;
        // Notification channels exist only from Android O. Creating one with an id that already
        // exists keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, DeviceUtil.getAppLabel(this), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(DeviceUtil.getAppLabel(this))
                .setContentText(text != null ? text.replace("{p}", percent) : percent)
                .setOngoing(true);
        // Called again with the same id, so each progress step replaces the shown notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Tells the listener when the app leaves or returns to the screen. The download starts from a
     * shown Activity, so one is counted as started.
     */
    private void watchAppState() {
        // Registers only once per service instance.
        if (lifecycle != null) {
            return;
        }
        startedActivities = 1;
        lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // A count going from 0 to 1 means the app came back on screen. When switching
                // activities, the new one starts before the old one stops, so the count never
                // reaches 0 and nothing is reported.
                if (++startedActivities == 1) {
                    appStateChanged(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // When the last started activity stops, the app has left the screen.
                if (--startedActivities == 0) {
                    appStateChanged(false);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }

    private void appStateChanged(boolean isForeground) {
        // Nothing is reported once the run has ended or while no listener is bound.
        if (running && listener != null) {
            listener.onAppStateChanged(isForeground);
        }
    }
}
