/*
 * Routable provider contract for starting login with a context, logging out and unregistering,
 * with results reported through ILoginCallBack.
 */
package com.dortefen.college.collegeloginapi.interfaces;

import android.content.Context;

import com.dortefen.mobile.middle.mis.base.route.IProvider;

public interface ILoginService extends IProvider {
    void login(Context context, ILoginCallBack callback);
    void loginOut(ILoginCallBack callback);
    void unregister();
}
