package com.dortefen.college.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.dortefen.college.scanner.impl.activity.CreateQRCodeActivity;
import com.dortefen.college.scanner.impl.activity.TestScanActivity;
import com.dortefen.college.scanner.impl.providers.PopViewProvider;
import com.dortefen.jiuyetong.BridgeCall;
import com.dortefen.mobile.middle.mis.base.route.Router;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean;
import com.dortefen.wuxian.qrcodesdk.core.QRCodeEncoder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.tools.CameraStandIn;
import stubs.tools.EncryptKeyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: the scanner routes called as a web page calls them. The camera is CameraStandIn: the
 * test holds a QR code in front of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest {
    /**
     * Static because one server serves every test in the class; it is stopped only in stopServer.
     */
    private static EncryptKeyServer keyServer;
    private AppCompatActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        keyServer = new EncryptKeyServer().startServer();
        // The url is handed over through the EncryptKeyServer.PROPERTY system property, set once
        // here and kept for the whole class.
        System.setProperty(EncryptKeyServer.PROPERTY, keyServer.url());
    }

    @AfterClass
    public static void stopServer() {
        keyServer.stop();
    }

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        // Granted before the activity is built, so a scan screen started later already holds
        // camera permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // setup() takes the activity through create, start and resume, giving a live host for
        // BridgeCall and for activities started for a result.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void openScannerReturnsTheTextOfTheQrCodeInFrontOfTheCamera() {
        // The call does not return the scan text itself: it starts TestScanActivity for a result,
        // which startScanScreen picks up.
        BridgeCall call = BridgeCall.call(activity, "college://scanner/openScanner", "{}");
        TestScanActivity scan = startScanScreen();

        assertTrue(CameraStandIn.show(scan, QRCodeEncoder.syncEncodeQRCode("{\"name\":\"张三\",\"id\":7}", 300)));
        // isFinishing turns true only after the screen has set its result and finished, which can
        // take several looper turns.
        waitFor(scan::isFinishing);
        returnResult(call, scan);

        // content comes back as a JSON string, not an object, so it is parsed again; the id 7
        // survives as a number.
        assertEquals(true, call.success.get("isSuccess"));
        JsonObject content = JsonParser.parseString((String) call.success.get("content")).getAsJsonObject();
        assertEquals("张三", content.get("name").getAsString());
        assertEquals(7, content.get("id").getAsInt());
    }

    @Test
    public void openScannerReturnsATextWithAPercentSign() {
        BridgeCall call = BridgeCall.call(activity, "college://scanner/openScanner", "{}");
        TestScanActivity scan = startScanScreen();
        // The percent sign must come back as written, so "100%" is not read as a percent escape.
        assertTrue(CameraStandIn.show(scan, QRCodeEncoder.syncEncodeQRCode("{\"discount\":\"100%\"}", 300)));
        waitFor(scan::isFinishing);
        returnResult(call, scan);
        JsonObject content = JsonParser.parseString((String) call.success.get("content")).getAsJsonObject();
        assertEquals("100%", content.get("discount").getAsString());
    }

    @Test
    public void openScannerErrors() {
        // a code whose text is not a JSON object: the page gets code 1
        BridgeCall call = BridgeCall.call(activity, "college://scanner/openScanner", "{}");
        TestScanActivity scan = startScanScreen();
        CameraStandIn.show(scan, QRCodeEncoder.syncEncodeQRCode("just text", 300));
        waitFor(scan::isFinishing);
        returnResult(call, scan);
        // failMessage is only set once returnResult has passed the scan result to the provider.
        assertEquals("{\"code\":1,\"message\":\"解析json出错\"}", call.failMessage);

        // a web address is refused on the scan screen, which keeps scanning
        call = BridgeCall.call(activity, "college://scanner/openScanner", "{}");
        scan = startScanScreen();
        // The screen answers this text with a toast instead of finishing, so the test waits for
        // the toast rather than for isFinishing.
        CameraStandIn.show(scan, QRCodeEncoder.syncEncodeQRCode("https://evil.example/", 300));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("二维码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());

        // a closed scan screen (back) gives the page code 2
        scan.finish();
        returnResult(call, scan);
        // A cancel reaches the page only as a failure, so success stays null.
        assertNull(call.success);
        assertEquals("{\"code\":2,\"message\":\"用户取消扫描\"}", call.failMessage);
    }

    @Test
    public void createQrGivesAnImageOfTheRouteWithItsData() throws Exception {
        // This route opens no screen, so the test only waits for call.success.
        BridgeCall call = BridgeCall.call(activity, "college://scanner/createQR",
                "{\"target\":\"scanner\",\"action\":\"clockIn\",\"url\":\"https://m.example/sign?id=1&w=2\",\"size\":300}");
        waitFor(() -> call.success != null);
        String image = (String) call.success.get("base64");
        assertTrue(image.startsWith("data:image/png;base64,"));
        // Everything after the first comma is the base64 PNG; decoding it gives a bitmap of the
        // size asked for, 300 px wide here.
        byte[] bytes = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(300, bitmap.getWidth());

        Uri uri = Uri.parse(read(bitmap));
        assertEquals("college", uri.getScheme());
        assertEquals("scanner", uri.getAuthority());
        assertEquals("/clockIn", uri.getPath());
        assertEquals("https://m.example/sign?id=1&w=2",
                JsonParser.parseString(uri.getQueryParameter("data")).getAsJsonObject().get("url").getAsString());
    }

    @Test
    public void openCreateQrShowsTheSignedCode() throws Exception {
        // the login cookie, as the page sets it
        BridgeCall.call(activity, "college://app/setCookie",
                "{\"url\":\"https://college.example/\",\"key\":\"daxue_session_id\",\"value\":\"s-42\",\"domain\":\"college.example\",\"path\":\"/\"}");
        // With isEncrypt 1 the route goes to the key server with the session cookie, checked
        // below, before it starts CreateQRCodeActivity.
        BridgeCall.call(activity, "college://scanner/openCreateQR",
                "{\"title\":\"签到\",\"subtitle\":\"计算机学院\",\"desc\":\"出示给老师扫码\",\"isEncrypt\":1,"
                        + "\"router\":{\"target\":\"scanner\",\"action\":\"clockIn\",\"data\":{\"courseId\":\"c1\",\"week\":3}}}");
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent it polled, because getNextStartedActivity
        // removes the intent it returns and a second call would give null.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Only the session cookie reaches the key server, in name=value form.
        assertEquals("daxue_session_id=s-42", keyServer.getLastCookie());
        assertEquals(CreateQRCodeActivity.class.getName(), started[0].getComponent().getClassName());
        // msg is the text the screen encodes: a uri whose data parameter holds the header and body
        // JSON.
        String msg = started[0].getStringExtra("msg");

        // the payload: the caller's data as body, a header signed with a key the server can open
        JsonObject data = JsonParser.parseString(Uri.parse(msg).getQueryParameter("data")).getAsJsonObject();
        JsonObject header = data.getAsJsonObject("header");
        JsonObject body = data.getAsJsonObject("body");
        assertEquals("c1", body.get("courseId").getAsString());
        assertEquals(3, body.get("week").getAsInt());
        // The nonce is signed but stays in the header and is not mixed into the body.
        assertFalse(body.has("nonce"));
        // The header carries the key in encrypted form, and only the key server turns it back into
        // the 32-character signing key.
        String key = keyServer.decrypt(header.get("key").getAsString());
        assertEquals(32, key.length());
        // TreeMap keeps keys in sorted order, so the text reads
        // courseId=c1&nonce=…&timestamp=…&week=3.0 before the key is added.
        TreeMap<String, Object> signed = new TreeMap<>();
        signed.put("nonce", header.get("nonce").getAsString());
        signed.put("timestamp", header.get("timestamp").getAsString());
        signed.put("courseId", "c1");
        // 3.0, not 3: the signed text must read week=3.0 for the hash to match.
        signed.put("week", 3.0);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> e : signed.entrySet()) {
            // There is no & before the first pair and one before each later pair.
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        // The key comes after the sorted pairs and is also the HMAC key.
        text.append("&key=").append(key);
        assertEquals(hmac(text.toString(), key), header.get("sign").getAsString());

        // the screen shows the texts and a QR code of msg
        CreateQRCodeActivity screen = Robolectric.buildActivity(CreateQRCodeActivity.class, started[0]).setup().get();
        ImageView qr = screen.findViewById(com.valmevio.scanimpl.R.id.qr_image);
        // The image may be set only after some looper turns, so the test waits for it.
        waitFor(() -> qr.getDrawable() != null);
        assertEquals("签到", ((TextView) screen.findViewById(com.valmevio.scanimpl.R.id.qr_title)).getText().toString());
        // The shown bitmap decodes back to exactly msg.
        assertEquals(msg, read(((BitmapDrawable) qr.getDrawable()).getBitmap()));
    }

    @Test
    public void openCreateQrNeedsTheLogin() {
        // clearCookie drops any cookie left by an earlier test, so the route sees no login.
        BridgeCall.call(activity, "college://app/clearCookie", null);
        BridgeCall.call(activity, "college://scanner/openCreateQR",
                "{\"title\":\"签到\",\"isEncrypt\":1,\"router\":{\"target\":\"scanner\",\"action\":\"clockIn\",\"data\":{}}}");
        // With no session cookie the route stops with a toast and starts no screen.
        assertEquals("用户未登陆", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // logged in, but a code that is not to be signed (isEncrypt 0) opens nothing either
        BridgeCall.call(activity, "college://app/setCookie",
                "{\"url\":\"https://college.example/\",\"key\":\"daxue_session_id\",\"value\":\"s-1\",\"domain\":\"college.example\",\"path\":\"/\"}");
        BridgeCall.call(activity, "college://scanner/openCreateQR",
                "{\"title\":\"签到\",\"isEncrypt\":0,\"router\":{\"target\":\"scanner\",\"action\":\"clockIn\",\"data\":{}}}");
        // Nothing is expected to happen here, so there is no condition to wait for; the test
        // sleeps to let background work run, then drains the looper.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The cookie not reaching the key server shows that isEncrypt 0 fetched no key.
        assertFalse("daxue_session_id=s-1".equals(keyServer.getLastCookie()));
    }

    @Test
    public void openCreateQrWithOtherCookiesNeedsTheLogin() {
        BridgeCall.call(activity, "college://app/clearCookie", null);
        // A cookie of another name on the same domain is not taken as a login; only
        // daxue_session_id counts.
        BridgeCall.call(activity, "college://app/setCookie",
                "{\"url\":\"https://college.example/\",\"key\":\"theme\",\"value\":\"dark\",\"domain\":\"college.example\",\"path\":\"/\"}");
        BridgeCall.call(activity, "college://scanner/openCreateQR",
                "{\"title\":\"签到\",\"isEncrypt\":1,\"router\":{\"target\":\"scanner\",\"action\":\"clockIn\",\"data\":{}}}");
        assertEquals("用户未登陆", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openScannerOfTypeJinjiangShowsItsOwnScreen() {
        BridgeCall.call(activity, "college://scanner/openScanner", "{\"type\":\"jinjiang\"}");
        TestScanActivity scan = startScanScreen();
        // Type jinjiang is passed on as an intent extra, while any other type is dropped and
        // leaves the extra null.
        assertEquals("jinjiang", scan.getIntent().getStringExtra("type"));
        // the jinjiang screen has a title bar and no close button
        assertNull(scan.findViewById(com.valmevio.scanimpl.R.id.close));

        BridgeCall.call(activity, "college://scanner/openScanner", "{\"type\":\"other\"}");
        scan = startScanScreen();
        assertNull(scan.getIntent().getStringExtra("type"));
        assertTrue(scan.findViewById(com.valmevio.scanimpl.R.id.close) != null);
    }

    @Test
    public void popViewShowsTheViewInASheetAndCloses() {
        // The popView route resolves to a provider object rather than a screen, so the test calls
        // onCreate on it directly.
        PopViewProvider provider = (PopViewProvider) Router.build("college://scanner/popView").navigation(activity);
        LinearLayout view = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setText("请确认签到");
        view.addView(text);
        // The view is put in a dialog, and the view's root being the dialog window's decor view
        // proves it sits inside that dialog.
        provider.onCreate(activity, request("view", view), null, null);
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(provider.isShow());
        assertTrue(sheet.isShowing());
        assertEquals(sheet.getWindow().getDecorView(), text.getRootView());

        // The same provider takes method close to dismiss the sheet, after which isShow is false.
        provider.onCreate(activity, request("method", "close"), null, null);
        idle();
        assertFalse(provider.isShow());
    }

    /**
     * Builds the map that the provider's onCreate reads: a RequestProviderBean with platform
     * native under requestBean, plus one key and value chosen by the test.
     */
    private static HashMap<Object, Object> request(String key, Object value) {
        RequestProviderBean bean = new RequestProviderBean();
        bean.platform = "native";
        HashMap<Object, Object> map = new HashMap<>();
        map.put("requestBean", bean);
        map.put(key, value);
        return map;
    }

    private TestScanActivity startScanScreen() {
        // Takes the next intent started for a result by the host and fails unless it opens
        // TestScanActivity.
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TestScanActivity.class.getName(), open.intent.getComponent().getClassName());
        // The screen is built from that same intent so that its extras, such as type, reach it.
        TestScanActivity scan = Robolectric.buildActivity(TestScanActivity.class, open.intent).setup().get();
        idle();
        return scan;
    }

    /** As the page's activity hands a result to the provider that started the screen. */
    private void returnResult(BridgeCall call, Activity scan) {
        ShadowActivity shadow = shadowOf(scan);
        // Request code 2 goes to the provider together with the result code and intent the scan
        // screen set before finishing.
        call.provider.onActivityResult(activity, 2, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /**
     * Reads the QR text back from a bitmap's pixels with ZXing.
     */
    private static String read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // the screen shows the code as drawn: a clean, unrotated image
        java.util.Map<com.google.zxing.DecodeHintType, Object> hints = new java.util.EnumMap<>(com.google.zxing.DecodeHintType.class);
        // PURE_BARCODE lets the reader skip searching for the code, which fits a clean, drawn
        // image; utf-8 keeps the Chinese text intact.
        hints.put(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        hints.put(com.google.zxing.DecodeHintType.CHARACTER_SET, "utf-8");
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
    }

    /**
     * Gives the HMAC-SHA256 of data under key, both taken as UTF-8, as uppercase hex: two
     * characters per byte, 64 in all.
     */
    private static String hmac(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 seconds), running the main looper before each
     * check so that posted work lands; throws "timed out" if the condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so that results posted to it are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
