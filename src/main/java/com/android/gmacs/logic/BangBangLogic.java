/*
 * Holds the shop parameters, referral strings and shop-service calls for chat clients. The two
 * parameter maps are static and keyed by client, so every BangBangLogic built for the same client
 * sees the same values, and all reads and writes go through the class lock. Shop lists, AI words,
 * smart-card sessions and transfers to an agent go through the client's bang-bang manager. AI-word
 * and transfer results are posted on EventBus as KfEvent. Reports are sent as a separate POST
 * through RequestManager.
 */
package com.android.gmacs.logic;

import android.text.TextUtils;

import com.android.gmacs.downloader.oneshot.RequestManager;
import com.android.gmacs.downloader.oneshot.networkutil.JsonRequest;
import com.android.gmacs.downloader.oneshot.networkutil.RequestCallback;
import com.android.gmacs.event.KfEvent;
import com.android.gmacs.utils.ToastUtil;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.IBangBangManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.utils.GLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BangBangLogic {

    /**
     * Receives the parsed report result as a code, a message and the "data" string.
     */
    public interface BangBangCallback {
        void onBangBangCallback(int code, String message, String obj);
    }

    /**
     * Shared by all instances: one entry per client, replaced by each set call and emptied by
     * clearShopParams.
     */
    private static HashMap<WChatClient, PersonShopParams> personShopParamsMap = new HashMap<>();
    private static HashMap<WChatClient, ShopParams> eeShopParamsMap = new HashMap<>();

    public final static String personShopParamsKey = "person_shop_params";
    public final static String eeShopParamsKey = "ee_shop_params";

    private WChatClient client;
    /**
     * Static cache of referral strings, keyed by the string built in getReferKey.
     */
    private static HashMap<String, String> referMap = new HashMap<>();

    public BangBangLogic(WChatClient client) {
        this.client = client;
    }

    /**
     * Locks on the class, like setRefer. Returns null when no refer was stored for this exact
     * combination of all four arguments.
     */
    public synchronized static String getRefer(String shopId, int type, String shopName, int position) {
        return referMap.get(
                getReferKey(shopId, type, shopName, position)
        );
    }

    /**
     * Joins the four values with underscores, for example ("s1", 2, "Shop", 0) gives
     * "s1_2_Shop_0". A null shopId or shopName becomes the text "null".
     */
    public static String getReferKey(String shopId, int type, String shopName, int position) {
        return new StringBuilder()
                .append(shopId).append("_")
                .append(type).append("_")
                .append(shopName).append("_")
                .append(position).toString();
    }

    public synchronized static void setRefer(String shopId, int type, String shopName, int position, String refer) {
        referMap.put(getReferKey(shopId, type, shopName, position), refer);
    }

    /**
     * Despite its name, the argument is read as a JSON array text. Only the first element's
     * "shopId" is used, so "[{\"shopId\":\"12\"}]" gives ShopParams("12", 9999). A missing key
     * gives an empty id. An empty array or text that is not a JSON array returns null.
     */
    public ShopParams buildShopParams(String shopId) {
        try {
            JSONArray array = new JSONArray(shopId);
            if (array.length() > 0) {
                JSONObject object = array.getJSONObject(0);
                return new ShopParams(object.optString("shopId"), 9999);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the class lock as well as the instance lock, because the maps are static and other
     * instances also change them.
     */
    public synchronized void clearShopParams() {
        synchronized (BangBangLogic.class) {
            personShopParamsMap.clear();
            eeShopParamsMap.clear();
        }
    }

    /**
     * Every outcome posts exactly one KfEvent. It carries the "data" field only when both the
     * manager code and the inner JSON "code" are 0. Every other case, including a parse failure,
     * posts an empty string. A toast with the resulting message is always shown.
     */
    public void getAIWords(final ShopParams oldShopParams, IMMessage preMessage) {
        client.getBangBangManager().getAIWords(oldShopParams, preMessage, new IBangBangManager.BangBangCallback() {
            @Override
            public void done(int code, String message, String object) {
                if (code == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(object);
                        // The server reply's own code and msg replace the manager's values, so the
                        // toast and the check below use the inner result.
                        code = jsonObject.optInt("code");
                        message = jsonObject.optString("msg");

                        if (code == 0) {
                            String data = jsonObject.optString("data");
                            EventBus.getDefault().post(new KfEvent(data));
                        } else {
                            EventBus.getDefault().post(new KfEvent(""));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        message = "json解析失败";
                        EventBus.getDefault().post(new KfEvent(""));
                    }
                } else {
                    EventBus.getDefault().post(new KfEvent(""));
                }

                ToastUtil.showToast(message);
            }
        });
    }

    /**
     * Returns null until setEEShopParams has been called for this client, or after
     * clearShopParams.
     */
    public synchronized ShopParams getEEShopParams() {
        synchronized (BangBangLogic.class) {
            return eeShopParamsMap.get(client);
        }
    }

    /**
     * Requests shop type 1 only when the client's extend ability has the bit with value 4 set.
     * Otherwise nothing is sent and the listener is never called.
     */
    public void getEEShops(final IBangBangManager.BangBangCallback listener) {
        if ((client.getClientManager().getExtendAbility() & 4L) > 0L) {
            client.getBangBangManager().getShops(1, 0, 0,
                    new IBangBangManager.BangBangCallback() {
                        @Override
                        public void done(int code, String message, String obj) {
                            if (listener != null) {
                                listener.done(code, message, obj);
                            }
                        }
                    });
        }
    }

    public synchronized PersonShopParams getPersonShopParams() {
        synchronized (BangBangLogic.class) {
            return personShopParamsMap.get(client);
        }
    }

    /**
     * Same gate as getEEShops, but requests shop type 3. The manager's result is passed to the
     * listener unchanged.
     */
    public void getPersonShops(final IBangBangManager.BangBangCallback listener) {
        if ((client.getClientManager().getExtendAbility() & 4L) > 0L) {
            client.getBangBangManager().getShops(3, 0, 0,
                    new IBangBangManager.BangBangCallback() {
                        @Override
                        public void done(int code, String message, String obj) {
                            if (listener != null) {
                                listener.done(code, message, obj);
                            }
                        }
                    });
        }
    }

    /**
     * Maps the arguments onto the form keys shopId, userId, action, actionData and qaLog, then
     * queues the request on RequestManager.
     */
    public void report(String datacode, String channelParams, String operationHash,
                       String extensionMessage, String messageService, final BangBangCallback listener) {
        // The listener is held only weakly, so if nothing else references it, no result is
        // delivered.
        final WeakReference<BangBangCallback> callbackRef = new WeakReference<BangBangCallback>(listener);
        HashMap<String, String> params = new HashMap<>();
        params.put("shopId", datacode);
        params.put("userId", channelParams);
        params.put("action", operationHash);
        params.put("actionData", extensionMessage);
        params.put("qaLog", messageService);
        GLog.d("BangBangLogic","repot params:"+params.toString());
        // 1 = POST
        JsonRequest request = new JsonRequest(1, getReportUrl(), params,
                new RequestCallback() {
                    @Override
                    public void onErrorCallback(String errorType) {
                        BangBangCallback callback = callbackRef.get();
                        if (callback != null) {
                            // Network errors are reported with the fixed code -1024 and the error
                            // type as the message.
                            callback.onBangBangCallback(-1024, errorType, "");
                        }
                    }

                    @Override
                    public void onSuccessCallback(String response) {
                        BangBangCallback callback = callbackRef.get();
                        // An empty response produces no callback at all.
                        if (!TextUtils.isEmpty(response)) {
                            int code;
                            String message;
                            String data;
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                code = jsonObject.optInt("error_code");
                                message = jsonObject.optString("error_msg");
                                data = jsonObject.optString("data");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Any response that is not a JSON object is reported with the
                                // SDK's JSON-parse error code and message.
                                code = Gmacs.Error.ERROR_JSON_PARSE.getErrorCode();
                                message = Gmacs.Error.ERROR_JSON_PARSE.getErrorMessage();
                                data = "";
                            }

                            if (callback != null) {
                                callback.onBangBangCallback(code, message, data);
                            }
                        }
                    }
                });

        RequestManager.getInstance().postRequest(request);
    }

    public synchronized void setEEShopParams(ShopParams shopParams) {
        synchronized (BangBangLogic.class) {
            eeShopParamsMap.put(client, shopParams);
        }
    }

    public synchronized void setPersonShopParams(PersonShopParams shopParams) {
        synchronized (BangBangLogic.class) {
            personShopParamsMap.put(client, shopParams);
        }
    }

    /**
     * On code 0 the toast shows the "msg" field of the JSON reply. Any other code shows the
     * manager's message. A parse failure shows a fixed parse-failure text.
     */
    public void smartCardRequestSessionPost(ShopParams shopParam, String selectedOption, String userName) {
        client.getBangBangManager().smartCardRequestSession(shopParam, selectedOption, userName,
                new IBangBangManager.BangBangCallback() {
                    @Override
                    public void done(int code, String message, String object) {
                        if (code == 0) {
                            try {
                                JSONObject jsonObject = new JSONObject(object);
                                jsonObject.optInt("code");
                                message = jsonObject.optString("msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                message = "json解析失败";
                            }
                        }

                        ToastUtil.showToast(message);
                    }
                });

    }

    /**
     * Posts a KfEvent with the third callback value whatever the result code is, so listeners must
     * tell failure from success by that value.
     */
    public void turnToTheArtificial(ShopParams shopParam, String uid) {
        client.getBangBangManager().transferToKf(shopParam, uid, new IBangBangManager.BangBangCallback() {
            @Override
            public void done(int code, String message, String userId) {
                EventBus.getDefault().post(new KfEvent(userId));
            }
        });
    }

    private String getReportUrl() {
        return "https://data.example/w/report";
    }
}
