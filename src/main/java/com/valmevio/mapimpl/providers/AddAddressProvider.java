/*
 * A router service provider that opens AddressInfoActivity in add-address mode and answers the
 * caller with the address that page returns. onCreate puts a search radius from the request params
 * on the intent and starts the page for result with request code 10001. onActivityResult matches
 * that code and parses the "address" JSON extra into a map for callbackSuccess. Any other outcome
 * ends in callbackFail with -1.
 */
package com.valmevio.mapimpl.providers;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valmevio.mapapi.routerpath.MapServiceProviderPath;
import com.valmevio.mapimpl.kit.activities.AddressInfoActivity;
import com.valmevio.utilimpl.lib.utils.GsonUtil;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * 打开地址添加页面
 * 此处有硬编码，接收页面共用一个，导致使用地方要注意状态
 */
@Route(path = MapServiceProviderPath.addAddressPath)
public class AddAddressProvider extends AbsServiceProvider {
    @Override
    public void finish() {
        super.finish();
    }

    @Nullable
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only code 10001, the one onCreate starts the page with, is handled here; other codes go
        // straight to the base class.
        if (requestCode == 10001){
            if (this.requestCallBack == null){
                // With no callback to answer, it returns at once, which also skips
                // super.onActivityResult.
                return;
            }
            // A cancelled result or a missing intent is reported as a failure.
            if (resultCode == Activity.RESULT_OK && data != null){
                String jsonStr = data.getStringExtra("address");
                if (TextUtils.isEmpty(jsonStr)){
                    this.callbackFail(-1,"没有数据返回");
                }else {
                    HashMap map = (HashMap) GsonUtil.Companion.fromJson(jsonStr,new TypeToken<HashMap<String,Object>>(){}.getType());
                    this.callbackSuccess(map);
                }
            } else {
                this.callbackFail(-1,"没有数据返回");
            }
        }
        super.onActivityResult(activity, requestCode, resultCode, data);
    }
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> hashMap, IRequestCallBack iRequestCallBack, DelegateCallBack delegateCallBack) {
        super.onCreate(activity, hashMap, iRequestCallBack, delegateCallBack);
        Intent intent = new Intent(this.activity,AddressInfoActivity.class);
        JsonObject jsonObject = requestProviderBean.params.getAsJsonObject();
        // The radius defaults to "1000" when the params carry no radius key.
        String radius = "1000";
        if (jsonObject.get("radius") != null ){
            // toString on a Gson element gives its JSON text, so a number 500 arrives as 500 but a
            // string "500" keeps its quotes.
            radius = jsonObject.get("radius").toString();
        }
        intent.putExtra("PAGE_TYPE","ADD_ADDRESS");
        // The radius travels to the page under the POI_ADDRESS extra key.
        intent.putExtra("POI_ADDRESS",radius);
        // A null resolveActivity means nothing can handle the intent, so the caller gets failure
        // -1 instead of a launch.
        if (intent.resolveActivity(this.activity.getPackageManager()) != null) {
            this.activity.startActivityForResult(intent,10001);
        } else {
            this.callbackFail(-1,"当前版本为查找到对应页面");
        }
    }
}
