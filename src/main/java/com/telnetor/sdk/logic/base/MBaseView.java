/*
 * Keeps one loading dialog and one network-error dialog per instance, and gives subclasses toast
 * helpers that use the activity passed in. Each show method returns early while its dialog is
 * visible and builds the dialog on first use. The dismiss methods clear the field, so the next
 * show builds a new dialog. The error dialog also hides itself 2.5 seconds after it is shown.
 */
package com.telnetor.sdk.logic.base;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.telnetor.sdk.widget.dialog.LoadingDialog;
import com.telnetor.sdk.widget.dialog.NetErrorDialog;

/**
 * VIEW 与Presenter交互
 */
public class MBaseView {
    private LoadingDialog mLoadingDialog = null; // 加载中弹窗
    private NetErrorDialog mNetErrorDialog = null; // 网络异常弹窗

    /**
     * 显示toast
     */
    protected void showToast(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示toast
     */
    protected void showToast(Activity activity, int msgId) {
        Toast.makeText(activity, activity.getString(msgId), Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示加载中的弹窗
     */
    protected void showLoadingDialog(Activity activity, String message) {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {// 已经显示，不再显示
            return;
        }

        if (mLoadingDialog == null) {
            // The message is applied only when a dialog is built, so a dialog kept from an earlier
            // call shows its earlier text.
            mLoadingDialog = new LoadingDialog.Builder(activity).setMessage(message).create();// 加载中弹窗
        }
        mLoadingDialog.show();
    }

    /**
     * 关闭加载中的弹窗
     */
    public void dismissLoadingDialog() {
        // Failures while dismissing are printed and swallowed, so callers such as the view's
        // teardown carry on.
        try {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示网络弹窗
     */
    protected void showNetErrorDialog(Activity activity) {
        if (mNetErrorDialog != null && mNetErrorDialog.isShowing()) {// 已经显示，不再显示
            return;
        }

        if (mNetErrorDialog == null) {
            mNetErrorDialog = new NetErrorDialog.Builder(activity).create(); // 网络异常弹窗
        }
        mNetErrorDialog.show();

        // 2.5s后自动隐藏
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mNetErrorDialog != null && mNetErrorDialog.isShowing()) {
                    mNetErrorDialog.dismiss();
                    mNetErrorDialog = null;
                }
            }
        }, 2500L);

    }

    /**
     * 关闭网络弹窗
     */
    public void dismissNetErrorDialog() {
        try {
            if (mNetErrorDialog != null && mNetErrorDialog.isShowing()) {
                mNetErrorDialog.dismiss();
                mNetErrorDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
