/*
 * Requests entrust parameters and splits the query-string style entrustParam into a key/value map.
 * That map is wrapped in a WeChatBusinessModel. Success needs resCode "0" and a non-empty
 * entrustParam. The same map is also passed as the success extra, so callers receive both the
 * model and the raw pairs.
 */
package com.telnetor.sdk.core.request;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestCallBack;
import com.telnetor.sdk.net.error.ErrorCode;
import com.telnetor.sdk.net.request.BaseRequest;
import com.telnetor.sdk.pay.wechat.WeChatBusinessModel;

import java.util.HashMap;

public class GetEntrustInfo extends BaseRequest {
    public GetEntrustInfo(IRequestCallBack requestCallBack) {
        super(requestCallBack);
        // Overrides any endpoint the base constructor stored in mUrl.
        this.mUrl = "https://paycenter.58.com/entrust";
    }

    @Override
    public void execute(String requestID, Object tag, ParamsArrayList get, ParamsArrayList post) {
        getStringResponse(requestID, tag, get, post);
    }

    @Override
    public void onResult(String requestID, Object resultObj, HashMap extra) {
        if (resultObj != null && (resultObj instanceof String)) {
            JSONObject jsonObject = JSON.parseObject((String) resultObj);
            String resCode = jsonObject.getString("resCode");
            if (TextUtils.equals("0", resCode)) {
                String entrustParam = jsonObject.getString("entrustParam");
                // A "0" resCode without entrustParam is reported as a failure with code "0".
                if (!TextUtils.isEmpty(entrustParam)) {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    // Pairs are split on '&' and then on '='; values are not URL-decoded. Example:
                    // "a=1&b=&c" gives a="1", b="" and c="". A repeated key keeps its last value.
                    String[] array = entrustParam.split("&");
                    for (String s : array) {
                        String[] s1 = s.split("=");
                        // String.split drops trailing empty parts, so "b=" yields one element and
                        // falls to the empty-value branch. For "k=x=y" only "x" is kept.
                        if (s1.length > 1) {
                            hm.put(s1[0], s1[1]);
                        } else {
                            hm.put(s1[0], "");
                        }
                    }
                    
                    WeChatBusinessModel model = new WeChatBusinessModel(hm);

                    // The caller's extra is not used on success; the parsed map takes its place.
                    reportSuccess(requestID, model, hm);
                } else {
                    String resMsg = jsonObject.getString("resMsg");
                    reportFail(requestID, resCode, resMsg, extra);
                }
            } else {
                String resMsg = jsonObject.getString("resMsg");
                reportFail(requestID, resCode, resMsg, extra);
            }
        } else {
            reportFail(requestID, ErrorCode.EMPTY_RESULT.getValue() + "", ErrorCode.EMPTY_RESULT.getMessage() + "", extra);
        }
    }
}
