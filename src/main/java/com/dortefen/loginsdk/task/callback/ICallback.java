package com.dortefen.loginsdk.task.callback;

/**
 * One-shot result callback. error is optional to override.
 */
public abstract class ICallback<T> {
    public abstract void call(T data);

    public void error(Throwable e) {
    }
}
