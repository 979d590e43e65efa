package com.dortefen.loginsdk.thirdapi.bioauth;

/**
 * What the biometric module reports while it opens or verifies.
 */
public class BioAuthUserListeners {

    public interface IBioRequestListener {
        void onResult(BioAuthBean bean);
    }

    public interface IBioAuthStateListener {
        void onStart();

        /**
         * A failed touch or scan that can be tried again.
         */
        void onStateUpdate(int feedBackCode, CharSequence msg);

        void onFinished(int resultCode);
    }
}
