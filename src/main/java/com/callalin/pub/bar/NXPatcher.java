/*
 * Checks the installed build and its downloadable resource patch against a patch server, then runs
 * and tracks the patch download through a bound background service, all from static methods
 * sharing one set of static state. The default checkVersion first extracts a newer OBB archive if
 * there is one, posts a version check, builds a PatchInformation status, fetches the patch data
 * and analyzes local resources before handing the result to the caller. startDownload then needs
 * that stored result: it records session counters in preferences, checks free space and, through
 * PrepareDownloadTask, starts and binds the download service. Service callbacks update the shared
 * counters, and DownloadCompleteTask applies the finished group. Starts, failures, cancels and
 * successes are posted back to the server by report.
 */
package com.callalin.pub.bar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.callalin.pub.bar.network.ApiCallback;
import com.callalin.pub.bar.network.HttpMethod;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything is static, so the version, patch and progress held here are shared by every caller in
 * the process, and a new check replaces what an earlier one stored.
 */
@Keep
public class NXPatcher {
    /**
     * These four strings are the result values sent by report; only "succeed" changes how report
     * fills in the counts.
     */
    private static final String NXPatchResultFailed = "failed";
    private static final String NXPatchResultSucceed = "succeed";
    private static final String NXPatchResultStart = "start";
    private static final String NXPatchResultCanceled = "canceled";

    /**
     * Set from each successful default version check; the grouped checkVersion and
     * PatchInformation read it and do not fetch it again.
     */
    private static VersionInfo _version = null;
    /**
     * Created on first use by getConfig unless setConfig ran first.
     */
    private static Config _config = null;
    /**
     * Taken from _version.getPatch() by the check paths; DownloadCompleteTask reloads it from
     * storage when it is null.
     */
    private static Patch _patch = null;
    /**
     * The last PatchInformation passed to a check handler; startDownload, the progress listener
     * and AnalyzeResumeTask all read and update this same object.
     */
    private static PatchInformation _patchInfo = null;

    /**
     * The group used when no group name is given; only analysis of this group deletes files that
     * no group of the patch lists.
     */
    static String DEFAULT_GROUP_NAME = "default";

    // 다운로드 화면의 핸들러를 저장한다.
    private static WeakReference<Activity> _downloadContextRef = null;
    /**
     * Paired with _downloadContextRef: when the Activity behind that reference is gone, both are
     * set to null so results stop going to a closed screen.
     */
    private static IDownloadResultHandler _downloadResultHandler = null;
    /**
     * Set when analysis leaves bytes still to download and read back from storage before a
     * download starts. PatchInformation compares it to report Downloading, and
     * DownloadCompleteTask applies this group; stop and completion clear it.
     */
    private static String _downloadingGroupName = null;
    /**
     * Set to true once PrepareDownloadTask has started the service and back to false when
     * analyzeResource completes; AnalyzeResumeTask re-analyzes only while it is true.
     */
    private static boolean _oldAnalyzing = false;

    // 다운로드 도중에 앱이 화면에 위치하는지 확인.
    private static JSONArray _appStates = null;

    // 다운로드 완료된 용량.
    private static long _downloadedSize = 0;
    /**
     * Raw totals from the service's last progress call, including bytes from earlier sessions;
     * report subtracts the stored previous values to get this session's share.
     */
    private static int _downloadedCount = 0;

    // for 리포트.
    private static WeakReference<Context> _contextRef = null;

