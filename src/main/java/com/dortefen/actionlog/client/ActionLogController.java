/*
 * Builds action log entries and hands them to ActionLogService in the app's own package. writeLog
 * fills an ActionLogData from the caller's arguments, prepare turns them into actionlog_* strings,
 * and write sends those as a Bundle inside an explicit Intent via startService. writeWebLog only
 * reshapes web parameters into a map before delegating to writeLog. The order fill, prepare, write
 * matters, because writeToOldLog sends only what prepare put into paramMap.
 */
package com.dortefen.actionlog.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dortefen.actionlog.utils.ActionLogSetting;
import com.dortefen.actionlog.utils.LogPrinter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志写入入口（聚合通道）：把一条打点组装成 ActionLogData，交给 ActionLogService 写入本地日志文件，
 * 由 ActionLogService/ActionLogObservService 按文件大小、定时器和立即上报开关批量上传。
 */
public class ActionLogController {

    private static final String TAG = "ActionLogController";

    /**
     * Volatile for the double-checked locking in getInstance, so another thread never sees a
     * partly built instance.
     */
    private static volatile ActionLogController instance;

    private ActionLogController() {
    }

    public static ActionLogController getInstance() {
        if (instance == null) {
            synchronized (ActionLogController.class) {
                if (instance == null) {
                    instance = new ActionLogController();
                }
            }
        }
        return instance;
    }

    /**
     * category 为 pagetype，action 为 actiontype，label 为 cate，operator 为 request
     */
    public void writeLog(Context context, String category, String action, String label,
            String operator, HashMap<String, Object> params, String... values) {
        // Without a context nothing is written; the application-context fallback in writeToOldLog
        // is never reached from here.
        if (context == null) {
            return;
        }
        // The caller's own map, not a copy, is passed to SourceID.actionLogMap and stored in the
        // entry.
        HashMap<String, Object> map = params == null ? new HashMap<String, Object>() : params;
        SourceID.actionLogMap(context, map);
        ActionLogData logData = ActionLogData.obtain();
        // The application context is stored, so the entry holds no reference to an Activity passed
        // in.
        logData.fill(context.getApplicationContext(), category, action, label, operator, map, values);
        logData.prepare();
        write(logData);
    }

