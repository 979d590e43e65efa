package com.dortefen.actionlog.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Time;

import com.dortefen.actionlog.utils.ActionLogSetting;
import com.dortefen.actionlog.utils.LogPrinter;
import com.dortefen.actionlog.utils.LogTags;

import java.text.SimpleDateFormat;

/**
 * 
 * 检测日志的Service
 * 
 */
public class ActionLogObservService extends IntentService {

    private static final String logTag = LogTags.getTag(ActionLogObservService.class);
    
    /**
     * Shared with every LogUploader through its static listener. onNoContent clears the has-log
     * flag, so startLogAlarm will not arm again until a log write sets the flag back to true.
     */
    private LogUploader.LogSendListener listener = new LogUploader.LogSendListener() {
		@Override
		public void onSend(boolean hasSend) {
			 LogPrinter.debug("debug_actionlog", "**ActionLogObservService send listener onSend "  + isSingleLog());
		}
		
		@Override
		public void onNoContent() {
			 LogPrinter.debug("debug_actionlog", "**ActionLogObservService send listener onNoContent "  + isSingleLog());
		     ActionLogSetting.getSharePreferences().saveActionLogHasLog(false);
		}
	};
	
    /**
     * The LogUploader exists only to register the listener. setListener stores it in a static
     * field, so the listener from the most recently constructed service applies to all uploaders.
     */
    public ActionLogObservService() {
        super("ActionLogObservService");
        LogUploader logUploader = new LogUploader();
        logUploader.setListener(listener);
    }
    
    /**
     * Exceptions from startService are discarded, so when the start fails the caller sees nothing
     * and no alarm is armed.
     */
    public static void startSingleObserv(Context context) {
        LogPrinter.debug("debug_actionlog", "**ActionLogObservService startSingleActionLogObserv()");
        Intent intent = new Intent(context, ActionLogObservService.class);
        intent.putExtra("state", TASK_CODE_SINGLE_OPEN);
        try {
            context.startService(intent);
        } catch (SecurityException e) {
        } catch (Exception e) {
        }
    }

