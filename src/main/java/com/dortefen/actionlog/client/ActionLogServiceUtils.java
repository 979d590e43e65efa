/*
 * Gives the app static entry points into the action-log service and the log writer. The control
 * methods each build an explicit intent for ActionLogObservService in the caller's own package,
 * set the "state" extra to one of the ActionLogConstant codes and start the service, swallowing
 * any exception. The write methods fill in a default label and operator of "-", optionally build a
 * params map, and all funnel into writeLocalActionLog, which hands the record to the
 * ActionLogController singleton. The operate/source pair is kept in preferences and read back as a
 * JSON string.
 */
package com.dortefen.actionlog.client;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dortefen.actionlog.utils.ActionLogSetting;
import com.dortefen.actionlog.utils.LogPrinter;
import com.dortefen.actionlog.utils.LogTags;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志提交的控制类
 * 
 */
public class ActionLogServiceUtils {
    private static final String TAG = ActionLogServiceUtils.class
            .getSimpleName();
    private static final String KEY_TAG = LogTags
            .getTag(ActionLogServiceUtils.class);

    /**
     * 轮询开关 通知底层service打开轮询
     * 
     * @param mContext
     * @param source
     */
    public static void startActionLogObserv(Context mContext, int source) {
        Intent mIntent = new Intent();

        // A null context ends the call silently, and the intent built above is simply dropped.
        if (mContext == null) {
            return;
        }

        // The service class is named directly inside the caller's own package, so no intent
        // resolution is involved.
        mIntent.setClassName(mContext.getPackageName(),
                ActionLogConstant.ACTION_LOG_OBSERV_SERVICE_CLASS);
        // The service reads "state" to pick its action; only this open request also carries
        // "source", the trigger code passed in.
        mIntent.putExtra("state", ActionLogConstant.STATE_OPEN);
        mIntent.putExtra("source", source);
        // Any exception, SecurityException included, is caught and ignored, so the caller never
        // learns whether the service started.
        try {
            mContext.startService(mIntent);
        } catch (java.lang.SecurityException e) {
            /* SecurityException all states 健壮性 */

        } catch (Exception e) {
            /* all states 健壮性 */
        }
    }

    /**
     * 完成周期性提交 启动日志提交服务
     * 
     * @param mContext
     */
    public static void startSendLog(Context mContext) {
        Intent mIntent = new Intent();

        if (mContext == null) {
            return;
        }

        mIntent.setClassName(mContext.getPackageName(),
                ActionLogConstant.ACTION_LOG_OBSERV_SERVICE_CLASS);
        // STATE_ALARM_SEND asks for the periodic submission.
        mIntent.putExtra("state", ActionLogConstant.STATE_ALARM_SEND);
        try {
            mContext.startService(mIntent);
        } catch (java.lang.SecurityException e) {
            /* SecurityException all states 健壮性 */
        } catch (Exception e) {
            /* all states 健壮性 */
        }
    }

    /**
     * 强制发送
     * @param mContext
     */
    public static void startForceAlarmObserv(Context mContext) {
        Intent mIntent = new Intent();

        if (mContext == null) {
            return;
        }

        mIntent.setClassName(mContext.getPackageName(),
                ActionLogConstant.ACTION_LOG_OBSERV_SERVICE_CLASS);
        // Same request shape as the others, with the STATE_FORCE_SEND code.
        mIntent.putExtra("state", ActionLogConstant.STATE_FORCE_SEND);
        try {
            mContext.startService(mIntent);
        } catch (java.lang.SecurityException e) {
            /* SecurityException all states 健壮性 */
        } catch (Exception e) {
            /* all states 健壮性 */
        }
    }

    /* 暂停轮询 start service 解耦 */
    public static void cancelAlarmObserv(Context mContext) {
        // Logs before the null check, so the line appears even when nothing is sent.
        LogPrinter.info(TAG, "**ActionLogObservService cancelAlarmObserv()");
        if (mContext == null) {
            return;
        }

        Intent mIntent = new Intent();
        mIntent.setClassName(mContext.getPackageName(),
                ActionLogConstant.ACTION_LOG_OBSERV_SERVICE_CLASS);
        // STATE_CANCEL is delivered through startService like every other state, not through
        // stopService.
        mIntent.putExtra("state", ActionLogConstant.STATE_CANCEL);

        try {
            mContext.startService(mIntent);
        } catch (java.lang.SecurityException e) {
            /* SecurityException all states 健壮性 */
        } catch (Exception e) {
            /* all states 健壮性 */
        }
    }

    /* 单次轮询 start service */
    public static void startSingleAlarmObserv(Context mContext) {
        if (mContext == null) {
            return;
        }
        Intent mIntent = new Intent();

        mIntent.setClassName(mContext.getPackageName(),
                ActionLogConstant.ACTION_LOG_OBSERV_SERVICE_CLASS);
        // STATE_SINGLE_SEND asks for one submission.
        mIntent.putExtra("state", ActionLogConstant.STATE_SINGLE_SEND);
        try {
            mContext.startService(mIntent);
        } catch (java.lang.SecurityException e) {
            /* SecurityException all states 健壮性 */
        } catch (Exception e) {
            /* all states 健壮性 */
        }
    }

