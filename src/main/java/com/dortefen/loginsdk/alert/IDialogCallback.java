/*
 * Receives how an AlertBusiness dialog was left: positive button, negative button, or cancel.
 */
package com.dortefen.loginsdk.alert;

public interface IDialogCallback {
    void onPositiveBtnClick();

    void onNegativeBtnClick();

    void onBackClick();
}
