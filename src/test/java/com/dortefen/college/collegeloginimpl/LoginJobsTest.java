/*
 * Calls the login module's routes the way a web page does, through BridgeCall, and checks the
 * answers and the login and logout events the recorder captured. Each test starts from a newly
 * built LoginActivity, logged out and with an empty SMS token code. Activities that the routes
 * start are read back from Robolectric's queue of started intents. Where a screen must be used, it
 * is built from that intent and driven by hand. Most routes answer asynchronously, so call() polls
 * until either a success map or a fail message is set.
 */
package com.dortefen.college.collegeloginimpl;

import static com.dortefen.loginsdk.LoginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dortefen.college.collegeloginapi.interfaces.ILoginStatusService;
import com.dortefen.college.collegeloginimpl.kit.activities.LoginActivity;
import com.dortefen.college.collegeloginimpl.lib.config.LoginGlobalInfo;
import com.dortefen.jiuyetong.BridgeCall;
import com.dortefen.loginsdk.LoginTestSupport;
import com.dortefen.loginsdk.activity.account.UserAccountFragmentActivity;
import com.dortefen.loginsdk.activity.account.UserCommonWebActivity;
import com.dortefen.loginsdk.activity.account.VerifyCodeActivity;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.webview.LoginWebView;
import com.dortefen.mobile.middle.mis.base.route.Router;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.login.PassportServer;

