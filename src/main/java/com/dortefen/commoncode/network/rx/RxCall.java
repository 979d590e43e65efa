package com.dortefen.commoncode.network.rx;

/**
 * One request that can be run (again, on a retry) on the calling thread, and cancelled.
 */
public interface RxCall<T> {
    T exec() throws Throwable;

    void cancel();
}
