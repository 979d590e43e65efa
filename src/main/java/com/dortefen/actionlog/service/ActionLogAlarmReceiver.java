/*
 * Starts a log send only for intents whose action equals ActionLogUtils.ACTIONLOG_ALARM_SEND. A
 * null intent or any other action is ignored.
 */
package com.dortefen.actionlog.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortefen.actionlog.client.ActionLogUtils;

/**
 * 接收 ActionLogObservService 设置的定时广播（ActionLogUtils.ACTIONLOG_ALARM_SEND），到点发送本地日志
 */
public class ActionLogAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ActionLogUtils.ACTIONLOG_ALARM_SEND.equals(intent.getAction())) {
            ActionLogUtils.startSendLog(context);
        }
    }
}
