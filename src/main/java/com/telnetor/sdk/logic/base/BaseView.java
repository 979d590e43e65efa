/*
 * Declares a view contract whose setPresenter links it to a presenter of type T.
 */
package com.telnetor.sdk.logic.base;

public interface BaseView<T> {
    void setPresenter(T presenter);
}