    /**
     * 本地有日志时启动定时器，到点发送日志；directly 为 false 时延后两分钟
     */
    private void startLogAlarm(Context context, boolean directly) {
        // No alarm is scheduled while the flag is false.
        boolean hasLog = ActionLogSetting.getSharePreferences().getActionLogHasLog();
        LogPrinter.info(logTag, "LogSendCounting 启动两分钟定时器前，判断本地是否有日志 hasLog=" + hasLog);
        if (hasLog) {
            LogPrinter.info(logTag, "LogSendCounting 本地有日志，启动两分钟定时器");
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(ALARM_SERVICE);
            Intent alarmIntent = new Intent("com.dortefen.intent.actionlog.SEND");
            alarmIntent.setPackage(getPackageName());
            // The action, package and request code 1 must match cancelAlarm's PendingIntent, or
            // cancel cannot find this alarm. Because the same PendingIntent is reused, arming
            // again replaces the earlier alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1,
                    alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Time time = new Time();
            long currentTimeMillis = System.currentTimeMillis();
            if (!directly) {
                // 2 * 60 * 1000 = 120000 ms, i.e. two minutes from now.
                time.set(currentTimeMillis + 2 * 60 * 1000);
            } else {
                time.set(currentTimeMillis);
            }
			// Time holds whole seconds, so the trigger drops the milliseconds of the current time.
			long triggerAtTime = time.toMillis(true);
			try {
				// From M, setExactAndAllowWhileIdle still fires in Doze. From KITKAT, plain set is
				// inexact, so setExact is used. Before that, set is exact.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
							triggerAtTime, pendingIntent);
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
								triggerAtTime, pendingIntent);
					} else {
						alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAtTime,
								pendingIntent);
					}
				}
			} catch (Exception e){
			}
            // Used only for the debug line below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            LogPrinter.debug("power_analysis", "startLogAlarm triggerAtTime = " + sdf.format(triggerAtTime));
        }
    }

    private void setSingleLog(boolean isOk) {
        ActionLogSetting.getSharePreferences().setSingleActionLog(isOk);
    }

    private boolean isSingleLog() {
        return ActionLogSetting.getSharePreferences().isSingleActionlog();
    }

    /**
     * 通过服务取消定时器
     */
    private static void cancelAlarmObserv(Context context) {
        LogPrinter.debug("debug_actionlog", "**ActionLogObservService cancelAlarmObserv()");
        Intent intent = new Intent(context, ActionLogObservService.class);
        intent.putExtra("state", TASK_CODE_CANCEL);
        try {
            context.startService(intent);
        } catch (SecurityException e) {
        } catch (Exception e) {
        }
    }

    private static void cancelAlarm(Context context) {
        try {
			Intent alarmIntent = new Intent("com.dortefen.intent.actionlog.SEND");
			// 与设置定时器时的 Intent 保持一致，才能匹配并取消
			alarmIntent.setPackage(context.getPackageName());
			// FLAG_CANCEL_CURRENT cancels any live matching PendingIntent. alarmMgr.cancel then
			// removes alarms whose intent matches on action, package and request code.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(ALARM_SERVICE);
			alarmMgr.cancel(pendingIntent);
        } catch (Exception e) {
            LogPrinter.error("cancelalarm", "cancel alarm", e);
        }
    }

    private void triggerSendProcess(Context context) {
        LogUploader.startSendProcess(context);
    }

    /**
     * onHandleIntent 处理的任务码
     */
    private static final int TASK_CODE_SET_ALARM = 11; // 取消后重新设置定时器，立即触发
    private static final int TASK_CODE_CANCEL = 12;// 取消定时器
    private static final int TASK_CODE_SINGLE_SEND = 13;// 立即发送哪怕是一条塞不满的日志
    private static final int TASK_CODE_FORCE_SEND = 14;// 强制发送日志 ：
    // 不管日志是否够多，也不管定时器在不在设置
    private static final int TASK_CODE_SINGLE_OPEN = 15;// 日志启动后，本地有日志，启动两分钟定时器
    private static final int TASK_CODE_FORCE_END_SEND = 16;// 强制取消定时器并强制发送日志，不管日志是否够多，也不管定时器在不在设置
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent can arrive on a service restart, and there is nothing to do.
        if (intent == null) {
            return;
        }
        try {
            int code = intent.getIntExtra("state", -1);
            int actionLogFrom = intent.getIntExtra("source", -1);
            // 这两种来源关闭单条日志发送
            if (actionLogFrom == 23 || actionLogFrom == 25) {
                LogPrinter.debug("debug_actionlog", "**startActionlog source=" + actionLogFrom);
                setSingleLog(false);
            }
            // The source check above runs first, so SINGLE_SEND's setSingleLog(true) overrides a
            // source that turned single mode off.
            switch (code) {
                case TASK_CODE_CANCEL:
                    LogPrinter.debug("debug_actionlog", "**ActionLogObservService state cancel");
                    LogPrinter.info(logTag,"LogSendCounting ActionLogObservService启动,取消定时器");
                    cancelAlarm(this);
                    break;
                case TASK_CODE_SET_ALARM:
                    LogPrinter.info(logTag,"LogSendCounting ActionLogObservService启动,并启动定时器");
                    // Cancelling first guarantees the only pending alarm is the one about to fire
                    // now.
                    cancelAlarm(this);
                    startLogAlarm(this, true);
                    break;
                case TASK_CODE_SINGLE_OPEN:
                    LogPrinter.info(logTag,"LogSendCounting ActionLogObservService启动,并启动定时器");
                    LogPrinter.debug("debug_actionlog", "**ActionLogObservService state single open");
                    // No cancel here, so each call pushes the pending alarm two more minutes out.
                    startLogAlarm(this, false);
                    break;
                case TASK_CODE_FORCE_END_SEND:
                	LogPrinter.info(logTag,"LogSendCounting ActionLogObservService启动,取消定时器并强制发送日志");
                	LogPrinter.debug("debug_actionlog", "**ActionLogObservService state force send");
					cancelAlarmObserv(getApplicationContext());
					triggerSendProcess(this);
					break;
				case TASK_CODE_FORCE_SEND:
                	LogPrinter.debug("debug_actionlog", "**ActionLogObservService state alarm send");
					LogPrinter.info(logTag,"LogSendCounting ActionLogObservService启动,强制发送日志");
					triggerSendProcess(this);
					break;
                case TASK_CODE_SINGLE_SEND:
                    LogPrinter.debug("debug_actionlog", "**ActionLogObservService state single send");
                    cancelAlarmObserv(getApplicationContext());
                    // The single flag is set before the send starts so the send process can read
                    // it.
                    setSingleLog(true);
                    triggerSendProcess(this);
                    break;
            }
        } catch (Exception e) {
            LogPrinter.debug("debug_actionlog", "onHandleIntent" + e.getMessage(), e);
        }
    }
}
