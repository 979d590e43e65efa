package com.dortefen.loginsdk.thirdapi.faceapi;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * The app's face verification, injected through LoginConfig.injectFaceVerify.
 */
public interface IFaceVerify {

    interface CallBack {
        /**
         * resultCode 0 verified, 1 cancelled, 2 failed, 3 not supported; verifyRet is the
         * verifier's own result.
         */
        void onResult(int resultCode, int verifyRet);
    }

    void start(@NonNull Bundle bundle, @NonNull CallBack callBack);

    String getFaceAppId();

    String getPId();
}
