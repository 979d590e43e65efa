/*
 * Contract receiving a thread, its uncaught throwable and a Thread.UncaughtExceptionHandler.
 */
package com.valmevio.collegernimpl.kit.module;

public interface NativeExceptionHandlerIfc {
    void handleNativeException(Thread t, Throwable e, Thread.UncaughtExceptionHandler ex);
}