    /**
     * Shortest full form: operator "-" and no params map, routed through writeLogPersonal.
     */
    public static void writeActionLog(Context context, String category,
            String action, String label, String... values) {
        writeLogPersonal(context, category, action, label, "-", values);
    }

    /**
     * NC variants fill the label with "-", so writeActionLogNC(ctx, "c", "a") logs label "-" and
     * operator "-".
     */
    public static void writeActionLogNC(Context context, String category,
            String action, String... values) {
        writeActionLog(context, category, action, "-", values);
    }

    public static void writeActionLogNCWithMap(Context context, String category,
            String action, HashMap<String, Object> params, String... values) {
        writeActionLogWithMap(context, category, action, "-", params, values);
    }

    public static void writeActionLogNCWithSid(Context context, String category,
            String action, String sidDict, String... values) {
        writeActionLogWithSid(context, category, action, "-", sidDict, values);
    }

    public static void writeActionLogWithMap(Context context, String category,
            String action, String label, HashMap<String, Object> params,
            String... values) {
        writeLocalActionLog(context, category, action, label, "-", params,
                values);
    }

    /**
     * Turns sidDict into a params entry: parsed JSON when it parses, the raw string when parsing
     * fails, and an empty JSONObject when it is null or empty.
     */
    public static void writeActionLogWithSid(Context context, String category,
            String action, String label, String sidDict, String... values) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(sidDict)) {
            try {
                JSONObject object = new JSONObject(sidDict);
                params.put("sidDict", object);
            } catch (JSONException e) {
                LogPrinter.info(TAG, "json cast error:"+sidDict,e);
                params.put("sidDict", sidDict);
            }
        } else {
            params.put("sidDict", new JSONObject());
        }

        writeLocalActionLog(context, category, action, label, "-", params,
                values);
    }

    /**
     * Every write path in this class ends here; params may be null and values may be empty.
     */
    public static void writeLocalActionLog(Context context, String category,
            String action, String label, String operator,
            HashMap<String, Object> params, String... values) {
        ActionLogController.getInstance().writeLog(context, category, action,
                label, operator, params, values);
    }

    public static void writeLogPersonal(Context context, String category,
            String action, String label, String operator, String... values) {
        writeLocalActionLog(context, category, action, label, operator, null,
                values);
    }

    /**
     * Web records take their own controller route, with two extra strings instead of a params map.
     */
    public static void writeWebActionLog(Context context, String category,
            String action, String label, String btpinfo, String extend_params) {
        ActionLogController.getInstance().writeWebLog(context, category, action,
                label, btpinfo, extend_params);
    }

    /**
     * Saves non-empty operate and source to preferences, then stores their JSON form as the
     * operate info; an empty argument keeps the previously saved value.
     */
    public static void createOpeateJson(Context mContext, String operate,
            String source) {
        if (!TextUtils.isEmpty(operate)) {
            ActionLogSetting.getSharePreferences().saveLogOpeate(operate);
        }

        if (!TextUtils.isEmpty(source)) {
            ActionLogSetting.getSharePreferences().saveFormatSource(source);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("operate", (TextUtils.isEmpty(operate) ?
            // 若是写入的operate为空，则取之前保存的operate
            ActionLogSetting.getSharePreferences().getLogOpeate()
                    : operate));
            json.put("source", (TextUtils.isEmpty(source) ?
            // 若是写入的source为空，则取之前保存的source
            ActionLogSetting.getSharePreferences().getFormatSource() : source));
        } catch (JSONException e) {
            LogPrinter.error(TAG, "", e);
        }
        // The stored string is rebuilt from preferences, so operate "x" with an empty source after
        // a saved "app" becomes {"operate":"x","source":"app"}.
        ActionLogSetting.getSharePreferences().saveOperateInfo(
                getOperateJsonStr(mContext));
    }

    /**
     * Reads both values back from preferences; on JSONException it logs and returns whatever was
     * put so far.
     */
    private static String getOperateJsonStr(Context mContext) {
        JSONObject json = new JSONObject();
        try {
            json.put("operate",
                    ActionLogSetting.getSharePreferences().getLogOpeate());
            json.put("source",
                    ActionLogSetting.getSharePreferences().getFormatSource());
        } catch (JSONException e) {
            LogPrinter.error(TAG, "", e);
        }
        return json.toString();
    }

    /**
     * Returns the last string stored by createOpeateJson without rebuilding it.
     */
    public static String getOperateJson(Context mContext) {
        return ActionLogSetting.getSharePreferences().getOperateInfo();
    }

}
