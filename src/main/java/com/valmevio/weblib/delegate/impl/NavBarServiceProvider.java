/*
 * Lets a web page set the host activity's right-hand navigation menu. It parses the params into a
 * MenuBean and passes it to showRightBtn together with a listener. No answer is sent when the menu
 * is set up; instead callbackSuccess runs on every item tap, carrying that item's key and code 0.
 * Activities that do not implement INavigationView get callbackFail with code -1 and a message
 * saying non-web screens do not support customization.
 */
package com.valmevio.weblib.delegate.impl;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;
import com.valmevio.weblib.bean.MenuBean;
import com.valmevio.weblib.listerens.WebNavBarListener;
import com.valmevio.weblib.ui.INavigationView;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

/**
 * Function：动态nav菜单栏
 */
@Route(path = "college://app")
public class NavBarServiceProvider extends AbsServiceProvider {

    @Nullable
    @Override
    public void onCreate(@NonNull Activity activity, HashMap<Object, Object> data, IRequestCallBack request, DelegateCallBack delegate) {
        super.onCreate(activity, data, request, delegate);
        if (activity instanceof INavigationView) {
            INavigationView webInterface = (INavigationView) activity;
            webInterface.showRightBtn(new GsonBuilder().serializeNulls().create().fromJson(requestProviderBean.params, MenuBean.class), new WebNavBarListener() {
                @Override
                public void onItemClick(View v, int position, String menu) {
                    // This local map shadows the onCreate parameter of the same name; only the
                    // tapped menu key reaches the caller.
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("key", menu);
                    data.put("code", 0);
                    // The callback runs once per tap, so one request can be answered many times.
                    callbackSuccess(data);
                }
            });
        } else {
            callbackFail(-1, "非web界面不支持定制");
        }
    }

}
