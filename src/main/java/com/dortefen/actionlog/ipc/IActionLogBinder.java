/*
 * Stub is an abstract Binder that implementers extend to supply postIntent, so one object serves
 * both as the Binder and as this interface.
 */
package com.dortefen.actionlog.ipc;

import android.content.Intent;
import android.os.Binder;

/**
 * ActionLogService 的绑定接口：绑定方把写日志的 Intent 直接投递到服务的工作线程
 */
public interface IActionLogBinder {

    void postIntent(Intent intent);

    abstract class Stub extends Binder implements IActionLogBinder {
    }
}
