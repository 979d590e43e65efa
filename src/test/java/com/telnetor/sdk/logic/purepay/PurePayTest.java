package com.telnetor.sdk.logic.purepay;

import com.alipay.sdk.app.PayTask;
import com.telnetor.sdk.PaySdkTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.pay.PayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 2, pure pay: PurePayActivity pays the order with the way the host chose, without a cashier
 * page, and hands the result to the host app.
 */
@RunWith(RobolectricTestRunner.class)
public class PurePayTest extends PaySdkTest {

    @Test
    public void pureAlipayIsCancelledUntilPaid() throws Exception {
        PurePayActivity page = open(PurePayActivity.class,
                intent(PurePayActivity.class, order("30.00")).putExtra("way_of_pay", "alipay"));
        await("result", () -> !results.isEmpty());
        // Alipay answered "not paid": cancelled, and the order was never queried
        assertEquals(-2, results.get(0).result);
        assertEquals("已取消支付", results.get(0).message);
        assertTrue(page.isFinishing());
        PayServer.Request pay = server.requests("appservice/pay").get(0);
        assertEquals(server.alipayChannel, pay.get("sdkChannelId"));
        assertEquals("2", pay.get("accountPay"));
        assertTrue(server.requests("appservice/getorder").isEmpty());

        PayTask.setPaid(true);
        server.setPaid(true);
        open(PurePayActivity.class, intent(PurePayActivity.class, order("30.00")).putExtra("way_of_pay", "alipay"));
        await("second result", () -> results.size() == 2);
        assertEquals(0, results.get(1).result);
        assertEquals("支付成功", results.get(1).message);
        PayServer.Request query = server.requests("appservice/getorder").get(0);
        assertTrue(PayTask.getLastOrderInfo().contains("out_trade_no=\"" + query.get("payId") + "\""));
    }

    @Test
    public void aBalanceThatCoversTheOrderPaysWithoutAPaymentApp() {
        open(PurePayActivity.class, intent(PurePayActivity.class, order("10.00"))
                .putExtra("way_of_pay", "alipay").putExtra("use_balance_pay", true));
        await("result", () -> !results.isEmpty());
        // balance 20.00 covers 10.00: no Alipay; the pay center has not confirmed it yet
        assertEquals(null, PayTask.getLastOrderInfo());
        assertEquals("1", server.requests("appservice/pay").get(0).get("accountPay"));
        assertEquals("success", server.requests("appservice/getorder").get(0).get("sdkScene"));
        assertEquals(1, results.get(0).result);
        assertEquals("订单处理中，请稍后查看支付结果", results.get(0).message);
    }
}
