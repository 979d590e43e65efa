/*
 * A router service provider that opens AddressInfoActivity in search mode and hands the address it
 * returns back to the caller. onCreate starts the page for result with request code 10001 and sets
 * no extra besides PAGE_TYPE. onActivityResult turns a non-empty "address" JSON extra into a
 * HashMap for callbackSuccess, and reports any other result as failure -1.
 */
package com.valmevio.mapimpl.providers;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
 * 地址搜索建议
 */
@Route(path = MapServiceProviderPath.searchAddressPath)
public class SearchSuggestProvider extends AbsServiceProvider {
    @Override
    public void finish() {
        super.finish();
    }

    @Nullable
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 10001){
            // With no stored callback there is nobody to answer, so it returns before
            // super.onActivityResult runs.
            if (this.requestCallBack == null){
                return;
            }
            // A result other than RESULT_OK, such as a cancelled page, or a null intent counts as
            // no data and fails with -1.
            if (resultCode == Activity.RESULT_OK && data != null){
                String jsonStr = data.getStringExtra("address");
                if (TextUtils.isEmpty(jsonStr)){
                    this.callbackFail(-1,"没有数据返回");
                }else {
                    // The TypeToken keeps the HashMap<String,Object> target type, which generic
                    // erasure would otherwise lose at runtime.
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
        // super.onCreate keeps the request and its callback, which onActivityResult and callbackFail
        // answer through.
        super.onCreate(activity, hashMap, iRequestCallBack, delegateCallBack);
        Intent intent = new Intent(activity,AddressInfoActivity.class);
        intent.putExtra("PAGE_TYPE","SEARCH_ADDRESS");
        // A null resolveActivity means no component handles the intent, so failure -1 is sent
        // instead of starting it.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // Request code 10001 must match the check in onActivityResult, or the result is never
            // turned into a callback.
            activity.startActivityForResult(intent,10001);
        } else {
            callbackFail(-1,"当前版本为查找到对应页面");
        }
    }
}
