package com.dortefen.rn.views;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-thread handler that drops messages once its page is finished.
 */
public abstract class WubaRNHandler extends Handler {

    public WubaRNHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (isFinished()) {
            return;
        }
        super.dispatchMessage(msg);
    }

    public abstract boolean isFinished();
}
