package com.wb.college.imimpl.providers;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wb.college.imimpl.kit.activities.WChatListActivity;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://im/chatList")
public class IMChatListServiceProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> requestCode, IRequestCallBack iRequestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, requestCode, iRequestCallBack, delegateCallBack);

        try {
            // The Intent is built from this.activity, which depends on super.onCreate having
            // stored it, while the launch goes through the parameter activity.
            activity.startActivity(new Intent(this.activity, WChatListActivity.class));

            HashMap<String, Object> callbackMap = new HashMap<>();
            callbackMap.put("code", 0);
            callbackMap.put("message", "成功进入聊天列表");
            // Reached only when startActivity did not throw.
            callbackSuccess(callbackMap);

        } catch (Exception e) {
            callbackFail(-1, "跳转失败");
        }
    }
}
