/*
 * Drives ContractActivity with contract types 2, 3 and 4 against the PayServer, checking the
 * requests it sends and the PayResult the host app gets. WeChat's answer is fed in through
 * ResultManager.wxResultCallback, and server.setPaid decides whether the pay center reports the
 * contract as signed. The tests that receive a result also check that the page finishes.
 */
package com.telnetor.sdk.logic.contract;

import android.content.Intent;

import com.telnetor.sdk.PaySdkTest;
import com.telnetor.sdk.R;
import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.common.PayResult;
import com.telnetor.sdk.logic.contractorder.ContractOrderApi;
import com.telnetor.sdk.order.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.pay.PayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 2, contract signing (ContractActivity): WeChat entrust signing (type 2) and the contract order
 * (type 3), each to the result the host app gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractTest extends PaySdkTest {

    /**
     * Adds the contract fields to the base order at 30.00. Its contractCode "contract-7" later
     * appears in the query and in the result's extraMap.
     */
    private static Order contract() {
        Order order = order("30.00");
        order.setParameter(Order.PLAN_ID, "plan-7");
        order.setParameter(Order.CONTRACT_CODE, "contract-7");
        order.setParameter(Order.ACCOUNT_NAME, "推广账户");
        order.setParameter(Order.NOTIFY_URL, "http://127.0.0.1/notify");
        return order;
    }

    @Test
    public void entrustSigningAsksThePayCenterAfterWeChat() throws Exception {
        ContractActivity page = open(ContractActivity.class, intent(ContractActivity.class, contract()).putExtra("type", 2));
        // The entrust request is sent off the main thread, so the test waits until the server has
        // logged it.
        await("entrust parameters", () -> !server.requests("entrust").isEmpty());
        PayServer.Request entrust = server.requests("entrust").get(0);
        // The channel id sent must be the server's wechatChannel.
        assertEquals(server.wechatChannel, entrust.get("sdkChannelId"));
        assertEquals("plan-7", entrust.get("planId"));
        // Gives the page time to handle the entrust answer before WeChat's answer arrives.
        idleFor(200);
        // WeChat's answer, as the host's WXEntryActivity passes it on; the pay center has no contract
        ResultManager.getIstance().wxResultCallback(0, null);
        await("result", () -> !results.isEmpty());
        // WeChat reports 0, but the pay center's query on contract-7 decides the result: while
        // unpaid it is -1 with 签约失败.
        assertEquals(-1, results.get(0).result);
        assertEquals("签约失败", results.get(0).message);
        assertEquals("contract-7", server.requests("queryentrust").get(0).get("contractCode"));
        assertTrue(page.isFinishing());

        // Second round on the same server, now paid, so the same steps must give result 0 with
        // payType 2.
        server.setPaid(true);
        open(ContractActivity.class, intent(ContractActivity.class, contract()).putExtra("type", 2));
        // The request log grows through the whole test, so the second entrust is awaited as size
        // 2.
        await("entrust parameters", () -> server.requests("entrust").size() == 2);
        idleFor(200);
        ResultManager.getIstance().wxResultCallback(0, null);
        await("result", () -> results.size() == 2);
        PayResult signed = results.get(1);
        assertEquals(0, signed.result);
        assertEquals(2, signed.payType);
        assertEquals("contract-7", signed.extraMap.get("contractCode"));
    }

    @Test
    public void contractOrderIsQueriedWhenTheUserComesBack() throws Exception {
        Intent intent = intent(ContractActivity.class, contract()).putExtra("type", 3);
        // Kept as a controller, not opened with open, so the test can replay leaving the page and
        // coming back later.
        ActivityController<ContractActivity> controller = Robolectric.buildActivity(ContractActivity.class, intent).setup();
        await("contract order", () -> !server.requests("pappay/contractorder").isEmpty());
        PayServer.Request order = server.requests("pappay/contractorder").get(0);
        assertEquals("APP", order.get("tradeType"));
        assertEquals(server.wechatChannel, order.get("sdkChannelId"));
        // no WeChat on this device
        await("dialog", () -> "您还没有安装微信，请安装后再支付".equals(dialogText(R.id.tv_common_message)));

        // the user signed elsewhere and comes back: the order and its contract are asked for
        server.setPaid(true);
        // Replays the user leaving and returning. The order query and the result are expected to
        // follow from this return.
        controller.pause().stop().restart().start().resume();
        await("result", () -> !results.isEmpty());
        PayServer.Request query = server.requests("appservice/getorder").get(0);
        // After a return the query carries sdkScene "home", unlike the "success" that PayOrderTest
        // sees after a payment.
        assertEquals("home", query.get("sdkScene"));
        assertEquals(0, results.get(0).result);
        assertEquals(3, results.get(0).payType);
        assertEquals("contract-7", results.get(0).extraMap.get("contractCode"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theContractOrderApiAsksForTheChannelOfItsOrder() throws Exception {
        // Just building the api must send getchannelinfo with the order's buyer id. The activity
        // is built but never set up.
        new ContractOrderApi(Robolectric.buildActivity(ContractActivity.class).get(), contract(), 3);
        assertEquals("user-1", server.awaitRequest("appservice/getchannelinfo", 5000).get("userId"));
    }

    @Test
    public void aFailedContractRechargeReachesTheHostAsAFailure() throws Exception {
        // The next contractrecharge answer carries code 500 with 服务繁忙, so type 4 must end with
        // result -1 and payType 4.
        server.failNext("pappay/contractrecharge", "500", "服务繁忙");
        ContractActivity page = open(ContractActivity.class, intent(ContractActivity.class, contract()).putExtra("type", 4));
        await("result", () -> !results.isEmpty());
        assertEquals(-1, results.get(0).result);
        assertEquals(4, results.get(0).payType);
        assertTrue(page.isFinishing());
    }
}
