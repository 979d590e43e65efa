package com.dortefen.loginsdk.external;

/**
 * Single result of an SDK call such as checkMobile or launchH5.
 */
public interface ILoginCallback<T> {
    void onResult(T result);
}
