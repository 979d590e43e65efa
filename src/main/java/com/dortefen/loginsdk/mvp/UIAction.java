package com.dortefen.loginsdk.mvp;

/**
 * A UI update registered on a presenter under an action key.
 */
public interface UIAction<T> {
    void onUpdateUIElements(T data);
}
