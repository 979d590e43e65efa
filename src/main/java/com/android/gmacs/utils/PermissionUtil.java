/*
 * Checks a set of runtime permissions for an activity and either reports the outcome through a
 * callback or starts the system permission request. Plainly denied permissions are requested, and
 * in that case the result reaches the activity's onRequestPermissionsResult under the given
 * request code, not the callback.
 */
package com.android.gmacs.utils;

import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;

public class PermissionUtil {

    /**
     * Gets true when nothing needs asking, false when some permission is blocked only by an
     * app-op; it is not called when a system request is started.
     */
    public interface PermissionCallBack {
        public void onCheckedPermission(boolean hasAllPermission);
    }

    /**
     * this method use to request permission
     *
     * @param activity     use activity
     * @param permissions  the array of request permission
     * @param requestCode  the request permission code
     * @param callBack     the callback after get permission or not
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionCallBack callBack) {
        // Before Android 6.0 permissions are granted at install time, so the callback gets true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> rejectPermisson = null;
            ArrayList<String> unsureStatusPermission = null;

            for (String permission : permissions) {
                int checkPermissionResult = PermissionChecker.checkSelfPermission(activity, permission);
                switch (checkPermissionResult) {
                    case PermissionChecker.PERMISSION_GRANTED:
                        break;
                    case PermissionChecker.PERMISSION_DENIED:
                        if (rejectPermisson == null) {
                            rejectPermisson = new ArrayList<String>();
                        }
                        rejectPermisson.add(permission);
                        break;
                    // Permissions denied through an app-op are only collected here; they are never
                    // passed to the system request and only cause the false result when nothing
                    // was plainly denied.
                    case PermissionChecker.PERMISSION_DENIED_APP_OP:
                        if (unsureStatusPermission == null) {
                            unsureStatusPermission = new ArrayList<String>();
                        }
                        unsureStatusPermission.add(permission);
                        break;
                }
            }

            if(unsureStatusPermission == null && rejectPermisson == null) {
                if(callBack != null){
                    callBack.onCheckedPermission(true);
                }
            } else if (rejectPermisson != null) {
                // Only the plainly denied ones are requested, e.g. CAMERA denied and READ app-op
                // blocked asks for CAMERA alone.
                ActivityCompat.requestPermissions(activity,rejectPermisson.toArray(new String[rejectPermisson.size()]), requestCode);
            } else {
                if(callBack != null) {
                    callBack.onCheckedPermission(false);
                }
            }


        } else {
            if (callBack != null) {
                callBack.onCheckedPermission(true);
            }
        }

    }
}