/**
 * The login module's routes as a web page calls them, against the passport stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private PassportServer server;
    private LoginActivity activity;
    private LoginTestSupport.EventRecorder events;

    @Before
    public void setUp() throws Exception {
        server = LoginTestSupport.server();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        events = new LoginTestSupport.EventRecorder();
        events.injectIfNeededIn(activity);
        // Logging out and clearing the SMS token here keeps a session or code left by an earlier
        // test from changing this one.
        LoginClient.logoutAccount();
        LoginGlobalInfo.smsTokenCode = "";
    }

    /**
     * Takes the next intent the app started; each read consumes it, and null means nothing was
     * started since the last read.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Blocks until the bridge call has either outcome, so the caller can read success or
     * failMessage directly.
     */
    private BridgeCall call(String route, String params) {
        final BridgeCall call = BridgeCall.call(activity, route, params);
        waitFor(() -> call.success != null || call.failMessage != null);
        return call;
    }

    /** Job 1: the login page opens; password and SMS login log in, post LoginEvent, and show the server's refusal. */
    @Test
    public void loginPageAndPasswordAndSmsLogin() {
        activity.findViewById(R.id.login_btn_login).performClick();
        Intent page = nextStarted();
        assertEquals(UserAccountFragmentActivity.class.getName(), page.getComponent().getClassName());
        // Uses BridgeCall directly instead of call(): this route is only checked for the screen it
        // starts, and its answer is not awaited here.
        BridgeCall.call(activity, "college://login/loginPage", "{}");
        assertEquals(UserAccountFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());

        BridgeCall wrong = call("college://login/loginWithPwd", "{\"account\":\"13800138000\",\"password\":\"wrong99\"}");
        assertTrue(wrong.failMessage, wrong.failMessage.contains("密码错误，请重新输入"));
        BridgeCall right = call("college://login/loginWithPwd", "{\"account\":\"13800138000\",\"password\":\"pass1234\"}");
        // A correct password answers user id 10001 and posts the first LoginEvent, at index 0.
        assertEquals("10001", right.success.get(LoginGlobalInfo.userIdKey));
        assertEquals("10001", events.logins.get(0).getUserId());

        BridgeCall code = call("college://login/fetchVerificationCode", "{\"phoneNo\":\"13900139000\"}");
        assertNotNull(code.success);
        String sms = server.lastCode("13900139000");
        // The wrong code must differ from the real one: if the server sent 111111, the test uses
        // 222222, otherwise it uses 111111.
        String bad = sms.equals("111111") ? "222222" : "111111";
        BridgeCall badCode = call("college://login/loginWithVerificationCode",
                "{\"phoneNo\":\"13900139000\",\"verificationCode\":\"" + bad + "\"}");
        assertTrue(badCode.failMessage, badCode.failMessage.contains("验证码错误，请重新输入"));
        BridgeCall login = call("college://login/loginWithVerificationCode",
                "{\"phoneNo\":\"13900139000\",\"verificationCode\":\"" + sms + "\"}");
        String userId = (String) login.success.get(LoginGlobalInfo.userIdKey);
        assertEquals(server.account("13900139000").userId, userId);
        // The SMS login is the second event posted, so it sits at index 1.
        assertEquals(userId, events.logins.get(1).getUserId());
        // After a successful SMS login, the stored token code is empty again.
        assertEquals("", LoginGlobalInfo.smsTokenCode);
    }

    /** Job 1: a login on the verify-code page of the login page answers the caller and posts LoginEvent. */
    @Test
    public void loginPageVerifyCodeLoginAnswersTheCaller() {
        // The page call is not awaited yet; it is answered only after the login on the verify page
        // below.
        BridgeCall page = BridgeCall.call(activity, "college://login/loginPage", "{}");
        // The page is built from the intent the route started, so it gets the same extras the
        // route put there.
        UserAccountFragmentActivity login = Robolectric.buildActivity(UserAccountFragmentActivity.class, nextStarted()).setup().get();
        ((TextView) login.findViewById(com.dortefen.loginsdk.R.id.edt_phone)).setText("13600136000");
        login.findViewById(com.dortefen.loginsdk.R.id.btn_sms_code).performClick();
        final Intent[] started = new Intent[1];
        // Polls the queue of started intents and keeps the first one seen; the verify page appears
        // only after the code request is answered.
        waitFor(() -> (started[0] = nextStarted()) != null);
        assertEquals(VerifyCodeActivity.class.getName(), started[0].getComponent().getClassName());
        VerifyCodeActivity verify = Robolectric.buildActivity(VerifyCodeActivity.class, started[0]).setup().get();
        ((TextView) verify.findViewById(com.dortefen.loginsdk.R.id.verifyInput)).setText(server.lastCode("13600136000"));
        waitFor(() -> page.success != null || page.failMessage != null);
        String userId = server.account("13600136000").userId;
        assertEquals(userId, page.success.get(LoginGlobalInfo.userIdKey));
        assertEquals(userId, events.logins.get(0).getUserId());
    }

    /** Job 2: status routes report the user; logout logs out; offAccount deletes the account. */
    @Test
    public void statusLogoutAndAccountDeletion() {
        call("college://login/loginWithPwd", "{\"account\":\"13800138000\",\"password\":\"pass1234\"}");
        assertEquals(true, call("college://login/isLogin", "{}").success.get("isLogin"));
        // The status service is resolved through the router and must agree with the isLogin route.
        ILoginStatusService status = (ILoginStatusService) Router.build("college://login/loginStatus").navigation(activity);
        assertTrue(status.isLogin());
        // Polls instead of asserting at once, so the phone number may appear some time after the
        // login has returned.
        waitFor(() -> "13800138000".equals(LoginClient.getUserPhone()));
        BridgeCall data = call("college://login/loginData", "{}");
        assertEquals("10001", data.success.get("userId"));
        assertEquals("13800138000", data.success.get("phone"));
        assertTrue(((String) data.success.get("ppu")).startsWith("PPU."));

        BridgeCall logout = call("college://login/logout", "{}");
        // Logout answers its code as the string "0", while offAccount later answers the integer 0.
        assertEquals("0", logout.success.get("code"));
        assertEquals(1, events.logouts.size());
        assertFalse(status.isLogin());
        assertEquals(false, call("college://login/isLogin", "{}").success.get("isLogin"));
        // loginData fails once nobody is logged in.
        assertNotNull(call("college://login/loginData", "{}").failMessage);

        // a new phone account, then the cancel page of offAccount deletes it
        call("college://login/fetchVerificationCode", "{\"phoneNo\":\"13700137000\"}");
        call("college://login/loginWithVerificationCode",
                "{\"phoneNo\":\"13700137000\",\"verificationCode\":\"" + server.lastCode("13700137000") + "\"}");
        assertNotNull(server.account("13700137000"));
        // Discards any intent still queued from the login above, so the next read returns the page
        // that offAccount starts.
        nextStarted();
        // The offAccount call stays pending while the cancel page runs.
        final BridgeCall off = BridgeCall.call(activity, "college://login/offAccount", "{}");
        Intent cancelPage = nextStarted();
        assertEquals(UserCommonWebActivity.class.getName(), cancelPage.getComponent().getClassName());
        UserCommonWebActivity web = Robolectric.buildActivity(UserCommonWebActivity.class, cancelPage).setup().get();
        LoginWebView webView = web.findViewById(com.dortefen.loginsdk.R.id.loginsdk_webview);
        // what the cancel page does: the delete request through the bridge, then offAccount
        webView.getProtocolHandler().handleJsPromptHybridRequest("{\"reqFunction\":\"hybridRequest\",\"jsCallback\":\"done\","
                + "\"reqParams\":{\"url\":\"" + server.url() + "sec/demo/unsubscribe/app/do\",\"method\":\"post\"}}");
        waitFor(() -> server.account("13700137000") == null);
        webView.getProtocolHandler().handleJsPromptHybridRequest("{\"reqFunction\":\"offAccount\",\"reqParams\":{\"isSuccess\":true,\"scene\":0}}");
        waitFor(() -> off.success != null);
        assertEquals(0, off.success.get("code"));
        assertFalse(LoginClient.isLogin());
        // offAccount logs out a second time, so the recorder now counts two logouts.
        assertEquals(2, events.logouts.size());
        assertNull(server.account("13700137000"));
    }
}
