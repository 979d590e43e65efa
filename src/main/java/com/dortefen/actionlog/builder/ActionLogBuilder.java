/*
 * Static start-up hook: init passes the client-launch source constant to
 * ActionLogUtils.startActionLogObserv. The private constructor prevents instances.
 */
package com.dortefen.actionlog.builder;

import android.content.Context;

import com.dortefen.actionlog.client.ActionLogConstant;
import com.dortefen.actionlog.client.ActionLogUtils;

/**
 * SDK 初始化后的启动动作：以“客户端启动”来源打开日志轮询，
 * 上次运行留在本地的日志由 ActionLogObservService 立即发送。
 */
public class ActionLogBuilder {

    private ActionLogBuilder() {
    }

    public static void init(Context context) {
        ActionLogUtils.startActionLogObserv(context, ActionLogConstant.LAUNCH_CLIENT);
    }
}
