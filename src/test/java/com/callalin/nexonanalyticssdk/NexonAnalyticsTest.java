/*
 * Runs the analytics module end to end under Robolectric. Harness.start launches the app, whose
 * start initialises analytics; the test then calls NXLog and reads the uploaded logs back from
 * AnalyticsPaths, which also sets each service's logging switch and environment entries, such as
 * logPeriod, before a start. AnalyticsPaths keeps every upload made in the JVM. So each test
 * stores the current count in from, since keeps only later logs whose mid equals this install's
 * uuid, and awaitLog polls that list. setUp and tearDown drain and stop the previous analytics
 * through endAnalytics, and type is unique to each test instance, so matching on it ignores logs
 * from other tests.
 */
package com.callalin.nexonanalyticssdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.spw.global.MainActivity;
import com.callalin.stubs.server.AnalyticsPaths;
import com.callalin.stubs.server.StubServer;
import com.callalin.testing.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kr.co.callalin.npaccount.stats.NXLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Analytics as the program runs them: the start initialises them through NXLog's application
 * callback, the game calls NXLog, and the logs reach the analytics stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NexonAnalyticsTest {
    /** The manifest's com.callalin.platform.AnalyticsServiceID. */
    private static final String SERVICE = "2001";

    /**
     * A singleton, so the same object keeps being used across Harness.restart within a test.
     */
    private final NXLog nxLog = NXLog.getInstance();
    /**
     * nanoTime makes this type unique to each test instance, so matching on it finds only this
     * test's logs even though earlier uploads stay recorded.
     */
    private final String type = "quest" + System.nanoTime();
    /**
     * Index into AnalyticsPaths.getLogs() where since() starts reading; tests move it forward
     * mid-way to skip logs they have already seen.
     */
    private int from;

    @Before
    public void setUp() throws Exception {
        // each test runs in a new application: the last one's analytics end with it, as with a process
        endAnalytics();
        // Logging is switched on for the service before each start; timeSyncCanTurnAnalyticsOff
        // switches it off to watch the module stop.
        AnalyticsPaths.setLogging(SERVICE, true);
        // the server asks for an upload every 300 ms instead of every minute
        AnalyticsPaths.setEnvironment(SERVICE, Collections.<String, Object>singletonMap("logPeriod", "300ms"));
        // Everything recorded up to now belongs to earlier tests.
        from = AnalyticsPaths.getLogs().size();
    }

    @After
    public void tearDown() throws Exception {
        endAnalytics();
        // Clearing the environment lets the next test's start see the server's defaults unless
        // that test sets its own.
        AnalyticsPaths.setEnvironment(SERVICE, Collections.<String, Object>emptyMap());
    }

    @Test
    public void startInitialisesAnalytics() {
        // on a device whose language writes its own digits, as Arabic does
        Locale.setDefault(new Locale("ar"));
        Harness.start();

        // The initialize payload sits under a key named after its type, while the top-level keys
        // hold header fields such as serviceid, timesync and ipaddress.
        Map<String, Object> log = awaitLog("initialize", null);
        Map<?, ?> body = (Map<?, ?>) log.get("initialize");
        assertEquals("2.2.4.0", body.get("moduleVersion"));
        assertEquals("1.5.28", body.get("toyVersion"));
        assertEquals(SERVICE, log.get("serviceid"));
        // the time sync answered before the log went out: the server's time and the address it saw
        assertEquals("true", log.get("timesync"));
        assertEquals("127.0.0.1", log.get("ipaddress"));
        assertEquals(NxLogManager.STATE_COMPLETED_TIMESYNC, NxLogManager.currentState);
    }

    @Test
    public void logsAreStoredThenUploadedInOrder() {
        // Before any start, NXLog refuses logs and returns false.
        assertFalse(nxLog.enqueueStageLog(1, "before the start"));
        Harness.start();

        assertTrue(nxLog.enqueueStageLog(10, type));
        assertTrue(nxLog.enqueueErrorLog(500, type));
        assertTrue(nxLog.enqueueLog(type, "{\"gold\":5}"));
        assertTrue(nxLog.enqueueLogOnlyOnce(type, "{\"n\":1}"));
        assertTrue(nxLog.enqueueLogOnlyOnce(type, "{\"n\":2}"));
        assertTrue(nxLog.sendFunnel(type, "{\"step\":1}"));
        assertTrue(nxLog.sendFunnel(type, "{\"step\":2}"));
        assertTrue(nxLog.sendNXLog(type, "{\"nx\":1}"));
        assertTrue(nxLog.enqueueSystemInfoLog(type));
        assertTrue(nxLog.setNexonAnalyticsDevLogLevel(NexonAnalytics.DevLogLevel.WARN));
        // DEBUG is below the WARN level set just above, so the call returns false and nothing is
        // sent.
        assertFalse(nxLog.sendDevLog(NexonAnalytics.DevLogLevel.DEBUG, type));
        assertTrue(nxLog.sendDevLog(NexonAnalytics.DevLogLevel.ERROR, type));
        // rejected: counted, not sent
        assertFalse(nxLog.enqueueStageLog(-9999, type));
        assertFalse(nxLog.enqueueLog("", "{\"a\":1}"));

        // The dev log is queued last; the list check below expects every earlier log to have
        // arrived by then, in queue order.
        awaitLog("NXLog_DevLog", null);
        List<String> types = new ArrayList<>();
        // A log counts when its text mentions this test's type anywhere; the two stability logs
        // match because the type string appears in their payload.
        for (Map<String, Object> log : since()) {
            if (log.toString().contains(type)) {
                types.add((String) log.get("type"));
            }
        }
        // Traced: the stage log and the error log both upload as stability, enqueueLog keeps the
        // game's type, the two once-only calls give one OncePerKeyLog_ log, the two funnel calls
        // give one Mobile_Funnel, sendNXLog keeps the type, the system info and dev logs use fixed
        // types, and the two rejected calls add nothing, which makes eight.
        assertEquals(Arrays.asList("stability", "stability", type, "OncePerKeyLog_" + type, "Mobile_Funnel",
                type, "NXLog_SystemSnapshotM", "NXLog_DevLog"), types);

        Map<?, ?> error = (Map<?, ?>) awaitLog("stability", "errorCode=500").get("stability");
        // Numbers come back as doubles from the parsed JSON. The error log reports stage 10, the
        // value from the stage log queued just before it.
        assertEquals(10.0, error.get("stage"));
        assertEquals(500.0, error.get("errorCode"));
        Map<?, ?> funnel = (Map<?, ?>) awaitLog("Mobile_Funnel", type).get("Mobile_Funnel");
        // funnelinfo holds the parsed JSON passed to sendFunnel, not a string; only the first step
        // appears.
        assertEquals(Collections.singletonMap("step", 1.0), funnel.get("funnelinfo"));
        assertEquals("SPW Global", funnel.get("app_name"));
        // Of the two once-only calls, the first one (n = 1) is the one uploaded.
        assertEquals(1.0, ((Map<?, ?>) awaitLog("OncePerKeyLog_" + type, null).get("OncePerKeyLog_" + type)).get("n"));
    }

    @Test
    public void userIdentityGoesIntoTheHeaders() {
        Harness.start();
        NXToySession session = new NXToySession();
        session.setNpsn(77);
        session.setUMKey("umk-77");
        session.setNexonSn(88);
        session.setType(NXToyLoginType.LoginTypeGoogle.getValue());
        // The session is replaced before setUserInfo, and the snapshot it sends carries the npsn,
        // nexonsn, umKey and login type as header fields.
        NXToySessionManager.getInstance().setSession(session);

        nxLog.setUserInfo("acc-77", "sess-77");
        Map<String, Object> change = awaitLog("NXLog_SystemSnapshotM", "Change User Info!");
        assertEquals("acc-77", change.get("accountno"));
        assertEquals("sess-77", change.get("sessionid"));
        assertEquals(77.0, change.get("npsn"));
        assertEquals(88.0, change.get("nexonsn"));
        assertEquals("umk-77", change.get("umk"));
        assertEquals((double) NXToyLoginType.LoginTypeGoogle.getValue(), change.get("tpatype"));

        // Extra info joins later logs as a top-level header field, next to the account number.
        assertTrue(nxLog.setUserExtraInfo("guild", "red"));
        nxLog.enqueueLog(type, "{\"signed\":\"in\"}");
        Map<String, Object> signedIn = awaitLog(type, "signed");
        assertEquals("red", signedIn.get("guild"));
        assertEquals("acc-77", signedIn.get("accountno"));

        // After clearUserInfo, the account and extra fields are absent from later logs, and npsn
        // and tpatype become 0 and the not-logged-in value.
        nxLog.clearUserInfo();
        nxLog.enqueueLog(type, "{\"signed\":\"out\"}");
        Map<String, Object> signedOut = awaitLog(type, "out");
        assertNull(signedOut.get("accountno"));
        assertNull(signedOut.get("guild"));
        assertEquals(0.0, signedOut.get("npsn"));
        assertEquals((double) NXToyLoginType.LoginTypeNotLogined.getValue(), signedOut.get("tpatype"));
    }

    @Test
    public void restartLogSenderShortensTheUploadPeriod() {
        // the server's own period, 60 s
        AnalyticsPaths.setEnvironment(SERVICE, Collections.<String, Object>emptyMap());
        Harness.start();
        assertTrue(nxLog.enqueueLog(type, "{\"a\":1}"));

        // Without the restart, the log would wait for the server's 60 s period; the 10 s bound
        // below tells the two cases apart.
        assertTrue(nxLog.restartLogSender());
        long start = System.currentTimeMillis();
        awaitLog(type, null);
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void workersFollowTheRemoteConfiguration() {
        Map<String, Object> environment = new HashMap<>();
        // chunkCount 2 limits each upload batch to two logs, which is checked for every batch that
        // holds this test's type.
        environment.put("chunkCount", 2);
        environment.put("logPeriod", "300ms");
        environment.put("snapshotPeriod", "1s");
        AnalyticsPaths.setEnvironment(SERVICE, environment);
        Harness.start();
        // the first snapshot follows the configuration, then one comes each second
        awaitLog("NXLog_SystemSnapshotM", null);

        // Five logs are accepted; the sixth, with an empty body, is refused and later counted as
        // failed, so the summary reads 5 requested, 5 sent and 1 failed.
        for (int i = 0; i < 5; i++) {
            assertTrue(nxLog.enqueueLog(type, "{\"i\":" + i + "}"));
        }
        assertFalse(nxLog.enqueueLog(type, "{}"));
        awaitLog(type, "i=4");
        for (List<Map<String, Object>> batch : AnalyticsPaths.getBatches()) {
            assertTrue(!batch.toString().contains(type) || batch.size() <= 2);
        }
        // Moving from past everything seen so far makes the next wait find a fresh snapshot, one
        // configured period later.
        from = AnalyticsPaths.getLogs().size();
        awaitLog("NXLog_SystemSnapshotM", null);

        // the summary counts what was asked, sent and refused since the last one
        new NxLogSummaryWorker().run();
        Map<?, ?> summary = (Map<?, ?>) awaitLog("NXLog_SdkSummary", null).get("NXLog_SdkSummary");
        assertEquals(5.0, count(summary, "requested_messages", type));
        assertEquals(5.0, count(summary, "sent_messages", type));
        assertEquals(1.0, count(summary, "failed_messages", type));
        assertEquals(System.getProperty(StubServer.SETTING), "http://" + summary.get("log_server_address"));

        // a bad stage and a log without a type are counted under their types
        from = AnalyticsPaths.getLogs().size();
        assertFalse(nxLog.enqueueStageLog(-9999, type));
        assertFalse(nxLog.enqueueLog("", "{\"a\":1}"));
        // the analytics thread has counted them once a later log is out
        assertTrue(nxLog.enqueueLog(type, "{\"marker\":1}"));
        awaitLog(type, "marker");
        new NxLogSummaryWorker().run();
        summary = (Map<?, ?>) awaitLog("NXLog_SdkSummary", null).get("NXLog_SdkSummary");
        // The bad stage is counted under stability, the type that stage logs upload as, and the
        // empty type is counted under null_type.
        assertEquals(1.0, count(summary, "failed_messages", "stability"));
        assertEquals(1.0, count(summary, "failed_messages", "null_type"));
    }

    @Test
    public void timeSyncCanTurnAnalyticsOff() {
        AnalyticsPaths.setLogging(SERVICE, false);
        Harness.start();

        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 s until the state becomes STATE_STOP after the time sync
        // reports logging off.
        while (NxLogManager.currentState != NxLogManager.STATE_STOP && System.currentTimeMillis() < end) {
            sleep();
        }
        assertEquals(NxLogManager.STATE_STOP, NxLogManager.currentState);
        // Once analytics have stopped, logs are refused.
        assertFalse(nxLog.enqueueStageLog(1, type));
    }

    @Test
    public void storedExceptionsAreSentAtTheNextStartAndAFunnelOncePerInstall() throws Exception {
        MainActivity activity = Harness.start();
        // The exception is written to a file under analytics_subdata in the app's files directory,
        // checked next.
        new NxExceptionManager().writeException(new IllegalStateException("disk full " + type));
        File stored = new File(activity.getFilesDir(), "analytics_subdata/" + NxExceptionFileManager.EXCEPTION_FILE_NAME);
        assertTrue(stored.exists());
        assertTrue(nxLog.sendFunnel(type, "{\"step\":1}"));
        awaitLog("Mobile_Funnel", type);

        endAnalytics();
        // a new process starts without the funnel names the last one kept in memory
        Field funnels = NxLogInfo.class.getDeclaredField("funnelNameContainer");
        funnels.setAccessible(true);
        ((java.util.Set<?>) funnels.get(null)).clear();
        Harness.restart();
        // At the restart, the stored exception goes out as NXLog_Exception with a crashdumps list,
        // and its file is removed.
        Map<?, ?> body = (Map<?, ?>) awaitLog("NXLog_Exception", type).get("NXLog_Exception");
        Map<?, ?> dump = (Map<?, ?>) ((List<?>) body.get("crashdumps")).get(0);
        assertEquals("java.lang.IllegalStateException: disk full " + type, dump.get("exceptionmessage"));
        assertFalse(stored.exists());

        // the funnel sent before is not sent again: the install's database remembers it
        assertTrue(nxLog.sendFunnel(type, "{\"step\":2}"));
        // Waiting for this later log gives a second funnel time to arrive before the count below.
        assertTrue(nxLog.enqueueLog(type, "{\"after\":\"restart\"}"));
        awaitLog(type, "after");
        int sent = 0;
        for (Map<String, Object> log : since()) {
            // Counts funnels uploaded since from that mention this test's type; exactly one is
            // expected across both runs.
            sent += "Mobile_Funnel".equals(log.get("type")) && log.toString().contains(type) ? 1 : 0;
        }
        assertEquals(1, sent);
    }

    @Test
    public void touchesReachTheInputEventLog() {
        // the game's own screen, created before the SDK was set up, is captured once, as later screens are
        MainActivity game = Harness.start();
        // A plain activity built after the start is expected to have its window callback replaced
        // by NxWindowCallback.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(activity.getWindow().getCallback() instanceof NxWindowCallback);

        // A touch down at (777, 888) on the game's decor view; the worker, run directly, uploads
        // the sequence, whose entry ends with x, y and DN.
        game.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 777f, 888f, 0));
        new NxUserEventWorker().run();
        Map<?, ?> body = (Map<?, ?>) awaitLog("NXLog_InputEventSequenceM", null).get("NXLog_InputEventSequenceM");
        List<?> touches = (List<?>) body.get("touchevents");
        assertEquals(1, touches.size());
        assertTrue(touches.get(0).toString().endsWith(",777.0,888.0,DN"));
        // The resolution is written as width x height in digits.
        assertTrue(body.get("deviceresolution").toString().matches("\\d+x\\d+"));

        // everything else goes on to the activity: Back finishes it
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The wrapped callback passes key events on: BACK down followed by BACK up finishes the
        // activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emulatorDetectionNamesTheLauncher() {
        NxEmulatorInfo emulator = NxEmulatorInfo.getInstance();
        // A generic build fingerprint, together with a home launcher from the given package, are
        // the build's emulator signs here.
        ShadowBuild.setFingerprint("generic/sdk_gphone/generic:15");
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(home, launcher("com.vphone.launcher"));
        // the host's own CPU decides whether the build's emulator signs are believed
        String expected = emulator.findRealMobileDeviceCpuInfo() ? "NoEmulator" : "Nox";

        Harness.start();
        // The detected type is read from the appplayertype header of the initialize log.
        assertEquals(expected, awaitLog("initialize", null).get("appplayertype"));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(home, "com.vphone.launcher");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(home, launcher("com.example.home"));
        // getEmulatorName reports the package of the launcher that now resolves the home intent.
        assertEquals("com.example.home", emulator.getEmulatorName());
        ShadowBuild.setFingerprint("samsung/dm1q/dm1q:15");
        ShadowBuild.setRadioVersion("S911BXXU3");
        // With a vendor fingerprint and a radio version set, detectEmulator reports NoEmulator.
        assertEquals("NoEmulator", emulator.detectEmulator());
    }

    @Test
    public void testHarnessCallsGiveTheCounters() throws Exception {
        MainActivity activity = Harness.start();
        // Analytics from the start are ended, so initialize_TEST sets up a fresh instance with the
        // configuration below.
        endAnalytics();
        NexonAnalytics analytics = NexonAnalytics.getInstance();
        Map<String, Object> config = new HashMap<>();
        config.put("logServerProtocol", "http");
        config.put("logServerDomain", System.getProperty(StubServer.SETTING).substring("http://".length()));
        config.put("sendRetryDelayTime", 100);
        config.put("chunkCount", 3);
        config.put("sendCounter", 0);
        config.put("storageCapacity", 1000);
        config.put("logPeriod", "300ms");
        NxGameClientInfo info = new NxGameClientInfo();
        info.serviceId = SERVICE;

        assertTrue(analytics.initialize_TEST(activity.getApplication(), info, config));
        for (int i = 0; i < 4; i++) {
            Map<String, Object> body = new HashMap<>();
            body.put("i", i);
            assertTrue(analytics.enqueueLog(type, body));
        }
        // Body values come back as doubles, so i = 3 shows up as 3.0.
        awaitLog(type, "i=3.0");
        long end = System.currentTimeMillis() + 10000;
        // The counter is polled for up to 10 s, since it may be updated after the log has been
        // seen.
        while ((Long) analytics.getSDKResult_TEST().get("CompletedCount") < 4 && System.currentTimeMillis() < end) {
            sleep();
        }
        HashMap<String, Object> result = analytics.getSDKResult_TEST();
        assertTrue((Long) result.get("CompletedCount") >= 4);
        assertEquals(true, result.get("isFirstOk"));

        // initTestInfos_TEST resets the completed count to 0 and the first-success flag to false.
        analytics.initTestInfos_TEST();
        result = analytics.getSDKResult_TEST();
        assertEquals(0L, result.get("CompletedCount"));
        assertEquals(false, result.get("isFirstOk"));
    }

    /**
     * Returns the count listed for the type under the named messages list, or null when no entry
     * has that typename, which fails the assertEquals calls that use it.
     */
    private static Object count(Map<?, ?> summary, String messages, String logType) {
        for (Object entry : (List<?>) summary.get(messages)) {
            if (logType.equals(((Map<?, ?>) entry).get("typename"))) {
                return ((Map<?, ?>) entry).get("count");
            }
        }
        return null;
    }

    /**
     * Ends analytics as their process would: what the analytics thread and the workers were given
     * (a start's initialisation, time sync and configuration) is finished first, and an upload under
     * way after the stop.
     */
    private static void endAnalytics() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ((NxMsgHandlerThread) field(NexonAnalytics.INSTANCE, "msgHandlerThread")).getNxMsgHandler().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // scheduler is null when no start has set it up; then only the handler wait and stop run.
        // The latch is already at zero, so the later submissions are no-op tasks whose get() waits
        // for each executor to drain.
        Object scheduler = field(NxLogManager.getInstance(), "scheduler");
        if (scheduler != null) {
            ((ExecutorService) field(scheduler, "additionalExecutorService")).submit(done::countDown).get(10, TimeUnit.SECONDS);
        }
        // stop runs after the additional executor drains and before the wait on the dispatch
        // executor, so an upload already queued there can finish.
        NxLogManager.getInstance().stop();
        if (scheduler != null) {
            ((ExecutorService) field(scheduler, "logDispatchExecutorService")).submit(done::countDown).get(10, TimeUnit.SECONDS);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField only sees fields declared on the owner's runtime class itself; an
        // inherited field throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void sleep() {
        try {
            // An interrupt is rethrown as an unchecked exception, so the polling loops need no
            // throws clause.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ResolveInfo launcher(String packageName) {
        // A minimal ResolveInfo naming the activity packageName.Home in that package, enough for a
        // home-intent query to return it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Home";
        return info;
    }

    /** The logs uploaded in this test from this application (its mid is the common preferences' uuid). */
    private List<Map<String, Object>> since() {
        List<Map<String, Object>> logs = AnalyticsPaths.getLogs();
        List<Map<String, Object>> ours = new ArrayList<>();
        // from is capped at the current size so that subList cannot throw.
        for (Map<String, Object> log : logs.subList(Math.min(from, logs.size()), logs.size())) {
            // The mid check drops logs from any other install that uploaded into the same record.
            if (NXToyCommonPreferenceController.getInstance().getUUID().equals(log.get("mid"))) {
                ours.add(log);
            }
        }
        return ours;
    }

    /**
     * Waits up to 10 s for a log of the type, uploaded in this test, whose text holds the given
     * part (any when null).
     */
    private Map<String, Object> awaitLog(String logType, String part) {
        long end = System.currentTimeMillis() + 10000;
        do {
            // Each pass idles the main looper so posted work runs, checks, then sleeps 50 ms; the
            // do-while guarantees at least one check even after the deadline.
            ShadowLooper.idleMainLooper();
            for (Map<String, Object> log : since()) {
                if (logType.equals(log.get("type")) && (part == null || log.toString().contains(part))) {
                    return log;
                }
            }
            sleep();
        } while (System.currentTimeMillis() < end);
        // On timeout, the message lists every log since from to show what did arrive.
        fail("no " + logType + " log" + (part == null ? "" : " with " + part) + " in " + since());
        // fail always throws; this return only satisfies the method's return type.
        return null;
    }
}
