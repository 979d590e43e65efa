/*
 * Background service whose only work is constructing a CollegeWebView when it is created.
 */
package com.valmevio.weblib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valmevio.weblib.webview.core.CollegeWebView;

public class ToolProcessService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means the service can be started but offers nothing to bind to.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 预先创建 WebView
        new CollegeWebView(getApplicationContext());
    }
}
