package com.valmevio.collegernimpl.kit.utils;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

/**
 * Which process the code runs in.
 */
public final class ProcessUtil {
    private ProcessUtil() {
    }

    public static String getProcessName() {
        return Application.getProcessName();
    }

    /**
     * The main process has the package's name.
     */
    public static boolean isMainProcess(Context context) {
        String processName = getProcessName();
        return TextUtils.isEmpty(processName) || processName.equals(context.getPackageName());
    }
}
