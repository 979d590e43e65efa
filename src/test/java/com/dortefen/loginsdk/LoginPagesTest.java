/*
 * Robolectric tests that drive the login SDK's pages end to end against a local PassportServer.
 * Each test starts a flow through a BridgeCall route, LoginClient.launch or a page's own start
 * method. It then takes the started intent, builds that activity from it, clicks its views, and
 * uses waitFor until a callback, the login state or a server record shows the result. setUp gives
 * every test the shared server, a fresh LoginActivity host, a logged-out client and granted
 * privacy. tearDown clears the gateway phone and the injected BioAuth, which some tests set as
 * statics.
 */
package com.dortefen.loginsdk;

import static com.dortefen.loginsdk.LoginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.carrier.onetap.OneTapGateway;
import com.device.biometric.StandInBiometricAuth;
import com.dortefen.college.collegeloginimpl.kit.activities.LoginActivity;
import com.dortefen.jiuyetong.BridgeCall;
import com.dortefen.loginsdk.activity.account.CropImageActivity;
import com.dortefen.loginsdk.activity.account.UserAccountFragmentActivity;
import com.dortefen.loginsdk.activity.account.VerifyCodeActivity;
import com.dortefen.loginsdk.activity.account.gatewaylogin.GatewayLoginActivity;
import com.dortefen.loginsdk.biometric.BiometricCloser;
import com.dortefen.loginsdk.biometric.guide.GuideBiometricActivity;
import com.dortefen.loginsdk.biometric.login.BiometricLoginActivity;
import com.dortefen.loginsdk.common.CommonWebActivity;
import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.datastore.BiometricDataStore;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.profile.PhotoPicker;
import com.dortefen.loginsdk.qr.ui.QRAuthActivity;
import com.dortefen.loginsdk.task.callback.ICallback;
import com.dortefen.loginsdk.thirdapi.ThirdUtils;
import com.dortefen.loginsdk.thirdapi.bioauth.BioAuth;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.wxapi.WXAuthActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.login.PassportServer;

