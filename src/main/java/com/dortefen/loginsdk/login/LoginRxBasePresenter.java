package com.dortefen.loginsdk.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;

import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.mvp.UIAction;

/**
 * Base of the login presenters: holds the page's activity, the UI actions registered under keys
 * (10 is the login result), and the image code dialog the passport may ask for.
 */
public class LoginRxBasePresenter {
    /**
     * The passport's answer when a request needs an image code first.
     */
    public static final int CODE_NEED_IMAGE_CODE = 785;
    protected static final int ACTION_KEY_LOGIN = 10;

    private Activity activity;
    private Object target;
    private Bundle arguments;
    private final SparseArray<UIAction> actions = new SparseArray<>();
    protected LoginImageVerifyHelper mLoginImageVerifyHelper = new LoginImageVerifyHelper();

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The page is still there: one that is only finishing (a login closes its page before the
     * result is reported) still counts; a destroyed one does not.
     */
    public boolean activityValid() {
        return activity != null && !activity.isDestroyed();
    }

    public void attach(Object target) {
        this.target = target;
    }

    /**
     * Drops the page: its actions are no longer called.
     */
    public void detach() {
        target = null;
        actions.clear();
        mLoginImageVerifyHelper.dismiss();
    }

    public Object getTarget() {
        return target;
    }

    public void bindData(Bundle data) {
        arguments = data;
    }

    public Bundle getArguments() {
        return arguments != null ? arguments : new Bundle();
    }

    public void addActionWith(int key, UIAction action) {
        actions.put(key, action);
    }

    public void addLoginResponseAction(UIAction<Pair<Boolean, PassportCommonBean>> action) {
        addActionWith(ACTION_KEY_LOGIN, action);
    }

    @SuppressWarnings("unchecked")
    public void callActionWith(int key, Object data) {
        UIAction action = actions.get(key);
        if (action != null) {
            action.onUpdateUIElements(data);
        }
    }

    /**
     * Handles the answers every presenter shares: an image code request opens the dialog.
     */
    public void checkCode(PassportCommonBean bean) {
        if (bean != null && bean.getCode() == CODE_NEED_IMAGE_CODE) {
            mLoginImageVerifyHelper.showImageCode(activity);
        }
    }

    public void onExit() {
        mLoginImageVerifyHelper.dismiss();
    }

    /**
     * The request the page was started with, null when there is none.
     */
    public Request getLoginRequest() {
        return activity != null ? LoginReporter.getRequest(activity.getIntent()) : null;
    }

    public Request mockRequest(int operate) {
        return new Request.Builder().setOperate(operate).create();
    }

    public Pair<Boolean, PassportCommonBean> mapLoginData(boolean success, PassportCommonBean bean) {
        return new Pair<>(success, bean);
    }
}
