/*
 * Shared base for the pay SDK tests. Before each test it starts a PayServer, applies its system
 * properties, resets PayTask and sends every PayResult from ResultManager into the results list.
 * After each test it undoes these steps. Subclasses build orders and intents with the static
 * helpers, open activities through Robolectric, and then turn the main looper with await or
 * idleFor, because requests run on other threads and post their answers back. The dialog helpers
 * read the latest showing dialog, so tests can check the messages the user sees.
 */
package com.telnetor.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.alipay.sdk.app.PayTask;
import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.net.task.AsyncTaskManager;
import com.telnetor.sdk.order.Order;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.pay.PayServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the pay SDK tests: a pay center stand-in per test (jiuyetong.pay points at it), Alipay
 * answering "not paid", and the results the host app would get from ResultManager.
 */
public abstract class PaySdkTest {

    /**
     * A new server for each test, so request logs such as requests("appservice/pay") start empty
     * every time.
     */
    protected PayServer server;
    /**
     * Filled by the listener set in startPayCenter, in arrival order. Tests read its last entry to
     * see what the host app was told.
     */
    protected final List<PayResult> results = new ArrayList<>();

    @Before
    public void startPayCenter() throws Exception {
        server = new PayServer().startServer();
        server.applySystemProperties();
        PayTask.reset();
        ResultManager.getIstance().setResultListener(results::add);
    }

    @After
    public void stopPayCenter() {
        // requests still running end before the next test
        AsyncTaskManager.getInstance().clearQueue();
        // Turning the looper for 200 ms after clearing the queue lets answers already under way be
        // delivered while the server still runs.
        idleFor(200);
        server.stop();
        // Removes the property that applySystemProperties set, so a later test cannot reach this
        // stopped server.
        System.clearProperty("jiuyetong.pay");
        ResultManager.getIstance().setResultListener(null);
        PayTask.reset();
    }

    /** The order a host app hands to the SDK */
    protected static Order order(String money) {
        // Only the amount varies. Every other parameter is fixed, so tests can compare "user-1" or
        // "app-1" with what the server receives.
        Order order = new Order();
        order.setParameter(Order.APP_ID, "app-1");
        order.setParameter(Order.MER_ID, "mer-1");
        order.setParameter(Order.BUY_ACCOUNT_ID, "user-1");
        order.setParameter(Order.ORDER_ID, "order-1");
        order.setParameter(Order.ORDER_MONEY, money);
        order.setParameter(Order.PRODUCT_NAME, "置顶推广");
        order.setParameter(Order.ACCOUNT_TYPE, "1");
        order.setParameter(Order.TIME_STAMP, "1700000000");
        order.setParameter(Order.NONCE_STR, "nonce");
        order.setParameter(Order.BASE_SIGN, "base-sign");
        order.setParameter(Order.SIGN, "sign");
        return order;
    }

    protected static HashMap<String, Boolean> allWays() {
        HashMap<String, Boolean> ways = new HashMap<>();
        ways.put("wechat", true);
        ways.put("alipay", true);
        ways.put("cash", true);
        return ways;
    }

    protected static Intent intent(Class<? extends Activity> page, Order order) {
        return new Intent(ApplicationProvider.getApplicationContext(), page).putExtra("order", order);
    }

    protected static <T extends Activity> T open(Class<T> page, Intent intent) {
        // setup() runs the activity through create, start and resume, so the returned page is
        // already showing.
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /** Runs the main looper (and lets time pass) until the condition holds; fails after 10 s */
    protected static void await(String what, BooleanSupplier condition) {
        // The limit is measured in wall-clock time, because the work being waited for also runs on
        // threads that the looper's clock does not drive.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each round moves the paused main looper 50 ms forward on its clock, running posted
            // tasks and delayed ones that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SystemClock.sleep(0);
            try {
                // The real 20 ms sleep gives background threads time to answer before the
                // condition is checked again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs tasks posted in the same round that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        // Unlike await this has no condition. It keeps turning the looper for the given wall-clock
        // time; each round takes at least 20 ms, so 200 ms gives at most about ten rounds.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dialog on top, if it is showing */
    protected static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing is checked and null is
        // returned instead.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of a view in the showing dialog, or null */
    protected static String dialogText(int id) {
        Dialog dialog = showingDialog();
        if (dialog == null) {
            return null;
        }
        View view = dialog.findViewById(id);
        // Also null when the id is missing or is not a TextView, so callers can compare a constant
        // with equals without a null check.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    protected static String text(Activity activity, int id) {
        // Unlike dialogText this casts directly, so a missing view ends in an exception instead of
        // null.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
