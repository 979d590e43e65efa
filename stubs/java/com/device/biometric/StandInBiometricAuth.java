package com.device.biometric;

import android.os.Handler;
import android.os.Looper;

import com.dortefen.loginsdk.thirdapi.bioauth.BioAuthBean;
import com.dortefen.loginsdk.thirdapi.bioauth.BioAuthUserListeners;
import com.dortefen.loginsdk.thirdapi.bioauth.BiometricConstants;
import com.dortefen.loginsdk.thirdapi.bioauth.IBiometricAuth;
import com.dortefen.uc.RsaCryptService;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the fingerprint hardware and its key module (the biometric module an app injects
 * with LoginConfig.injectBioAuth; no registry serves one). Reports an enrolled fingerprint sensor
 * (type 1); every touch passes unless setNextTouchFails. Opening and verifying go to the
 * passport addresses of BiometricConstants.getter with the challenge and a signature, as the real
 * module does, and the passport's answer comes back in the BioAuthBean.
 */
public class StandInBiometricAuth implements IBiometricAuth {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    private volatile boolean nextTouchFails;

    public void setNextTouchFails(boolean fails) {
        nextTouchFails = fails;
    }

    @Override
    public int isReady(int queryType) {
        return 1;
    }

    @Override
    public void open(int bioType, int action, String token, BioAuthUserListeners.IBioRequestListener listener,
                     BioAuthUserListeners.IBioAuthStateListener stateListener) {
        touch(BiometricConstants.getter.getOpenUrl(), new FormBody.Builder()
                .add("challengetoken", token == null ? "" : token), listener, stateListener);
    }

    @Override
    public void verify(int bioType, int action, String token, String payload, BioAuthUserListeners.IBioRequestListener listener,
                       BioAuthUserListeners.IBioAuthStateListener stateListener) {
        touch(BiometricConstants.getter.getVerifyUrl(), new FormBody.Builder()
                .add("biometrictoken", token == null ? "" : token)
                .add("challengetoken", payload == null ? "" : payload), listener, stateListener);
    }

    private void touch(final String url, final FormBody.Builder body, final BioAuthUserListeners.IBioRequestListener listener,
                       final BioAuthUserListeners.IBioAuthStateListener stateListener) {
        if (stateListener != null) {
            stateListener.onStart();
        }
        if (nextTouchFails) {
            nextTouchFails = false;
            if (stateListener != null) {
                stateListener.onStateUpdate(1, "指纹不匹配");
                stateListener.onFinished(1);
            }
            listener.onResult(new BioAuthBean(false, 1));
            return;
        }
        final String signature = RsaCryptService.encryptText("standin-signature");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json = null;
                try (Response response = client.newCall(new Request.Builder().url(url)
                        .post(body.add("signature", signature).build()).build()).execute()) {
                    json = response.body() != null ? response.body().string() : null;
                } catch (IOException ignored) {
                }
                final String answer = json;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stateListener != null) {
                            stateListener.onFinished(answer != null ? 0 : 8);
                        }
                        listener.onResult(answer != null ? new BioAuthBean(true, 0, answer) : new BioAuthBean(false, 8));
                    }
                });
            }
        }).start();
    }

    @Override
    public void shutDown() {
    }

    @Override
    public void clear() {
    }

    @Override
    public void init(boolean isDebug) {
    }

    @Override
    public void cancel() {
    }
}
