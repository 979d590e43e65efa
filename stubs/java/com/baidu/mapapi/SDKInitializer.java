/* Stand-in for the Baidu map SDK's SDKInitializer (the SDK is not served by a registry here). */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;
    private static CoordType coordType = CoordType.BD09LL;

    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }

    public static CoordType getCoordType() {
        return coordType;
    }

    /** The context given to initialize, or null before it. */
    public static Context getContext() {
        return context;
    }
}
