/*
 * Offers the same service-control and log-writing entry points as ActionLogServiceUtils, plus two
 * writers that need no Context because they take the application context stored in
 * ActionLogSetting. Control calls send an explicit intent with a "state" code to
 * ActionLogObservService and ignore failures. Write calls default the label and operator to "-",
 * build an optional params map and pass everything to the ActionLogController singleton through
 * writeLocalActionLog. Several older overloads are marked deprecated but still work by delegating
 * to the others.
 */
package com.dortefen.actionlog.client;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dortefen.actionlog.utils.ActionLogSetting;
import com.dortefen.actionlog.utils.LogPrinter;
import com.dortefen.actionlog.utils.LogTags;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志提交的控制类
 * 
 */
public class ActionLogUtils {

    private static final String TAG = ActionLogUtils.class.getSimpleName();
    private static final String KEY_TAG = LogTags
            .getTag(ActionLogUtils.class);
    
    /**网络恢复，重新联网 */ 
	public static final int NETWORK_RECOVER = 24;
	/**客户端启动 */
	public static final int LAUNCH_CLIENT = 25;
	/**alarm接收的广播 */
	public static final String ACTIONLOG_ALARM_SEND = "com.dortefen.intent.actionlog.SEND";
	
    /**
     * 轮询开关 通知底层service打开轮询
     * 
     * @param mContext
     * @param source
     */
    public static void startActionLogObserv(Context mContext, int source) {
        // The intent is created before the null check, so a null context costs only this
        // allocation before returning.
        Intent mIntent = new Intent();

        if (mContext == null) {
            return;
        }

        mIntent.setClassName(mContext.getPackageName(),
                ActionLogConstant.ACTION_LOG_OBSERV_SERVICE_CLASS);
        // STATE_OPEN plus the caller's source code; this is the only request in this class that
        // carries a "source" extra.
        mIntent.putExtra("state", ActionLogConstant.STATE_OPEN);
        mIntent.putExtra("source", source);
        // Exceptions are swallowed, so a service that fails to start leaves the caller with no
        // error.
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
        // Here the null check comes first, before any intent is built.
        if (mContext == null) {
            return;
        }

        Intent mIntent = new Intent();
        mIntent.setClassName(mContext.getPackageName(),
                ActionLogConstant.ACTION_LOG_OBSERV_SERVICE_CLASS);
        // STATE_ALARM_SEND asks the service for the periodic submission.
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
        // STATE_FORCE_SEND requests a forced send.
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
        // Logged even for a null context, since the check follows.
        LogPrinter.info(TAG, "**ActionLogObservService cancelAlarmObserv()");
        if (mContext == null) {
            return;
        }

        Intent mIntent = new Intent();
        mIntent.setClassName(mContext.getPackageName(),
                ActionLogConstant.ACTION_LOG_OBSERV_SERVICE_CLASS);
        // Cancelling is sent as another startService call carrying STATE_CANCEL, not as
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
        // STATE_SINGLE_SEND requests one submission instead of the periodic cycle.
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
     * Writes with operator "-" and null params through the deprecated writeLogPersonal.
     */
    public static void writeActionLog(Context context, String category,
            String action, String label, String... values) {
        writeLogPersonal(context, category, action, label, "-", values);
    }

    @Deprecated
    public static void writeActionLogNC(Context context, String category,
            String action, String... values) {
        // The label becomes "-" as well, so only category, action and values come from the caller.
        writeActionLog(context, category, action, "-", values);
    }
    
    /**
     * Map variant without a label; params go unchanged to the controller.
     */
    public static void writeActionLogNCWithMap(Context context, String category,
            String action, HashMap<String, Object> params, String... values) {
        writeActionLogWithMap(context, category, action, "-", params, values);
    }
    
    @Deprecated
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
     * sidDict becomes the params entry "sidDict": a JSONObject if it parses, the raw string if
     * not, and an empty JSONObject if it is null or empty.
     */
    public static void writeActionLogWithSid(Context context, String category,
            String action, String label, String sidDict, String... values) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(sidDict)) {
            try {
                JSONObject object = new JSONObject(sidDict);
                params.put("sidDict", object);
            } catch (JSONException e) {
                // A bad string such as "{x" is logged and kept as text, so the record is still
                // written.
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
     * Single exit to ActionLogController.writeLog for every writer in this class.
     */
    public static void writeLocalActionLog(Context context, String category,
            String action, String label, String operator,
            HashMap<String, Object> params, String... values) {
        ActionLogController.getInstance().writeLog(context, category, action,
                label, operator, params, values);
    }
    
    @Deprecated
    public static void writeLogPersonal(Context context, String category,
            String action, String label, String operator, String... values) {
        writeLocalActionLog(context, category, action, label, operator, null,
                values);
    }

    /**
     * Web records skip writeLocalActionLog and go to writeWebLog with two free strings.
     */
    public static void writeWebActionLog(Context context, String category,
            String action, String label, String actionExtra, String extend_params) {
        ActionLogController.getInstance().writeWebLog(context, category, action,
                label, actionExtra, extend_params);
    }

    /**
     * Non-empty arguments overwrite the saved operate and source; empty ones keep the saved
     * values, which then go into the stored JSON.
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
        // The saved string is rebuilt from preferences, e.g. operate "" with a saved "home" and
        // source "push" gives {"operate":"home","source":"push"}.
        ActionLogSetting.getSharePreferences().saveOperateInfo(
                getOperateJsonStr(mContext));
    }

    /**
     * Builds the JSON from preferences only; a JSONException is logged and the partial object is
     * returned.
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
     * Reads back the string saved by createOpeateJson.
     */
    public static String getOperateJson(Context mContext) {
        return ActionLogSetting.getSharePreferences().getOperateInfo();
    }
    
    /**
     * 带参数表的日志上报，参数表以"json"为键写入
     * 
     * @param category
     * @param action
     * @param label
     * @param paramsMap
     * @param value
     */
    public static void writeWbuActionLog(String category, String action, String label, LinkedHashMap<String, String> paramsMap, String... value) {
        // The caller's map is nested under "json" only when non-null; a null map leaves params
        // empty, not null.
        HashMap<String, Object> params = new HashMap<String, Object>();
		if(paramsMap!=null){
			params.put("json", paramsMap);
		}
		
        // The context comes from ActionLogSetting rather than from the caller.
        writeActionLogWithMap(ActionLogSetting.getApplicationContext(), category, action, label, params, value);
    }
	
    /**
     * 简化的日志记录方法<br>
     * 本方法写入的operator默认为"-"
     * 
     * @param category 事件Category
     * @param action 事件action
     * @param label label
     * @param vaules value数组
     */
    public static void writeActionLog(String category, String action, String label, String... vaules) {
        // Without a stored application context the record is dropped silently.
        if (ActionLogSetting.getApplicationContext() == null)
            return;
        writeLogPersonal(ActionLogSetting.getApplicationContext(), category, action, label, "-", vaules);
    }
}
