/*
 * Drives NXPatcher the way the game does: version and group checks, verification, download with
 * stop and resume, download errors, file lookup and removal, and usage reports. setUp publishes
 * patch 1 through PatchPaths, installs a new config and removes any earlier patch, so each test
 * starts with nothing downloaded. Recorder stores every callback in fields that await polls while
 * idling the main looper. Downloads also need serveDownloads and deliverStart, because the test
 * binds and starts NXPatcherDownloadService itself. Expected sizes are read from the patch data
 * file fetched from the same server.
 */
package com.callalin.pub.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.PatchPaths;
import com.callalin.testing.Harness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The game's calls on NXPatcher, against the patch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NXPatcherTest {
    private MainActivity activity;
    private ServiceController<NXPatcherDownloadService> service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");  // a phone's shared storage, where OBBs live
        activity = Harness.start();
        // Patch 1's files are served under /pub/files/1/, the path that fetch, writeObb and
        // listedSize read from.
        PatchPaths.publish(1);
        // Replaces whatever config an earlier test changed, such as autoMoveToMarket or the
        // storage rate, before the old patch is removed.
        NXPatcher.setConfig(NXPatcher.Config.make(false));
        NXPatcher.removeAllPatch(activity);
    }

    @Test
    public void configAndSdkVersion() {
        // The getters below show that these arguments give autoMoveToMarket true and app id
        // spw.app, while the download-completed message keeps its default text.
        NXPatcher.Config config = NXPatcher.Config.make(null, true, "spw.app");
        config.setConcurrentNumber(4);
        config.setTextureFormat(NXPatcher.ResourceConfig.TextureFormat.ASTC);
        config.setStorageRate(1.5);
        NXPatcher.setConfig(config);

        assertSame(config, NXPatcher.getConfig());
        assertTrue(config.getAutoMoveToMarket());
        assertEquals("spw.app", config.getAppId());
        assertEquals(4, config.getConcurrentNumber());
        assertEquals("astc", config.getTextureFormat());
        assertEquals("Download is complete.", config.getDownloadCompletedMessage());
        assertEquals("92", NXPatcher.getSdkVersion());
    }

    @Test
    public void checkVersion() throws Exception {
        // With patch 1 published and nothing on disk, the default group needs both of its files: 2
        // to fetch, 0 downloaded, and total bytes as the patch data lists them.
        Recorder needed = check();
        assertEquals(NXPatcher.Status.Build.Latest, needed.info.getBuildStatus());
        assertEquals(NXPatcher.Status.Patch.UpdateNeeded, needed.info.getPatchStatus());
        assertEquals(2, needed.info.getTotalFileCount());
        assertEquals(listedSize("default"), needed.info.getTotalByte());
        assertEquals(0, needed.info.getDownloadedFileCount());

        int versionCode = DeviceUtil.getVersionCode(activity);
        // Both build numbers are set one above the app's versionCode, so the build counts as out
        // of date; with autoMoveToMarket on, checkVersion also opens this package's market page.
        PatchPaths.setBuild(versionCode + 1, versionCode + 1);
        NXPatcher.getConfig().setAutoMoveToMarket(true);
        assertEquals(NXPatcher.Status.Build.UpdateNeeded, check().info.getBuildStatus());
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        // A main OBB holding the default group: unpacked into PUB/Resource, nothing left to fetch.
        PatchPaths.setBuild(0, 0);
        writeObb();
        Recorder latest = check();
        assertEquals(NXPatcher.Status.Patch.Latest, latest.info.getPatchStatus());
        // Both default files count as downloaded even though nothing was fetched from the server.
        assertEquals(2, latest.info.getDownloadedFileCount());

        // No patch server listens on a port just freed: the connection error.
        String server = System.getProperty("callalin.server");
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes when the try ends, so the port is free and any connection to it is
            // refused.
            System.setProperty("callalin.server", "http://127.0.0.1:" + socket.getLocalPort());
        }
        try {
            Recorder offline = new Recorder();
            // checkVersion is called directly instead of through check(), which would assert that
            // no error came.
            NXPatcher.checkVersion(activity, offline);
            await(() -> offline.error);
            assertEquals(NXPatcher.Error.CodeNoConnection, offline.error.getCode());
            assertEquals(NXPatcher.Error.MessageNoConnection, offline.error.getMessage());
        } finally {
            System.setProperty("callalin.server", server);
        }
    }

    @Test
    public void checkAndVerifyGroup() throws Exception {
        check();
        Recorder group = new Recorder();
        // The extra group holds one file, apart from the default group's two.
        NXPatcher.checkVersion(activity, "extra", group);
        await(() -> group.info);
        assertEquals(NXPatcher.Status.Patch.UpdateNeeded, group.info.getPatchStatus());
        assertEquals(1, group.info.getTotalFileCount());
        // After this, extra/c.txt has a path; the write below needs it, since getFilePath returns
        // null for a missing file.
        download();

        // Latest is trusted without reading the files; verifying reads them and finds the damage.
        Files.write(new File(NXPatcher.getFilePath(activity, "extra/c.txt")).toPath(), "damaged".getBytes());
        Recorder trusted = new Recorder();
        NXPatcher.checkVersion(activity, "extra", trusted);
        // No await is needed here: the Latest result is already set when checkVersion returns.
        assertEquals(NXPatcher.Status.Patch.Latest, trusted.info.getPatchStatus());
        Recorder verified = new Recorder();
        NXPatcher.verifyResource(activity, "extra", verified);
        await(() -> verified.info);
        // Verifying finds c.txt changed, reports one file to fetch, and drops the file, so its
        // path becomes null.
        assertEquals(NXPatcher.Status.Patch.UpdateNeeded, verified.info.getPatchStatus());
        assertEquals(1, verified.info.getCurrentDownloadSize().getTotalFileCount());
        assertNull(NXPatcher.getFilePath(activity, "extra/c.txt"));

        Recorder unknown = new Recorder();
        NXPatcher.checkVersion(activity, "nope", unknown);
        // A group name that is not in the patch data is rejected before checkVersion returns.
        assertEquals(NXPatcher.Error.CodeWrongGroupName, unknown.error.getCode());
    }

    @Test
    public void downloadStopAndResume() throws Exception {
        check();
        serveDownloads();
        // While PatchPaths holds data/b.txt, the run gets as far as one downloaded file and no
        // further until release.
        PatchPaths.hold("data/b.txt");
        Recorder run = new Recorder();
        NXPatcher.startDownload(activity, run);
        deliverStart();
        await(() -> run.progress.contains(1));

        // The handler passed to stopDownload is null; the stop is still reported through the run's
        // own onStop, and the unfinished b.txt leaves no file behind.
        NXPatcher.stopDownload(activity, null);
        await(() -> run.stopped);
        assertNull(NXPatcher.getFilePath(activity, "data/b.txt"));
        // The stopped run also sends a usage report with result canceled.
        await(() -> reported("canceled"));
        PatchPaths.release();

        // The same Recorder is reused, so progress from before the stop stays in the list: [1]
        // plus the resumed 2 gives [1, 2].
        NXPatcher.resumeDownload(activity, run);
        deliverStart();
        await(() -> run.paths);
        // onComplete maps each key to its absolute path under PUB/Resource, and getFilePath
        // returns the same path.
        assertEquals(2, run.paths.size());
        String path = run.paths.get("data/b.txt");
        assertEquals(path, NXPatcher.getFilePath(activity, "data/b.txt"));
        assertTrue(path.contains("/PUB/Resource/") && new File(path).isFile());
        assertEquals(Arrays.asList(1, 2), run.progress);
        assertEquals(NXPatcher.Status.Patch.Latest, check().info.getPatchStatus());
    }

    @Test
    public void downloadErrors() throws Exception {
        check();
        // With a storage rate of 1e12, startDownload reports NotEnoughSpace before returning,
        // without any service being bound.
        NXPatcher.getConfig().setStorageRate(1e12);
        Recorder full = new Recorder();
        NXPatcher.startDownload(activity, full);
        assertEquals(NXPatcher.Error.CodeNotEnoughSpace, full.error.getCode());

        NXPatcher.getConfig().setStorageRate(1.0);
        // With b.txt corrupted at the server, the download fails and FilesInfo holds one file with
        // that file's listed size; no path is kept for it.
        PatchPaths.corrupt("data/b.txt");
        Recorder bad = download();
        assertEquals(NXPatcher.Error.CodeDownloadsFail, bad.error.getCode());
        assertEquals(1, bad.files.getCount());
        assertEquals(listedSize("data/b.txt"), bad.files.getSize());
        assertNull(NXPatcher.getFilePath(activity, "data/b.txt"));
    }

    @Test
    public void findAndRemovePatches() throws Exception {
        writeObb();
        check();
        // A key with a leading slash is accepted and resolves to an existing file.
        String path = NXPatcher.getFilePath(activity, "/data/a.txt");
        assertTrue(new File(path).isFile());
        assertNull(NXPatcher.getFilePath(activity, "data/none.txt"));

        // removeAllPatch deletes the file on disk as well as the lookup that getFilePath uses.
        NXPatcher.removeAllPatch(activity);
        assertFalse(new File(path).exists());
        assertNull(NXPatcher.getFilePath(activity, "data/a.txt"));
    }

    @Test
    public void usageReport() throws Exception {
        check();
        download();
        // The succeed report gives the default group's listed size as both total and downloaded
        // size, counts both files, and names the base URL of patch 1; a start report is sent as
        // well.
        JSONObject done = await(() -> report("succeed"));
        assertEquals(listedSize("default"), done.getLong("total_size"));
        assertEquals(done.getLong("total_size"), done.getLong("downloaded_size"));
        assertEquals(2, done.getInt("downloaded_count"));
        assertEquals("default", done.getString("group_name"));
        assertTrue(done.getString("patch_base_url").endsWith("/pub/files/1"));
        assertEquals(activity.getPackageName(), done.getString("app_id"));
        assertNotNull(report("start"));
    }

    // ---- the game's handler, and Android's part in starting the download service

    static class Recorder implements NXPatcher.ICheckVersionResultHandler, NXPatcher.IDownloadResultHandler {
        volatile NXPatcher.PatchInformation info;
        volatile NXPatcher.Error error;
        volatile NXPatcher.FilesInfo files;
        volatile Map<String, String> paths;
        volatile boolean stopped;
        final List<Integer> progress = new ArrayList<>();

        @Override public void onResult(NXPatcher.PatchInformation i) { info = i; }
        @Override public void onError(NXPatcher.Error e) { error = e; }
        /**
         * Only the PatchInformation form of onProgress is recorded, as the downloaded file count
         * after each step.
         */
        @Override public void onProgress(int progress, int offset) { }
        @Override public void onProgress(NXPatcher.PatchInformation i) { progress.add(i.getDownloadedFileCount()); }
        @Override public void onComplete(Map<String, String> p) { paths = p; }
        /**
         * The download form of onError also keeps FilesInfo, the count and size of the files that
         * failed.
         */
        @Override public void onError(NXPatcher.Error e, NXPatcher.FilesInfo f) { error = e; files = f; }
        @Override public void onStop() { stopped = true; }
    }

    private Recorder check() throws Exception {
        Recorder result = new Recorder();
        NXPatcher.checkVersion(activity, result);
        // The wait ends on either callback, so an error fails at assertNull instead of as a
        // timeout.
        await(() -> result.info != null || result.error != null);
        assertNull(result.error);
        return result;
    }

    private Recorder download() throws Exception {
        serveDownloads();
        Recorder result = new Recorder();
        NXPatcher.startDownload(activity, result);
        deliverStart();
        // Returns on completion or on error without asserting, so downloadErrors can inspect a
        // failed run.
        await(() -> result.paths != null || result.error != null);
        return result;
    }

    /** The service Android would create and bind for the patcher. */
    private void serveDownloads() {
        // The service is created by hand, and any bindService call for its component is given the
        // service's binder, because Robolectric does not bind services by itself.
        service = Robolectric.buildService(NXPatcherDownloadService.class).create();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, NXPatcherDownloadService.class), service.get().onBind(new Intent()));
    }

    /** Hands the service the newest start command the patcher sent (Robolectric records each one twice). */
    private void deliverStart() throws Exception {
        // Waits until the patcher has asked to start the service, then takes the last recorded
        // start and clears the list so the next call sees only new ones; startCommand(0, 1) runs
        // it with no flags and start id 1.
        await(() -> shadowOf(activity.getApplication()).peekNextStartedService());
        List<Intent> starts = shadowOf(activity.getApplication()).getAllStartedServices();
        shadowOf(activity.getApplication()).clearStartedServices();
        service.withIntent(starts.get(starts.size() - 1)).startCommand(0, 1);
    }

    /** Places Play's main expansion file of build 2 (installed as build 2) holding the default group. */
    private void writeObb() throws Exception {
        // The package's versionCode is changed to 2 so it matches the build number in the
        // expansion file's name.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        File obb = new File(activity.getObbDir(), "main.2." + activity.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // Each entry is named by its key and filled with the bytes the server serves for it,
            // so the file holds exactly the default group.
            for (String key : new String[]{"data/a.txt", "data/b.txt"}) {
                zip.putNextEntry(new ZipEntry(key));
                zip.write(fetch("/pub/files/1/" + key));
            }
        }
    }

    private static byte[] fetch(String path) throws Exception {
        // Reads from the address callalin.server names at the moment of the call; readAllBytes
        // loads the whole body.
        try (InputStream in = new URL(System.getProperty("callalin.server") + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Size the patch data lists for a group or a file. */
    private static long listedSize(String groupOrKey) throws Exception {
        // Sums the size of each entry whose group or name equals the argument: "default" adds both
        // default files, "data/b.txt" adds only that file, and no match gives 0.
        JSONArray files = new JSONObject(new String(fetch("/pub/files/1/" + PatchPaths.PATCH_DATA), "UTF-8")).getJSONArray("files");
        long size = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            size += groupOrKey.equals(file.getString("group")) || groupOrKey.equals(file.getString("name")) ? file.getLong("size") : 0;
        }
        return size;
    }

    private static JSONObject report(String result) {
        // Returns the first report whose result field matches, or null; optString gives an empty
        // string for a report without one, which matches none of the results asked for here.
        for (JSONObject report : PatchPaths.reports()) {
            if (result.equals(report.optString("result"))) {
                return report;
            }
        }
        return null;
    }

    private static boolean reported(String result) {
        return report(result) != null;
    }

    /** Idles the main looper until the value is there (not null, not false), for at most 10 s. */
    private static <T> T await(Callable<T> value) throws Exception {
        // The check runs after each idle, with a 5 ms sleep after each miss; a Boolean counts only
        // when true, so a condition can be awaited as well as a value.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
        }
        // It throws instead of returning null, so callers can use the result directly.
        throw new AssertionError("timed out");
    }
}
