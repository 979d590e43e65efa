/*
 * Instance wrapper implementing IFaceVerify that forwards to one statically injected
 * face-verification implementation. isSupport also reports false in guest mode.
 */
package com.dortefen.loginsdk.thirdapi.faceapi;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dortefen.loginsdk.login.LoginSetting;

/**
 * 描述：人脸识别逻辑
 */
@SuppressWarnings("AlibabaAbstractClassShouldStartWithAbstractNaming")
public class FaceVerify implements IFaceVerify {

    /**
     * volatile, so an implementation injected on one thread is seen by callers on another.
     */
    private static volatile IFaceVerify faceVerifyImpl;

    public static void inject(IFaceVerify impl) {
        faceVerifyImpl = impl;
    }

    public static boolean isSupport(){
        return faceVerifyImpl != null && !LoginSetting.isGuestMode();
    }

    @Override
    public void start(@NonNull Bundle bundle, @NonNull CallBack callBack) {
        if (faceVerifyImpl == null) {
            // With no implementation, the callback receives (3, -1) synchronously instead of
            // verification starting, and the getters below return null.
            callBack.onResult(3, -1);
        } else {
            faceVerifyImpl.start(bundle, callBack);
        }
    }

    @Override
    public String getFaceAppId() {
        return faceVerifyImpl != null ? faceVerifyImpl.getFaceAppId() : null;
    }

    @Override
    public String getPId() {
        return faceVerifyImpl != null ? faceVerifyImpl.getPId() : null;
    }
}
