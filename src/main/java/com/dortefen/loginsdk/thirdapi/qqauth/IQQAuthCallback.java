/*
 * Callback through which an IQQAuth implementation reports how getAuthInfo ended.
 */
package com.dortefen.loginsdk.thirdapi.qqauth;

import com.dortefen.loginsdk.model.QQAuthInfoBean;

/**
 * resultCode 0 authorized, 1 cancelled, 2 failed.
 */
public interface IQQAuthCallback {
    void onAuthFinished(int resultCode, String msg, QQAuthInfoBean info);
}
