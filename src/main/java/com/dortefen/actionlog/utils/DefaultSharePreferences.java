/*
 * Persists each setting under a fixed key in one preferences file, looked up from the application
 * context on every access, so the store starts working as soon as that context is set without any
 * re-initialisation. Every getter falls back to the getString or getBoolean default, "" or false,
 * for keys never written.
 */
package com.dortefen.actionlog.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortefen.actionlog.ISPSupportMultiProcess;

/**
 * 未设置 ISPSupportMultiProcess 时的默认存储：应用的 SharedPreferences（多进程模式）。
 * 在 ActionLogSDK.init 之前（没有应用 context）读到默认值，写入被忽略。
 */
class DefaultSharePreferences implements ISPSupportMultiProcess {

    private static final String SP_NAME = "actionlog_sp";

    private SharedPreferences sp() {
        Context context = ActionLogSetting.getApplicationContext();
        if (context == null) {
            return null;
        }
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when it has changed on
        // disk, so values written by another process can be seen.
        return context.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);
    }

    private String getString(String key) {
        SharedPreferences sp = sp();
        return sp == null ? "" : sp.getString(key, "");
    }

    private void putString(String key, String value) {
        SharedPreferences sp = sp();
        if (sp != null) {
            // commit writes synchronously on the calling thread, and its success flag is
            // discarded.
            sp.edit().putString(key, value).commit();
        }
    }

    private boolean getBoolean(String key) {
        SharedPreferences sp = sp();
        return sp != null && sp.getBoolean(key, false);
    }

    private void putBoolean(String key, boolean value) {
        SharedPreferences sp = sp();
        if (sp != null) {
            sp.edit().putBoolean(key, value).commit();
        }
    }

    @Override
    public void saveLogOpeate(String operate) {
        // These key strings are the stored format: renaming one leaves values saved under the old
        // key unreadable through this class.
        putString("log_operate", operate);
    }

    @Override
    public String getLogOpeate() {
        return getString("log_operate");
    }

    @Override
    public void saveFormatSource(String source) {
        putString("format_source", source);
    }

    @Override
    public String getFormatSource() {
        return getString("format_source");
    }

    @Override
    public void saveOperateInfo(String operateInfo) {
        putString("operate_info", operateInfo);
    }

    @Override
    public String getOperateInfo() {
        return getString("operate_info");
    }

    @Override
    public void saveGtId(String gtid) {
        putString("gtid", gtid);
    }

    @Override
    public String getGtid() {
        return getString("gtid");
    }

    @Override
    public void saveClickId(String clickId) {
        putString("clickid", clickId);
    }

    @Override
    public String getClickId() {
        return getString("clickid");
    }

    @Override
    public void saveActionLogHasLog(boolean hasLog) {
        putBoolean("actionlog_has_log", hasLog);
    }

    @Override
    public boolean getActionLogHasLog() {
        return getBoolean("actionlog_has_log");
    }

    @Override
    public void setSingleActionLog(boolean single) {
        putBoolean("single_actionlog", single);
    }

    @Override
    public boolean isSingleActionlog() {
        return getBoolean("single_actionlog");
    }

    @Override
    public void saveMacAddress(String mac) {
        putString("mac_address", mac);
    }

    @Override
    public String getMacAddress() {
        return getString("mac_address");
    }
}
