/*
 * Sends HTTP POST requests with HttpURLConnection and wraps the status code and the body or error
 * message in an HttpResponse. post sends a JSON body. upload builds a multipart/form-data body by
 * hand: a JSON part named "data", then one "file" part per existing non-empty file. Local failures
 * use codes 10002 (no files) and 10003 (any exception), which lie outside the three-digit HTTP
 * status range.
 */
package com.dortefen.wblog.d;

import com.dortefen.wblog.log.InnerLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class HttpManager {
    /**
     * Generated once when the class loads, so every upload in the process uses the same boundary.
     */
    private static final String boundary = UUID.randomUUID().toString();

    public static HttpResponse post(String url, String data) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection connection = null;
        DataOutputStream output = null;
        try {
            connection = openConnection(url, "POST", "application/json");
            output = new DataOutputStream(connection.getOutputStream());
            output.write(data.getBytes());
            output.flush();
            // getResponseCode sends the request if it has not been sent yet, and blocks until the
            // status line arrives or the read timeout runs out.
            int code = connection.getResponseCode();
            response.setCode(code);
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] temp = new byte[4096];
                int readLength;
                // The body is copied in 4096-byte chunks until read returns -1 at end of stream,
                // then toString() decodes it with the default charset.
                while ((readLength = is.read(temp, 0, temp.length)) != -1) {
                    os.write(temp, 0, readLength);
                }
                String res = os.toString();
                response.setMessage(res);
                InnerLogger.log("HttpManager", "url:" + url + " , success "  + " response " + res);
            } else {
                // Any status other than 200, including other 2xx codes, keeps only the reason
                // phrase and not the body.
                String msg = connection.getResponseMessage();
                response.setMessage(msg);
                InnerLogger.log("HttpManager", "url:" + url + " , error "+ code + " response " + msg);
            }
        } catch (Exception e) {
            // Any exception, such as a timeout or a malformed URL, sets the code to 10003,
            // replacing a real status that was already recorded before a failed body read.
            response.setCode(10003);
            response.setMessage("postJson " + e.getMessage());
            InnerLogger.log("HttpManager", "url:" + url + " , error " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }


    /**
     * Each request is marked for output and sent without caches, with 30-second connect and read
     * timeouts. The Charset header is sent as a separate custom header and is not a charset
     * parameter of Content-type.
     */
    private static HttpURLConnection openConnection(String urlStr, String method, String contentType) throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
        urlConnection.setRequestMethod(method);
        urlConnection.setUseCaches(false);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Charset", "utf-8");
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(30000);
        urlConnection.setRequestProperty("Content-type", contentType);
        return urlConnection;
    }

    public static HttpResponse upload(String url, String json, File... file) {
        HttpResponse response = new HttpResponse();
        // A null or empty file array fails fast with 10002 before any connection is opened.
        if (file == null || file.length == 0) {
            response.setCode(10002);
            response.setMessage("未获取到WLog日志文件");
            return response;
        }
        HttpURLConnection connection = null;
        DataOutputStream os = null;

        try {
            String startBoundary = "--" + boundary;
            // The declared boundary already starts with "--", and each delimiter adds another
            // "--". For a UUID u, the header says boundary=--u, each part opens with ----u and the
            // body closes with ----u--, which follows the multipart rule of "--" plus the
            // boundary.
            String endBoundary = "--" + startBoundary + "--\r\n";
            String contentType = "multipart/form-data;boundary=" + startBoundary;
            connection = openConnection(url, "POST", contentType);
            connection.connect();

            os = new DataOutputStream(connection.getOutputStream());
            writeJsonPart(json, startBoundary, os);
            // Files are written in argument order, and writeFilePart skips missing or empty ones,
            // so the body may hold only the JSON part.
            for (File f : file) {
                writeFilePart(f, startBoundary, os);
            }
            os.writeBytes(endBoundary);
            os.flush();

            int code = connection.getResponseCode();
            response.setCode(code);
            InnerLogger.log("HttpManager", "url:" + url + " ,response code: " + code);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String msg = connection.getResponseMessage();
                InnerLogger.log("HttpManager", "上传失败:" + msg);
                response.setMessage(msg);
            } else {
                StringBuilder sb = new StringBuilder();
                // The reader uses the default charset, and readLine drops line breaks, so a
                // multi-line body is joined into a single line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                InnerLogger.log("HttpManager", "上传成功:" + sb.toString());
                response.setMessage(sb.toString());
            }
        } catch (Exception e) {
            InnerLogger.log("HttpManager", "上传失败:" + e.getMessage());
            response.setCode(10003);
            response.setMessage("upload " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    private static void writeJsonPart(String json, String startBoundary, DataOutputStream os) throws Exception {
        // The blank line (CRLF CRLF) ends the part headers before the JSON, and the trailing CRLF
        // separates the JSON from the next delimiter.
        String contentDisposition = "--" + startBoundary + "\r\nContent-Disposition:form-data;name=\"data\"";
        String contentType = "\r\nContent-Type:multipart/form-data";
        String jsonPart = contentDisposition + contentType + "\r\n\r\n" + json + "\r\n";
        os.write(jsonPart.getBytes("utf-8"));
    }

    private static void writeFilePart(File file, String startBoundary, DataOutputStream os) throws Exception {
        // Missing or zero-length files are skipped without writing anything, not even a part
        // header.
        if (file.exists()) {
            long length = file.length();
            if (length > 0) {
                InnerLogger.log("HttpManager", "upload File " + file.getName() + " length: " + length);
                String contentDisposition = "--" + startBoundary + "\r\nContent-Disposition:form-data;name=\"file\";filename=\"" + file.getName() + "\"";
                String contentType = "\r\nContent-Type:multipart/form-data";
                String filePart = contentDisposition + contentType + "\r\n\r\n";
                os.write(filePart.getBytes("utf-8"));

                InputStream input = null;
                try {
                    input = new FileInputStream(file);

                    byte[] b = new byte[4096];
                    int readLength;
                    while ((readLength = input.read(b)) != -1) {
                        os.write(b, 0, readLength);
                    }
                    // The CRLF after the file bytes separates the content from the next delimiter
                    // line.
                    os.writeBytes("\r\n");

                } catch (Exception e) {
                    // A read error is printed and rethrown, so upload reports it as 10003, while
                    // finally still closes the file stream.
                    e.printStackTrace();
                    throw e;
                } finally {
                    if (input != null) input.close();
                }
            }
        }
    }
}
