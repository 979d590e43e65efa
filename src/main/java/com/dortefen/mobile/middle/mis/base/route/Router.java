package com.dortefen.mobile.middle.mis.base.route;

import android.content.Context;

import com.dortefen.mobile.middle.mis.base.route.util.RLog;

/**
 * Entry of the router: init once with the application, then Router.build(path) for each request,
 * for example Router.build("college://app/getSystemInfo").navigation(context).
 */
public class Router {

    private Router() {
    }

    /**
     * Loads the route and interceptor tables of com.dortefen.mis.router.apt.
     */
    public static void init(Context app) {
        _Router.createInstance().init(app);
    }

    public static IRouter build(String path) {
        return _Router.createInstance().build(path);
    }

    /**
     * Turns on the router log and rescans the tables on every init.
     */
    public static void openDebug() {
        RLog.showLog(true);
        _Router.enableDebugLog();
    }

    public static boolean debuggable() {
        return _Router.debuggable();
    }
}
