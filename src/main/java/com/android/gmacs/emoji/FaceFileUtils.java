package com.android.gmacs.emoji;

import android.content.Context;

import com.common.gmacs.utils.GLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FaceFileUtils {
    /**
     * Copies an asset path recursively into filesDir under the same relative path. A path that
     * lists no children is treated as a file, so an empty asset directory fails on open. Each
     * recursive call catches its own IOException, so one failed entry does not stop its siblings.
     */
    public static void copyAssetsDir2Phone(Context context, String assetsDir) {
        try {
            String[] fileNames = context.getAssets().list(assetsDir);
            if (fileNames != null && fileNames.length > 0) {   //如果是目录
                File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + assetsDir);
                file.mkdirs();//如果文件夹不存在，则递归
                for (String fileName : fileNames) {
                    String oldPath = assetsDir + File.separator + fileName;
                    copyAssetsDir2Phone(context, oldPath);
                    // The reassigned value is only logged.
                    oldPath = oldPath.substring(0, oldPath.lastIndexOf(File.separator));
                    GLog.e("oldPath", oldPath);
                }
            } else {
                //如果是文件
                InputStream inputStream = context.getAssets().open(assetsDir);
                File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + assetsDir);
                GLog.i("copyAssets2Phone", "file:" + file);
                // An existing non-empty file is kept. A missing or zero-length file, such as one
                // left by a broken copy, is written again.
                if (!file.exists() || file.length() == 0) {

                    FileOutputStream fos = new FileOutputStream(file);
                    int len = -1;
                    byte[] buffer = new byte[1024];
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    inputStream.close();
                    fos.close();
                } else {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
