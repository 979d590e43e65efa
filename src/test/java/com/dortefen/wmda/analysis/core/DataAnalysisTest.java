/*
 * Tests the WMDA client end to end against AnalyticsServer, which records each upload with its
 * endpoint and its decoded registration or report. DataAnalysisApi and EventStore keep static
 * state, so setUp clears both by reflection and drains leftover uploads, and each test begins with
 * a new registration. Tracking work runs on the TaskExecutor and timed uploads on the
 * UploadScheduler handler's looper. waitForWorker and Robolectric's looper shadow let a test wait
 * for that work or move its clock on demand. The tests cover sending on demand, the count
 * threshold, the time interval, retry after a failed upload and the UUID kept by BaseInfoManager.
 */
package com.dortefen.wmda.analysis.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Handler;

import com.dortefen.wmda.analysis.DataAnalysisApi;
import com.dortefen.wmda.analysis.api.IDataAnalysisClient;
import com.dortefen.wmda.analysis.pb.data.ApiProto;
import com.dortefen.wmda.analysis.pb.data.EventProto;
import com.dortefen.wmda.analysis.util.TaskExecutor;
import com.dortefen.wmda.config.BaseInfoManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.analytics.AnalyticsServer;

/**
 * WMDA analysis: events and page views are stored with the device and base info, then encoded
 * (protobuf), encrypted (AES session key, RSA-wrapped) and sent; the stand-in decodes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataAnalysisTest {

    private static AnalyticsServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves the whole class, so setUp must drain its queue to keep uploads from
        // one test out of the next.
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
        // the SDK keeps its context and event store per process; each test hands over its own application
        setStatic(DataAnalysisApi.class, "mApplicationContext", null);
        setStatic(EventStore.class, "instance", null);
        DataAnalysisApi.setReportEnv(true);
        DataAnalysisApi.setPrivacyGranted(true);
        // The loop ends at the first null from a zero-length wait, that is, once no upload is left
        // in the queue.
        while (server.awaitWmda(0) != null) {
            // drop what earlier tests left
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        // setAccessible lets the write reach the field whatever its declared access, and null is
        // passed as the target because the field is static.
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void waitForWorker() throws Exception {
        // An empty task is submitted and its get blocks until it has run; when the executor runs
        // tasks one at a time, that means the SDK work queued before it has finished.
        TaskExecutor.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
    }

    private IDataAnalysisClient registeredClient(String appId, String appKey) throws Exception {
        IDataAnalysisClient client = DataAnalysisApi.create(app, appId, appKey);
        // Creating the client sends a registration first; it must go to the regist endpoint with
        // the given app key before any report.
        AnalyticsServer.WmdaUpload regist = server.awaitWmda(5000);
        assertNotNull(regist);
        assertEquals("regist", regist.endpoint);
        assertEquals(appKey, regist.appKey);
        waitForWorker();
        // let the upload that follows the registration finish before the test's own events
        shadowOf(schedulerHandler().getLooper()).idle();
        waitForWorker();
        return client;
    }

    private static Handler schedulerHandler() throws Exception {
        // The handler comes from a static field of UploadScheduler; its looper is the one that
        // times uploads.
        Field field = UploadScheduler.class.getDeclaredField("handler");
        field.setAccessible(true);
        return (Handler) field.get(null);
    }

    /** Reports received until count events came in (uploads may split them) */
    private static List<ApiProto.Report.Request> awaitEvents(int count, long timeoutMs) throws Exception {
        List<ApiProto.Report.Request> reports = new ArrayList<>();
        int events = 0;
        // The deadline is fixed once and each wait gets only the time left, at least 1 ms; with a
        // 5000 ms budget and a first upload after 1200 ms, the next wait is about 3800 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (events < count) {
            AnalyticsServer.WmdaUpload upload = server.awaitWmda(Math.max(1, end - System.currentTimeMillis()));
            // A wait that runs out fails the test with how many of the expected events had
            // arrived.
            assertNotNull("got " + events + " of " + count + " events", upload);
            // Uploads with no report, such as a registration, add no events and are skipped.
            if (upload.report != null) {
                reports.add(upload.report);
                events += upload.report.events.length;
            }
        }
        return reports;
    }

    private static List<EventProto.Event> events(List<ApiProto.Report.Request> reports) {
        List<EventProto.Event> events = new ArrayList<>();
        for (ApiProto.Report.Request report : reports) {
            for (EventProto.Event event : report.events) {
                events.add(event);
            }
        }
        return events;
    }

    @Test
    public void pageViewsAndEventsAreSentEncryptedWithTheDeviceInfo() throws Exception {
        // Events are tracked right after create, before the registration is awaited; the test
        // expects them to be stored and sent once it completes.
        IDataAnalysisClient client = DataAnalysisApi.create(app, "app-job", "key-job");
        client.trackPageView("home");
        HashMap<String, String> attrs = new HashMap<>();
        attrs.put("sku", "42");
        client.trackEvent("buy", attrs);

        AnalyticsServer.WmdaUpload regist = server.awaitWmda(5000);
        assertNotNull(regist);
        assertEquals("regist", regist.endpoint);
        assertEquals("Android", regist.regist.base.device.os);
        waitForWorker();
        // The signal starts the upload at once, so this test depends on neither the event count
        // nor the interval.
        DataAnalysisApi.sendUploadSignal();

        List<ApiProto.Report.Request> reports = awaitEvents(2, 5000);
        ApiProto.Report.Request first = reports.get(0);
        // The report should be marked first because setUp cleared the SDK's static state.
        assertTrue("new device", first.first);
        assertTrue(first.base.user.uuid.startsWith("stub-uuid-"));
        assertEquals(Build.BRAND, first.base.device.devBrand);
        assertEquals(Build.MODEL, first.base.device.devMobel);
        assertEquals(1, first.base.visit.clientType);
        assertFalse(first.base.visit.apn.isEmpty());
        assertFalse(first.base.device.androidid.isEmpty());

        List<EventProto.Event> events = events(reports);
        assertEquals("pageview", events.get(0).id);
        assertEquals("home", events.get(0).custom.pageId);
        // The event must follow the page view in tracking order, carry the page id of that last
        // page view and share its session.
        EventProto.Event buy = events.get(1);
        assertEquals("buy", buy.id);
        assertEquals(2, buy.eventType);
        assertEquals("home", buy.custom.pageId);
        assertEquals("sku", buy.custom.kv[0].key);
        assertEquals("42", buy.custom.kv[0].value);
        assertEquals(events.get(0).session, buy.session);
    }

    @Test
    public void twentyNewEventsAreSentWithoutWaiting() throws Exception {
        IDataAnalysisClient client = registeredClient("app-count", "key-count");
        // Exactly UPLOAD_COUNT events are tracked and no signal is sent; receiving all of them
        // before the timeout shows that reaching the count starts an upload.
        for (int i = 0; i < UploadScheduler.UPLOAD_COUNT; i++) {
            client.trackEvent("e" + i, null);
        }
        assertEquals(UploadScheduler.UPLOAD_COUNT, events(awaitEvents(UploadScheduler.UPLOAD_COUNT, 5000)).size());
    }

    @Test
    public void fewEventsWaitForTheUploadInterval() throws Exception {
        IDataAnalysisClient client = registeredClient("app-time", "key-time");
        client.trackEvent("tick", null);
        waitForWorker();
        // A single event must not start an upload, so nothing may arrive within 300 ms.
        assertNull(server.awaitWmda(300));

        // idleFor moves the scheduler looper's clock forward by UPLOAD_INTERVAL, so the timed
        // upload runs without real waiting.
        shadowOf(schedulerHandler().getLooper()).idleFor(Duration.ofMillis(UploadScheduler.UPLOAD_INTERVAL));
        assertEquals("tick", events(awaitEvents(1, 5000)).get(0).id);
    }

    @Test
    public void aFailedUploadKeepsTheEventsForTheNextOne() throws Exception {
        IDataAnalysisClient client = registeredClient("app-fail", "key-fail");
        // The next report request fails once; the event has to stay stored so that the second
        // signal can still send it.
        server.failNext("/analysis/report", 1);
        client.trackEvent("kept", null);
        waitForWorker();
        DataAnalysisApi.sendUploadSignal();
        // The failed report is not recorded as an upload, so nothing arrives after the first
        // signal.
        assertNull(server.awaitWmda(500));

        DataAnalysisApi.sendUploadSignal();
        assertEquals("kept", events(awaitEvents(1, 5000)).get(0).id);
    }

    @Test
    public void theBaseInfoKeepsItsUuidAcrossInits() {
        BaseInfoManager.getInstance().init(app);
        BaseInfoManager.getInstance().setUuid("uuid-1");
        // A second init must not replace the UUID set after the first one.
        BaseInfoManager.getInstance().init(app);
        assertEquals("uuid-1", BaseInfoManager.getInstance().getUuid());
    }
}
