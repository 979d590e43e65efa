/*
 * Sends recent log records to the server on request. setUser stores the identity that each later
 * upload carries. upload picks the first logged-in client and hands it a task that reads the GLog
 * records in the given range, builds one JSON body and posts it to the log upload path.
 */
package com.dortefen.wchat.api.utils;

import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.internal.ClientInternal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 按服务端的日志上报命令，把一段时间内记下的微聊日志传给服务端。
 */
public class LogUploader {

    /**
     * Volatile statics, so an identity set on one thread is seen by the task that runs the upload.
     */
    private static volatile String userId = "";
    private static volatile int userSource = -1;

    public static void setUser(String id, int source) {
        // A null id is stored as an empty string, so the body's user_id is never null.
        userId = id == null ? "" : id;
        userSource = source;
    }

    /**
     * 在后台上传 [startMillis, endMillis] 的日志；没有已登录的客户端时不上传。
     */
    public static void upload(final long startMillis, final long endMillis) {
        final ClientInternal client = ClientInternal.firstLoggedIn();
        if (client == null) {
            GLog.e("LogUploader", "no logged-in client, log upload skipped");
            return;
        }
        // Records are read inside the task, not here, so collecting them happens on whatever
        // thread client.execute uses.
        client.execute(new Runnable() {
            @Override
            public void run() {
                List<GLog.Record> records = GLog.getRecords(startMillis, endMillis);
                JSONObject body = new JSONObject();
                try {
                    body.put("user_id", userId);
                    body.put("user_source", userSource);
                    body.put("start_time", startMillis);
                    body.put("end_time", endMillis);
                    JSONArray lines = new JSONArray();
                    for (GLog.Record record : records) {
                        // Each entry is the time and the text joined by one space, e.g. time 1000
                        // and text "x" give "1000 x".
                        lines.put(record.time + " " + record.line);
                    }
                    body.put("lines", lines);
                } catch (JSONException e) {
                    // If any put fails, the task returns and nothing is sent, not even a partial
                    // body.
                    return;
                }
                client.request("/api/log/upload", body);
            }
        });
    }
}
