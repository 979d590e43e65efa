package com.valmevio.collegernimpl;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.ReactContext;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.rn.RNBundleServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the rn part's tests: the stand-in servers, waiting for the bridge, reading a root view. */
public final class RNTestSupport {
    private RNTestSupport() {
    }

    /** Starts the bundle/packager/collector stand-in and points the app at it (before the app uses it). */
    public static String startServer() {
        try {
            String url = RNBundleServer.start();
            for (String property : RNBundleServer.PROPERTIES) {
                System.setProperty(property, url);
            }
            return url;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (the bridge, rx and HTTP run on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ReactRootView rootView(ViewGroup container) {
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ReactRootView) {
                return (ReactRootView) container.getChildAt(i);
            }
        }
        return null;
    }

    /** The text the JS component rendered into the root view, or null. */
    public static String shownText(ViewGroup container) {
        ReactRootView root = rootView(container);
        if (root == null || root.getChildCount() == 0 || !(root.getChildAt(0) instanceof TextView)) {
            return null;
        }
        return ((TextView) root.getChildAt(0)).getText().toString();
    }

    public static CatalystInstanceImpl catalyst(ReactContext context) {
        return (CatalystInstanceImpl) context.getCatalystInstance();
    }

    public static android.app.Application application() {
        return (android.app.Application) androidx.test.core.app.ApplicationProvider.getApplicationContext();
    }

    public static boolean visible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
