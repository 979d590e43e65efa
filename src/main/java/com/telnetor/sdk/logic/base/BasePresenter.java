/*
 * Declares a presenter contract with a single start method.
 */
package com.telnetor.sdk.logic.base;

public interface BasePresenter {

    void start();

}
