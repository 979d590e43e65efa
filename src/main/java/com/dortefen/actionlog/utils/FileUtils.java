/*
 * Provides file helpers: writeFile appends text to a file, creating the file first if needed. The
 * delete methods remove a single file or a whole directory tree and log each outcome through
 * LogPrinter. deleteFileOrDirectory checks that the path exists and then dispatches to
 * deleteSingleFile or deleteDirectory. deleteDirectory recurses through both of these for each
 * child.
 */
package com.dortefen.actionlog.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class FileUtils {

    public static String writeFile(String filePath, String content) throws IOException {
        StringBuffer stringBuffer = new StringBuffer();

        File file = new File(filePath);
        if (!file.exists()) {
            // Exceptions from creating the file, or from closing the writer in finally, propagate
            // as IOException. Write errors inside the try are logged, not thrown.
            file.createNewFile(); //如果文件不存在则新建
        }
        FileWriter fileWriter = null;
        String result = null;
        try {
            // The second argument, true, opens the file in append mode, so earlier content is kept
            // and this content is added at the end.
            fileWriter = new FileWriter(file, true);
            fileWriter.write(content);
            fileWriter.flush();

            result = stringBuffer.toString();
        } catch (Exception e) {
            LogPrinter.logError("FileUtils", e.getMessage(), e);
        } finally {
            if (fileWriter != null) {
                fileWriter.close();
            }
        }
        return result;
    }


    /**
     * 删除文件或目录
     */
    public static boolean deleteFileOrDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            LogPrinter.logInfo("FileUtils", "删除文件失败：" + path + "文件不存在");
            return false;
        } else {
            //判断是否为文件
            if (file.isFile()) {
                return deleteSingleFile(path);
            } else {
                return deleteDirectory(path);
            }
        }
    }

    /**
     * 删除单个文件
     */
    public static boolean deleteSingleFile(String path) {
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            file.delete();
            LogPrinter.logInfo("FileUtils", "删除单个文件" + path + "成功！");
            return true;
        } else {
            LogPrinter.logInfo("FileUtils", "删除单个文件" + path + "失败！");
            return false;
        }
    }

    /**
     * 删除目录及目录下的文件
     */
    public static boolean deleteDirectory(String path) {
        //如果path不以文件分隔符结尾，自动添加文件分隔符
        if (path == null) return false;

        // For example, "/data/logs" becomes "/data/logs/" before the existence and type checks.
        if (!path.endsWith(File.separator)) path = path + File.separator;

        File dirFile = new File(path);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            LogPrinter.logInfo("FileUtils", "删除目录失败" + path + "目录不存在！");
            return false;
        }

        boolean flag = true;
        //遍历删除目录中的文件
        File[] files = dirFile.listFiles();
        // Children are deleted depth first. Subdirectories recurse through this method, and files
        // go through deleteSingleFile.
        for (int i = 0; i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {
                flag = deleteSingleFile(files[i].getAbsolutePath());
                // The first failure stops the loop, so entries after it stay on disk.
                if (!flag) break; //如果删除失败，跳出循环
            } else {//删除子目录
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) {
            LogPrinter.logInfo("FileUtils", "删除目录失败");
            return false;
        }

        //删除当前文件夹
        if (dirFile.delete()) {
            LogPrinter.logInfo("FileUtils", "删除目录" + path + "成功！");
            return true;
        } else {
            LogPrinter.logInfo("FileUtils", "删除目录" + path + "失败！");
            return false;
        }
    }

}
