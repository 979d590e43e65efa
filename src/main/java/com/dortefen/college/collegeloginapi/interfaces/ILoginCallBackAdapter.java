package com.dortefen.college.collegeloginapi.interfaces;

/**
 * Gives every ILoginCallBack method an empty body, so a subclass can override only the callbacks
 * it needs.
 */
abstract public class ILoginCallBackAdapter implements ILoginCallBack {
    @Override
    public void onLoginFinish(boolean isSuccess, String exception) {
    }

    @Override
    public void loginSuccess(String ppu, String source) {
    }

    @Override
    public void loginFailure(int errorCode, String msg) {
    }
    @Override
    public void loginOutSuccess() {
    }

    @Override
    public void loginOutFailures() {
    }
}
