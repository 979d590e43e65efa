/*
 * Sends business requests (captcha fetch and validation, file checks, order grabbing and
 * evaluation-card results) to server endpoints through the attached client's async request call,
 * and hands each outcome to the caller's callback. The shared instance holds no state beyond the
 * client given by attach. attach must happen before any request method, because each one
 * dereferences that client without a check. Each request body maps null strings to empty strings.
 * If building the body throws JSONException, the method returns without sending and without
 * calling back.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.captcha.Captcha2;
import com.common.gmacs.parse.evaluation.EvaluationCard1Result;
import com.common.gmacs.parse.evaluation.EvaluationCard2Result;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.api.internal.ClientInternal;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessManager implements IBusinessManager {

    /**
     * Lazily created singleton; volatile so the double-checked creation in getInstance publishes a
     * fully built object to other threads.
     */
    private static volatile BusinessManager instance;

    private WChatClient client;

    public static BusinessManager getInstance() {
        if (instance == null) {
            synchronized (BusinessManager.class) {
                if (instance == null) {
                    instance = new BusinessManager();
                }
            }
        }
        return instance;
    }

    void attach(WChatClient client) {
        this.client = client;
    }

    @Override
    public void getCaptcha2(final GetCaptcha2Cb callback) {
        // The body is empty. The callback gets a parsed Captcha2 only when the result is ok,
        // otherwise null together with the server's code and message.
        client.getClientInternal().requestAsync("/api/captcha/get", new JSONObject(), new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callback != null) {
                    callback.onGetCaptcha2(result.code, result.msg, result.ok() ? Captcha2.fromJson(result.object()) : null);
                }
            }
        });
    }

    @Override
    public void validateCaptcha2(int level, String sessionId, String value, ClientManager.CallBack callBack) {
        JSONObject body = new JSONObject();
        try {
            body.put("level", level);
            body.put("session_id", sessionId == null ? "" : sessionId);
            body.put("value", value == null ? "" : value);
        } catch (JSONException e) {
            return;
        }
        // Success and failure both reach the plain code-and-message callBack through
        // MessageManager.callbackAdapter.
        client.getClientInternal().requestAsync("/api/captcha/validate", body, MessageManager.callbackAdapter(callBack));
    }

    @Override
    public void checkFile(String fileName, String fromTag, String url, ClientManager.CallBack callBack) {
        JSONObject body = new JSONObject();
        try {
            body.put("file_name", fileName == null ? "" : fileName);
            body.put("from", fromTag == null ? "" : fromTag);
            body.put("url", url == null ? "" : url);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/file/check", body, MessageManager.callbackAdapter(callBack));
    }

    @Override
    public void grabIMOrder(String orderId, final GrabIMOrderCb callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("order_id", orderId == null ? "" : orderId);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/order/grab", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callback != null) {
                    // Whatever data holds is passed on in its string form, and a null data becomes
                    // an empty string, so the callback never receives null here.
                    callback.onGrabIMOrder(result.code, result.msg, result.data == null ? "" : String.valueOf(result.data));
                }
            }
        });
    }

    /**
     * Shared by both evaluation-card commits: both card types go to the same endpoint and differ
     * only in how the caller's result object was turned into JSON. A null sender or receiver is
     * sent as an empty object.
     */
    private void commitEvaluation(long msgId, Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String showType,
                                  String busScene, JSONObject result, ClientManager.CallBack callBack) {
        JSONObject body = new JSONObject();
        try {
            body.put("msg_id", msgId);
            body.put("sender", sender == null ? new JSONObject() : sender.toJson());
            body.put("receiver", receiver == null ? new JSONObject() : receiver.toJson());
            body.put("show_type", showType == null ? "" : showType);
            body.put("bus_scene", busScene == null ? "" : busScene);
            // result is never null here, because both public callers replace a null card result
            // with an empty JSON object.
            body.put("result", result);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/evaluation/commit", body, MessageManager.callbackAdapter(callBack));
    }

    @Override
    public void commitEvaluationCard1Result(long msgId, Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String showType,
                                            String busScene, EvaluationCard1Result result, ClientManager.CallBack callBack) {
        commitEvaluation(msgId, sender, receiver, showType, busScene, result == null ? new JSONObject() : result.toJson(), callBack);
    }

    @Override
    public void commitEvaluationCard2Result(long msgId, Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String showType,
                                            String busScene, EvaluationCard2Result result, ClientManager.CallBack callBack) {
        commitEvaluation(msgId, sender, receiver, showType, busScene, result == null ? new JSONObject() : result.toJson(), callBack);
    }

    /**
     * captcha is null whenever the request did not succeed; status carries the server result code.
     */
    public interface GetCaptcha2Cb {
        void onGetCaptcha2(int status, String msg, Captcha2 captcha);
    }

    public interface GrabIMOrderCb {
        void onGrabIMOrder(int errorCode, String errorMessage, String data);
    }
}
