/*
 * Copies a recorded video byte for byte to its save location with plain streams, creating missing
 * parent folders first.
 */
package com.zenvelor.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 保存录制结果的文件操作。
 */
public class MediaSaveUtil {

    /**
     * 把视频文件原样复制到目标路径，目标目录不存在时先创建；目标文件已存在时被覆盖。
     */
    public static void copyVideoFile(File srcFile, File destFile) throws IOException {
        File parent = destFile.getParentFile();
        // mkdirs runs only when the parent is missing, and a destination with no parent path skips
        // it.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            // Copies in 64 KB chunks, and the loop ends when read returns -1 at end of stream.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            // A failure closing the input is only printed, while a failure closing the output is
            // thrown to the caller.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
