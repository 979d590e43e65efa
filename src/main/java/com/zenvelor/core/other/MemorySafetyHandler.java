/*
 * A Handler on a caller-chosen Looper that reaches its host only through a WeakReference, so
 * queued messages do not keep the host reachable.
 */
package com.zenvelor.core.other;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 只以弱引用持有宿主的Handler，宿主被回收或release后不再分发消息。
 */
public class MemorySafetyHandler<T> extends Handler {

    protected WeakReference<T> mOperatedEntityReference;

    public MemorySafetyHandler(T operatedEntity, Looper looper) {
        super(looper);
        mOperatedEntityReference = new WeakReference<>(operatedEntity);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    /**
     * 清空待处理消息并断开宿主引用。
     */
    public void release() {
        // Passing null removes every pending callback and message posted to this handler, not just
        // one kind.
        removeCallbacksAndMessages(null);
        mOperatedEntityReference.clear();
    }
}
