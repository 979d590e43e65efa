/*
 * Static logging facade with info, debug, error, object and key-value methods, plus plant for a
 * Timber tree. As shown, every body is empty, so each call returns at once without output.
 */
package com.dortefen.rx.storage.log;

import com.dortefen.rx.storage.log.base.Timber;

public class SLogger {

    public static void plant(Timber.Tree tree) {

    }

    public static void i(String message) {

    }

    public static void i(String message, Object... args) {

    }

    public static void d(String message) {

    }

    public static void d(String message, Object... args) {

    }

    public static void e(String message) {

    }

    public static void e(String message, Object... args) {

    }

    public static void e(Throwable t, String message, Object... args) {

    }

    public static void obj(Object object) {

    }

    public static void kv(String title, String value) {

    }

}
