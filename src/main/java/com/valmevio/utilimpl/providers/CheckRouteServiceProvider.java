/*
 * Route handler that tells a caller whether another route path is registered in this build. It
 * reads a url string from the request params and looks it up as a key in the Warehouse.routes
 * registry. It answers with code 0 on a hit and fails with -10001 otherwise.
 */
package com.valmevio.utilimpl.providers;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.Warehouse;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

@Route(path = "college://app/canIUse")
public class CheckRouteServiceProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        if (requestProviderBean.params != null) {
            // has() guards against a missing key, so a params object without url yields null and
            // falls to the empty-url branch; getAsJsonObject expects the params to be a JSON
            // object.
            String url = requestProviderBean.params.getAsJsonObject().has("url")
                    ? requestProviderBean.params.getAsJsonObject().get("url").getAsString() : null;
            if (!TextUtils.isEmpty(url)) {
                // 检查该路由是否已注册
                if (Warehouse.routes.containsKey(url)) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("code", "0");
                    map.put("message", url + "接口在当前版本上可以使用");
                    callbackSuccess(map);
                } else {
                    callbackFail(-10001, url + "接口在当前版本无法使用，请升级客户端版本");
                }
            } else {
                callbackFail(-10001, url + "接口在当前版本无法使用，请升级客户端版本");
            }
        } else {
            // Null params are reported with the same -10001 code as an empty or unregistered url.
            callbackFail(-10001, "接口在当前版本无法使用，请升级客户端版本");
        }
    }
}
