/*
 * Walks the cashier from opening with an order to the success page, checking what the user sees
 * and what reaches the PayServer. The first test waits for the ways layout, opens the payment-way
 * dialog and lays out its list by hand so rows exist, then picks Alipay. It pays once while
 * PayTask answers "not paid", then again after PayTask and the server are both set to paid. The
 * second test reads statistics requests until one for page type 5 arrives and checks that it
 * carries the device id.
 */
package com.telnetor.sdk.logic.pay;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.alipay.sdk.app.PayTask;
import com.telnetor.sdk.PaySdkTest;
import com.telnetor.sdk.R;
import com.telnetor.sdk.logic.success.SuccessActivity;
import com.telnetor.sdk.widget.paymentway.PaymentWayDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.pay.PayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: a host app opens the cashier (PayActivity) with an order; the payment-way dialog lists the
 * ways the pay center offers; the chosen way (Alipay) gets the order; Alipay's "not paid" shows the
 * failure; once paid, the order is queried and the success page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PayOrderTest extends PaySdkTest {

    @Test
    public void payAnOrderWithTheChosenWay() throws Exception {
        // pay_results_view_available is set here, and after the paid order the test expects the
        // success page to open.
        Intent intent = intent(PayActivity.class, order("42.00"))
                .putExtra("payenable", allWays())
                .putExtra("balance_type", "300")
                .putExtra("pay_results_view_available", true);
        PayActivity page = open(PayActivity.class, intent);
        await("payment ways", () -> page.findViewById(R.id.pay58sdk_payment_way_all_layout).getVisibility() == View.VISIBLE);
        // balance 20.00 of 42.00: 22.00 is left to pay
        assertEquals("22.00", text(page, R.id.pay58sdk_payment_need_to_pay));
        // The first getinfo request carries the order's buyer id.
        assertEquals("user-1", server.requests("appservice/getinfo").get(0).get("userId"));

        page.findViewById(R.id.pay58sdk_payment_way_layout).performClick();
        // The dialog is a fragment whose view exists only after the looper turns, so both the
        // fragment and its view are awaited.
        await("payment way dialog", () -> wayDialog(page) != null && wayDialog(page).getView() != null);
        RecyclerView list = wayDialog(page).getView().findViewById(R.id.pay58sdk_payment_way_recycler_view);
        // Without a measure and layout pass the RecyclerView has no child rows, and getChildAt
        // below would find nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // wechat, alipay and cash (the pay center has a transfer account)
        assertEquals(3, list.getAdapter().getItemCount());
        View alipay = null;
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row holds all three layouts and must show exactly one of them; the visible one
            // names the way that row offers.
            for (int id : new int[]{R.id.pay58sdk_payment_way_wechat_layout, R.id.pay58sdk_payment_way_alipay_layout, R.id.pay58sdk_payment_way_cash_layout}) {
                if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                    shown.add(page.getResources().getResourceEntryName(id));
                }
            }
            if (row.findViewById(R.id.pay58sdk_payment_way_alipay_layout).getVisibility() == View.VISIBLE) {
                alipay = row.findViewById(R.id.pay58sdk_payment_way_alipay_layout);
            }
        }
        // shown follows row order, so this also fixes the listing order as wechat, alipay, cash.
        assertEquals("[pay58sdk_payment_way_wechat_layout, pay58sdk_payment_way_alipay_layout, pay58sdk_payment_way_cash_layout]", shown.toString());
        alipay.performClick();
        // After the click, the cashier page's own alipay layout turns visible as the chosen way.
        await("alipay chosen", () -> page.findViewById(R.id.pay58sdk_payment_way_alipay_layout).getVisibility() == View.VISIBLE);

        // Alipay answers "not paid": the failure dialog, no order query
        page.findViewById(R.id.pay58sdk_payment_to_pay).performClick();
        PayServer.Request pay = server.awaitRequest("appservice/pay", 5000);
        assertEquals(server.alipayChannel, pay.get("sdkChannelId"));
        // accountPay is "1" with the balance switch on; PayRulesTest sees "2" when it is switched
        // off.
        assertEquals("1", pay.get("accountPay"));
        // appid is sent encrypted, so it is passed through PayServer.decrypt before the
        // comparison.
        assertEquals("app-1", PayServer.decrypt(pay.get("appid")));
        await("alipay's answer", () -> "已取消支付".equals(dialogText(R.id.tv_common_message)));
        // The order info handed to Alipay must contain an out_trade_no starting with P.
        assertTrue(PayTask.getLastOrderInfo().contains("out_trade_no=\"P"));
        // A payment that is not made must not be followed by an order query.
        assertTrue(server.requests("appservice/getorder").isEmpty());
        showingDialog().findViewById(R.id.btn_common_enter).performClick();

        // paid: the order is queried and the success page opens with it
        PayTask.setPaid(true);
        server.setPaid(true);
        page.findViewById(R.id.pay58sdk_payment_to_pay).performClick();
        await("order query", () -> !server.requests("appservice/getorder").isEmpty());
        PayServer.Request query = server.requests("appservice/getorder").get(0);
        // After a payment the order query carries sdkScene "success".
        assertEquals("success", query.get("sdkScene"));
        await("success page", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), started.getComponent().getClassName());
        // The cashier finishes as soon as it starts the success page.
        assertTrue(page.isFinishing());
        SuccessActivity success = open(SuccessActivity.class, started);
        assertEquals("42.00", text(success, R.id.pay58sdk_success_money));
        // The serial number shown must equal the payId sent in the order query.
        assertEquals(query.get("payId"), text(success, R.id.pay58sdk_success_serial_number));
        success.findViewById(R.id.pay58sdk_success_finish).performClick();
        // The host's last result is 0 only after the success page is closed.
        assertEquals(0, results.get(results.size() - 1).result);
    }

    @Test
    public void theSuccessPageStatisticsCarryTheDeviceId() throws Exception {
        // The device id is written to secure settings before any page is opened, so both pages can
        // read it.
        Settings.Secure.putString(ApplicationProvider.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // the cashier builds the request key and sends statistics of its own (page type 2)
        open(PayActivity.class, intent(PayActivity.class, order("42.00")).putExtra("payenable", allWays()));
        open(SuccessActivity.class, intent(SuccessActivity.class, order("42.00")));
        JSONObject data;
        do {
            // Each statistics payload is decrypted and parsed. Requests that are not page type 5,
            // such as the cashier's own, are skipped.
            data = new JSONObject(PayServer.decrypt(server.awaitRequest("appservice/sendStatisData", 5000).get("sendData")));
        } while (!"5".equals(data.getString("pageType")));
        assertEquals("device-1", data.optString("phoneId"));
    }

    private static PaymentWayDialog wayDialog(PayActivity page) {
        // The dialog is looked up among the activity's fragments, so null is returned until it has
        // been added.
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof PaymentWayDialog) {
                return (PaymentWayDialog) f;
            }
        }
        return null;
    }
}
