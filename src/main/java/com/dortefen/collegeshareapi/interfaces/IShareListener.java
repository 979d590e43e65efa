package com.dortefen.collegeshareapi.interfaces;

/**
 * Outcome of one share: begun, succeeded, failed or cancelled by the user.
 */
public interface IShareListener {

    void shareBegin();

    void shareSuccess();

    void shareFailure();

    void shareCancel();
}
