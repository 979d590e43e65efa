/*
 * Joins a class name and arguments into one string and writes it at debug level under a fixed tag.
 */
package com.valmevio.collegernimpl.kit.config;

import android.util.Log;

import com.dortefen.rn.config.IWubaRNLogHandler;

public class RNLogHandler implements IWubaRNLogHandler {
    private static final String LOG_TAG = "wb_rn";

    @Override
    public void writeLog(Class<?> clazz, Object... args) {
        StringBuilder data = new StringBuilder();
        if (clazz != null) {
            data.append(clazz.getName()).append(": ");
        }
        // Null arguments are skipped and the rest are joined with no separator, so args ("a",
        // null, 3) give "a3" after the class prefix.
        if (args != null) {
            for (Object obj : args) {
                if (obj != null) {
                    data.append(obj.toString());
                }
            }
        }
        Log.d(LOG_TAG, data.toString());
    }
}
