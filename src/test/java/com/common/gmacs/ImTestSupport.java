package com.common.gmacs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.SDKOptions;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.internal.ClientInternal;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.im.ImServer;

/**
 * What the IM tests share: a fresh IM stand-in per test (the client reaches it through the
 * jiuyetong.im property), the two WChatClients set up once as the app does (initClients), logging
 * in as WChatIMLogin does (ClientManager.loginAsync) and waiting.
 */
public final class ImTestSupport {

    public static final int SOURCE = 48;

    private ImTestSupport() {
    }

    /** Starts a stand-in with short polls and points the client at it. */
    public static ImServer startServer() throws Exception {
        ImServer server = new ImServer().startServer();
        server.setPollWaitCap(1000);
        System.setProperty(ClientInternal.SERVER_PROPERTY, server.url());
        return server;
    }

    /** Sets up the clients once per class loader: client 0 and client 1 (two accounts). */
    public static void initClients() {
        if (WChatClient.getClients().isEmpty()) {
            List<SDKOptions> options = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                SDKOptions option = new SDKOptions("test-app");
                option.setClientType("app");
                options.add(option);
            }
            WChatClient.initClients(RuntimeEnvironment.getApplication(), options);
        }
    }

    /** Logs the client in and waits for the login result; returns its error code. */
    public static int login(int index, String userId, String token) throws Exception {
        return login(index, userId, token, "");
    }

    /** Same, from the given device. */
    public static int login(int index, String userId, String token, String deviceId) throws Exception {
        final AtomicInteger code = new AtomicInteger(-1);
        final CountDownLatch latch = new CountDownLatch(1);
        WChatClient.at(index).getClientManager().loginAsync(userId, SOURCE, deviceId, token, new ClientManager.CallBack() {
            @Override
            public void done(int errorCode, String errorMessage) {
                code.set(errorCode);
                latch.countDown();
            }
        });
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("login timed out");
        }
        return code.get();
    }

    /** Logs out every client, as WChatIMLogin.loginOut does. */
    public static void logoutAll() {
        WChatClient.logoutBatch(WChatClient.getClients());
    }

    /** Runs the main looper until the condition holds (20 s at most: the suite runs in parallel forks). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the user's client has handled every push the stand-in sent it. */
    public static void awaitDelivered(final ImServer server, final String userId) throws Exception {
        await(() -> server.undelivered(userId, SOURCE) == 0);
    }

    public static Message.MessageUserInfo user(String id) {
        return new Message.MessageUserInfo(id, SOURCE);
    }

    public static Message.MessageUserInfo group(String id) {
        return new Message.MessageUserInfo(id, ImServer.GROUP_SOURCE);
    }
}