    // for 백그라운드 다운로드.
    private static ServiceConnection _downloaderConnection = null;
    /**
     * Held only while bound: set in onServiceConnected and cleared on disconnect or after
     * completion.
     */
    private static NXPatcherDownloadService.DownloadBinder _binder = null;
    /**
     * Installed on the binder each time the service connects, so every bound session reports
     * through these callbacks.
     */
    private static NXPatcherDownloadService.DownloadListener _downloadHandler = new NXPatcherDownloadService.DownloadListener() {
        @Override
        public void onComplete() {
            // Finishing a download moves and deletes files, so that runs in an AsyncTask, and the
            // handler is called in onPostExecute.
            new DownloadCompleteTask().execute();
        }

        @Override
        public void onProgress(long received, int count) {
            // The byte count is capped at the total for PatchInformation only: with a total of
            // 1000 and 1040 received, the info shows 1000, while _downloadedSize keeps 1040 for
            // report.
            _patchInfo.setDownloadedByte(Math.min(_patchInfo.getTotalByte(), received));
            _patchInfo.setDownloadedFileCount(count);
            _downloadedCount = count;
            _downloadedSize = received;

            // A screen that has been collected cannot take callbacks, so its handler is dropped
            // here; onError, onStop and DownloadCompleteTask make the same check.
            if (_downloadContextRef == null || _downloadContextRef.get() == null) {
                _downloadContextRef = null;
                _downloadResultHandler = null;
            }

            if (_downloadResultHandler != null) {
                _downloadResultHandler.onProgress(_patchInfo);
            }
        }

        @Override
        public void onError(Error err, List<FileEntry> fileEntries) {
            if (_downloadContextRef == null || _downloadContextRef.get() == null) {
                _downloadContextRef = null;
                _downloadResultHandler = null;
            }

            if (_downloadResultHandler != null) {
                // FilesInfo sums the count and sizes of the entries the service passed with the
                // error; without entries the handler gets null.
                if (fileEntries != null) {
                    _downloadResultHandler.onError(err, new FilesInfo(fileEntries));
                } else
                    _downloadResultHandler.onError(err, null);
            }
            // The failure is reported even when no handler is attached any more.
            report(NXPatchResultFailed, err);
        }

        @Override
        public void onAppStateChanged(boolean isForeground) {
            // Created lazily and reset to null by startDownload, so each download session reports
            // only its own foreground and background changes.
            if (_appStates == null) {
                _appStates = new JSONArray();
            }

            final JSONObject state = new JSONObject();
            try {
                // The object is added before its fields are set; the array holds that same object,
                // so the later puts still show in it.
                _appStates.put(state);
                // "f" marks foreground and "b" background, each stamped with epoch milliseconds.
                state.put("app_state", isForeground ? "f" : "b");
                state.put("timestamp", System.currentTimeMillis());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onStop() {
            if (_downloadContextRef == null || _downloadContextRef.get() == null) {
                _downloadContextRef = null;
                _downloadResultHandler = null;
            }

            if (_downloadResultHandler != null) {
                _downloadResultHandler.onStop();
            }

            // A stop is reported as "canceled" with no error.
            report(NXPatchResultCanceled, null);
        }
    };

    /**
     * Only an Activity is accepted; a null or non-Activity context, or a null handler, leaves the
     * previous handler in place without any signal.
     */
    public static void setDownloadHandler(Context context, IDownloadResultHandler handler) {
        if (context == null || handler == null || !(context instanceof Activity)) {
            return;
        }

        _downloadContextRef = new WeakReference<>((Activity) context);
        _downloadResultHandler = handler;
    }

    /**
     * 설정 값을 가져온다.
     *
     * @return 설정 값.
     */
    public static Config getConfig() {
        // Lazily creates the default Config, so callers that never call setConfig still get one.
        if (_config == null) {
            _config = new Config();
        }
        return _config;
    }

    /**
     * 설정 값을 저장한다. 참고:
     * Config 에 있는 설정값은 {@link #checkVersion(Context, ICheckVersionResultHandler)} 가 호출되기 전에
     * 설정 되야 한다.
     *
     * @param config 설정 값.
     */
    public static void setConfig(@NonNull Config config) {
        // Replaces the whole config; values read by a check already running are not updated.
        _config = config;
    }

    /**
     * Sdk 버전을 리턴한다.
     *
     * @return Sdk 버전을 텍스트 형태로 리턴한다.
     */
    public static String getSdkVersion() {
        return DeviceUtil.getSdkVersion();
    }

    /**
     * 버전 체크.
     *
     * @param context 현재 작업이 수행되는 컨텍스트.
     * @param handler 버전 체크 요청 결과 핸들러.
     */
    public static void checkVersion(@NonNull Context context, @NonNull final ICheckVersionResultHandler handler) {
        // Without force, a default check runs a normal, unforced analysis.
        checkVersion(context, false, handler);
    }

    /**
     * 버전 체크.
     *
     * @param context 현재 작업이 수행되는 컨텍스트.
     * @param force   패치 데이터를 검증할 지를 결정한다.
     * @param handler 버전 체크 요청 결과 핸들러.
     */
    public static void checkVersion(
            @NonNull final Context context,
            boolean force,
            @NonNull final ICheckVersionResultHandler handler
    ) {
        // A null handler ends the call before any work, including the OBB extraction and the
        // network request.
        if (handler == null) {
            return;
        }

        // Goes through getConfig, so a default config is created when none was set before.
        if (getConfig().isDebugMode()) {
            // The debug toast needs an Activity to post to its UI thread; for other contexts debug
            // mode shows nothing here.
            final Context appContext = context.getApplicationContext();
            // When no app id is configured, the package name is shown in its place.
            final String appId = _config.getAppId() == null ? DeviceUtil.getPackageName(appContext) : _config.getAppId();
            final int versionCode = DeviceUtil.getVersionCode(appContext);
            final String versionName = DeviceUtil.getVersionName(appContext);
            final String sdkVersion = DeviceUtil.getSdkVersion();

            if(context instanceof Activity) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                context,
                                ("NXPatcher Debug Mode") + String.format("\nSDK Version v.%s\nAppID %s\nBuildNumber %d\nBuildVersion %s", sdkVersion, appId, versionCode, versionName),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
            }
        }

        // OBB extraction and the request run on a new thread, so none of the handler callbacks
        // below come on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The OBB archive is extracted before the version request, so the analysis that
                // follows already sees the resources it contained.
                unzipOBB(context);

                new ApiRequest<>(ApiHost.PATCH, ApiEndpoint.VERSION_CHECK, HttpMethod.POST, new ApiRequest.ApiRequestOptions(), new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        final Context appContext = context.getApplicationContext();
                        // report uses this application context later, so it has to be stored
                        // before any download can start.
                        _contextRef = new WeakReference<>(appContext);

                        // A server error stops the flow here: _version and _patchInfo keep their
                        // earlier values.
                        if (response.getError() != null) {
                            handler.onError(Error.build(appContext, response.getStatusCode(), response.getError()));
                            return;
                        }

                        // Every successful response replaces _version, which the grouped
                        // checkVersion and PatchInformation then use.
                        _version = new VersionInfo(appContext, response);

                        /**
                         * 패치 사용하는 경우,
                         * 현 버전에 매칭되는 빌드 버전이 없으면 에러 (UnregisteredVersion) 처리 됨
                         */

                        long prevDownloadedSize = 0;
                        // The previous counters are copied out before _patchInfo is replaced, so a
                        // download in progress keeps its numbers.
                        int prevDownloadedCount = 0;
                        long totalDownloadSize = 0;
                        int totalDownloadCount = 0;

                        if (_patchInfo != null) {
                            prevDownloadedSize = _patchInfo.getPrevDownloadedByte();
                            prevDownloadedCount = _patchInfo.getPrevDownloadedFileCount();
                            totalDownloadSize = _patchInfo.getTotalByte();
                            totalDownloadCount = _patchInfo.getTotalFileCount();
                        }

                        // The build and patch status come from this response, the installed
                        // version code and the stored resource versions of the default group.
                        PatchInformation patch = new PatchInformation(appContext, _version, DEFAULT_GROUP_NAME);

                        // With auto move set and a build update required, the store page opens and
                        // the result is returned without fetching or analyzing patch data.
                        if (getConfig().getAutoMoveToMarket()
                                && patch.getBuildStatus() == Status.Build.UpdateNeeded) {
                            DeviceUtil.openStorePage(appContext);
                            _patchInfo = patch;
                            handler.onResult(_patchInfo);

                            return;
                        }

                        // Downloading means the service is already running for this group, so
                        // analysis is skipped and the progress copied above goes into the new
                        // info.
                        if (patch.getPatchStatus() == Status.Patch.Downloading) {
                            // 다운로드된 수치가 초기화되지 않도록 이전 값을 유지한다.
                            patch.setPrevDownloadedFileCount(prevDownloadedCount);
                            patch.setPrevDownloadedByte(prevDownloadedSize);
                            patch.setTotalFileCount(totalDownloadCount);
                            patch.setTotalByte(totalDownloadSize);
                            _patchInfo = patch;
                            handler.onResult(_patchInfo);
                            return;
                        }

                        // A response with no patch means this build has no registered patch.
                        _patch = _version.getPatch();
                        if (_patch == null) {
                            Error err = new Error(Error.CodeUnregisteredVersion, Error.MessageUnregisteredVersion);
                            handler.onError(err);
                            return;
                        }

                        // Fetching and analyzing patch data while the service runs another
                        // download is refused with a busy error.
                        boolean running = NXPatcherDownloadService.isRunning();
                        if (running) {
                            Error err = new Error(Error.CodeDownloaderBusy, Error.MessageDownloaderBusy);
                            handler.onError(err);
                            return;
                        }

                        // The patch data is fetched first; only when that succeeds does the
                        // analysis run, with force passed through.
                        _patch.downloadPatchData(appContext, new PatchData.DownloadCallback() {
                            @Override
                            public void onComplete(Error err) {
                                if (err != null) {
                                    handler.onError(err);
                                    return;
                                }

                                // The analysis takes the caller's context, not the application
                                // context stored above.
                                analyzeResource(context, DEFAULT_GROUP_NAME, force, patch, handler);
                            }
                        });
                    }
                }).send(context.getApplicationContext());
            }
        }).start();
    }

    /**
     * 그룹별 버전 체크.
     *
     * @param context   현재 작업이 수행되는 컨텍스트.
     * @param groupName 패치 데이터를 검증할 그룹명.
     * @param handler   버전 체크 요청 결과 핸들러.
     */
    public static void checkVersion(@NonNull final Context context, @Nullable String groupName, @NonNull final ICheckVersionResultHandler handler) {
        // Delegates with force false, so an up-to-date group returns at once.
        checkVersion(context, groupName, false, handler);
    }

    /**
     * 그룹별 버전 체크.
     *
     * @param context   현재 작업이 수행되는 컨텍스트.
     * @param groupName 패치 데이터를 검증할 그룹명.
     * @param force     패치 데이터를 검증할 지를 결정한다.
     * @param handler   버전 체크 요청 결과 핸들러.
     */
    public static void checkVersion(@NonNull final Context context, @Nullable String groupName, boolean force, @NonNull final ICheckVersionResultHandler handler) {
        // As in the default variant, a null handler means nothing happens.
        if (handler == null) {
            return;
        }

        // A null group runs the full default check, including the network request.
        if (groupName == null) {
            checkVersion(context, force, handler);
            return;
        }

        // The grouped variant sends no request; it builds its status from the _version left by an
        // earlier default check.
        final Context appContext = context.getApplicationContext();
        _contextRef = new WeakReference<>(appContext);

        long prevDownloadedSize = 0;
        int prevDownloadedCount = 0;
        long totalDownloadSize = 0;
        int totalDownloadCount = 0;

        if (_patchInfo != null) {
            prevDownloadedSize = _patchInfo.getPrevDownloadedByte();
            prevDownloadedCount = _patchInfo.getPrevDownloadedFileCount();
            totalDownloadSize = _patchInfo.getTotalByte();
            totalDownloadCount = _patchInfo.getTotalFileCount();
        }

        PatchInformation patch = new PatchInformation(appContext, _version, groupName);
        // A running download of this same group returns its carried-over progress without any
        // analysis.
        if (patch.getPatchStatus() == Status.Patch.Downloading) {
            // 다운로드된 수치가 초기화되지 않도록 이전 값을 유지한다.
            patch.setPrevDownloadedFileCount(prevDownloadedCount);
            patch.setPrevDownloadedByte(prevDownloadedSize);
            patch.setTotalFileCount(totalDownloadCount);
            patch.setTotalByte(totalDownloadSize);
            _patchInfo = patch;
            handler.onResult(_patchInfo);
            return;
        }

        // Unlike the default check, an up-to-date group is returned at once unless force is set;
        // verifyResource sets force to analyze it anyway.
        if (patch.getPatchStatus() == Status.Patch.Latest && force == false) {
            _patchInfo = patch;
            handler.onResult(_patchInfo);
            return;
        }

        // _patch is taken again from the stored version, since removeAllPatch may have cleared it.
        _patch = _version.getPatch();
        if (_patch == null) {
            Error err = new Error(Error.CodeUnregisteredVersion, Error.MessageUnregisteredVersion);
            handler.onError(err);
            return;
        }

        boolean running = NXPatcherDownloadService.isRunning();
        if (running) {
            Error err = new Error(Error.CodeDownloaderBusy, Error.MessageDownloaderBusy);
            handler.onError(err);
            return;
        }

        // The group name must be one that the patch data defines.
        if (_patch.hasGroup(groupName) == false) {
            Error err = new Error(Error.CodeWrongGroupName, Error.MessageWrongGroupName);
            handler.onError(err);
            return;
        }

        // Analysis goes through the same path as the default check, so a group with bytes left
        // becomes the downloading group.
        analyzeResource(context, groupName, force, patch, handler);
    }

    public static void verifyResource(@NonNull final Context context, @NonNull final ICheckVersionResultHandler handler) {
        // Verifying the default group runs a forced check, which includes the version request.
        verifyResource(context, DEFAULT_GROUP_NAME, handler);
    }

    public static void verifyResource(@NonNull final Context context, @Nullable String groupName, @NonNull final ICheckVersionResultHandler handler) {
        // Always forced, so even a group already up to date is analyzed again.
        checkVersion(context, groupName, true, handler);
    }

    /**
     * 백그라운드에서 다운로드를 계속 수행한다.
     *
     * @param context 현재 작업이 수행되는 컨텍스트.
     * @param handler 다운로드 요청 결과 핸들러.
     */
    public static void resumeDownload(@NonNull final Context context, @NonNull final IDownloadResultHandler handler) {
        // The context and handler are stored first because AnalyzeResumeTask and the later
        // startDownload read them from the static fields.
        _contextRef = new WeakReference<>(context.getApplicationContext());
        setDownloadHandler(context, handler);

        // The group saved by the last analysis decides what is resumed.
        _downloadingGroupName = PatchFileManager.getDownloadingGroup(context);

        // The task may re-analyze that group and then calls startDownload with the stored context
        // and handler.
        new AnalyzeResumeTask().execute();
    }

    /**
     * 다운로드를 수행한다.
     *
     * @param context 현재 작업이 수행되는 컨텍스트.
     * @param handler 다운로드 요청 결과 핸들러.
     */
    public static void startDownload(@NonNull final Context context, @NonNull final IDownloadResultHandler handler) {

        // Needs _patchInfo from an earlier check; a patch that is already current is reported as a
        // failure and returned as an error.
        if (_patchInfo.getPatchStatus() == Status.Patch.Latest) {
            Error err = Error.build(context, Error.CodeAlreadyLatest, Error.MessageAlreadyLatest);
            report(NXPatchResultFailed, err);

            handler.onError(err, null);
            return;
        }

        // 빌드 업데이트가 필요한 경우 다운로드 받지 못하도록 처리
        if (_patchInfo.getBuildStatus() == Status.Build.UpdateNeeded) {
            handler.onError(
                    Error.build(context, Error.CodeInappropriateStatus, Error.MessageNeedUpdate),
                    null
            );
            return;
        }

        // Counters are stored before the space check, so they are written even when the download
        // then stops for lack of space; report reads them back.
        storeDownloadingInfo(context);
        // Clears the foreground and background list so the new session starts empty.
        _appStates = null;

        long freeSpace = PatchFileManager.getUsableSpace(context);
        // The bytes still to fetch are scaled by the storage rate: with 500 MB total, 100 MB
        // already downloaded and a rate of 1.5, 600 MB must be free.
        double needSpace = (_patchInfo.getTotalByte() - _patchInfo.getDownloadedByte()) * _config.getStorageRate();

        if (freeSpace < needSpace) {
            Error err = Error.build(context, Error.CodeNotEnoughSpace, Error.MessageNotEnoughSpace);
            report(NXPatchResultFailed, err);

            handler.onError(err, null);
            return;
        }

        // When the service already runs, only the handler is attached; nothing is restarted or
        // reported.
        boolean running = NXPatcherDownloadService.isRunning();
        if (running) {
            setDownloadHandler(context, handler);
            return;
        }

        _contextRef = new WeakReference<>(context.getApplicationContext());
        setDownloadHandler(context, handler);
        report(NXPatchResultStart, null);

        // The group is read back from storage, where analyzeResource saved it, before the task
        // starts the service.
        _downloadingGroupName = PatchFileManager.getDownloadingGroup(context);
        new PrepareDownloadTask().execute();
    }

    /**
     * 다운로드 상태를 저장한다.
     *
     * @param context 현재 작업이 수행되는 컨텍스트.
     */
    private static void storeDownloadingInfo(@NonNull final Context context) {
        // Stored under "nxpub": the prev_* values are the counts at the start of this session, so
        // report can subtract them and send only what this session downloaded.
        SharedPreferences.Editor prefs = DeviceUtil.getPrefs(context, "nxpub").edit();
        prefs.putLong("start_time", System.currentTimeMillis());
        prefs.putLong("total_size", _patchInfo.getTotalByte());
        prefs.putInt("total_count", _patchInfo.getTotalFileCount());
        prefs.putLong("prev_downloaded_size", _patchInfo.getDownloadedByte());
        prefs.putInt("prev_downloaded_count", _patchInfo.getDownloadedFileCount());
        // Uses the value of _downloadingGroupName before startDownload reloads it from storage.
        prefs.putInt("prev_patch_version", DeviceUtil.getConfigInt(context, _downloadingGroupName));
        prefs.putString("downloading_group", _downloadingGroupName);
        // apply writes asynchronously; the values are already visible to later reads through the
        // same preferences.
        prefs.apply();
    }

    /**
     * 다운로드를 중지한다.
     *
     * @param context 현재 작업이 수행되는 컨텍스트.
     * @param handler 다운로드 요청 결과 핸들러. (null 일 경우 기존 핸들러를 사용한다.)
     */
    public static void stopDownload(@NonNull final Context context, @Nullable IDownloadResultHandler handler) {
        // A null handler is ignored by setDownloadHandler, so the handler already set keeps
        // getting onStop.
        _contextRef = new WeakReference<>(context.getApplicationContext());
        setDownloadHandler(context, handler);
        // Clearing the group first means a check made during the stop no longer reports
        // Downloading for it.
        _downloadingGroupName = null;

        new StopDownloadTask().execute();
    }

    /**
     * 패치 데이터의 이름을 기반으로 실제 파일의 경로를 가져온다.
     *
     * @param context      현재 작업이 수행되는 컨텍스트.
     * @param patchDataKey 패치 데이터의 이름.
     * @return 파일의 경로.
     */
    public static String getFilePath(@NonNull Context context, String patchDataKey) {
        // Resolves the stored path of a patch file by its key; the lookup is done by
        // PatchFileManager.
        return PatchFileManager.findResourcePath(context, patchDataKey);
    }

    /**
     * 패치 파일을 삭제한다.
     *
     * @param context 현재 작업이 수행되는 컨텍스트.
     */
    public static void removeAllPatch(@NonNull final Context context) {
        // The in-memory state is cleared as well, so startDownload needs a new check after this
        // call.
        _version = null;
        _patch = null;
        _patchInfo = null;

        PatchFileManager.clearTempDir(context.getApplicationContext());
        PatchFileManager.clearPatchDir(context.getApplicationContext());
        PatchFileManager.clearResourceDir(context.getApplicationContext());
    }

    /**
     * 버전 정보.
     */
    private static class VersionInfo extends VersionBase {
        /**
         * Thin wrapper: all parsing of the response is done by VersionBase.
         */
        VersionInfo(@NonNull Context context, @NonNull ApiResponse response) {
            super(context, response);
        }
    }

    /**
     * Carries one file's data parsed by FileInfoBase; sizes are read from it by FilesInfo and
     * hashes by DownloadCompleteTask.
     */
    static class FileEntry extends FileInfoBase {
        FileEntry(@NonNull Context context, @NonNull String name, @NonNull JSONObject json) {
            super(context, name, json);
        }
    }

    /**
     * Both overrides only call PatchData; DownloadCompleteTask casts
     * PatchFileManager.loadPatchData's result to this type.
     */
    @Keep
    static class Patch extends PatchData {
        Patch(Context context, JSONObject json) {
            super(context, json);
        }

        @Override
        Map<String, FileEntry> getDownloadTargetFiles() {
            return super.getDownloadTargetFiles();
        }

        @Override
        Map<String, Map<String, FileEntry>> getFiles() {
            return super.getFiles();
        }
    }

    //====================================================================================================
    //========================== ICheckVersionResultHandler ==========================
    //====================================================================================================

    /**
     * 버전 체크 요청 결과 핸들러.
     */
    @Keep
    public interface ICheckVersionResultHandler {
        /**
         * 버전 체크 요청이 성공할 경우 호출된다.
         *
         * @param info 다운로드 정보.
         */
        void onResult(@NonNull PatchInformation info);

        /**
         * 버전 체크 요청이 실패할 경우 호출된다.
         *
         * @param error 에러.
         */
        void onError(@NonNull Error error);

        /**
         * 리소스 분석이 진행될 때 호출된다.
         */
        void onProgress(int progress, int offset);
    }

    /**
     * 버전 정보의 확인 결과에 대한 에러 처리를 수행한다.
     */
    @Keep
    public static class Error {
        // 서버에러.
        /**
         * 현재 상태가 디바이스의 상태와 일치하지 않음을 나타낸다.
         */
        public static final int CodeInappropriateStatus = 80112;
        /**
         * 잘못된 설정값이 입력되었을 때 반환되는 코드이다.
         */
        public static final int CodeWrongConfigSetting = 80111;
        /**
         * 잘못된 그룹명을 사용하였을 때 반환되는 코드이다.
         */
        public static final int CodeWrongGroupName = 80110;
        /**
         * 예기치 못한 다운로드 오류 발생시 반환되는 코드이다.
         */
        public static final int CodeDownloadsFail = 80108;
        /**
         * 저장공간에 접근할 수 없을 때 반환되는 코드이다.
         */
        public static final int CodeCanNotAccessStorage = 80107;
        /**
         * 이미 다운로그 중인 경우 반환되는 코드이다.
         */
        public static final int CodeDownloaderBusy = 80109;
        /**
         * 잘못된 파라미터를 사용하였을 때 반환되는 코드이다.
         */
        public static final int CodeWrongFormat = 80101;
        /**
         * 타임아웃이 발생하면 반환되는 코드이다.
         */
        public static final int CodeTimeout = 80001;
        /**
         * 네트워크 연결에 문제가 생겼을때 반환되는 코드이다.
         */
        public static final int CodeNoConnection = 80002;
        /**
         * 인증키가 잘못된 경우 반환되는 코드이다.
         */
        public static final int CodeAuthFail = 80003;
        /**
         * 서버에서 사용중이지 않은 마켓 경로를 사용하는 응답을 받은 경우 반환되는 코드이다.
         */
        public static final int CodeUnsupportedMarket = 80104;
        /**
         * 서버에서 사용 가능한 패치가 없다고 응답을 받은 경우 반환되는 코드이다.
         */
        public static final int CodeDontExistsAvailablePatch = 80116;
        /**
         * 서버에서 등록되지 않은 패치 리소스라고 응답을 받은 경우 반환되는 코드이다.
         */
        public static final int CodeUnregisteredPatchResources = 80115;
        /**
         * 패치가 등록되어 있지 않은 버전에 대한 요청을 할경우 반환되는 코드이다.
         */
        public static final int CodeUnregisteredVersion = 80105;
        /**
         * 이미 최신 버전인 경우 반환되는 코드이다.
         */
        public static final int CodeAlreadyLatest = 80106;
        /**
         * 다운로드 받을 용량이 부족한 경우 반환된다.
         */
        public static final int CodeNotEnoughSpace = 80103;
        /**
         * 지원하지 않는 요청이 들어온 경우 발생한다.
         */
        public static final int CodeServiceDenied = 80102;
        /**
         * 기타 서버 에러.
         */
        public static final int CodeETC = 80099;

        /**
         * Messages of errors made on the device; errors mapped from the server instead carry
         * "serverCode:serverMessage".
         */
        public static final String MessageTimeout = "Timeout";
        public static final String MessageNoConnection = "Connection Error";
        public static final String MessageUnregisteredVersion = "Unregisterd Version";
        public static final String MessageAlreadyLatest = "Already updated the latest version";
        public static final String MessageNotEnoughSpace = "Not enough free space";
        public static final String MessageDownloaderBusy = "Downloader is currently in use.";
        public static final String MessageWrongGroupName = "Using Group Name that is not set in console.";
        public static final String MessageWrongConfigSetting = "There is not enough Config Setting for Using NXPatcher.";
        public static final String MessageCanNotAccessStorage = "Can't access storage";
        public static final String MessageNeedUpdate = "The Build must be updated first";

        /**
         * Stays 0 when the HTTP status is not one of 400, 401 or 403.
         */
        private int _code = 0;
        private String _msg = null;

        private Error(int code, String msg) {
            _code = code;
            _msg = msg;
        }

        /**
         * The server's code and text form the message, while the HTTP status picks the public
         * code: a 400 with server code 90103 gives CodeUnsupportedMarket and the message "90103:"
         * followed by the server text.
         */
        private Error(Context context, int statusCode, ApiResponse.ApiError error) {
            _msg = error.getCode() + ":" + error.getMessage();
            switch (statusCode) {
                case 400:
                    _code = error400(context, error.getCode());
                    break;

                case 401:
                    _code = CodeAuthFail;
                    break;

                case 403:
                    _code = CodeServiceDenied;
                    break;
            }
        }

        /**
         * Translates a 400's server code; codes not listed map to CodeETC.
         */
        private int error400(Context context, int code) {
            switch (code) {
                case 90001:
                case 90002:
                case 90101:
                case 90102:
                    return CodeWrongFormat;
                case 90103:
                    return CodeUnsupportedMarket;
                case 90104:
                    return CodeUnregisteredVersion;
                case 90106:
                    return CodeUnregisteredPatchResources;
                case 90107:
                    return CodeDontExistsAvailablePatch;
                default:
                    return CodeETC;
            }
        }

        static Error build(Context context, int sc, ApiResponse.ApiError error) {
            // A null error gives null; a positive status goes through the status mapping,
            // otherwise the server's code and message are used as they are.
            return error != null ? (sc > 0 ? new Error(context, sc, error) : new Error(error.getCode(), error.getMessage())) : null;
        }

        static Error build(Context context, int code, String msg) {
            // A null or empty message gives null instead of an Error, so callers pass a non-empty
            // message.
            return msg != null && msg.length() > 0 ? new Error(code, msg) : null;
        }

        static Error wrongFormat(String msg) {
            // Used for a missing context in the download tasks, with the message given.
            return new Error(CodeWrongFormat, msg);
        }

        public int getCode() {
            return _code;
        }

        public String getMessage() {
            return _msg;
        }

        @NonNull
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("code", getCode());
                json.put("message", getMessage());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return json;
        }

        @NonNull
        @Override
        public String toString() {
            // Shows the message before the code, for example "Error : Timeout (80001)".
            return "Error : " + _msg + " (" + _code + ")";
        }
    }

    /**
     * 패치 정보를 정의한다.
     */
    @Keep
    public static class Status {
        @Keep
        public enum Build {
            /**
             * 정의되지 않은 에러.
             */
            Error(-1),
            /**
             * Latest when the installed version code is at least the server's latest code,
             * UpdateAvailable when it is at least the minimum, otherwise UpdateNeeded.
             */
            Latest(0),
            UpdateNeeded(1),
            UpdateAvailable(2),
            ;

            private final int code;

            Build(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
        }

        @Keep
        public enum Patch {
            /**
             * 정의되지 않은 에러.
             */
            Error(-1),
            /**
             * Latest when the server patch version equals the stored version for the group, or
             * when the server sends no patch.
             */
            Latest(0),
            /**
             * Set when no partial download of the server's version is found, or when the service
             * downloads another group.
             */
            UpdateNeeded(1),
            // 다운로드 중.
            Downloading(2),
            // 다운로드 일시 중지됨.
            Paused(3),
            ;

            private final int code;

            Patch(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
        }
    }

    @Keep
    public static class ResourceConfig {
        @Keep
        public enum TextureFormat {
            /**
             * getValue gives the string that Config stores and sends as config_texture_format.
             */
            ETC("etc"),
            ETC1("etc1"),
            ETC1A("etc1-alpha"),
            PVRTC("pvrtc"),
            ATC("atc"),
            ASTC("astc"),
            ETC2("etc2"),
            DXT("dxt");

            private final String format;

            TextureFormat(String format) {
                this.format = format;
            }

            public String getValue() {
                return this.format;
            }
        }
    }

    /**
     * 설정 값을 정의한다.
     */
    @Keep
    public static class Config {
        /**
         * Defaults: no market jump, 20 concurrent downloads, cellular allowed, storage rate 1.0
         * and quality level 0.
         */
        private boolean autoMoveToMarket = false;
        private String appId = null;
        /**
         * Sent as max_download by toJson.
         */
        private int conDownload = 20;
        private boolean allowCellular = true;
        private String downloadCompletedMessage = null;
        private String downloadProgressMessage = null;
        private File fileRoot = null;
        private boolean debugMode = false;
        private String language = null;
        private String textureFormat = null;
        private int qualityLevel = 0;
        private String streamingAssetsPath = null;
        /**
         * Multiplies the bytes still to fetch in startDownload; at 1.0 the free space only has to
         * cover exactly those bytes.
         */
        private double storageRate = 1.0d;
        /**
         * Set from a system property, so debug mode can be turned on without calling setDebugMode.
         */
        private boolean systemDebug = false;

        @Nullable
        public String getAppId() {
            return appId;
        }

        /**
         * Private, so instances come only from getConfig or the make factories; every new Config
         * picks its default messages from the default locale's language.
         */
        private Config() {
            if (getDownloadCompletedMessage() == null) {
                if (Locale.getDefault().getLanguage() == "ko") {
                    setDownloadCompletedMessage("다운로드가 완료되었습니다.");
                } else {
                    setDownloadCompletedMessage("Download is complete.");
                }
            }

            if (getDownloadProgressMessage() == null) {
                if (Locale.getDefault().getLanguage() == "ko") {
                    setDownloadProgressMessage("다운로드가 {p} 완료되었습니다.");
                } else {
                    // The {p} token is kept in the text as given.
                    setDownloadProgressMessage("{p} Download in progress");
                }
            }

            try {
                // Any failure while reading the property leaves systemDebug false.
                String retval = DeviceUtil.getSystemProperty("debug.com.nexon.pub.bar");
                systemDebug = "true".equalsIgnoreCase(retval);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * 동시 다운로드 수를 얻는다.
         *
         * @return 동시 다운로드 수.
         */
        public int getConcurrentNumber() {
            return conDownload;
        }

        /**
         * 동시 다운로드 수를 설정한다.
         *
         * @param num 동시 다운로드 수.
         */
        public void setConcurrentNumber(int num) {
            conDownload = num;
        }

        /**
         * MobileData 에서 다운로드를 허용하는지 확인한다.
         *
         * @return MobileData 에서 다운로드 허용 여부.
         */
        public boolean getAllowCellular() {
            return allowCellular;
        }

        /**
         * MobileData 에서 다운로드가 허용할 지를 결정한다.
         *
         * @param allow MobileData 에서 다운로드 허용 여부.
         */
        public void setAllowCellular(boolean allow) {
            allowCellular = allow;
        }

        /**
         * Each make starts from a fresh default Config and sets only its own arguments.
         */
        public static Config make(@NonNull File file) {
            Config config = new Config();
            config.setFileRoot(file);
            return config;
        }

        /**
         * Sets the field directly, with the same effect as setAutoMoveToMarket.
         */
        public static Config make(boolean atm) {
            Config config = new Config();
            config.autoMoveToMarket = atm;
            return config;
        }

        public static Config make(@Nullable String appId) {
            Config config = new Config();
            config.setAppId(appId);
            return config;
        }

        public static Config make(@Nullable File fileRoot, boolean autoMoveToMarket, @Nullable String appId) {
            Config config = new Config();
            config.autoMoveToMarket = autoMoveToMarket;
            config.setFileRoot(fileRoot);
            config.setAppId(appId);
            return config;
        }

        public void setAutoMoveToMarket(boolean value) {
            autoMoveToMarket = value;
        }

        public boolean getAutoMoveToMarket() {
            return this.autoMoveToMarket;
        }

        public boolean isDebugMode() {
            // True when either the set flag or the system property asks for debug mode.
            return this.debugMode || systemDebug;
        }

        public void setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
        }

        /**
         * 완료되었을때 표시되는 toast 메시지(단순 문자열).
         *
         * @param downloadCompletedMessage Toast 메시지(문자열)
         */
        public void setDownloadCompletedMessage(String downloadCompletedMessage) {
            this.downloadCompletedMessage = downloadCompletedMessage;
        }

        /**
         * 완료되었을때 표시되는 toast 메시지(단순 문자열).
         *
         * @return Toast 메시지(문자열)
         */
        public String getDownloadCompletedMessage() {
            return this.downloadCompletedMessage;
        }

        /**
         * 다운로드 진행 중 표시되는 toast 메시지(단순 문자열).
         *
         * @param downloadProgressMessage Toast 메시지(문자열)
         */
        public void setDownloadProgressMessage(String downloadProgressMessage) {
            this.downloadProgressMessage = downloadProgressMessage;
        }

        /**
         * 다운로드 진행 중 표시되는 toast 메시지(단순 문자열).
         *
         * @return Toast 메시지(문자열)
         */
        public String getDownloadProgressMessage() {
            return this.downloadProgressMessage;
        }

        public void setFileRoot(@NonNull File fileRoot) {
            this.fileRoot = fileRoot;
        }

        public File getFileRoot() {
            return this.fileRoot;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        /**
         * 설정 언어 지정
         *
         * @param language 언어. 예 : "ko", "en"
         */
        public void setLanguage(String language) {
            this.language = language;
        }

        /**
         * 설정 언어
         *
         * @return 언어. 예 : "ko", "en"
         */
        public String getLanguage() {
            return this.language;
        }

        /**
         * 우선 텍스쳐 포멧 설정
         *
         * @param textureFormat 텍스쳐 포멧. 예 : "dxt", "pvrtc", "etc2". 문자열로 직접 지정 대신. ResourceConfig.TextureFormat 열거형을 사용 가능.
         */
        public void setTextureFormat(@NonNull String textureFormat) {
            this.textureFormat = textureFormat;
        }

        /**
         * 우선 텍스쳐 포멧 설정
         *
         * @param textureFormat 텍스쳐 포멧.
         */
        public void setTextureFormat(@NonNull ResourceConfig.TextureFormat textureFormat) {
            this.textureFormat = textureFormat.getValue();
        }

        /**
         * 우선 텍스쳐 포멧
         *
         * @return 텍스쳐 포멧. 예 : "dxt", "pvrtc", "etc2".
         */
        public String getTextureFormat() {
            return this.textureFormat;
        }

        /**
         * 품질 단계
         *
         * @param qualityLevel 정수형 태그. default 값은 0.
         */
        public void setQualityLevel(int qualityLevel) {
            this.qualityLevel = qualityLevel;
        }

        /**
         * 품질 단계
         *
         * @return 정수형 태그. default 값은 0.
         */
        public int getQualityLevel() {
            return this.qualityLevel;
        }

        /**
         * StreamingAssets 폴더로부터 obb 파일 참조하려는 경로가 지정. 예 : "sub/path/to/file"
         *
         * @param streamingAssetsPath StreamingAssets 폴더로부터 obb 파일 참조하려는 경로가 지정. 예 : "sub/path/to/file"
         */
        public void setStreamingAssetsPath(String streamingAssetsPath) {
            this.streamingAssetsPath = streamingAssetsPath;
        }

        /**
         * StreamingAssets 폴더로부터 obb 파일 참조하려는 경로가 지정. 예 : "sub/path/to/file"
         *
         * @return StreamingAssets 폴더로부터 obb 파일 참조하려는 경로가 지정. 예 : "sub/path/to/file"
         */
        public String getStreamingAssetsPath() {
            return this.streamingAssetsPath;
        }

        /**
         * 다운로드에 필요한 여유 공간의 배율.
         *
         * @param rate 남은 다운로드 용량에 곱해지는 배율
         */
        public void setStorageRate(double rate) {
            storageRate = rate;
        }

        public double getStorageRate() {
            return storageRate;
        }

        @NonNull
        JSONObject toJson() {
            // max_download, auto_market and allow_cell are always written; the other keys are left
            // out while null, and the quality level while it is 0.
            JSONObject json = new JSONObject();
            try {
                json.put("max_download", conDownload);
                json.put("auto_market", autoMoveToMarket);

                if (fileRoot != null)
                    json.put("file_root", fileRoot.getAbsolutePath());

                if (appId != null)
                    json.put("app_id", appId);

                if (downloadCompletedMessage != null)
                    json.put("msg_complete", downloadCompletedMessage);

                if (downloadProgressMessage != null)
                    json.put("msg_progress", downloadProgressMessage);

                json.put("allow_cell", getAllowCellular());
                if (this.language != null)
                    json.put("config_language", this.language);

                if (this.textureFormat != null)
                    json.put("config_texture_format", this.textureFormat);

                if (this.qualityLevel != 0)
                    json.put("config_quality_level", this.qualityLevel);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return json;
        }
    }

    // ------------------------------
    // 내부 사용 인터페이스
    // ------------------------------
    @Keep
    interface IAnalyzeProgressHandler {
        /**
         * analyzeResource forwards each progress call to the check handler's onProgress as an
         * index and a total.
         */
        void onProgress(int total, int remain);

        void onComplete(long totalSize);
    }

    /**
     * 패치 버전 정보 저장소 정의.
     */
    @Keep
    public static class PatchInformation {
        /**
         * Bytes and files already present when the session began; the current counters are the
         * totals minus these values.
         */
        private long _prevDownloadedByte;
        private int _prevDownloadedFileCount;
        private Status.Build _buildStatus;
        private Status.Patch _patchStatus;
        /**
         * Totals over all sessions, while currentDownloadSize holds only this session's share.
         */
        private NXPatcherDownloadSize totalDownloadSize;
        private NXPatcherDownloadSize currentDownloadSize;

        private PatchInformation() {
        }

        /**
         * With an installed version code of 10, a latest of 12 and a minimum of 9, the build is
         * UpdateAvailable; with a minimum of 11 it is UpdateNeeded. The minimum is read from the
         * shared _version.
         */
        PatchInformation(@NonNull Context context, @NonNull VersionInfo info, String groupName) {
            int versionCode = DeviceUtil.getVersionCode(context);

            if (info.getLatestVersionCode() <= versionCode) {
                _buildStatus = Status.Build.Latest;
            } else {
                if (NXPatcher._version.getMinVersionCode() <= versionCode) {
                    _buildStatus = Status.Build.UpdateAvailable;
                } else {
                    _buildStatus = Status.Build.UpdateNeeded;
                }
            }

            // Only when the server's patch version differs from the stored version for the group
            // does the stored resource version decide among Downloading, UpdateNeeded and Paused.
            if (info.getPatch() != null && info.getPatch().getPatchVersion() != DeviceUtil.getConfigInt(context, groupName)) {
                int patchVersion = DeviceUtil.getResourceInt(context, groupName);
                // A positive resource version means resources were already written for some patch
                // version.
                if (patchVersion > 0) {
                    if (NXPatcherDownloadService.isRunning()) {
                        // With the service running, only the group being downloaded is
                        // Downloading; any other group is UpdateNeeded.
                        if (groupName.equals(_downloadingGroupName)) {
                            _patchStatus = Status.Patch.Downloading;
                        } else {
                            _patchStatus = Status.Patch.UpdateNeeded;
                        }
                    } else {
                        if (info.getPatch() != null && patchVersion == info.getPatch().getPatchVersion()) {
                            _patchStatus = Status.Patch.Paused;
                        } else {
                            // The stored resource version is not the server's, so the temp
                            // directory is emptied and the download starts again.
                            PatchFileManager.clearTempDir(context);
                            _patchStatus = Status.Patch.UpdateNeeded;
                        }
                    }
                } else {
                    _patchStatus = Status.Patch.UpdateNeeded;
                }
            } else {
                _patchStatus = Status.Patch.Latest;
            }

            // New holders are made for every instance; the check paths copy counters into them
            // when a download is carried over.
            totalDownloadSize = new NXPatcherDownloadSize();
            currentDownloadSize = new NXPatcherDownloadSize();
        }

        /**
         * 이전에 다운로드된 용량
         *
         * @return 이전에 다운로드된 용량
         */
        long getPrevDownloadedByte() {
            return _prevDownloadedByte;
        }

        void setPrevDownloadedByte(long prevDownloadedByte) {
            _prevDownloadedByte = prevDownloadedByte;
        }

        /**
         * 이전에 다운로드된 파일개수
         *
         * @return 이전에 다운로드된 파일개수
         */
        int getPrevDownloadedFileCount() {
            return _prevDownloadedFileCount;
        }

        void setPrevDownloadedFileCount(int prevDownloadedFileCount) {
            this._prevDownloadedFileCount = prevDownloadedFileCount;
        }

        /**
         * Build 상태.
         *
         * @return Build 상태.
         */
        public Status.Build getBuildStatus() {
            return _buildStatus;
        }

        /**
         * @return Patch 상태
         */
        public Status.Patch getPatchStatus() {
            return _patchStatus;
        }

        void setPatchStatus(Status.Patch status) {
            _patchStatus = status;
        }

        /**
         * @return 전체 다운로드 용량
         */
        public long getTotalByte() {
            return this.totalDownloadSize.getTotalByte();
        }

        void setTotalByte(long totalByte) {
            this.totalDownloadSize.setTotalByte(totalByte);
            // _prevDownloadedByte must be set first: with a total of 800 and 300 bytes before,
            // this session's total is 500.
            this.currentDownloadSize.setTotalByte(totalByte - this._prevDownloadedByte);
        }

        /**
         * @return 전체 다운로드 파일개수
         */
        public int getTotalFileCount() {
            return this.totalDownloadSize.getTotalFileCount();
        }

        void setTotalFileCount(int totalFileCount) {
            this.totalDownloadSize.setTotalFileCount(totalFileCount);
            // The file count follows the same rule: 40 files in all with 15 already present leaves
            // 25 for this session.
            this.currentDownloadSize.setTotalFileCount(totalFileCount - this._prevDownloadedFileCount);
        }

        /**
         * @return 다운로드된 용량.
         */
        public long getDownloadedByte() {
            return this.totalDownloadSize.getDownloadedByte();
        }

        void setDownloadedByte(long downloadedByte) {
            this.totalDownloadSize.setDownloadedByte(downloadedByte);
            // With 300 bytes before and 450 in all, this session shows 150 downloaded.
            this.currentDownloadSize.setDownloadedByte(downloadedByte - this._prevDownloadedByte);
        }

        /**
         * @return 다운로드 완료된 파일개수.
         */
        public int getDownloadedFileCount() {
            return this.totalDownloadSize.getDownloadedFileCount();
        }

        void setDownloadedFileCount(int downloadedFileCount) {
            this.totalDownloadSize.setDownloadedFileCount(downloadedFileCount);
            // Done with file counts, like the byte setter above.
            this.currentDownloadSize.setDownloadedFileCount(downloadedFileCount - this._prevDownloadedFileCount);
        }

        @NonNull
        @Override
        public String toString() {
            // The first figure is the bytes still remaining, not the bytes downloaded.
            return totalDownloadSize.getTotalByte() - totalDownloadSize.getDownloadedByte() + "/" + totalDownloadSize.getTotalByte()
                    + "(" + totalDownloadSize.getDownloadedFileCount() + "/" + totalDownloadSize.getTotalFileCount() + ")\n"
                    + "Build : " + _buildStatus + "\n"
                    + "Patch : " + _patchStatus;
        }

        public NXPatcherDownloadSize getTotalDownloadSize() {
            return totalDownloadSize;
        }

        public NXPatcherDownloadSize getCurrentDownloadSize() {
            return currentDownloadSize;
        }
    }

    /**
     * 패치 데이터 다운로드 요청 결과에 대한 핸들러.
     */
    @Keep
    public interface IDownloadResultHandler {
        /**
         * 패치 데이터 다운로드 진행시 호출된다.
         *
         * @param info 다운로드 정보.
         */
        void onProgress(@NonNull PatchInformation info);

        /**
         * 요청한 다운로드가 완료될 경우 호출된다.
         *
         * @param paths 다운로드된 파일의 경로.
         */
        void onComplete(@NonNull Map<String, String> paths);

        /**
         * 에러 발생시 호출.
         *
         * @param err 에러 정보.
         */
        void onError(@NonNull Error err, @Nullable FilesInfo info);

        void onStop();
    }

    /**
     * 패치 데이터 다운로드 요청 정보
     */
    @Keep
    public static class FilesInfo {
        private int _count = 0;
        private long _size = 0;
        private List<FileEntry> _files = null;

        /**
         * The count is the list size and the size is the sum of each entry's size; an empty list
         * gives 0 and 0.
         */
        FilesInfo(@NonNull List<FileEntry> files) {
            _files = files;
            _count = _files.size();

            for (FileEntry entry : _files) {
                _size += entry.getSize();
            }
        }

        public int getCount() {
            return _count;
        }

        public long getSize() {
            return _size;
        }
    }

    /**
     * 다운로드 정보를 저장하고 다운로드 서비스를 시작한다.
     */
    private static class PrepareDownloadTask extends AsyncTask<Void, Void, Error> {
        /**
         * Runs off the main thread and returns an error, or null when the download files could be
         * prepared.
         */
        @Override
        protected Error doInBackground(Void... voids) {
            // A collected context ends the task with a format error.
            if (_contextRef == null || _contextRef.get() == null) {
                return Error.wrongFormat("Invalid Context");
            }

            Context context = _contextRef.get();
            Error err = null;

            // The files to download come from the patch of the stored version.
            List<FileEntry> downloadfiles = new ArrayList<>(_version.getPatch().getDownloadTargetFiles().values());
            // All three steps must succeed in this order, and a failure skips the rest; any
            // failure is reported as a storage access error.
            if (DeviceUtil.checkSdkFlag(context, NXPatcher._patch.getPatchVersion(), _downloadingGroupName)
                    && PatchFileManager.isPatchAvailable(context.getApplicationContext(), _version.getPatch(), true)
                    && PatchFileManager.saveDownloadFilesInfo(context, downloadfiles)) {
                Logger.info("Download Files Saved (" + downloadfiles.size() + ")");
            } else {
                Logger.error("Can't save download config file");
                err = Error.build(context, Error.CodeCanNotAccessStorage, Error.MessageCanNotAccessStorage);
            }

            return err;
        }

        @Override
        protected void onPostExecute(Error err) {
            super.onPostExecute(err);

            // On an error the handler set by startDownload gets onError, and the service is not
            // started.
            if (_contextRef == null || _contextRef.get() == null || err != null) {
                if (err != null) {
                    _downloadResultHandler.onError(err, null);
                } else {
                    _downloadResultHandler.onError(Error.wrongFormat("Invalid Context"), null);
                }
                return;
            }

            Context context = _contextRef.get();
            // These values are saved for the service, including the handler's class name.
            Map<String, Object> info = new HashMap<>();
            info.put("com.callalin.pub.bar.patch.size_total", _patchInfo.getTotalByte());
            info.put("com.callalin.pub.bar.patch.size.prev", _patchInfo.getDownloadedByte());
            info.put("com.callalin.pub.bar.patch.count.prev", _patch.getDownloadedFileCount());
            info.put("com.callalin.pub.bar.patch.handler.class.name", _downloadResultHandler.getClass().getName());
            PatchFileManager.savePrevInformation(context, info);

            Intent intent = new Intent(context, NXPatcherDownloadService.class);
            intent.setAction("com.callalin.pub.bar.action.DOWNLOAD_START");

            // From Android 8.0 a background start needs startForegroundService; older versions use
            // startService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // The flag is 0, so the bind does not create the service; it attaches to the one
            // started above and installs the listener once connected.
            context.bindService(intent, NXPatcher.getDownloaderConnection(), 0);

            // 버젼 체크 과정에서 백그라운드 분석이 완료되지 못한 경우 사용되는 플래그
            _oldAnalyzing = true;
        }
    }

    /**
     * 다운로드 요청 정지.
     */
    private static class StopDownloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // When bound, the binder stops the download directly; otherwise a stop-action intent
            // is bound, and connecting installs the binder and the listener.
            if (_binder != null) {
                _binder.stop();
            } else {
                Intent intent = new Intent(_contextRef.get(), NXPatcherDownloadService.class);
                intent.setAction("com.callalin.pub.bar.action.DOWNLOAD_STOP");
                _contextRef.get().getApplicationContext().bindService(intent, NXPatcher.getDownloaderConnection(), 0);
            }

            return null;
        }
    }

    /**
     * Runs on a new thread, and the handler's result is given after _patchInfo is replaced.
     */
    private static void analyzeResource(@NonNull final Context context, final String groupName, final boolean force, final PatchInformation info, final ICheckVersionResultHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // force goes to the patch's own analysis, which fills its total and downloaded
                // counts.
                _patch.analyze(context, groupName, force, new IAnalyzeProgressHandler() {
                    @Override
                    public void onProgress(int index, int total) {
                        handler.onProgress(index, total);
                    }

                    @Override
                    public void onComplete(long totalSize) {
                        // Only the default group prunes files that no group of the patch lists.
                        if (groupName.equals(DEFAULT_GROUP_NAME)) {
                            deleteFilesNotInPatch(context);
                        }

                        // Prev and downloaded are given the same values so this session starts at
                        // zero: with 400 of 1000 bytes present, the current view shows 0 of 600.
                        if (totalSize > 0) {
                            info.setPrevDownloadedByte(_patch.getDownloadedSize());
                            info.setPrevDownloadedFileCount(_patch.getDownloadedFileCount());
                            info.setDownloadedByte(_patch.getDownloadedSize());
                            info.setDownloadedFileCount(_patch.getDownloadedFileCount());
                        }
                        // Totals are set after the prev values, because the setters compute the
                        // current share from them.
                        info.setTotalByte(_patch.getTotalSize());
                        info.setTotalFileCount(_patch.getTotalCount());
                        _oldAnalyzing = false;

                        // Nothing left to fetch: the group is applied and marked Latest without a
                        // download.
                        if (_patch.getTotalSize() - _patch.getDownloadedSize() == 0) {
                            DeviceUtil.checkSdkFlag(context, _patch.getPatchVersion(), groupName);
                            PatchFileManager.applyPatchGroup(context, groupName);
                            info.setPatchStatus(Status.Patch.Latest);
                        } else {
                            // A Paused status is kept so the download can go on; with no target
                            // files the status stays as built.
                            if (info.getPatchStatus() != Status.Patch.Paused
                                    && !_patch.getDownloadTargetFiles().isEmpty()) {
                                info.setPatchStatus(Status.Patch.UpdateNeeded);
                            }

                            // 다운로드할 그룹을 저장한다.
                            PatchFileManager.saveDownloadingGroup(context, groupName);
                            _downloadingGroupName = groupName;
                        }

                        // Stored before onResult so that a startDownload called from the handler
                        // already sees it.
                        _patchInfo = info;
                        handler.onResult(_patchInfo);
                    }
                });
            }
        }).start();
    }

    /**
     * 패치의 모든 그룹 목록에 포함되지 않은 파일을 삭제한다.
     */
    private static void deleteFilesNotInPatch(@NonNull Context context) {
        // Collects the file keys of every group into one set; any stored resource not in that
        // union is deleted.
        final Map<String, Map<String, FileEntry>> patchAllGroupFiles = _patch.getFiles();
        Set<String> allFiles = patchAllGroupFiles.keySet();

        Set<String> allGroupFilesSet = new HashSet<>();
        for (String groupName : allFiles) {
            allGroupFilesSet.addAll(patchAllGroupFiles.get(groupName).keySet());
        }

        PatchFileManager.deleteUnusedResources(context, allGroupFilesSet);
    }

    /**
     * 필요한 경우 다운로드 상태를 다시 분석한 뒤 다운로드 이어받기를 수행한다.
     */
    private static class AnalyzeResumeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            // Needs _downloadingGroupName to be non-null; this re-analyzes only when the service
            // was started and no analysis has completed since.
            if (_oldAnalyzing == true && _downloadingGroupName.isEmpty() == false) {
                Context context = _contextRef.get().getApplicationContext();
                _patch.analyze(context, _downloadingGroupName, false, new IAnalyzeProgressHandler() {
                    @Override
                    public void onProgress(int index, int total) {

                    }

                    @Override
                    public void onComplete(long totalSize) {
                        // Only the downloaded counters are refreshed; the totals and prev values
                        // stay.
                        _patchInfo.setDownloadedByte(_patch.getDownloadedSize());
                        _patchInfo.setDownloadedFileCount(_patch.getDownloadedFileCount());
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            // startDownload checks everything again; if the service still runs, it only attaches
            // the handler.
            startDownload(_contextRef.get(), _downloadResultHandler);
        }
    }

    private static class DownloadCompleteTask extends AsyncTask<Void, Void, Map<String, String>> {
        @Override
        protected Map<String, String> doInBackground(Void... voids) {

            if (_contextRef == null || _contextRef.get() == null) {
                return null;
            }

            Context context = _contextRef.get();
            // The group is copied at the start, since onPostExecute clears the shared field.
            String patchGroupName = _downloadingGroupName;

            // 최종적으로 받은 파일 정보를 삭제한다.
            PatchFileManager.deleteDownloadFilesInfo(context);

            // When _patch was lost, for example after the process restarted, it is loaded from
            // storage.
            if (_patch == null) {
                _patch = (Patch) PatchFileManager.loadPatchData(context, true);
            }

            Map<String, Map<String, FileEntry>> allPatchFiles = _patch.getFiles();
            Logger.info(String.format("Download Complete , Downloaded Group is %s", patchGroupName));

            // Only the files of the completed group are hashed, given paths and cleaned up.
            Map<String, FileEntry> downloadedFiles = allPatchFiles.get(patchGroupName);
            Map<String, String> hashes = new HashMap<>(downloadedFiles.size());
            Map<String, String> files = new HashMap<>(downloadedFiles.size());

            for (String key : downloadedFiles.keySet()) {
                FileEntry entry = downloadedFiles.get(key);
                hashes.put(key, entry.getHash());
                // The map passed to onComplete is keyed by the patch data key, with the absolute
                // path of the stored resource as value.
                files.put(key, PatchFileManager.getResourceFile(context, key).getAbsolutePath());
                PatchFileManager.cleanUpPatch(context, entry);
            }

            // 다운로드 받은 파일의 해쉬를 저장한다.
            PatchFileManager.saveFileHashes(context, hashes);
            deleteFilesNotInPatch(context);
            PatchFileManager.movePatchDataToPatch(context);

            // 다운로드가 완료되었으므로 정보를 적용한다.
            PatchFileManager.applyPatchGroup(context, patchGroupName);

            // Success is reported from the background thread with full counts, since report treats
            // "succeed" as everything downloaded.
            report(NXPatchResultSucceed, null);
            return files;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);

            // The field is cleared before the handler runs, so a check made from onComplete does
            // not report Downloading.
            _downloadingGroupName = null;
            if (_downloadContextRef == null || _downloadContextRef.get() == null) {
                _downloadContextRef = null;
                _downloadResultHandler = null;
            }

            if (_downloadResultHandler != null) {
                _downloadResultHandler.onComplete(result);
            }

            // The binder is told to finish before unbinding, and is dropped so a later stop binds
            // again.
            if (_binder != null) {
                _binder.finish();
            }
            _binder = null;
            if (_contextRef != null && _contextRef.get() != null) {
                // Unbinding must use the same connection object as the bind, which
                // getDownloaderConnection supplies.
                _contextRef.get().unbindService(getDownloaderConnection());
            }
        }
    }

    /**
     * 다운로드 서비스 연결을 반환한다.
     *
     * @return 다운로드 서비스 연결
     */
    private static ServiceConnection getDownloaderConnection() {
        // A single lazily created connection is shared by every bind and unbind in this class.
        if (_downloaderConnection == null) {
            _downloaderConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The cast requires the service to return its DownloadBinder; the listener is
                    // installed on every connect.
                    _binder = (NXPatcherDownloadService.DownloadBinder) service;
                    _binder.setListener(_downloadHandler);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Logger.info("Downloader is unbound");
                    _binder = null;
                }
            };
        }

        return _downloaderConnection;
    }

    /**
     * Without a live context nothing is sent.
     */
    private static void report(String result, Error err) {

        if (_contextRef == null || _contextRef.get() == null) {
            return;
        }

        ApiRequest.ReportData report = new ApiRequest.ReportData(result, err);
        SharedPreferences prefs = DeviceUtil.getPrefs(_contextRef.get(), "nxpub");

        report.prevPatchVersion = prefs.getInt("prev_patch_version", 0);

        long startTime = prefs.getLong("start_time", -1);
        if (startTime > 0) {
            report.startTime = startTime;
        }

        long prevDownloadedSize = prefs.getLong("prev_downloaded_size", 0);
        // Only this session's share is sent: a stored total of 1000, 300 bytes before and 650
        // received now give a total of 700 and 350 downloaded.
        long totalSize = prefs.getLong("total_size", 0) - prevDownloadedSize;
        long currentTotalSize = _downloadedSize - prevDownloadedSize;

        // Zero or negative values are not set on the report.
        if (totalSize > 0) {
            report.totalSize = totalSize;
        }
        if (currentTotalSize > 0) {
            report.downloadedSize = currentTotalSize;
        }

        int prevDownloadedCount = prefs.getInt("prev_downloaded_count", 0);
        int totalCount = prefs.getInt("total_count", 0) - prevDownloadedCount;
        int currentTotalCount = _downloadedCount - prevDownloadedCount;

        if (totalCount > 0) {
            report.totalCount = totalCount;
        }
        if (currentTotalCount > 0) {
            report.downloadedCount = currentTotalCount;
        }

        // On success the downloaded figures are set to the totals, whatever the last progress call
        // said.
        if (result.equals(NXPatchResultSucceed)) {
            report.downloadedCount = totalCount;
            report.downloadedSize = totalSize;
        }

        if (_appStates != null) {
            report.appStates = _appStates;
        }

        if (_patch != null && _patch.getPatchFileBaseUrl() != null) {
            report.patchBaseUrl = _patch.getPatchFileBaseUrl();
        }

        // An empty string stands in when no group was stored.
        String downloadingGroup = prefs.getString("downloading_group", "");

        if (downloadingGroup != null) {
            report.groupName = downloadingGroup;
        }

        // Sent with no callback, so the result of the report is not checked.
        new ApiRequest<>(ApiHost.PATCH, ApiEndpoint.REPORT, HttpMethod.POST, report, null).send(_contextRef.get());
    }

    /**
     * Extracts at most one OBB archive per call: the highest-numbered main one newer than the
     * saved version and not above the app's version code.
     */
    private static void unzipOBB(Context context) {
        File obbRoot = context.getObbDir();
        if (obbRoot.exists() == false) {
            return;
        }

        int lastExtVersion = 0;
        int extVersion = 0;
        File ext = null;
        List<File> files = PatchFileManager.listAllFiles(obbRoot);
        int savedVersion = PatchFileManager.getObbVersion(context);

        if (files != null && files.isEmpty() == false) {
            // Only files ending in ".obb" whose path holds "/main." are considered.
            for (File f : files) {
                // obb 파일 중 "main." 으로 시작하는 파일만 대상으로 한다.
                if (f.getAbsolutePath().endsWith(".obb") == false
                        || f.getAbsolutePath().contains(File.separator + "main.") == false) {
                    continue;
                }

                // 파일명의 숫자 부분을 확인한다.
                String main = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf(File.separator + "main."));
                // Every all-digit part counts: "/main.12.game.obb" splits into "/main", "12",
                // "game" and "obb", and 12 is taken as the version.
                String[] parts = main.split("\\.");
                for (String part : parts) {
                    if (part.matches("\\d+")) {
                        extVersion = Integer.parseInt(part);
                        // 현재 상태 보다 클때와 마지막 체크된 상태 보다 클 때를 선정한다.
                        if (extVersion >= lastExtVersion && extVersion > savedVersion
                                && DeviceUtil.getVersionCode(context) >= extVersion) {
                            lastExtVersion = extVersion;
                            ext = f;
                        }
                    }
                }
            }
        }

        try {
            if (ext != null && ext.exists()) {
                // The version is saved before extraction, so later calls skip this file even if
                // extraction throws.
                PatchFileManager.saveObbVersion(context, lastExtVersion);
                Logger.info(String.format("v%d obb is unzipped.", lastExtVersion));
                // Entries go into the resource directory, so the analysis that follows treats them
                // as present resources.
                unzipOBBFile(ext, PatchFileManager.resolveResourceDir(context));
            }
        } catch (IOException ex) {
            // An extraction failure is printed and the version check goes on.
            ex.printStackTrace();
        }
    }

    private static void unzipOBBFile(File archive, File outDir) throws IOException {
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
        try {
            byte[] buffer = new byte[8192];
            int bytesRead;
            // The trailing separator stops a sibling such as "res2" from passing the prefix test
            // for "res".
            String outDirPath = outDir.getCanonicalPath() + File.separator;

            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File outFile = new File(outDir, entry.getName());
                // 대상 폴더 밖을 가리키는 항목은 건너뛴다.
                if (!outFile.getCanonicalPath().startsWith(outDirPath)) {
                    continue;
                }

                File dirPath;
                if (entry.isDirectory()) {
                    dirPath = outFile;
                } else {
                    dirPath = outFile.getParentFile();
                }

                // Missing folders are created; if that fails, a FileNotFoundException ends the
                // whole extraction.
                if (!dirPath.isDirectory() && !dirPath.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + dirPath.getAbsolutePath());
                }

                if (!entry.isDirectory()) {
                    FileOutputStream out = new FileOutputStream(outFile);
                    try {
                        // Each read returns at most 8192 bytes of the current entry and -1 at its
                        // end, so exactly one entry is copied into each file.
                        while ((bytesRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            // Closing the zip stream here also closes the file stream under it, whether the loop
            // ends normally or throws.
            in.close();
        }
    }
}
