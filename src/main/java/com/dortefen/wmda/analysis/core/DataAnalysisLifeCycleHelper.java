/*
 * Process-wide singleton observer whose only action is to call UploadScheduler.uploadNow on
 * ON_STOP; it ignores every other lifecycle event. Nothing here reads or sets the public started
 * flag, so the code that registers the instance must keep it up to date.
 */
package com.dortefen.wmda.analysis.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * 进程生命周期观察者（ProcessLifecycleOwner）：App 退到后台时立即上传事件
 */
public final class DataAnalysisLifeCycleHelper implements LifecycleEventObserver {

    /**
     * Created eagerly, so getInstance needs no locking and always returns the same object.
     */
    private static final DataAnalysisLifeCycleHelper instance = new DataAnalysisLifeCycleHelper();

    /** 是否已注册到 ProcessLifecycleOwner（DataAnalysisApi 只注册一次） */
    public boolean started = false;

    private DataAnalysisLifeCycleHelper() {
    }

    public static DataAnalysisLifeCycleHelper getInstance() {
        return instance;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_STOP) {
            UploadScheduler.uploadNow();
        }
    }
}
