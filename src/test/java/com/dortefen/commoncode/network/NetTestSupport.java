package com.dortefen.commoncode.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dortefen.commoncode.network.rx.RxHttpEngineBuilder;
import com.dortefen.commoncode.network.rx.engine.RxHttpEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.network.HttpStubServer;

/** What the network tests share: the stub server, the engine set up as the app does, waiting. */
final class NetTestSupport {
    private NetTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The engine as RNLifeCycle builds it at start; this also sets up OOMReporter and NetworkHook. */
    static RxHttpEngine engine(RxHttpEngineBuilder builder) {
        return builder.build();
    }

    static HttpStubServer server() throws Exception {
        return new HttpStubServer().startServer();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void awaitMain(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting on the main looper");
    }

    /** A listener that writes down what it is told. */
    static class Recorder<T> implements Listener<T> {
        final List<String> events = new ArrayList<>();
        volatile T response;
        volatile VolleyError error;
        volatile boolean done;

        @Override
        public void onPreRequest() {
            events.add("pre");
        }

        @Override
        public void onResponse(T response) {
            events.add("response");
            this.response = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            events.add("error");
            this.error = error;
            done = true;
        }

        @Override
        public void onUsedCache() {
            events.add("cache");
        }
    }
}
