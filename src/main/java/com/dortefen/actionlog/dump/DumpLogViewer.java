/*
 * A lazily created singleton, synchronized on the class, that holds page type and key filters for
 * the debug display. getInstance does not use its Context argument. show is static and displays
 * one line as a short Toast.
 */
package com.dortefen.actionlog.dump;

import android.content.Context;
import android.widget.Toast;

/**
 * 调试时（ActionLogSDK.dumpActionLog(true)）把写入的日志行显示在屏幕上。
 * 过滤条件为空时显示全部。
 */
public class DumpLogViewer {

    private static DumpLogViewer instance;

    private String pageTypeFilter;
    private String keyFilter;

    private DumpLogViewer() {
    }

    public static synchronized DumpLogViewer getInstance(Context context) {
        if (instance == null) {
            instance = new DumpLogViewer();
        }
        return instance;
    }

    public String getPageTypeFilter() {
        return pageTypeFilter;
    }

    public String getKeyFilter() {
        return keyFilter;
    }

    /**
     * A null context is ignored. As with any Toast, this must run on a thread with a Looper.
     */
    public static void show(Context context, String line) {
        if (context == null) {
            return;
        }
        Toast.makeText(context.getApplicationContext(), line, Toast.LENGTH_SHORT).show();
    }
}
