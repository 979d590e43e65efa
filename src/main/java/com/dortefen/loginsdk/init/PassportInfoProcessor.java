/*
 * Writes a fixed SDK banner with build details and the RsaCryptService version, once through
 * android.util.Log and once through LOGGER. Runs through the executor because async is true.
 */
package com.dortefen.loginsdk.init;

import android.util.Log;

import com.dortefen.loginsdk.external.LoginSdk;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.uc.RsaCryptService;

public class PassportInfoProcessor extends BaseInitProcessor {

    public PassportInfoProcessor(LoginSdk.LoginConfig config) {
        super(config, true);
    }

    @Override
    protected void doInit() {

        // These go straight to the platform log through Log.i, not through LOGGER.
        Log.i("LOGIN_SDK", "******************PASSPORT INIT COMPLETED******************");
        Log.i("LOGIN_SDK", "          VERSION_NAME:2.4.3.26");
        Log.i("LOGIN_SDK", "          BUILD_TIME:  2021-12-01 17:31");
        Log.i("LOGIN_SDK", "          IS_DEBUG:    false");
        // The RSA version is asked from RsaCryptService each time it is printed.
        Log.i("LOGIN_SDK", "          RSA_VERSION: " + RsaCryptService.getVersion());
        Log.i("LOGIN_SDK", "******************PASSPORT******************");

        LOGGER.d("LOGIN_SDK", "******************PASSPORT INIT COMPLETED******************");
        LOGGER.d("LOGIN_SDK", "          VERSION_NAME:2.4.3.26");
        LOGGER.d("LOGIN_SDK", "          BUILD_TIME:  2021-12-01 17:31");
        LOGGER.d("LOGIN_SDK", "          IS_DEBUG:    false");
        LOGGER.d("LOGIN_SDK", "          RSA_VERSION: " + RsaCryptService.getVersion());
        LOGGER.d("LOGIN_SDK", "******************PASSPORT  WLOG LOG******************");

    }
}
