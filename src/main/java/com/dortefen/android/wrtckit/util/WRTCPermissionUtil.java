/*
 * Collects the permissions the activity still lacks and either reports success at once or asks the
 * system for just those.
 */
package com.dortefen.android.wrtckit.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限。全部已授权时直接回调 true；否则向系统申请，结果由 Activity 的
 * onRequestPermissionsResult 按 requestCode 处理。
 */
public class WRTCPermissionUtil {

    public interface PermissionCallBack {
        void onCheckedPermission(boolean success);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode,
                                          PermissionCallBack callBack) {
        if (activity == null || permissions == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Before API 23 (M), permissions are granted at install, so nothing is collected and
            // the callback gets true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callBack != null) {
                callBack.onCheckedPermission(true);
            }
            return;
        }
        // callBack is not kept and is not called on this path; this method only ever passes it
        // true. A null activity or array returns without any callback, while an empty array counts
        // as all granted.
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }
}
