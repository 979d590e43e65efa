/*
 * Keeps registered phones in a private SharedPreferences file. A phone being registered waits
 * under a reserved key until bindUser moves it to the new user id, and queryAll reads every other
 * key back as a RegisterRecord. Each method reaches the file through prefs() and does nothing when
 * LoginSetting.appContext is not set.
 */
package com.dortefen.loginsdk.storage.register.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.storage.register.model.RegisterRecord;
import com.dortefen.loginsdk.task.callback.ICallback;

import java.util.ArrayList;
import java.util.Map;

/**
 * Phones registered on this device, per user id. savePhone keeps the phone of a registration in
 * progress; bindUser files it under the user the registration created.
 */
public class RegisterRecorder {
    private static final String PREFS = "loginsdk_register_record";
    /**
     * Reserved key for the pending phone; queryAll skips it so it never shows up as a user.
     */
    private static final String PENDING = "__pending__";

    public static void init() {
        prefs();
    }

    public static void savePhone(String phone) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(PENDING, phone).apply();
        }
    }

    /**
     * Files the pending phone under the registered user.
     */
    public static void bindUser(String userId) {
        SharedPreferences prefs = prefs();
        if (prefs == null || userId == null || !prefs.contains(PENDING)) {
            return;
        }
        // Moves the value in one edit: after savePhone("p") and bindUser("u1") the file holds u1 =
        // "p" and no pending key, and a second bindUser without a new savePhone returns early.
        prefs.edit().putString(userId, prefs.getString(PENDING, "")).remove(PENDING).apply();
    }

    public static void update(String userId, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null && userId != null) {
            prefs.edit().putString(userId, value).apply();
        }
    }

    /**
     * The callback is called even when nothing is found, with an empty list when the context is
     * missing or the file is empty; stored values become text through String.valueOf.
     */
    public static void queryAll(ICallback<ArrayList<RegisterRecord>> callback) {
        ArrayList<RegisterRecord> records = new ArrayList<>();
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (PENDING.equals(entry.getKey())) {
                    continue;
                }
                RegisterRecord record = new RegisterRecord();
                record.userId = entry.getKey();
                record.value = String.valueOf(entry.getValue());
                records.add(record);
            }
        }
        if (callback != null) {
            callback.call(records);
        }
    }

    private static SharedPreferences prefs() {
        Context context = LoginSetting.appContext;
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

}
