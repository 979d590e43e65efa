/*
 * Sends the IBangBangManager requests to the server through the attached WChatClient's
 * ClientInternal. Each public method builds a JSON body from its arguments and passes it to post
 * with a fixed path. The answer comes back asynchronously through the BangBangCallback. attach
 * must run before any request, because post reads the client field.
 */
package com.common.gmacs.core;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.ShopParams;
import com.dortefen.wchat.api.internal.ClientInternal;

import org.json.JSONException;
import org.json.JSONObject;

class BangBangManager implements IBangBangManager {

    /**
     * Set by attach and null until then.
     */
    private WChatClient client;

    void attach(WChatClient client) {
        this.client = client;
    }

    private void post(String path, JSONObject body, final BangBangCallback callback) {
        client.getClientInternal().requestAsync(path, body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callback != null) {
                    // The result is split into code, message and data as a string. Null data
                    // becomes an empty string, and with a null callback the result is dropped.
                    callback.done(result.code, result.msg, result.data == null ? "" : String.valueOf(result.data));
                }
            }
        });
    }

    @Override
    public void getAIWords(ShopParams shopParams, IMMessage preMessage, BangBangCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // A null shopParams leaves out the shop key instead of sending null.
            if (shopParams != null) {
                body.put("shop", shopParams.toJson());
            }
            if (preMessage != null) {
                body.put("content", preMessage.toContentJson(true));
            }
        } catch (JSONException e) {
            return;
        }
        post("/api/bangbang/ai_words", body, callback);
    }

    @Override
    public void getShops(int type, int page, int pageSize, BangBangCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // The paging values are sent as given, with no range check.
            body.put("type", type);
            body.put("page", page);
            body.put("page_size", pageSize);
        } catch (JSONException e) {
            return;
        }
        post("/api/bangbang/shops", body, callback);
    }

    @Override
    public void smartCardRequestSession(ShopParams shopParams, String url, String postData, BangBangCallback callback) {
        JSONObject body = new JSONObject();
        try {
            if (shopParams != null) {
                body.put("shop", shopParams.toJson());
            }
            // Null strings are sent as empty strings, so the url and post_data keys are present in
            // the body.
            body.put("url", url == null ? "" : url);
            body.put("post_data", postData == null ? "" : postData);
        } catch (JSONException e) {
            return;
        }
        post("/api/bangbang/smart_card", body, callback);
    }

    @Override
    public void transferToKf(ShopParams shopParams, String userId, BangBangCallback callback) {
        JSONObject body = new JSONObject();
        try {
            if (shopParams != null) {
                body.put("shop", shopParams.toJson());
            }
            // A null userId is sent as an empty string.
            body.put("user_id", userId == null ? "" : userId);
        } catch (JSONException e) {
            return;
        }
        post("/api/bangbang/transfer_kf", body, callback);
    }
}
