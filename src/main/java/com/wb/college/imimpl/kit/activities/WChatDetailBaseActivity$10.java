/*
 * A permission callback for taking a photo with the system camera. On grant it first checks
 * external storage. It then makes sure the picture and video capture directories exist and names
 * the file from the current time. It stores the file's absolute path in the activity's
 * cameraPicturePath and launches the capture intent with request code 306. On denial it shows the
 * camera-permission toast.
 */
package com.wb.college.imimpl.kit.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.core.content.FileProvider;

import com.android.gmacs.utils.FileProviderUtil;
import com.android.gmacs.utils.FileUtil;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.ToastUtil;
import com.wb.college.imimpl.R;
import com.wb.college.permissionimpl.lib.interfaces.GrantPermissionCallBack;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class WChatDetailBaseActivity$10 extends GrantPermissionCallBack {
    public final WChatDetailBaseActivity activity;

    public WChatDetailBaseActivity$10(WChatDetailBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void deny() {
        ToastUtil.showToast(R.string.permission_camera);
    }

    @Override
    public void grand() {
        // Without external storage only a toast is shown, and no directory, path or intent is
        // created.
        if (!FileUtil.sdcardAvailable()) {
            ToastUtil.showToast(R.string.sdcard_not_exist);
        } else {
            final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // The name is date and time digits down to the second plus ".jpg", so two captures in
            // the same second get the same file name.
            String fileName = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance(Locale.CHINA))  + ".jpg";

            intent.putExtra("fromCamera", true);
            File pictureDir = new File(GmacsUiUtil.getCaptureImageSaveDirectory(this.activity));
            File videoDir = new File(GmacsUiUtil.getCaptureVideoSaveDirectory(this.activity));
            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }

            if (!pictureDir.exists()) {
                pictureDir.mkdirs();
            }

            File picture = new File(pictureDir, fileName);
            this.activity.cameraPicturePath = picture.getAbsolutePath();
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24 ) {
                uri = FileProvider.getUriForFile(this.activity, FileProviderUtil.getFileProviderAuthority(this.activity), picture);
            } else {
                uri = Uri.fromFile(picture);
            }

            // "output" is the capture intent's extra key for where the camera app writes the
            // photo.
            intent.putExtra("output", uri);
            // The value 3 combines the read (1) and write (2) Uri permission grant flags, letting
            // the camera app write into the provided Uri.
            intent.addFlags(3);
            this.activity.startActivityForResult(intent, 306);
        }
    }
}
