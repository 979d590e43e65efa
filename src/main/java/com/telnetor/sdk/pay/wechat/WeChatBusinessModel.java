/*
 * Plain holder for the fields of a WeChat business (contract) request, read directly by
 * WeChatPay.entrustRequest in the same package.
 */
package com.telnetor.sdk.pay.wechat;

import java.util.HashMap;

public class WeChatBusinessModel {
    String sign;
    String appid;
    String mch_id;
    String plan_id;
    String notify_url;
    String version;
    String timestamp;
    String contract_code;
    String request_serial;
    String contract_display_account;
    String return_app;

    public WeChatBusinessModel(){}
    /**
     * A null or empty map leaves every field null, and a key missing from the map leaves its field
     * null.
     */
    public WeChatBusinessModel(HashMap<String, String> hm){
        if(hm != null && hm.size() > 0){
            sign = hm.get("sign");
            appid = hm.get("appid");
            mch_id = hm.get("mch_id");
            plan_id = hm.get("plan_id");
            version = hm.get("version");
            timestamp = hm.get("timestamp");
            notify_url = hm.get("notify_url");
            contract_code = hm.get("contract_code");
            request_serial = hm.get("request_serial");
            contract_display_account = hm.get("contract_display_account");

            if(hm.containsKey("return_app")){
                return_app = hm.get("return_app");
            }
        }
    }
}
