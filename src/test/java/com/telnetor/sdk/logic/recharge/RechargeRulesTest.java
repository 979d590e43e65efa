/*
 * Checks RechargeActivity's rules against the stub PayServer held in server, with results
 * collecting what the page reports to the host. Most tests open the page through recharge and then
 * drive the amount field, the pay button, the gift refresh or the failure pages, asserting on
 * toasts, dialogs, the requests the server got and the reported result codes. Server failures are
 * set up before the request they affect is sent.
 */
package com.telnetor.sdk.logic.recharge;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telnetor.sdk.PaySdkTest;
import com.telnetor.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.pay.PayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The recharge page's rules: the amount the user may type, a fixed amount, the gift lookups that
 * fail, and the pages for a failing pay center.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeRulesTest extends PaySdkTest {

    /**
     * A null money leaves the amount for the user to type, while a value fixes it. allWays enables
     * every way of paying.
     */
    private RechargeActivity recharge(String money) {
        Intent intent = intent(RechargeActivity.class, order(money)).putExtra("payenable", allWays());
        RechargeActivity page = open(RechargeActivity.class, intent);
        // The load is asynchronous, so this waits for the request and for one of its three
        // outcomes: the way-of-pay layout of a loaded page, the fail view of a pay-center error,
        // or the refresh view of a network error.
        await("recharge info", () -> !server.requests("appservice/getrechargeinfo").isEmpty()
                && (page.findViewById(R.id.pay58sdk_payment_way_wechat_layout).getVisibility() == View.VISIBLE
                || page.findViewById(R.id.pay58sdk_recharge_fail_view).getVisibility() == View.VISIBLE
                || page.findViewById(R.id.pay58sdk_recharge_refresh_view).getVisibility() == View.VISIBLE));
        return page;
    }

    @Test
    public void theAmountIsKeptWithinItsLimits() {
        RechargeActivity page = recharge(null);
        EditText money = page.findViewById(R.id.pay58sdk_recharge_money);
        // The field's input rules rewrite each text: a lone dot becomes 0., a third decimal is
        // dropped, and digits past the seventh are dropped. 1234567 is then over the limit, so the
        // click gives the over-limit toast.
        money.setText(".");
        assertEquals("0.", money.getText().toString());
        money.setText("12.345");
        assertEquals("12.34", money.getText().toString());
        money.setText("123456789");
        assertEquals("1234567", money.getText().toString());
        page.findViewById(R.id.pay58sdk_recharge_to_pay).performClick();
        assertEquals("请填写小于100万元的充值金额，支持两位小数", ShadowToast.getTextOfLatestToast());
        // Zero passes the input rules but not the amount check, so a different toast shows.
        money.setText("0");
        page.findViewById(R.id.pay58sdk_recharge_to_pay).performClick();
        assertEquals("请填写正确的充值金额，支持两位小数", ShadowToast.getTextOfLatestToast());
        // Idling lets posted work run, so the empty list shows that neither rejected click reached
        // the server.
        idleFor(200);
        assertTrue(server.requests("appservice/recharge").isEmpty());
    }

    @Test
    public void aRechargeWithNoWayToPayEndsItsLoadingWithThePayCentersAnswer() throws Exception {
        server.wechatChannel = "";
        server.alipayChannel = "";
        RechargeActivity page = open(RechargeActivity.class, intent(RechargeActivity.class, order(null)).putExtra("payenable", allWays()));
        await("recharge info", () -> "推广币充值".equals(text(page, R.id.pay58sdk_recharge_title_text)));
        ((EditText) page.findViewById(R.id.pay58sdk_recharge_money)).setText("50");
        await("gift", () -> "5.00".equals(text(page, R.id.pay58sdk_recharge_gift_count)));
        page.findViewById(R.id.pay58sdk_recharge_to_pay).performClick();
        // The dialog is the loading shown while the recharge request is out. With both channel ids
        // empty, the request carries no payWayPayId, and the dialog closes once the answer
        // arrives.
        assertTrue(showingDialog() != null);
        assertEquals(null, server.awaitRequest("appservice/recharge", 5000).get("payWayPayId"));
        await("loading ends", () -> showingDialog() == null);
    }

    @Test
    public void aFixedAmountCannotBeChanged() {
        RechargeActivity page = recharge("100");
        EditText money = page.findViewById(R.id.pay58sdk_recharge_money);
        assertFalse(money.isEnabled());
        assertEquals("100", money.getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.pay58sdk_recharge_clear_money_icon).getVisibility());
        await("gift", () -> "10.00".equals(text(page, R.id.pay58sdk_recharge_gift_count)));
    }

    @Test
    public void giftLookupsThatKeepFailingAskTheUser() {
        RechargeActivity page = recharge("100");
        await("gift", () -> "10.00".equals(text(page, R.id.pay58sdk_recharge_gift_count)));
        // The lookup at page open succeeded, so round i makes lookup i + 1. Each round makes the
        // next lookup fail with HTTP 500. The error view shows in every round, and the dialog only
        // in round four.
        for (int i = 1; i <= 4; i++) {
            server.failHttp("appservice/getgiftinfo", 500);
            final int lookups = i + 1;
            page.findViewById(R.id.pay58sdk_recharge_gift_refresh).performClick();
            await("gift lookup", () -> server.requests("appservice/getgiftinfo").size() == lookups
                    && page.findViewById(R.id.pay58sdk_recharge_gift_error).getVisibility() == View.VISIBLE);
            // the dialog comes with the fourth failed lookup the user asked for
            assertEquals(i == 4, "赠送数量查询异常，您可以付款后联系客服补偿赠送推广币，或稍后再试".equals(dialogText(R.id.tv_common_message)));
        }
        showingDialog().findViewById(R.id.btn_common_cancel).performClick();
        // after failed requests, giving up is reported as a failure
        assertEquals(-1, results.get(0).result);
    }

    @Test
    public void payCenterErrorsShowTheFailurePageAndNetworkErrorsTheRefreshPage() throws Exception {
        // A pay-center error code gives the fail view with the plain title, not the loaded page's
        // title. Its finish button reports -1 and closes the page.
        server.failNext("appservice/getrechargeinfo", "200001", "账户不存在");
        RechargeActivity failed = recharge(null);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.pay58sdk_recharge_fail_view).getVisibility());
        assertEquals("充值", text(failed, R.id.pay58sdk_recharge_title_text));
        failed.findViewById(R.id.pay58sdk_fail_finish).performClick();
        assertEquals(-1, results.get(0).result);
        assertTrue(failed.isFinishing());

        // an HTTP error is the pay center's answer too; no answer at all is a network error
        server.failHttp("appservice/getrechargeinfo", 503);
        assertEquals(View.VISIBLE, recharge(null).findViewById(R.id.pay58sdk_recharge_fail_view).getVisibility());
        // A stub that is started and then stopped leaves an address nobody answers, so the load is
        // a network error. The real server is applied again right after the page opens, so the
        // refresh click reaches it and loads the page.
        PayServer gone = new PayServer().startServer();
        gone.stop();
        gone.applySystemProperties();
        RechargeActivity offline = recharge(null);
        server.applySystemProperties();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.pay58sdk_recharge_refresh_view).getVisibility());
        offline.findViewById(R.id.pay58sdk_refresh_refresh).performClick();
        await("recharge page", () -> offline.findViewById(R.id.pay58sdk_recharge_layout).getVisibility() == View.VISIBLE);
        assertEquals("推广币充值", text(offline, R.id.pay58sdk_recharge_title_text));
    }
}
