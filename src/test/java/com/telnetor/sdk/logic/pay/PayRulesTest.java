/*
 * Checks the cashier's rules. Each test opens PayActivity through cashier with an amount and
 * optional extras, then waits until the ways layout shows. Server settings such as transferBalance
 * and answerNext are applied before opening or paying. The tests then read the amount due, dialogs
 * and toasts, the pay requests the server got and the result the host receives.
 */
package com.telnetor.sdk.logic.pay;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.telnetor.sdk.PaySdkTest;
import com.telnetor.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The cashier's rules: balance and amount due, ways that cannot pay, the payment time limit, agents,
 * and WeChat missing on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest extends PaySdkTest {

    private PayActivity cashier(String money, Intent extras) {
        Intent intent = intent(PayActivity.class, order(money)).putExtra("payenable", allWays());
        // Extras are merged onto the base intent, so a payenable given here replaces allWays().
        if (extras != null) {
            intent.putExtras(extras);
        }
        PayActivity page = open(PayActivity.class, intent);
        await("cashier", () -> page.findViewById(R.id.pay58sdk_payment_way_all_layout).getVisibility() == View.VISIBLE);
        return page;
    }

    @Test
    public void balanceThatCoversTheOrderPaysAloneAndAnUnconfirmedOrderIsInProgress() {
        PayActivity page = cashier("10.00", null);
        // The balance covers the whole 10.00, so nothing is left to pay.
        assertEquals("0.00", text(page, R.id.pay58sdk_payment_need_to_pay));
        page.findViewById(R.id.pay58sdk_payment_to_pay).performClick();
        await("order query", () -> !server.requests("appservice/getorder").isEmpty());
        // no payment app: the pay center's own answer goes on to the order query
        assertEquals("1", server.requests("appservice/pay").get(0).get("accountPay"));
        // Nothing was handed to Alipay: the server's own answer leads straight to the order query.
        assertEquals(null, com.alipay.sdk.app.PayTask.getLastOrderInfo());
        // the pay center says "processing": the user is told, and leaves with "in progress"
        await("dialog", () -> "支付结果查询失败，如已付款请稍后查看".equals(dialogText(R.id.tv_common_message)));
        showingDialog().findViewById(R.id.btn_common_enter).performClick();
        // Result 1 is what the host gets for an order still in progress.
        assertEquals(1, results.get(0).result);
    }

    @Test
    public void withoutTheBalanceTheWholeOrderIsDue() {
        PayActivity page = cashier("100.00", null);
        ((Switch) page.findViewById(R.id.pay58sdk_payment_switch)).setChecked(false);
        // With the switch off, the whole 100.00 is due and accountPay becomes "2". The channel id
        // below shows WeChat is the way chosen by default.
        assertEquals("100.00", text(page, R.id.pay58sdk_payment_need_to_pay));
        page.findViewById(R.id.pay58sdk_payment_to_pay).performClick();
        await("pay order", () -> !server.requests("appservice/pay").isEmpty());
        assertEquals("2", server.requests("appservice/pay").get(0).get("accountPay"));
        assertEquals(server.wechatChannel, server.requests("appservice/pay").get(0).get("sdkChannelId"));
        // WeChat is not on this device
        await("dialog", () -> "您还没有安装微信，请安装后再支付".equals(dialogText(R.id.tv_common_message)));
    }

    @Test
    public void aTransferAccountShortOfTheAmountCannotPay() {
        // The transfer account holds 50.00, less than the 100.00 order.
        server.transferBalance = "50.00";
        HashMap<String, Boolean> cashOnly = allWays();
        cashOnly.put("wechat", false);
        cashOnly.put("alipay", false);
        // Only cash is enabled, so it is the way in use.
        PayActivity page = cashier("100.00", new Intent().putExtra("payenable", cashOnly));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pay58sdk_payment_way_cash_layout).getVisibility());
        assertEquals("50.00", text(page, R.id.pay58sdk_payment_way_cash_money));
        page.findViewById(R.id.pay58sdk_payment_to_pay).performClick();
        // The amount is checked on the page before any request: a toast appears and no pay request
        // follows.
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        idleFor(200);
        assertTrue(server.requests("appservice/pay").isEmpty());
    }

    @Test
    public void afterThePaymentTimeTheOrderCannotBePaid() {
        // 65000 ms is one minute and five seconds, so the minute digit reads 1.
        Intent extras = new Intent().putExtra("pay_count_down_available", true).putExtra("pay_count_down_time", 65000L);
        PayActivity page = cashier("100.00", extras);
        assertEquals("1", text(page, R.id.pay58sdk_payment_surplus_time_minute_2));
        // 66 s of looper time passes the 65 s limit, and the second digit reads 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(66));
        assertEquals("0", text(page, R.id.pay58sdk_payment_surplus_time_second_2));
        page.findViewById(R.id.pay58sdk_payment_to_pay).performClick();
        // Checked right after the click, with no waiting, so the dialog must be shown during the
        // click itself.
        assertEquals("订单已超过允许付款时间", dialogText(R.id.tv_common_message));
        idleFor(200);
        assertTrue(server.requests("appservice/pay").isEmpty());
    }

    @Test
    public void anOrderForAnAgentShowsTheAgent() {
        // resCode "2" with proxyinfo makes the cashier show the agent's name and phone instead of
        // going on with the payment.
        server.answerNext("appservice/pay", "{\"resCode\":\"2\",\"proxyinfo\":{\"agentalias\":\"城东代理\","
                + "\"linkMan\":\"王经理\",\"mobile\":\"13800000000\",\"tel\":\"010-1234\"}}");
        PayActivity page = cashier("100.00", null);
        page.findViewById(R.id.pay58sdk_payment_to_pay).performClick();
        await("agent dialog", () -> "13800000000".equals(dialogText(R.id.tv_cell_phone)));
        assertEquals("城东代理", dialogText(R.id.tv_agents_name));
        showingDialog().findViewById(R.id.btn_cancel).performClick();
        // Cancelling the agent dialog reports -1 to the host and finishes the cashier.
        assertEquals(-1, results.get(0).result);
        assertTrue(page.isFinishing());
    }
}
