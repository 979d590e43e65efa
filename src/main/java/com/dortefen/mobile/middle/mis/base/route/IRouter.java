package com.dortefen.mobile.middle.mis.base.route;

import android.app.Fragment;
import android.content.Context;

import java.util.List;

/**
 * One route request being built and then opened: go starts an activity, navigation and
 * getProvider give a provider, getFragment a fragment.
 */
public interface IRouter {

    IRouter callback(RouteCallback callback);

    IRouter addDumpInterceptors(List<DumpInterceptor> interceptors);

    void go(Context context);

    void go(Fragment fragment);

    void go(androidx.fragment.app.Fragment fragment);

    <T> T navigation(Context context);

    <T> T getProvider(Object object);

    Object getFragment(Object object);
}
