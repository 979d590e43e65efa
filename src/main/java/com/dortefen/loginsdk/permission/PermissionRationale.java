/*
 * Explains to the user which permissions are missing and offers to open this app's system settings
 * page. showPermissionRationale turns the permission names into one message through
 * buildPermissionMessage and getPermissionDescription, then shows the dialog. The dialog can be
 * closed only with its two buttons, and each button reports the choice through
 * SettingsResultCallback.
 */
package com.dortefen.loginsdk.permission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dortefen.loginsdk.views.base.BaseDialog;

/**
 * 权限拒绝框
 *
 */
public class PermissionRationale {

    /**
     * Called with true after the settings button has tried to open the settings page, and with
     * false on cancel.
     */
    public interface SettingsResultCallback {
        void onResult(boolean gotoSettings);
    }

    /**
     * The host Activity receives this code in onActivityResult when the user comes back from the
     * settings page.
     */
    private final static int REQUEST_CODE_SETTINGS = 7;

    private static void openAppSettings(Activity activity) {
        // Any exception, such as no activity handling the intent, is only printed, so the confirm
        // handler still goes on to call the callback.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI plus the package name points the intent at this app's own details
            // page.
            intent.setData(Uri.parse(PACKAGE_URI_PREFIX + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showPermissionRationale(@NonNull Activity activity, String[] permissions, SettingsResultCallback onSettingsResultCallback) {
        String msg = buildPermissionMessage(permissions);
        showRationaleDialog(activity, msg, onSettingsResultCallback);

    }

    public static void showRationaleDialog(final @NonNull Activity activity, String msg, final SettingsResultCallback callback) {
        BaseDialog.Builder builder = new BaseDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A finishing activity can't start the settings page, so the handler returns
                // without dismissing and without calling the callback.
                if (activity.isFinishing()) {
                    return;
                }
                dialog.dismiss();
                openAppSettings(activity);
                if (callback != null) {
                    // 进入应用设置界面
                    callback.onResult(true);
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null) {
                    // 取消
                    callback.onResult(false);
                }

            }
        });
        BaseDialog mAlertDialog = builder.create();
        // Turning off outside taps and the back key means the user has to pick one of the buttons,
        // so the callback always fires unless the activity is finishing.
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();

    }

    private static String buildPermissionMessage(String[] permissions) {
        //拼接提示语
        StringBuilder messageBuilder = new StringBuilder();
        if (permissions != null) {
            for (String item : permissions) {
                messageBuilder.append(getPermissionDescription(item));
            }
        }
        String message;
        // A null or empty array, or one holding only permissions without a description, leaves the
        // builder empty, so the generic prompt is used instead.
        if (TextUtils.isEmpty(messageBuilder.toString())) { //权限为空就显示一个对话框
            message = "请打开相应权限\n否则将影响功能使用";
        } else {
            message = messageBuilder.toString();
            // Every description ends with "、", and the substring drops only the final one. For
            // example, READ_PHONE_STATE plus CAMERA gives "获取设备信息、相机、", which becomes
            // "请打开获取设备信息、相机权限\n否则将影响功能使用".
            message = "请打开" + message.substring(0, message.length() - 1) + "权限\n否则将影响功能使用";
        }
        return message;
    }

    private final static String PACKAGE_URI_PREFIX = "package:";
    /**
     * 获取权限对应的描述，用于弹窗的提示语
     *
     * @param permission 权限
     * @return 对应的权限描述
     */
    private static String getPermissionDescription(String permission) {
        // Permissions not listed below add nothing to the message.
        String description = "";
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                description = "获取设备信息、";
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                description = "位置访问、";
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                description = "存储、";
                break;
            case Manifest.permission.RECORD_AUDIO:
                description = "录音、";
                break;
            case Manifest.permission.CAMERA:
                description = "相机、";
                break;
        }
        return description;
    }
}
