/*
 * Holds the single listener that receives every tracking event and forwards each callBack call to
 * it, ignoring events while no listener is set. The holder class creates the instance lazily on
 * the first getInstance call.
 */
package com.telnetor.sdk.base.buriedpoint;

import java.util.HashMap;

/**
 * 回调监听管理
 */
public class PaySDKManager {

    private ActionCallBackListener listener;

    //静态内部类单例模式
    private static class SingletonHolder{
        static final PaySDKManager instance = new PaySDKManager();
    }

    public static PaySDKManager getInstance(){
        return SingletonHolder.instance;
    }

    private PaySDKManager(){}

    public PaySDKManager setCallBackListener(ActionCallBackListener listener){
        this.listener = listener;
        return this;
    }

    protected void callBack(String actionID, String pageID, HashMap<String,String> data, long time){
        // Read into a local so the null check and the call use the same reference even if
        // setCallBackListener swaps it meanwhile.
        ActionCallBackListener listener = this.listener;
        if (listener != null){
            listener.onActionCallBack(actionID,pageID,data,time);
        }
    }
}
