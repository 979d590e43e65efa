/*
 * Tests the action-log SDK under Robolectric against an AnalyticsServer started once for the class
 * and configured through system properties. setUp points the SDK settings at the current
 * application, deletes the log file and trace directory, and drains pending service starts and
 * leftover uploads. Robolectric only records started services, so deliverStartedServices passes
 * each recorded intent to ActionLogService or ActionLogObservService. Every write or alarm in a
 * test must therefore be followed by that call before the log file or server is checked.
 * awaitActionLog returns null when nothing arrives within its timeout.
 */
package com.dortefen.actionlog.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dortefen.actionlog.ActionLogSDK;
import com.dortefen.actionlog.client.ActionLogConstant;
import com.dortefen.actionlog.client.ActionLogController;
import com.dortefen.actionlog.client.ActionLogQueue;
import com.dortefen.actionlog.client.ActionLogUtils;
import com.dortefen.actionlog.client.RealtimeLogUtils;
import com.dortefen.actionlog.client.SourceID;
import com.dortefen.actionlog.strategy.DefaultStrategy;
import com.dortefen.actionlog.strategy.EventStrategy;
import com.dortefen.actionlog.utils.ActionLogSetting;
import com.dortefen.actionlog.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import stubs.analytics.AnalyticsServer;

/**
 * Action log: writes go through ActionLogService into the log file, ActionLogObservService arms the
 * two-minute alarm, and LogUploader sends the batch to the stand-in; the real-time path sends at once.
 * The system's part (starting services) is played by deliverStartedServices.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionLogTest {

    /**
     * Static because one server serves the whole class; it is started in startServer and stopped
     * in stopServer.
     */
    private static AnalyticsServer server;

    private Application app;
    private ActionLogService logService;
    private ActionLogObservService observService;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AnalyticsServer().startServer();
        server.applySystemProperties();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The product id "42" set here is later expected as the upload's "p" parameter.
        ActionLogSDK.init(app, new ActionLogSDK.Config().setProductID("42"));
        // init runs once per process; later tests hand the new application over directly
        ActionLogSetting.setApplicationContext(app);
        // the app's own start (RNLifeCycle) sets rn's network, which sends nothing: these tests
        // send through the SDK's default one
        ActionLogSetting.setINetWork(null);
        // and turns on debug mode; these tests run as a release build
        ActionLogSDK.debug(false);
        ActionLogSDK.enableRealTimeReport(false);
        ActionLogSDK.enableImmediateReport(false);
        // Reset to 1 MiB each time because aFullLogFileIsUploadedWithTheWriteThatFillsIt lowers
        // the limit for its own run.
        ActionLogSetting.setLimitLogSize(1024 * 1024);
        // After this step neither the log file nor the trace directory exists, so every test
        // starts with no stored lines and no failed batches.
        new File(ActionLogConstant.LogFilePaths.traceDirPath).mkdirs();
        FileUtils.deleteFileOrDirectory(ActionLogConstant.LogFilePaths.logFilePath);
        FileUtils.deleteFileOrDirectory(ActionLogConstant.LogFilePaths.traceDirPath);
        // Services started during init are delivered first; the loop after it then drains any
        // uploads earlier tests left, using a timeout of 0.
        deliverStartedServices();
        while (server.awaitActionLog(0) != null) {
            // drop what earlier tests left
        }
    }

    /** Plays the system: hands each started service intent to its service's worker method */
    private void deliverStartedServices() {
        // The main looper is idled before each round and after each intent, because handling one
        // intent can post work that starts another service, which the loop then picks up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            if (cls.equals(ActionLogService.class.getName())) {
                // Each service is built once per test instance and then reused for every later
                // intent of its class.
                if (logService == null) {
                    logService = Robolectric.buildService(ActionLogService.class).create().get();
                }
                logService.onHandleIntent(intent);
            } else if (cls.equals(ActionLogObservService.class.getName())) {
                if (observService == null) {
                    observService = Robolectric.buildService(ActionLogObservService.class).create().get();
                }
                observService.onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String readLogFile() throws Exception {
        File file = new File(ActionLogConstant.LogFilePaths.logFilePath);
        // The content is URL-decoded as UTF-8 so plain page names can be searched; a missing file
        // reads as "".
        return file.exists() ? java.net.URLDecoder.decode(
                new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"), "UTF-8") : "";
    }

    @Test
    public void actionsAreStoredThenUploadedWhenTheAlarmFiresAndRealTimeSendsAtOnce() throws Exception {
        ActionLogUtils.writeActionLog(app, "mainpage", "click", "job", "v1", "v2");
        deliverStartedServices();
        assertTrue(readLogFile().contains("mainpage"));

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull("two-minute alarm armed", alarm);
        // If the alarm was armed at now plus 120000 ms, the delay reads 120000; the lower bound of
        // 118000 allows up to 2 s between arming and this line.
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("delay " + delay, delay > 118000 && delay <= 120000);
        assertNull(server.awaitActionLog(100));

        // Firing the alarm's PendingIntent only records a service start; the upload happens in the
        // deliverStartedServices call that follows.
        alarm.operation.send();
        deliverStartedServices();
        AnalyticsServer.ActionLogUpload upload = server.awaitActionLog(5000);
        assertNotNull(upload);
        assertEquals("trackaction", upload.endpoint);
        assertEquals("42", upload.params.get("p"));
        assertEquals(1, upload.lines.size());
        AnalyticsServer.ActionLogLine line = upload.lines.get(0);
        assertEquals("mainpage", line.pagetype());
        assertEquals("job", line.cate());
        JSONObject track = new JSONObject(line.trackurl());
        assertEquals("click", track.getString("actiontype"));
        assertEquals("[\"v1\",\"v2\"]", track.getJSONArray("params").toString());
        // After a successful upload, both the log file and the trace directory must be gone.
        assertFalse(new File(ActionLogConstant.LogFilePaths.logFilePath).exists());
        assertFalse(new File(ActionLogConstant.LogFilePaths.traceDirPath).exists());

        ActionLogSDK.enableRealTimeReport(true);
        // With real-time reporting on, the line is sent straight away without any service
        // delivery, to the realtimeaction endpoint.
        RealtimeLogUtils.INSTANCE.writeLocalActionLog(app, "detail", "show", "-", "-", null, "x");
        upload = server.awaitActionLog(5000);
        assertNotNull(upload);
        assertEquals("realtimeaction", upload.endpoint);
        assertEquals("detail", upload.lines.get(0).pagetype());
        assertEquals("show", new JSONObject(upload.lines.get(0).trackurl()).getString("actiontype"));
    }

    @Test
    public void aFullLogFileIsUploadedWithTheWriteThatFillsIt() throws Exception {
        ActionLogUtils.writeActionLog(app, "list", "scroll", "-", "1");
        deliverStartedServices();
        // The limit becomes the current size plus one byte, for example 300 bytes gives 301, so
        // nothing is sent yet but the next write goes over the limit and uploads both lines.
        ActionLogSetting.setLimitLogSize(new File(ActionLogConstant.LogFilePaths.logFilePath).length() + 1);
        assertNull(server.awaitActionLog(200));

        ActionLogUtils.writeActionLog(app, "list", "scroll", "-", "2");
        deliverStartedServices();
        AnalyticsServer.ActionLogUpload upload = server.awaitActionLog(5000);
        assertNotNull(upload);
        assertEquals(2, upload.lines.size());
        assertEquals("[\"1\"]", new JSONObject(upload.lines.get(0).trackurl()).getJSONArray("params").toString());
        assertEquals("[\"2\"]", new JSONObject(upload.lines.get(1).trackurl()).getJSONArray("params").toString());
    }

    @Test
    public void immediateReportUploadsEachWrite() throws Exception {
        ActionLogSDK.enableImmediateReport(true);
        ActionLogUtils.writeActionLog(app, "home", "open", "-");
        deliverStartedServices();
        AnalyticsServer.ActionLogUpload upload = server.awaitActionLog(5000);
        assertNotNull(upload);
        assertEquals("home", upload.lines.get(0).pagetype());
    }

    @Test
    public void aFailedUploadKeepsTheLogsAndTheNextSendCarriesThem() throws Exception {
        // One failure is queued for the trackaction path; the forced observation then fails to
        // upload, leaving one batch in the trace directory and the has-log flag set.
        server.failNext("/api/log/api/log/trackaction", 1);
        ActionLogUtils.writeActionLog(app, "first", "a", "-");
        deliverStartedServices();
        ActionLogUtils.startForceAlarmObserv(app);
        deliverStartedServices();
        assertNull(server.awaitActionLog(200));
        assertEquals(1, new File(ActionLogConstant.LogFilePaths.traceDirPath).list().length);
        assertTrue(ActionLogSetting.getSharePreferences().getActionLogHasLog());

        ActionLogUtils.writeActionLog(app, "second", "b", "-");
        deliverStartedServices();
        ActionLogUtils.startForceAlarmObserv(app);
        deliverStartedServices();
        AnalyticsServer.ActionLogUpload upload = server.awaitActionLog(5000);
        assertNotNull(upload);
        // The next forced send carries the kept batch first and the new line second.
        assertEquals(2, upload.lines.size());
        assertEquals("first", upload.lines.get(0).pagetype());
        assertEquals("second", upload.lines.get(1).pagetype());
    }

    @Test
    public void aFailedRealTimeBatchFallsBackToTheLogFile() throws Exception {
        ActionLogSDK.enableRealTimeReport(true);
        server.failNext("/api/log/api/log/realtimeaction", 1);
        RealtimeLogUtils.INSTANCE.writeLocalActionLog(app, "fallback", "show", "-", "-", null);
        // The real-time failure is handled off the test thread, so this polls for a started
        // service every 20 ms, for up to 5 s, before delivering it.
        long end = System.nanoTime() + 5_000_000_000L;
        while (shadowOf(app).peekNextStartedService() == null && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        deliverStartedServices();
        assertTrue(readLogFile().contains("fallback"));

        ActionLogSDK.enableRealTimeReport(false);
        RealtimeLogUtils.INSTANCE.writeLocalActionLog(app, "notrealtime", "show", "-", "-", null);
        deliverStartedServices();
        assertTrue(readLogFile().contains("notrealtime"));
        assertNull(server.awaitActionLog(200));
    }

    @Test
    public void theServiceStopsItselfOnceItsStartIsHandled() {
        // startCommand is only queued; idling the service handler's looper runs it, after which
        // the service must have stopped itself.
        ActionLogService service = Robolectric.buildService(ActionLogService.class).create().startCommand(0, 1).get();
        shadowOf(service.getHandler().getLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
    }

    @Test
    public void theQueueDropsToHalfAtThreeHundredFiftyAndHandsTheOldestBack() {
        // Worked example: the first 350 adds return empty lists; the 351st returns the 175 oldest,
        // starting with first, which leaves 351 - 175 = 176 entries for takeAll.
        ActionLogQueue queue = new ActionLogQueue();
        ActionLogController.ActionLogData first = ActionLogController.ActionLogData.obtain();
        queue.addAndTrim(first);
        for (int i = 1; i < 350; i++) {
            assertTrue(queue.addAndTrim(ActionLogController.ActionLogData.obtain()).isEmpty());
        }
        ArrayList<ActionLogController.ActionLogData> overflow =
                queue.addAndTrim(ActionLogController.ActionLogData.obtain());
        assertEquals(175, overflow.size());
        assertSame(first, overflow.get(0));
        assertEquals(176, queue.takeAll().size());
    }

    private JSONObject nextWrittenBundleField(String key) throws Exception {
        // The strategies only start the service; its intent is read here directly, without
        // delivering it, and the named bundle field is parsed as JSON.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        return new JSONObject(intent.getBundleExtra("bundle_content").getString(key));
    }

    @Test
    public void strategiesMergeTheirParamsInOrder() throws Exception {
        LinkedHashMap<String, String> fix = new LinkedHashMap<>();
        fix.put("a", "1");
        fix.put("b", "2");
        LinkedHashMap<String, String> origin = new LinkedHashMap<>();
        origin.put("b", "3");

        // DefaultStrategy lists the positional params, then fix's values, then origin's, in
        // insertion order, so "p0", "p1", "1", "2", "3" keeps both values for key b.
        new DefaultStrategy().writeLog(app, "page", "act", "-", new String[]{"p0", "p1"}, fix, origin, false);
        JSONArray params = nextWrittenBundleField("actionlog_trackurl").getJSONArray("params");
        assertEquals("[\"p0\",\"p1\",\"1\",\"2\",\"3\"]", params.toString());

        // EventStrategy writes the maps into one JSON object instead, so origin's b=3 overrides
        // fix's b=2 while a=1 stays.
        new EventStrategy().writeLog(app, "page", "act", "-", new String[]{"p0"}, fix, origin, false);
        JSONObject json = nextWrittenBundleField("actionlog_backup").getJSONObject("json");
        assertEquals("1", json.getString("a"));
        assertEquals("3", json.getString("b"));

        // releaseOnly logs are not written in a release build
        new DefaultStrategy().writeLog(app, "page", "act", "-", new String[]{"p0"}, null, null, true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aPageLogCarriesItsOwnAndItsParentPageIds() throws Exception {
        final SourceID parent = new SourceID();
        // Creating child after parent makes child's PgTID parent's GTID and its PClickID parent's
        // click id.
        parent.dealOnCreate(null);
        final SourceID child = new SourceID();
        child.dealOnCreate(null);
        assertEquals(parent.getGTID(), child.getPgTID());
        assertEquals(parent.getClickID(), child.getPClickID());

        // back on the parent page: a new click id, and the parent is again the current page
        parent.dealOnPause();
        String oldClick = parent.getClickID();
        // Pausing and resuming gives parent a new click id and makes it the current page again, so
        // a page created next links back to parent.
        parent.dealOnResume();
        assertFalse(oldClick.equals(parent.getClickID()));
        SourceID next = new SourceID();
        next.dealOnCreate(null);
        assertEquals(parent.getGTID(), next.getPgTID());

        // The listener hands back child, so the written log carries child's GTID and parent's GTID
        // as PGTID.
        SourceID.setListener(app, new SourceID.OnGetSourceIDLinstener() {
            @Override
            public SourceID getSourceId() {
                return child;
            }
        });
        ActionLogUtils.writeActionLog(app, "child", "show", "-");
        JSONObject backup = nextWrittenBundleField("actionlog_backup");
        assertEquals(child.getGTID(), backup.getString("GTID"));
        assertEquals(parent.getGTID(), backup.getString("PGTID"));
        SourceID.dealExitApp();
    }
}
