/*
 * Calls the upload routes as a native or web page does and checks the answers against a local
 * upload server that serves tokens and stores slices. One server runs for the whole class, and its
 * URL is published as a system property. setUp resets the token status and slice delay each test
 * may change. Native calls go through Call, which opens the route's FakeActivityDelegate and
 * records success, failure and every progress report. Web-style calls go through BridgeCall.
 * Because answers arrive on other threads and on the main looper, waitFor idles the looper between
 * polls until a condition holds or about ten seconds pass.
 */
package com.dortefen.college.fileuploadimpl;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.dortefen.college.fileuploadimpl.lib.model.MultiTaskResponse;
import com.dortefen.college.fileuploadimpl.lib.model.RequestData;
import com.dortefen.college.fileuploadimpl.lib.responsityimpl.MultiUploadFileImpl;
import com.dortefen.college.fileuploadimpl.lib.service.AbsTaskCallback;
import com.dortefen.jiuyetong.BridgeCall;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.FakeActivityDelegate;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.tools.UploadServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the upload routes called as a web page calls them, against the upload stand-in server
 * (token service and storage).
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Static because it is started once in startServer and shared by every test; setUp resets its
     * per-test settings.
     */
    private static UploadServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new UploadServer().startServer();
        // The server's URL is published under UploadServer.PROPERTY before any test runs.
        System.setProperty(UploadServer.PROPERTY, server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Tests raise the slice delay or set a failing token status on the shared server, so both
        // are reset before each test.
        server.setTokenStatus(200);
        server.setSliceDelay(0);
        // A bare AppCompatActivity is enough as the host the routes navigate from.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void uploadFileReportsProgressAndTheAddress() throws Exception {
        // 150 KB split into 64 KB slices gives three slices: 64/150 shows as 42, 128/150 as 85,
        // and the last slice as 100.
        File file = file("report.pdf", 150 * 1024);
        Call call = Call.start(activity, "college://upload/uploadFile",
                "{\"path\":\"" + file + "\",\"fileName\":\"report.pdf\"}");
        call.waitForAnswer();

        assertEquals(0, call.success.get("code"));
        String address = (String) call.success.get("serverUrl");
        // The returned address must sit under the server's /files/jiuyetong/college/ path, end
        // with the file name, and hold the same bytes.
        assertTrue(address, address.startsWith(server.url() + "/files/jiuyetong/college/") && address.endsWith("report.pdf"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.getFile(storedPath(address)));
        // A plain uploadFile asks for a token with fileType=4.
        assertTrue(server.getLastTokenQuery().contains("fileType=4"));

        // three slices of 64 KB: three progress reports up to 100, all for one task
        assertEquals(Arrays.asList(42, 85, 100), call.percents());
        assertEquals(1, call.progress.get(0).get("code"));
        assertEquals(call.progress.get(0).get("taskId"), call.progress.get(2).get("taskId"));
    }

    @Test
    public void uploadFileExtensionAsksTheTokenForTheBusinessTag() throws Exception {
        File file = file("photo.png", 1000);
        Call call = Call.start(activity, "college://upload/uploadFileExtension",
                "{\"path\":\"" + file + "\",\"fileName\":\"photo.png\",\"fileType\":2,\"businessTag\":9}");
        call.waitForAnswer();

        String address = (String) call.success.get("serverUrl");
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.getFile(storedPath(address)));
        // The token query carries the businessTag 9 as fileType, not the fileType 2 passed in the
        // request.
        assertTrue(server.getLastTokenQuery(), server.getLastTokenQuery().contains("fileType=9"));
        // A 1000-byte file fits in one slice, so there is a single report of 100.
        assertEquals(Arrays.asList(100), call.percents());
    }

    @Test
    public void webUploadFinishesTheCallOnlyWithItsResult() throws Exception {
        // A 100 ms delay per slice keeps the three-slice upload running long enough for progress
        // to arrive before the end.
        server.setSliceDelay(100);
        BridgeCall upload = BridgeCall.call(activity, "college://upload/uploadFile",
                "{\"path\":\"" + file("web.bin", 3 * 64 * 1024) + "\",\"fileName\":\"web.bin\"}");
        // The first signal seen must be a success for call-1 while the call is still open; only
        // after that does the finish for the same id arrive.
        waitFor(() -> upload.successId != null || upload.finishedId != null);
        assertEquals("call-1", upload.successId);
        waitFor(() -> upload.finishedId != null);
        assertEquals("call-1", upload.finishedId);
    }

    @Test
    public void multiUploadReturnsEveryFilesResult() throws Exception {
        File a = file("a.txt", 70 * 1024);
        File b = file("b.txt", 10);
        Call call = Call.start(activity, "college://upload/multiUpload",
                "[{\"path\":\"" + a + "\",\"fileName\":\"a.txt\"},{\"path\":\"" + folder.getRoot() + "/none.txt\",\"fileName\":\"none.txt\"},"
                        + "{\"path\":\"" + b + "\",\"fileName\":\"b.txt\"}]");
        call.waitForAnswer();

        assertEquals(0, call.success.get("code"));
        List<?> results = (List<?>) call.success.get("dataList");
        assertEquals(3, results.size());
        int uploaded = 0;
        // Results are matched by file name, not by position, so the check holds in any order.
        for (Object o : results) {
            MultiTaskResponse result = (MultiTaskResponse) o;
            if (result.getFileName().equals("none.txt")) {
                // The missing file gets code -3 and no address, and the other files still upload.
                assertEquals(-3, result.getCode());
                assertNull(result.getServerUrl());
            } else {
                assertEquals(0, result.getCode());
                File local = result.getFileName().equals("a.txt") ? a : b;
                assertArrayEquals(Files.readAllBytes(local.toPath()), server.getFile(storedPath(result.getServerUrl())));
                uploaded++;
            }
        }
        assertEquals(2, uploaded);
    }

    @Test
    public void twoMultiUploadsAtOnceEachGetTheirOwnResults() throws Exception {
        // With 300 ms per slice, the two-slice first upload is still running when the second
        // starts, so their results could mix if tasks shared state.
        server.setSliceDelay(300);
        File a = file("first.bin", 2 * 64 * 1024);
        File b = file("second.txt", 10);
        Call first = Call.start(activity, "college://upload/multiUpload", "[{\"path\":\"" + a + "\",\"fileName\":\"first.bin\"}]");
        Call second = Call.start(activity, "college://upload/multiUpload", "[{\"path\":\"" + b + "\",\"fileName\":\"second.txt\"}]");
        first.waitForAnswer();
        second.waitForAnswer();

        List<?> firstResults = (List<?>) first.success.get("dataList");
        List<?> secondResults = (List<?>) second.success.get("dataList");
        assertEquals(1, firstResults.size());
        assertEquals("first.bin", ((MultiTaskResponse) firstResults.get(0)).getFileName());
        assertEquals(1, secondResults.size());
        assertEquals("second.txt", ((MultiTaskResponse) secondResults.get(0)).getFileName());
    }

    @Test
    public void multiUploadWithoutAnyFileFails() throws Exception {
        Call call = Call.start(activity, "college://upload/multiUpload",
                "[{\"path\":\"/no/such/file\",\"fileName\":\"x.txt\"}]");
        call.waitForAnswer();
        // The fail message is JSON whose message field is itself JSON text: code -7 overall, and
        // an array of per-file results whose first code is -3.
        String message = JsonParser.parseString(call.failMessage).getAsJsonObject().get("message").getAsString();
        assertEquals(-7, JsonParser.parseString(call.failMessage).getAsJsonObject().get("code").getAsInt());
        assertEquals(-3, JsonParser.parseString(message).getAsJsonArray().get(0).getAsJsonObject().get("code").getAsInt());
    }

    @Test
    public void multiUploadWithTheTokenServerOutOfReachFails() throws Exception {
        List<List<MultiTaskResponse>> failed = new ArrayList<>();
        // Port 1 on localhost is used as an unreachable token address; the implementation is
        // called directly, and every file fails with -1.
        new MultiUploadFileImpl().multiUpload("http://127.0.0.1:1/recruitment/wos/token",
                Arrays.asList(new RequestData(file("c.txt", 10).getPath(), "c.txt")), new AbsTaskCallback() {
                    @Override
                    public void onMultiFail(List<MultiTaskResponse> resultList) {
                        failed.add(resultList);
                    }
                });
        waitFor(() -> !failed.isEmpty());
        assertEquals(-1, failed.get(0).get(0).getCode());
        assertEquals("c.txt", failed.get(0).get(0).getFileName());
    }

    @Test
    public void cancelTaskStopsTheUpload() throws Exception {
        server.setSliceDelay(300);
        // The stored-file count is taken first, so the test can later show the cancelled upload
        // stored nothing.
        int stored = server.fileCount();
        File file = file("big.bin", 5 * 64 * 1024);
        Call upload = Call.start(activity, "college://upload/uploadFile",
                "{\"path\":\"" + file + "\",\"fileName\":\"big.bin\"}");
        // The task id only exists once the first progress report has arrived.
        waitFor(() -> !upload.progress.isEmpty());
        String taskId = (String) upload.progress.get(0).get("taskId");

        // The task id is passed as a JSON string, so it is wrapped in quotes.
        BridgeCall cancel = BridgeCall.call(activity, "college://upload/cancelTask", "\"" + taskId + "\"");
        assertEquals(0, cancel.success.get("code"));
        upload.waitForAnswer();
        assertEquals("{\"code\":-1,\"message\":\"任务被取消\"}", upload.failMessage);
        // The last reported percent stays below 100, which shows the upload stopped partway.
        assertTrue(upload.percents().get(upload.percents().size() - 1) < 100);
        assertEquals(stored, server.fileCount());

        // an ended task cannot be cancelled, an unknown one is not found
        assertEquals("{\"code\":-6,\"message\":\"任务已经完成，不能取消\"}",
                BridgeCall.call(activity, "college://upload/cancelTask", "\"" + taskId + "\"").failMessage);
        // An id that was never issued answers -5, which differs from the -6 for an ended task.
        assertEquals("{\"code\":-5,\"message\":\"未找到该任务\"}",
                BridgeCall.call(activity, "college://upload/cancelTask", "\"no-such-task\"").failMessage);
    }

    @Test
    public void cancelTaskWithoutAnIdCancelsEveryUpload() throws Exception {
        server.setSliceDelay(300);
        Call upload = Call.start(activity, "college://upload/uploadFile",
                "{\"path\":\"" + file("all.bin", 5 * 64 * 1024) + "\",\"fileName\":\"all.bin\"}");
        waitFor(() -> !upload.progress.isEmpty());

        // With null params, every running upload is cancelled and the answer is an empty map.
        BridgeCall cancel = BridgeCall.call(activity, "college://upload/cancelTask", null);
        assertEquals(new HashMap<>(), cancel.success);
        upload.waitForAnswer();
        assertEquals("{\"code\":-1,\"message\":\"任务被取消\"}", upload.failMessage);
    }

    @Test
    public void uploadErrors() throws Exception {
        // no such file
        Call call = Call.start(activity, "college://upload/uploadFile", "{\"path\":\"/no/such/file\",\"fileName\":\"x\"}");
        // No waitForAnswer is needed here: the missing-file error is already set after the single
        // looper idle in Call.start.
        assertEquals("{\"code\":-3,\"message\":\"path指向文件不存在\"}", call.failMessage);

        // the token service fails
        server.setTokenStatus(500);
        call = Call.start(activity, "college://upload/uploadFile", "{\"path\":\"" + file("t.txt", 10) + "\",\"fileName\":\"t.txt\"}");
        call.waitForAnswer();
        assertEquals(-1, JsonParser.parseString(call.failMessage).getAsJsonObject().get("code").getAsInt());
        // The token status is restored before the next case, which needs tokens to be issued.
        server.setTokenStatus(200);

        // the token expires while uploading
        server.setSliceDelay(300);
        call = Call.start(activity, "college://upload/uploadFileExtension",
                "{\"path\":\"" + file("u.bin", 3 * 64 * 1024) + "\",\"fileName\":\"u.bin\",\"businessTag\":1}");
        // A final copy of call is needed because call is reassigned, and the lambda can only
        // capture an effectively final variable.
        Call running = call;
        waitFor(() -> !running.progress.isEmpty());
        // Tokens are expired only after the first progress report, so the failure must happen
        // mid-upload and answer -4.
        server.expireTokens();
        call.waitForAnswer();
        assertEquals("{\"code\":-4,\"message\":\"token过期\"}", call.failMessage);
    }

    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the content repeatable for each size.
        new Random(size).nextBytes(bytes);
        // TemporaryFolder.newFile throws if the name already exists, so each file in a test needs
        // its own name.
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String storedPath(String address) {
        // Strips the leading /files/ from the address path, for example
        // /files/jiuyetong/college/x/report.pdf becomes jiuyetong/college/x/report.pdf, which is
        // the key getFile takes.
        return URI.create(address).getPath().substring("/files/".length());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds in all; each round first idles the main
        // looper so posted callbacks can run before the condition is checked.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** A bridge call from a native page that keeps the progress reports too. */
    static class Call implements IRequestCallBack {
        final List<HashMap<?, ?>> progress = new ArrayList<>();
        HashMap<?, ?> success;
        String failMessage;

        static Call start(Activity activity, String path, String params) {
            Call call = new Call();
            RequestProviderBean bean = new RequestProviderBean();
            // The bean is marked native with a fixed call id, and its params are parsed from the
            // JSON text given.
            bean.platform = "native";
            bean.callId = "upload-1";
            bean.params = JsonParser.parseString(params);
            HashMap<Object, Object> data = new HashMap<>();
            data.put("requestBean", bean);
            ((FakeActivityDelegate) Router.build(path).navigation(activity)).onCreate(activity, data, call, null);
            // A single looper idle lets answers that are posted right away arrive before start
            // returns.
            shadowOf(Looper.getMainLooper()).idle();
            return call;
        }

        void waitForAnswer() throws InterruptedException {
            waitFor(() -> success != null || failMessage != null);
        }

        List<Integer> percents() {
            List<Integer> percents = new ArrayList<>();
            for (HashMap<?, ?> map : progress) {
                // Each progress map is expected to hold an Integer under percent.
                percents.add((Integer) map.get("percent"));
            }
            return percents;
        }

        @Override
        public void onSuccess(String callId, Object presenter, HashMap data) {
            success = data;
        }

        @Override
        public void onProgress(String callId, Object presenter, HashMap data) {
            progress.add(data);
        }

        @Override
        public void onFail(String callId, String status, String message, HashMap data) {
            failMessage = message;
        }
    }
}
