/*
 * Tests IM login and logout on a shared client against an IM server started for each test. The
 * first test logs alice in with her registered token and checks the client state, the cached
 * profile and the server session. It then logs every client out and checks that a login-status
 * listener saw exactly one true then one false. The second test runs the real application and
 * drives login through bridge routes, so the IM user follows whichever account is logged in.
 * Password and verification-code logins each yield their own IM user id and server session.
 */
package com.common.gmacs.core;

import static com.common.gmacs.ImTestSupport.SOURCE;
import static com.common.gmacs.ImTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.common.gmacs.ImTestSupport;
import com.common.gmacs.parse.contact.Contact;
import com.dortefen.jiuyetong.BridgeCall;
import com.dortefen.jiuyetong.JiuyetongApplication;
import com.dortefen.loginsdk.LoginTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.im.ImServer;
import stubs.login.PassportServer;

/**
 * Job 1: IM login after the app login, logout on the app logout, the way WChatIMLogin drives it
 * (ClientManager.loginAsync with the IM token, WChatClient.logoutBatch on logout).
 */
@RunWith(RobolectricTestRunner.class)
public class ImLoginTest {

    private ImServer server;

    @Before
    public void setUp() throws Exception {
        server = ImTestSupport.startServer();
        // The token given here is the one login must present to succeed.
        server.addUser("alice", SOURCE, "Alice", "token-alice");
        ImTestSupport.initClients();
    }

    @After
    public void tearDown() {
        ImTestSupport.logoutAll();
        server.stop();
    }

    @Test
    public void logsInWithTokenAndOutOnLogout() throws Exception {
        final WChatClient client = WChatClient.at(0);
        // Records each status change; exactly one true and then one false are expected.
        final List<Boolean> loginStates = new CopyOnWriteArrayList<>();
        final ClientManager.LoginStatusListener listener = new ClientManager.LoginStatusListener() {
            @Override
            public void onLoginStatusChanged(String userId, int userSource, boolean success) {
                loginStates.add(success);
            }
        };
        client.getClientManager().addLoginStatusListener(listener);
        try {
            assertEquals(0, ImTestSupport.login(0, "alice", "token-alice"));
            assertTrue(client.isLoggedIn());
            assertEquals("alice", client.getUserId());
            await(() -> client.getClientManager().getConnectionStatus() == 3);
            // The login user's profile is fetched right after login.
            await(() -> client.getClientManager().getCachedLoginUserInfo() != null);
            Contact self = client.getClientManager().getCachedLoginUserInfo();
            assertEquals("Alice", self.getName());
            // The server holds exactly one session for alice after login.
            assertEquals(1, server.sessionCount("alice", SOURCE));

            ImTestSupport.logoutAll();
            // The client's own state changes immediately on logout, while the server's session
            // removal is awaited below.
            assertFalse(client.isLoggedIn());
            assertEquals("", client.getUserId());
            await(() -> server.sessionCount("alice", SOURCE) == 0);
            assertEquals(0, client.getClientManager().getConnectionStatus());
            assertEquals(2, loginStates.size());
            assertTrue(loginStates.get(0));
            assertFalse(loginStates.get(1));
        } finally {
            client.getClientManager().removeLoginStatusListener(listener);
        }
    }

    /**
     * From the app's own login: each passport account that logs in becomes its own IM user, as the
     * token service knows the user by the login cookies that WChatIMTokenRepository sends.
     */
    @Test
    @Config(application = JiuyetongApplication.class)
    public void eachPassportAccountIsItsOwnImUser() throws Exception {
        // The method-level Config starts the real Application, so the login routes and
        // WChatIMTokenRepository are present.
        PassportServer passport = LoginTestSupport.server();
        // The IM token service is pointed at the same IM server.
        System.setProperty("jiuyetong.imtoken", server.url());
        // A bare Activity is enough to be the page that bridge calls run from.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        WChatClient client = WChatClient.at(0);

        call(page, "college://login/loginWithPwd", "{\"account\":\"13800138000\",\"password\":\"pass1234\"}");
        await(() -> client.isLoggedIn());
        // The IM user id is the password account's user id.
        assertEquals("10001", client.getUserId());

        call(page, "college://login/logout", "{}");
        await(() -> !client.isLoggedIn());
        // Fetching the code first is required, since passport.lastCode reads the code sent for
        // that number.
        call(page, "college://login/fetchVerificationCode", "{\"phoneNo\":\"13900139000\"}");
        call(page, "college://login/loginWithVerificationCode",
                "{\"phoneNo\":\"13900139000\",\"verificationCode\":\"" + passport.lastCode("13900139000") + "\"}");
        await(() -> client.isLoggedIn());
        String other = passport.account("13900139000").userId;
        assertEquals(other, client.getUserId());
        // The second account gets a session of its own on the IM server.
        await(() -> server.sessionCount(other, SOURCE) == 1);
    }

    private static void call(Activity page, String route, String params) {
        BridgeCall call = BridgeCall.call(page, route, params);
        // Waits until the route answers either way; a failure message fails the test with that
        // message.
        LoginTestSupport.waitFor(() -> call.success != null || call.failMessage != null);
        assertNull(call.failMessage, call.failMessage);
    }
}
