package com.dortefen.loginsdk.model;

import android.text.TextUtils;

import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;

/**
 * Converts a biometric open or verify answer into the binding kept on the device.
 */
public class BeanUtils {

    /**
     * Null when the answer has no user.
     */
    public static UserBiometricBean convertBean(PassportCommonBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.getUserId())) {
            return null;
        }
        UserBiometricBean userBean = new UserBiometricBean();
        userBean.setUid(bean.getUserId());
        userBean.setBiometricToken(bean.getToken());
        userBean.setMobile(bean.getMobile());
        userBean.setUserName(bean.getUserName());
        userBean.setTimestamp(System.currentTimeMillis());
        return userBean;
    }
}