    /**
     * 网页打点：actionExtra 与 extend_params（JSON 时按对象写入）放入参数表
     */
    public void writeWebLog(Context context, String category, String action, String label,
            String actionExtra, String extendParams) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(actionExtra)) {
            params.put("actionExtra", actionExtra);
        }
        if (!TextUtils.isEmpty(extendParams)) {
            // A valid JSON string is stored as a JSONObject so buildBackup nests it as an object;
            // invalid JSON falls back to the raw string.
            try {
                params.put("extend_params", new JSONObject(extendParams));
            } catch (JSONException e) {
                params.put("extend_params", extendParams);
            }
        }
        // "-" is passed as the request and no values are given, so the trackurl params array is
        // empty.
        writeLog(context, category, action, label, "-", params);
    }

    /**
     * 写入聚合通道（本地日志文件）
     */
    public void write(ActionLogData logData) {
        if (logData != null) {
            logData.writeToOldLog();
        }
    }

    /**
     * 一条打点。fill 填入打点参数，prepare 生成日志字段（时间、trackurl、backup、operate），
     * getParamMap 给出 ActionLogService 使用的 actionlog_* 字段。
     */
    public static class ActionLogData {
        private Context context;
        private String pagetype;
        private String actiontype;
        private String cate;
        private String request;
        private HashMap<String, Object> params;
        private String[] values;
        /**
         * Holds the output of prepare. prepare clears it first, so calling it again replaces the
         * earlier fields instead of merging with them.
         */
        private final HashMap<String, String> paramMap = new HashMap<String, String>();

        private ActionLogData() {
        }

        /**
         * Always returns a new instance; nothing is pooled or reused.
         */
        public static ActionLogData obtain() {
            return new ActionLogData();
        }

        public void fill(Context context, String pagetype, String actiontype, String cate,
                String request, HashMap<String, Object> params, String... values) {
            this.context = context;
            this.pagetype = pagetype;
            this.actiontype = actiontype;
            this.cate = cate;
            this.request = request;
            // params and values are kept by reference, so changes made to them before prepare
            // still show up in the log.
            this.params = params;
            this.values = values;
        }

        public void prepare() {
            paramMap.clear();
            // The "actionlog_" key carries the current time in milliseconds, taken when prepare
            // runs, not when fill ran.
            paramMap.put("actionlog_", String.valueOf(System.currentTimeMillis()));
            paramMap.put("actionlog_pagetype", pagetype);
            paramMap.put("actionlog_cate", cate);
            paramMap.put("actionlog_request", request);
            // Header and storage values are read from ActionLogSetting at prepare time, not at
            // fill time.
            paramMap.put("actionlog_address", ActionLogSetting.getHeaderInfo().getCityId(context));
            paramMap.put("actionlog_trackurl", buildTrackUrl());
            paramMap.put("actionlog_backup", buildBackup());
            paramMap.put("actionlog_operate", ActionLogSetting.getSharePreferences().getOperateInfo());
        }

        /**
         * trackurl：{"actiontype":..., "params":[...]}，TrackUrlParser 读取同样的格式
         */
        private String buildTrackUrl() {
            JSONObject json = new JSONObject();
            try {
                // Example: actiontype "click" with values "a" and null gives
                // {"actiontype":"click","params":["a",""]}; a null actiontype becomes "-".
                json.put("actiontype", actiontype == null ? "-" : actiontype);
                JSONArray array = new JSONArray();
                if (values != null) {
                    for (String value : values) {
                        array.put(value == null ? "" : value);
                    }
                }
                json.put("params", array);
            } catch (JSONException e) {
                LogPrinter.error(TAG, "", e);
            }
            return json.toString();
        }

        /**
         * backup：参数表（sidDict、json、GTID 等）转为 JSON
         */
        private String buildBackup() {
            JSONObject json = new JSONObject();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // Entries with a null key are skipped.
                    if (entry.getKey() == null) {
                        continue;
                    }
                    try {
                        Object value = entry.getValue();
                        // Nested Map values become JSON objects; other values go through
                        // JSONObject.wrap, so collections become arrays and strings stay strings.
                        json.put(entry.getKey(), value instanceof Map
                                ? new JSONObject((Map<?, ?>) value) : JSONObject.wrap(value));
                    } catch (JSONException e) {
                        // A failing entry is logged and skipped; the remaining entries are still
                        // written.
                        LogPrinter.error(TAG, "", e);
                    }
                }
            }
            return json.toString();
        }

        public HashMap<String, String> getParamMap() {
            return paramMap;
        }

        /**
         * 写日志时的 context，ActionLogService.formatLogFromMap 用它取头信息
         */
        public Context getLogKey() {
            return context;
        }

        /**
         * 写入聚合通道：交给 ActionLogService 写入本地日志文件
         */
        public void writeToOldLog() {
            // Falls back to ActionLogSetting's application context when fill was never called;
            // with neither, the entry is dropped without logging.
            Context ctx = context != null ? context : ActionLogSetting.getApplicationContext();
            if (ctx == null) {
                return;
            }
            Bundle bundle = new Bundle();
            // Only paramMap is copied, so an entry that was never prepared sends an empty bundle.
            for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            Intent intent = new Intent();
            // The service is addressed by class name in the app's own package. action_name tells
            // it to write the Bundle under bundle_content.
            intent.setClassName(ctx.getPackageName(), "com.dortefen.actionlog.service.ActionLogService");
            intent.putExtra("action_name", "actionlog_write_bundle");
            intent.putExtra("bundle_content", bundle);
            try {
                // Any exception from startService is logged and the entry is lost; nothing here
                // retries it.
                ctx.startService(intent);
            } catch (Exception e) {
                LogPrinter.error(TAG, "writeToOldLog", e);
            }
        }
    }
}
