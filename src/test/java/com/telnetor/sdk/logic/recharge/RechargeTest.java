/*
 * Runs one recharge through to the success page against the stub PayServer. The Alipay stub
 * reports paid while the server still reports unpaid, so after the recharge order the page hands
 * over to FailActivity. FailActivity keeps querying the order until the server is set paid, and
 * then starts SuccessActivity. Robolectric does not launch started activities, so each one is read
 * from the shadow's started intents and opened by hand with open.
 */
package com.telnetor.sdk.logic.recharge;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telnetor.sdk.PaySdkTest;
import com.telnetor.sdk.R;
import com.alipay.sdk.app.PayTask;
import com.telnetor.sdk.logic.fail.FailActivity;
import com.telnetor.sdk.logic.success.SuccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;

import stubs.pay.PayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Job 2, recharge: the user types an amount (the gift for it is asked) and pays with Alipay; Alipay
 * says paid but the pay center has not seen the money yet, so the result page (FailActivity) keeps
 * asking; once the pay center has it, the success page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends PaySdkTest {

    @Test
    public void rechargeGoesThroughTheResultPages() throws Exception {
        // Only the Alipay stub is set paid here. The server is set paid later, which is what makes
        // the result page query more than once.
        PayTask.setPaid(true);
        HashMap<String, Boolean> ways = allWays();
        ways.put("wechat", false);
        Intent intent = intent(RechargeActivity.class, order(null))
                .putExtra("payenable", ways)
                .putExtra("balance_type", "300")
                .putExtra("pay_results_view_available", true);
        RechargeActivity page = open(RechargeActivity.class, intent);
        await("recharge info", () -> "推广币充值".equals(text(page, R.id.pay58sdk_recharge_title_text)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pay58sdk_payment_way_alipay_layout).getVisibility());

        ((EditText) page.findViewById(R.id.pay58sdk_recharge_money)).setText("50");
        await("gift", () -> "5.00".equals(text(page, R.id.pay58sdk_recharge_gift_count)));
        assertEquals("50.00", text(page, R.id.pay58sdk_recharge_to_pay_money));

        page.findViewById(R.id.pay58sdk_recharge_to_pay).performClick();
        await("recharge order", () -> !server.requests("appservice/recharge").isEmpty());
        PayServer.Request recharge = server.requests("appservice/recharge").get(0);
        assertEquals(server.alipayChannel, recharge.get("sdkChannelId"));
        assertEquals("alipay", recharge.get("payWayPayId"));
        // The page shows the amount with two decimals, while the request carries it as 50.0.
        assertEquals("50.0", recharge.get("orderMoney"));

        // the pay center has not seen the money: the result page takes over
        await("result page", () -> FailActivity.class.getName().equals(nextStarted(page)));
        // The Alipay order info carries the payId of the first order query, so Alipay and the
        // query saw the same order.
        assertTrue(PayTask.getLastOrderInfo().contains("out_trade_no=\"" + server.requests("appservice/getorder").get(0).get("payId")));
        Intent failIntent = shadowOf(page).getNextStartedActivity();
        assertTrue(page.isFinishing());
        FailActivity fail = open(FailActivity.class, failIntent);
        assertEquals("推广币充值", text(fail, R.id.pay58sdk_fail_title));
        // At least two queries are needed: the one before the handover and the result page's own
        // first query.
        await("first query", () -> server.requests("appservice/getorder").size() >= 2);
        assertEquals("支付结果查询中…", text(fail, R.id.pay58sdk_fail_result_title));

        server.setPaid(true);
        // Advancing the main looper's clock by six seconds lets a delayed query posted by the page
        // run, and this query now sees the order paid.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        await("success page", () -> shadowOf(fail).peekNextStartedActivity() != null);
        Intent started = shadowOf(fail).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), started.getComponent().getClassName());
        SuccessActivity success = open(SuccessActivity.class, started);
        assertEquals(View.VISIBLE, success.findViewById(R.id.pay58sdk_success_account_balance_all_layout).getVisibility());
        assertEquals("推广币充值", text(success, R.id.pay58sdk_success_title));
        assertEquals("50.00", text(success, R.id.pay58sdk_success_money));
        // 20.00 is the stub server's account balance, not the recharged amount.
        assertEquals("20.00元", text(success, R.id.pay58sdk_success_account_balance_all));
    }

    /**
     * Returns the class of the next started activity without consuming it. Returns null when none
     * was started or its intent has no component.
     */
    private static String nextStarted(RechargeActivity page) {
        Intent next = shadowOf(page).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }
}
