// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see bridge/CatalystInstanceImpl).
package com.facebook.react.packagerconnection;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PackagerConnectionSettings {
    private static final String PREFS_DEBUG_SERVER_HOST_KEY = "debug_http_host";
    private static final String DEFAULT_HOST = "localhost:8081";

    private final SharedPreferences mPreferences;

    public PackagerConnectionSettings(Context applicationContext) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
    }

    public String getDebugServerHost() {
        String hostFromSettings = mPreferences.getString(PREFS_DEBUG_SERVER_HOST_KEY, null);
        if (!TextUtils.isEmpty(hostFromSettings)) {
            return hostFromSettings;
        }
        return DEFAULT_HOST;
    }

    public void setDebugServerHost(String host) {
        mPreferences.edit().putString(PREFS_DEBUG_SERVER_HOST_KEY, host).apply();
    }
}
