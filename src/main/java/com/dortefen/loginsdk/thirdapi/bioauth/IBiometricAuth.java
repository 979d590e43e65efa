package com.dortefen.loginsdk.thirdapi.bioauth;

/**
 * The biometric module (device sensor and its keys), injected through LoginConfig.injectBioAuth.
 * The module talks to the passport at the addresses of BiometricConstants.getter itself and hands
 * the answer back in the BioAuthBean.
 */
public interface IBiometricAuth {
    /**
     * For a query code of BiometricConstants: a mask of the usable kinds (1 fingerprint, 2 face),
     * 0 for none.
     */
    int isReady(int queryType);

    void open(int bioType, int action, String token, BioAuthUserListeners.IBioRequestListener listener,
              BioAuthUserListeners.IBioAuthStateListener stateListener);

    void verify(int bioType, int action, String token, String payload, BioAuthUserListeners.IBioRequestListener listener,
                BioAuthUserListeners.IBioAuthStateListener stateListener);

    void shutDown();

    void clear();

    void init(boolean isDebug);

    void cancel();
}
