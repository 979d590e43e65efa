/*
 * Base class for the SDK's init steps. A subclass supplies doInit(). start() either calls doInit()
 * right away on the caller's thread or hands it to MainThreadExecutor.execute, depending on the
 * async flag given to the constructor.
 */
package com.dortefen.loginsdk.init;

import com.dortefen.loginsdk.external.LoginSdk;
import com.dortefen.loginsdk.thread.MainThreadExecutor;
import com.dortefen.loginsdk.thread.NamedRunnable;

public abstract class BaseInitProcessor {
    /**
     * Fixed at construction; decides whether start() runs doInit() inline or through the executor.
     */
    private boolean async;
    protected static final String LOG_TAG = "SdkInitProcessor";
    protected LoginSdk.LoginConfig config;

    public BaseInitProcessor(LoginSdk.LoginConfig config, boolean async) {
        this.config = config;
        this.async = async;

    }

    public void start() {
        if (async) {
            MainThreadExecutor.execute(new NamedRunnable("AbsInitProcessor") {
                @Override
                public void run() {
                    doInit();
                }
            });
        } else {
            doInit();
        }
    }

    protected abstract void doInit();

}
