package com.common.gmacs.core;

import static com.common.gmacs.ImTestSupport.SOURCE;
import static com.common.gmacs.ImTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.common.gmacs.ImTestSupport;
import com.common.gmacs.parse.contact.Contact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.im.ImServer;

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
            assertEquals(1, server.sessionCount("alice", SOURCE));

            ImTestSupport.logoutAll();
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
}
