package com.wb.college.imimpl.providers;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.wb.college.imimpl.kit.activities.WChatDetailActivity;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://im/chatDetail")
public class IMChatDetailServiceProvider extends AbsServiceProvider {

    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> requestCode, IRequestCallBack iRequestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, requestCode, iRequestCallBack, delegateCallBack);

        JsonObject params = requestProviderBean.params.getAsJsonObject();
        // Gson returns null for a missing key and getAsString would then throw, so only a value
        // that is present but empty reaches the failure callback below.
        String userId = params.get("userID").getAsString();

        if (TextUtils.isEmpty(userId)) {
            callbackFail(-1, "用户信息不可为空");
            return;
        }

        Intent intent = new Intent(activity, WChatDetailActivity.class);
        intent.putExtra("clientIndex", 0);
        intent.putExtra("talkType", 2);
        intent.putExtra("userId", userId);
        intent.putExtra("userSource", 48);
        // focusId is put as a long (-1L), so a reader must fetch it as a long extra.
        intent.putExtra("focusId", -1L);
        activity.startActivity(intent);

        HashMap<String, Object> callbackMap = new HashMap<>();
        callbackMap.put("code", 0);
        callbackMap.put("message", "成功进入聊天列表");
        // Success is reported as soon as startActivity returns, not when the chat screen is shown.
        callbackSuccess(callbackMap);

    }
}
