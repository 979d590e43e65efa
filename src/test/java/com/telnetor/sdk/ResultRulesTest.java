/*
 * Checks result and event rules without opening a page: how AliResultUnit reads Alipay's result
 * strings, which listener ResultManager picks for WeChat's answer, the events AnalyzePayment sends
 * to the listener set on PaySDKManager, and which values Order refuses to store. These listeners
 * live on singletons, so forgetListeners clears all three after each test to keep them out of the
 * next one.
 */
package com.telnetor.sdk;

import com.telnetor.sdk.api.ResultManager;
import com.telnetor.sdk.base.buriedpoint.AnalyzePayment;
import com.telnetor.sdk.base.buriedpoint.PaySDKManager;
import com.telnetor.sdk.base.model.ResultModel;
import com.telnetor.sdk.common.PayResult;
import com.telnetor.sdk.order.Order;
import com.telnetor.sdk.pay.ali.AliResultUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of results and events: how Alipay's and WeChat's answers are read, which listener gets
 * WeChat's answer, the events the host's listener gets, and order values that cannot be cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultRulesTest {

    @After
    public void forgetListeners() {
        ResultManager.getIstance().setWXResultListener(null);
        ResultManager.getIstance().setDeprecatedWXResultListener(null);
        PaySDKManager.getInstance().setCallBackListener(null);
    }

    @Test
    public void alipayAnswersAreReadByTheFirstKnownCode() {
        // With two codes in the string, the first one, 9000 from resultStatus, is read, not the
        // 6001 in memo.
        assertEquals("9000", AliResultUnit.dealResult("resultStatus={9000};memo={6001}").get("code"));
        assertEquals("订单参数错误", AliResultUnit.dealResult("resultStatus={4001}").get("msg"));
        assertEquals("您已取消了本次订单的支付", AliResultUnit.dealResult("resultStatus={6001}").get("msg"));
        // An unknown code gives an empty map, but an empty string gives null, so callers must
        // handle both.
        assertTrue(AliResultUnit.dealResult("resultStatus={7777}").isEmpty());
        assertNull(AliResultUnit.dealResult(""));
    }

    @Test
    public void weChatAnswersGoToTheCurrentListenerElseTheOlderOne() {
        List<PayResult> current = new ArrayList<>();
        List<PayResult> older = new ArrayList<>();
        ResultManager.getIstance().setDeprecatedWXResultListener(older::add);
        // With only the older listener set, it gets the answer. Code -2 with a null message
        // becomes 用户取消 and keeps -2 as originalCode.
        ResultManager.getIstance().wxResultCallback(-2, null);
        assertEquals("用户取消", older.get(0).message);
        assertEquals(-2, ((ResultModel) older.get(0)).originalCode);

        ResultManager.getIstance().setWXResultListener(current::add);
        // Once the current listener is set it gets the answers and the older list stays at one
        // entry. WeChat's message is passed on as is, and code -5 is reported as result -1.
        ResultManager.getIstance().wxResultCallback(-5, "签名错误");
        // An empty message is replaced by the default text 错误.
        ResultManager.getIstance().wxResultCallback(-1, "");
        assertEquals(1, older.size());
        assertEquals("签名错误", current.get(0).message);
        assertEquals(-1, current.get(0).result);
        assertEquals("错误", current.get(1).message);
    }

    @Test
    public void theHostsListenerGetsThePaymentEvents() {
        List<String> events = new ArrayList<>();
        PaySDKManager.getInstance().setCallBackListener((actionID, pageID, data, time) ->
                events.add(actionID + " " + pageID + " " + (data == null ? null : new java.util.TreeMap<>(data))));
        AnalyzePayment.setLoadPage("58Pay_Page_Payment");
        // Pay type "119" reports code 2 and aliPay. The unknown "999" still sends the event, with
        // empty data.
        AnalyzePayment.setViewPayType("119", AnalyzePayment.getPageId());
        AnalyzePayment.setViewPayType("999", AnalyzePayment.getPageId());
        AnalyzePayment.setViewUseBalance(AnalyzePayment.getPageId(), false);
        // The event recorded below shows payType weChat for "117", code 0, isUseBalance y and
        // netType wifi. The "ignored" argument does not appear in it.
        AnalyzePayment.setViewPayAction("117", "58Pay_Page_Payment", 0, "ignored", true, "wifi");
        assertEquals("58Pay_Load_Page 58Pay_Page_Payment {code=0, msg=success}", events.get(0));
        assertEquals("58Pay_View_Pay_Type 58Pay_Page_Payment {code=2, msg=aliPay}", events.get(1));
        assertEquals("58Pay_View_Pay_Type 58Pay_Page_Payment {}", events.get(2));
        assertEquals("58Pay_View_Use_Balance 58Pay_Page_Payment {code=-1, msg=n}", events.get(3));
        assertEquals("58Pay_View_Pay 58Pay_Page_Payment {code=0, isAlert=n, isUseBalance=y, msg=success, netType=wifi, payType=weChat}", events.get(4));
        // An empty page id makes getPageId fall back to 58Pay_Page_Other.
        AnalyzePayment.setCurPageId("");
        assertEquals("58Pay_Page_Other", AnalyzePayment.getPageId());
    }

    @Test
    public void orderValuesCannotBeClearedOrEmptied() {
        Order order = new Order();
        order.setParameter(Order.ORDER_MONEY, "10.00");
        // Neither "" nor null replaces the stored amount, and an empty name stores nothing.
        order.setParameter(Order.ORDER_MONEY, "");
        order.setParameter(Order.ORDER_MONEY, null);
        order.setParameter("", "x");
        // The amount set through Order.ORDER_MONEY is read back under the plain name "orderMoney".
        assertEquals("10.00", order.getParameter("orderMoney"));
        assertNull(order.getParameter(""));
        // A parameter that was never set reads as null.
        assertNull(order.getParameter(Order.PAY_ID));
    }
}
