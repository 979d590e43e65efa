/*
 * Passes LoginClient's biometric queries to BiometricDataStore, whose answers arrive on the
 * calling thread.
 */
package com.dortefen.loginsdk.biometric;

import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.datastore.BiometricDataStore;
import com.dortefen.loginsdk.task.callback.ICallback;

import java.util.List;

/**
 * LoginClient's entry to the device's biometric bindings; type is the scene (1 login, 2 pay).
 */
public class UserBiometricManager {
    private static final UserBiometricManager instance = new UserBiometricManager();

    public static UserBiometricManager getInstance() {
        return instance;
    }

    public void getAllUserBiometricInfo(int type, ICallback<List<UserBiometricBean>> callback) {
        // Limit 0 means no limit and false means newest first, so every binding of the scene comes
        // back sorted by timestamp.
        BiometricDataStore.getInstance().queryBiometrics(0, false, type, callback);
    }

    public void getUserBiometricByUid(String uid, int type, ICallback<UserBiometricBean> callback) {
        // The callback gets null when the user has no binding for the scene.
        BiometricDataStore.getInstance().getUserBiometricByUid(uid, type, callback);
    }
}
