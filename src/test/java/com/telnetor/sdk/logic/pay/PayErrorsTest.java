package com.telnetor.sdk.logic.pay;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.telnetor.sdk.PaySdkTest;
import com.telnetor.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: no network, a pay center that fails, and its error codes reach the user as the cashier's
 * dialogs and pages, and the host app as results.
 */
@RunWith(RobolectricTestRunner.class)
public class PayErrorsTest extends PaySdkTest {

    private Intent cashier() {
        return intent(PayActivity.class, order("100.00")).putExtra("payenable", allWays());
    }

    @Test
    public void errorsReachTheUser() throws Exception {
        // no network: the network dialog, nothing sent; it closes by itself
        ConnectivityManager cm = (ConnectivityManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        open(PayActivity.class, cashier());
        assertNotNull(showingDialog().findViewById(R.id.pay58sdk_net_error_message));
        idleFor(100);
        assertTrue(server.requests("appservice/getinfo").isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertNull(showingDialog());
        shadowOf(cm).setActiveNetworkInfo(connected);

        // the pay center fails: the refresh page; refresh loads the cashier
        server.failHttp("appservice/getinfo", 502);
        PayActivity page = open(PayActivity.class, cashier());
        await("refresh page", () -> page.findViewById(R.id.pay58sdk_payment_refresh_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.pay58sdk_payment_layout).getVisibility());
        page.findViewById(R.id.pay58sdk_refresh_refresh).performClick();
        await("cashier", () -> page.findViewById(R.id.pay58sdk_payment_way_all_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pay58sdk_payment_layout).getVisibility());

        // error codes of the pay order: a repeated order, and any other code
        server.failNext("appservice/pay", "100052", "订单重复");
        page.findViewById(R.id.pay58sdk_payment_to_pay).performClick();
        await("repeat dialog", () -> "请勿重复支付".equals(dialogText(R.id.tv_common_message)));
        showingDialog().findViewById(R.id.btn_common_enter).performClick();
        server.failNext("appservice/pay", "300017", "商户不存在");
        page.findViewById(R.id.pay58sdk_payment_to_pay).performClick();
        await("error dialog", () -> "出错啦！错误码：300017".equals(dialogText(R.id.tv_common_message)));
        showingDialog().findViewById(R.id.btn_common_enter).performClick();

        // leaving after an error reports a failure, not a cancel
        page.findViewById(R.id.pay58sdk_payment_close_text).performClick();
        assertEquals("确认放弃支付吗？", dialogText(R.id.tv_common_message));
        showingDialog().findViewById(R.id.btn_common_cancel).performClick();
        assertEquals(-1, results.get(results.size() - 1).result);
        assertTrue(page.isFinishing());
    }
}
