/*
 * Saves a download response to a local file and sets that file as the response body. The target is
 * the request's download file or, when only a download directory is set, a name resolved from the
 * headers or URL inside that directory. The response stream is wrapped by RxIoUtils.getInputStream
 * and copied in 8 KB chunks. The copy either appends after the bytes already on disk or writes the
 * file from the start. Any copy failure is logged and rethrown wrapped in a new Exception.
 */
package com.dortefen.commoncode.network.rx.parser;

import android.text.TextUtils;

import com.dortefen.commoncode.network.VolleyLog;
import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.RxResponse;
import com.dortefen.commoncode.network.rx.utils.RxIoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the response stream to a local file and places that file in body.
 */
public class RxFileDownloadParser extends RxStreamParser<File> {
    private static final int BUFFER_SIZE = 8 * 1024;

    @Override
    public void parse(RxRequest<File> rxRequest, RxResponse<File> rxResponse) throws Throwable {
        // An explicit download file wins; the directory is used only when no file is given.
        File savedFilePath = rxRequest.getDownloadFile();
        File savedFileDir = rxRequest.getDownloadDir();
        if (savedFilePath == null && savedFileDir != null) {
            // 获取文件名
            String fileName = resolveFileName(rxRequest, rxResponse.headers);

            // 最终下载到本地的文件名
            savedFilePath = new File(savedFileDir, fileName);
        }
        // With neither a file nor a directory set, the parse fails before any of the stream is
        // read.
        if (savedFilePath == null) {
            throw new Exception("haven't set downloadDir !!!");
        }
        rxResponse.stream = RxIoUtils.getInputStream(rxResponse.stream, rxResponse.headers);

        // File.length() is 0 when the file does not exist, so a missing file takes the
        // full-download branch.
        long preDownloadSize = savedFilePath.length(); // 之前已经下载的数据量
        // Appends only when the status is 206, resuming is enabled and the target already has bytes; any
        // other case truncates the file and writes from the start.
        if (rxResponse.statusCode == HttpURLConnection.HTTP_PARTIAL && rxRequest.isContinuinglyTransferring() && preDownloadSize > 0) {
            // 断点续传
            VolleyLog.dd("RxFileDownloadParser; 断点续传");

            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(savedFilePath, "rw");
                // Seeking to the current end makes new bytes follow the saved ones; with 1000
                // bytes on disk, writing starts at offset 1000.
                randomAccessFile.seek(preDownloadSize);
                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                while ((length = rxResponse.stream.read(buffer, 0, buffer.length)) != -1) {
                    randomAccessFile.write(buffer, 0, length);
                }
                randomAccessFile.close();
                rxResponse.body = savedFilePath; // 返回保存的本地文件
            } catch (Throwable e) {
                VolleyLog.ee("download file; ", e);
                throw new Exception(e);
            } finally {
                // The close is repeated in finally so the file is released when the copy fails; a
                // close error here is ignored.
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            // 直接下载
            VolleyLog.dd("RxFileDownloadParser; 直接下载");

            OutputStream bos = null;
            try {
                // FileOutputStream opened without append mode truncates, so any earlier partial
                // content is discarded.
                bos = new BufferedOutputStream(new FileOutputStream(savedFilePath), BUFFER_SIZE);
                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                while ((length = rxResponse.stream.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, length);
                }
                // The flush comes before body is set so buffered bytes reach the file; the close
                // happens in finally.
                bos.flush();
                rxResponse.body = savedFilePath; // 返回保存的本地文件
            } catch (Throwable e) {
                VolleyLog.ee("download file; ", e);
                throw new Exception(e);
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Picks the local name in this order: the Content-Disposition filename, the download-filename
     * header, the URL's last path segment when it ends in .zip, then a random UUID plus .tmp. Each
     * step runs only while the name is still empty.
     */
    private String resolveFileName(RxRequest<File> rxRequest, Map<String, String> responseHeaders) {
        // 文件名通过disposition获取
        String fileName = "";
        String fileDisposition = responseHeaders.get("content-disposition");
        if (!TextUtils.isEmpty(fileDisposition)) {
            // The greedy prefix makes the capture start after the last filename=; "attachment;
            // filename=a/b.zip" captures "a/b.zip", which toBaseName cuts to "b.zip".
            Pattern pattern = Pattern.compile(".*filename=(.*)");
            Matcher matcher = pattern.matcher(fileDisposition);
            if (matcher.find()) {
                fileName = toBaseName(matcher.group(1));
            }
        }

        // 文件名通过指定的文件路径来获
        if (TextUtils.isEmpty(fileName)) {
            fileName = responseHeaders.get("download-filename");
            if (!TextUtils.isEmpty(fileName)) {
                // Keeps the part after the last platform separator. With a trailing separator the
                // index equals the length, so the whole string goes to toBaseName, which returns
                // empty, and the URL step runs.
                int index = fileName.lastIndexOf(File.separator) + 1;
                if (index > 0 && index < fileName.length()) {
                    fileName = fileName.substring(index);
                }
                fileName = toBaseName(fileName);
            }
        }

        // 文件名通过url获取
        if (TextUtils.isEmpty(fileName)) {
            try {
                URL url = new URL(rxRequest.getUrl());
                String path = url.getPath();
                if (!TextUtils.isEmpty(path)) {
                    // Only .zip paths, matched case-insensitively, yield a name here;
                    // /files/pack.ZIP gives pack.ZIP, and other paths fall through to the UUID.
                    if (path.toLowerCase().endsWith(".zip")) {
                        int lastIndex = path.lastIndexOf('/');
                        if (lastIndex >= 0 && lastIndex + 1 < path.length()) {
                            fileName = path.substring(lastIndex + 1);
                        }
                    }
                }
            } catch (MalformedURLException e) {

            }
        }

        // 文件名通过uuid获取
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.format("%s%s", UUID.randomUUID(), ".tmp");
        }
        return fileName;
    }

    /**
     * Cuts everything up to the last / or \, so "..\x.bin" becomes "x.bin". It returns empty for
     * null and for . or .., which would name the directory or its parent rather than a file.
     */
    private static String toBaseName(String name) {
        if (name == null) {
            return "";
        }
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String baseName = name.substring(index + 1);
        if (".".equals(baseName) || "..".equals(baseName)) {
            return "";
        }
        return baseName;
    }

}
