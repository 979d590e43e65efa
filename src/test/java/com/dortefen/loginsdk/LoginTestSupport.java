package com.dortefen.loginsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortefen.androidcomponent.annotation.Subscribe;
import com.dortefen.androidcomponent.event.LoginEvent;
import com.dortefen.androidcomponent.event.LoginOutEvent;
import com.dortefen.androidcomponent.subscribeevent.LifecycleScribeService;
import com.dortefen.loginsdk.login.LoginSetting;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.login.PassportServer;

/**
 * Starts the passport stand-in once and points the login SDK at it; waits for results that come
 * back through worker threads; records LoginEvent and LoginOutEvent.
 */
public final class LoginTestSupport {
    private static PassportServer server;

    private LoginTestSupport() {
    }

    /**
     * The shared stand-in. The SDK keeps its settings in statics across the tests of this JVM, so
     * each test points them at this server and at its own application.
     */
    public static synchronized PassportServer server() throws IOException {
        if (server == null) {
            server = new PassportServer().startServer();
            System.setProperty(PassportServer.PROPERTY, server.url());
        }
        LoginSetting.passportUrl = server.url();
        LoginSetting.baseUrl = null;
        LoginSetting.appContext = RuntimeEnvironment.getApplication();
        return server;
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static class EventRecorder extends LifecycleScribeService {
        public final List<LoginEvent> logins = new ArrayList<>();
        public final List<LoginOutEvent> logouts = new ArrayList<>();

        @Subscribe
        public void onLogin(LoginEvent event) {
            logins.add(event);
        }

        @Subscribe
        public void onLogout(LoginOutEvent event) {
            logouts.add(event);
        }

        @Override
        public void componentCreate() {
        }

        @Override
        public void componentExit() {
        }
    }
}
