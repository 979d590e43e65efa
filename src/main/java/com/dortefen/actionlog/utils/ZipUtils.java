/*
 * Writes a zip archive of the regular files directly inside one directory, each stored under its
 * bare file name; subdirectories are skipped, not walked. A missing or non-directory source throws
 * IOException before the output file is created, and the zip stream is closed even when reading a
 * file fails.
 */
package com.dortefen.actionlog.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 把目录下的日志文件压缩为一个 zip 包
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * 压缩 srcDirPath 目录下的所有文件（不含子目录）到 zipFilePath
     */
    public static void zip(String srcDirPath, String zipFilePath) throws IOException {
        File srcDir = new File(srcDirPath);
        File[] files = srcDir.listFiles();
        if (files == null) {
            throw new IOException("not a directory: " + srcDirPath);
        }
        // files was listed before this stream creates the zip, so a zipFilePath inside srcDir does
        // not end up packed into itself.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
        try {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(file.getName()));
                FileInputStream in = new FileInputStream(file);
                try {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        } finally {
            zos.close();
        }
    }
}