/**
 * Job 3: the SDK's pages (WeChat, one-tap gateway, biometric login and guide, verify code,
 * register, QR confirm, common web page) against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPagesTest {
    /**
     * The shared server from LoginTestSupport; tests read accounts, sent codes and QR states from
     * it to check what the pages did.
     */
    private PassportServer server;
    /**
     * Context for routes and launches; its started intents land in the application's queue, which
     * nextStarted reads.
     */
    private LoginActivity host;

    @Before
    public void setUp() throws Exception {
        server = LoginTestSupport.server();
        host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Logging out and granting privacy before each test means every flow starts at the login
        // step without a privacy prompt; the idle runs what these calls posted.
        LoginClient.logoutAccount();
        LoginClient.setPrivacyGranted(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Both are statics that outlive the test: without this reset, a gateway phone or biometric
        // auth would leak into the tests that follow.
        OneTapGateway.setPhone(null);
        BioAuth.inject(null);
    }

    /** The last activity started so far. */
    private Intent nextStarted() {
        // Drains the application's whole queue of started intents and keeps only the last, or
        // returns null when nothing was started. Later calls therefore see only activities started
        // after this one.
        Intent last = null;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            last = next;
        }
        return last;
    }

    /** Presses the agree button of the protocol dialog when one is up. */
    private static void agreeProtocol() {
        // Tests click an action once to raise the protocol dialog, call this, then click again.
        // When no dialog is showing, this only drains the looper.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View agree = find(dialog.getWindow().getDecorView(), "同意");
            if (agree != null) {
                agree.performClick();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too. The search
        // is depth-first and returns the first exact match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void weChatLoginThroughTheRealOpenSdk() {
        // no WeChat app here: the open SDK says so and the route fails with that
        BridgeCall missing = BridgeCall.call(host, "college://login/useWChat", null);
        // The route does not answer directly: it opens the auth page, whose setup sends the
        // request through the open SDK.
        Intent auth = nextStarted();
        assertEquals(WXAuthActivity.class.getName(), auth.getComponent().getClassName());
        Robolectric.buildActivity(WXAuthActivity.class, auth).setup();
        // Polled rather than read at once because the failure is reported after the auth page
        // runs.
        waitFor(() -> missing.failMessage != null);
        assertTrue(missing.failMessage, missing.failMessage.contains("您尚未安装微信"));

        // WeChat answers the auth request with a code: the passport logs the WeChat user in
        BridgeCall login = BridgeCall.call(host, "college://login/useWChat", null);
        WXAuthActivity page = Robolectric.buildActivity(WXAuthActivity.class, nextStarted()).get();
        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode 0 marks the response as successful; the page passes the code on to the passport.
        resp.errCode = 0;
        resp.code = "wx-code-1";
        resp.state = "login";
        page.onResp(resp);
        waitFor(() -> login.success != null);
        // The server keys the account by "weixin_" plus the code, here "weixin_wx-code-1", and the
        // route's success data must carry that account's userId.
        assertEquals(server.account("weixin_wx-code-1").userId, login.success.get("userId"));
    }

    @Test
    public void gatewayLoginPage() {
        // the carrier gives this SIM's number: the login page is the one-tap page
        OneTapGateway.setPhone("13900139000");
        LoginTestSupport.EventRecorder events = new LoginTestSupport.EventRecorder();
        // Subscribed before the route runs so the LoginEvent from this login is captured.
        events.injectIfNeededIn(host);
        BridgeCall login = BridgeCall.call(host, "college://login/loginPage", "{}");
        Intent started = nextStarted();
        assertEquals(GatewayLoginActivity.class.getName(), started.getComponent().getClassName());
        GatewayLoginActivity page = Robolectric.buildActivity(GatewayLoginActivity.class, started).setup().get();
        TextView phone = page.findViewById(R.id.security_phone);
        // The number is shown masked: first three and last four digits of 13900139000 give
        // 139****9000. It is waited for because it comes back asynchronously.
        waitFor(() -> phone.getText().toString().contains("139****9000"));
        page.findViewById(R.id.gateway_login_button).performClick();
        agreeProtocol();
        page.findViewById(R.id.gateway_login_button).performClick();
        waitFor(() -> login.success != null);
        // The first recorded LoginEvent must belong to the account the server made for the gateway
        // number.
        assertEquals(server.account("13900139000").userId, events.logins.get(0).getUserId());
        // A finished login closes the one-tap page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void verifyCodePageAndPhoneRegistration() {
        // register: the page asks for a code, then registers the phone with a password
        LoginClient.launch(host, 2);
        UserAccountFragmentActivity register = Robolectric.buildActivity(UserAccountFragmentActivity.class, nextStarted()).setup().get();
        ((TextView) register.findViewById(R.id.edt_phone)).setText("13500135000");
        // First click raises the protocol dialog; after agreeing, the second click sends the code
        // request.
        register.findViewById(R.id.btn_sms_code).performClick();
        agreeProtocol();
        TextView sendCode = register.findViewById(R.id.btn_sms_code);
        sendCode.performClick();
        // the page registers with the token of the code's answer: wait for the page, not the server
        waitFor(() -> sendCode.getText().toString().endsWith("秒后重发"));
        ((TextView) register.findViewById(R.id.edt_sms_code)).setText(server.lastCode("13500135000"));
        ((TextView) register.findViewById(R.id.edt_password)).setText("abc12345");
        register.findViewById(R.id.btn_register).performClick();
        waitFor(LoginClient::isLogin);
        // The stored password shows the registration went through with what was typed.
        assertEquals("abc12345", server.account("13500135000").password);
        // Logs out so that the verify-code half below has to log in again.
        LoginClient.logoutAccount();

        // the verify-code page logs in as soon as the whole code is typed
        BridgeCall code = BridgeCall.call(host, "college://login/fetchVerificationCode", "{\"phoneNo\":\"13500135000\"}");
        // Waited on so the fetch has finished before the page opens with
        // LoginGlobalInfo.smsTokenCode.
        waitFor(() -> code.success != null);
        VerifyCodeActivity.start(host, "13500135000", 0,
                com.dortefen.college.collegeloginimpl.lib.config.LoginGlobalInfo.smsTokenCode, "", 10, false, 6,
                new Request.Builder().setOperate(21).create());
        VerifyCodeActivity page = Robolectric.buildActivity(VerifyCodeActivity.class, nextStarted()).setup().get();
        ((TextView) page.findViewById(R.id.verifyInput)).setText(server.lastCode("13500135000"));
        // No button is clicked: typing the whole code into verifyInput is what starts the login.
        waitFor(LoginClient::isLogin);
        assertEquals(server.account("13500135000").userId, LoginClient.getUserID());
    }

    @Test
    public void registerCodeButtonWaitsForTheCountdown() {
        LoginClient.launch(host, 2);
        UserAccountFragmentActivity register = Robolectric.buildActivity(UserAccountFragmentActivity.class, nextStarted()).setup().get();
        ((TextView) register.findViewById(R.id.edt_phone)).setText("13500135001");
        TextView sendCode = register.findViewById(R.id.btn_sms_code);
        sendCode.performClick();
        agreeProtocol();
        sendCode.performClick();
        // Button text ending in 秒后重发 means the code was sent and the countdown is running.
        waitFor(() -> sendCode.getText().toString().endsWith("秒后重发"));
        // the code is sent: no new request until the countdown ends
        assertFalse(sendCode.isEnabled());
    }

    @Test
    public void biometricCloseTellsTheCallerOfANetworkError() {
        // A stored biometric record for uid 20001 gives the closer a token to send with the close
        // request.
        UserBiometricBean record = new UserBiometricBean();
        record.setUid("20001");
        record.setFingerSceneId(1);
        record.setBiometricToken("bio-token-1");
        BiometricDataStore.getInstance().insert(record);
        // nothing listens there: the close request fails
        LoginSetting.passportUrl = "http://127.0.0.1:1/";
        // One-element array so the anonymous callback can hand the error back to the test thread.
        final Throwable[] error = new Throwable[1];
        new BiometricCloser().closeBiometric(1, 1, "20001", null, new ICallback<PassportCommonBean>() {
            @Override
            public void call(PassportCommonBean data) {
            }

            @Override
            public void error(Throwable e) {
                error[0] = e;
            }
        });
        // Passes once error() is called; if it never is, waitFor throws after 15 seconds.
        waitFor(() -> error[0] != null);
    }

    @Test
    public void biometricGuideThenBiometricLogin() {
        // Injected so the guide and the login page have a biometric auth to use; tearDown removes
        // it.
        BioAuth.inject(new StandInBiometricAuth());
        BridgeCall login = BridgeCall.call(host, "college://login/loginWithPwd", "{\"account\":\"13800138000\",\"password\":\"pass1234\"}");
        // the guide comes first: open fingerprint login, then the login is handed on
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the first non-null result, because the guide
        // starts only after the password login answers.
        waitFor(() -> (started[0] = nextStarted()) != null);
        Intent guide = started[0];
        assertEquals(GuideBiometricActivity.class.getName(), guide.getComponent().getClassName());
        GuideBiometricActivity guidePage = Robolectric.buildActivity(GuideBiometricActivity.class, guide).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The guide's dialog button turns on fingerprint login; only after that is the login
        // reported to the caller.
        dialog.findViewById(R.id.biometric_btn).performClick();
        waitFor(() -> login.success != null);
        // A stored biometric token shows the guide enrolled the account on the server.
        assertNotNull(server.account("13800138000").biometricToken);

        LoginClient.logoutAccount();
        // Mode 44 opens BiometricLoginActivity, which reads the saved account.
        LoginClient.launch(host, 44);
        BiometricLoginActivity page = Robolectric.buildActivity(BiometricLoginActivity.class, nextStarted()).setup().get();
        assertEquals("13800138000", ((TextView) page.findViewById(R.id.user_account)).getText().toString());
        page.findViewById(R.id.biometric_login_button).performClick();
        agreeProtocol();
        // The same click, agree, click sequence as the other login buttons.
        page.findViewById(R.id.biometric_login_button).performClick();
        waitFor(LoginClient::isLogin);
        assertEquals("10001", LoginClient.getUserID());
    }

    @Test
    public void qrLoginConfirmAndCommonWebPage() {
        BridgeCall login = BridgeCall.call(host, "college://login/loginWithPwd", "{\"account\":\"13800138000\",\"password\":\"pass1234\"}");
        // Waits for either outcome; the test does not check which one it was.
        waitFor(() -> login.success != null || login.failMessage != null);
        String param = server.newQrParam();
        // MIN_VALUE marks "no result yet", since the callback's code could be any other number, 0
        // included.
        final int[] result = {Integer.MIN_VALUE};
        assertTrue(LoginClient.isSupportProtocol("psdk://passport/challenge/scan?param=" + param));
        // The subject parameter is passed through; the confirm page is started from the protocol
        // handler.
        LoginClient.handleProtocol("psdk://passport/challenge/scan?param=" + param + "&subject=网页登录", (code, msg) -> result[0] = code);
        QRAuthActivity qr = Robolectric.buildActivity(QRAuthActivity.class, nextStarted()).setup().get();
        View confirm = find(qr.getWindow().getDecorView(), "确认登录");
        // The confirm button is enabled only once the page is ready, so it is polled before
        // clicking.
        waitFor(confirm::isEnabled);
        confirm.performClick();
        waitFor(() -> result[0] != Integer.MIN_VALUE);
        assertEquals(0, result[0]);
        // The server's record of the QR param shows the confirmation reached it.
        assertEquals("confirmed:10001", server.qrState(param));

        String url = server.url() + "sec/unsubscribe/app/ui";
        CommonWebActivity.start(host, url);
        Activity web = Robolectric.buildActivity(CommonWebActivity.class, nextStarted()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.webkit.WebView webView = web.findViewById(R.id.loginsdk_webview);
        // The web view must load exactly the URL that was passed to start.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void qrConfirmAfterRotationReachesTheCaller() {
        BridgeCall login = BridgeCall.call(host, "college://login/loginWithPwd", "{\"account\":\"13800138000\",\"password\":\"pass1234\"}");
        waitFor(() -> login.success != null || login.failMessage != null);
        String param = server.newQrParam();
        final int[] result = {Integer.MIN_VALUE};
        LoginClient.handleProtocol("psdk://passport/challenge/scan?param=" + param, (code, msg) -> result[0] = code);
        // recreate() rebuilds the page as after a rotation; the confirm still has to reach the
        // callback given before it.
        QRAuthActivity qr = Robolectric.buildActivity(QRAuthActivity.class, nextStarted()).setup().recreate().get();
        View confirm = find(qr.getWindow().getDecorView(), "确认登录");
        waitFor(confirm::isEnabled);
        confirm.performClick();
        waitFor(() -> result[0] != Integer.MIN_VALUE);
        assertEquals(0, result[0]);
    }

    @Test
    public void photoPickerDialogTakesTheCameraWhenChosen() {
        PhotoPicker.startPickActivity(false, 400, PhotoPicker.CHECK_TYPE_NONE, uri -> { });
        Activity pick = Robolectric.buildActivity(PhotoPicker.PickActivity.class, nextStarted()).setup().get();
        // Choosing the camera option asks for a permission instead of starting the camera at once.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照").performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(pick).getLastRequestedPermission();
        // A fresh int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so each
        // asked permission is granted.
        pick.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The extra key is spelled as the crop page reads it; a camera choice must arrive as
        // CHECK_TYPE_CAMERA.
        assertEquals(PhotoPicker.CHECK_TYPE_CAMERA, crop.getIntExtra("soucceType", -1));
    }

    @Test
    public void cropPageGivesTheCameraAContentUri() {
        Intent intent = new Intent(host, CropImageActivity.class).putExtra("soucceType", PhotoPicker.CHECK_TYPE_CAMERA);
        CropImageActivity page = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        Intent camera = shadowOf(page).getNextStartedActivity();
        // The camera gets a content URI as its output target, not a file URI.
        assertEquals("content", ((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getScheme());
    }

    @Test
    public void cropPageRecreatedUnderTheGalleryOpensNoSecondOne() {
        Intent intent = new Intent(host, CropImageActivity.class).putExtra("soucceType", PhotoPicker.CHECK_TYPE_GALLERY);
        org.robolectric.android.controller.ActivityController<CropImageActivity> page = Robolectric.buildActivity(CropImageActivity.class, intent).setup();
        // The first creation opens the gallery once.
        assertNotNull(shadowOf(page.get()).getNextStartedActivity());
        // After recreate no new intent is queued, so the page does not open the gallery a second
        // time.
        assertEquals(null, shadowOf(page.recreate().get()).getNextStartedActivity());
    }

    @Test
    public void accountAccessBindStatusLeavesTheWeiboFlag() {
        UserInfoStore.setBindSina(true);
        ThirdUtils.saveThirdBindStatus("accountAccess", false);
        // Saving the accountAccess status must not clear the separate Sina bind flag.
        assertTrue(UserInfoStore.isBindSina());
    }
}
