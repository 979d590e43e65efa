package stubs.pay;

import android.content.Context;
import android.content.Intent;

import com.telnetor.sdk.order.Order;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * For the start command: the intent that opens a page of the payment SDK (com.telnetor.sdk.logic.*)
 * as a host app would, since every page reads an Order from its intent. PARAMS is a JSON object:
 * "order" holds the order's values (Order keys such as "orderMoney"; a sample order when absent),
 * every other key becomes an intent extra (e.g. "way_of_pay": "alipay", "type": 2,
 * "pay_results_view_available": true). "payenable" is all ways unless PARAMS gives it.
 */
public class PayPages {

    public static Intent intent(Context context, String page, String paramsJson) throws Exception {
        JSONObject params = new JSONObject(paramsJson == null || paramsJson.trim().isEmpty() ? "{}" : paramsJson);
        JSONObject values = params.optJSONObject("order");
        if (values == null) {
            values = new JSONObject().put(Order.APP_ID, "app-1").put(Order.MER_ID, "mer-1")
                    .put(Order.BUY_ACCOUNT_ID, "user-1").put(Order.ORDER_ID, "order-1")
                    .put(Order.ORDER_MONEY, "100.00").put(Order.PRODUCT_NAME, "置顶推广")
                    .put(Order.PLAN_ID, "plan-1").put(Order.CONTRACT_CODE, "contract-1");
        }
        Order order = new Order();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            order.setParameter(key, values.getString(key));
        }
        Intent intent = new Intent().setClassName(context, page).putExtra("order", order);
        HashMap<String, Boolean> ways = new HashMap<>();
        ways.put("wechat", true);
        ways.put("alipay", true);
        ways.put("cash", true);
        intent.putExtra("payenable", ways);
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = params.get(key);
            if (key.equals("order")) {
                continue;
            } else if (value instanceof JSONObject) {
                HashMap<String, Boolean> map = new HashMap<>();
                JSONObject object = (JSONObject) value;
                for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                    String name = names.next();
                    map.put(name, object.getBoolean(name));
                }
                intent.putExtra(key, map);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        return intent;
    }
}
