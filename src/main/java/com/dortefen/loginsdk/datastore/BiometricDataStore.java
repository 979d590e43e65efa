/*
 * Stores biometric bindings and per-user login records as JSON strings in one preferences file,
 * under "biometrics" (an array of stored rows) and "records" (an object keyed by user id). Every
 * read parses the whole string and every change rewrites it, so the methods that change data are
 * synchronized to keep their read-modify-write steps from interleaving; queries are not. Each
 * write of bindings also sets UserInfoStore's open-biometric count to the number of login-scene
 * rows, and queries answer their callback before returning.
 */
package com.dortefen.loginsdk.datastore;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dortefen.loginsdk.biometric.data.bean.LoginUserRecord;
import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.TicketBean;
import com.dortefen.loginsdk.task.callback.ICallback;
import com.dortefen.loginsdk.userinfo.UserInfoStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The device's biometric bindings (one row per user and scene) and the login records of the
 * users, kept in the SDK's preferences. Callbacks are answered at once on the calling thread.
 * UserInfoStore's open-biometric count follows the number of login-scene bindings.
 */
public class BiometricDataStore {
    private static final String TAG = "BiometricDataStore";
    private static final String PREFS = "loginsdk_biometric";
    private static final String KEY_BIOMETRICS = "biometrics";
    private static final String KEY_RECORDS = "records";
    private static final BiometricDataStore instance = new BiometricDataStore();

    public static BiometricDataStore getInstance() {
        return instance;
    }

    // ------------------------------------------------------------ bindings

    public synchronized void insert(UserBiometricBean bean) {
        // A null bean or one without a uid is ignored, so insert never adds a row without a uid.
        if (bean == null || TextUtils.isEmpty(bean.getUid())) {
            return;
        }
        List<UserBiometricBean> rows = readBiometrics();
        // Removing the user's row of the same scene first keeps one row per user and scene.
        // Example: with rows (u1, 1) and (u1, 2), inserting (u1, 1) replaces the first and keeps
        // the second.
        removeRows(rows, bean.getUid(), bean.getFingerSceneId());
        if (bean.getTimestamp() == 0) {
            // The timestamp orders queryBiometrics; it is set on the caller's bean itself.
            bean.setTimestamp(System.currentTimeMillis());
        }
        rows.add(bean);
        writeBiometrics(rows);
    }

    public synchronized void update(UserBiometricBean bean) {
        // The lock is reentrant, so calling the synchronized insert from here does not block; the
        // binding is replaced whole, not merged.
        insert(bean);
    }

    public void getUserBiometricByUid(String uid, int fingerSceneId, ICallback<UserBiometricBean> callback) {
        UserBiometricBean found = null;
        for (UserBiometricBean row : readBiometrics()) {
            // The scan runs to the end, so if several rows match, the last one wins; the callback
            // gets null when none does.
            if (row.getUid() != null && row.getUid().equals(uid) && row.getFingerSceneId() == fingerSceneId) {
                found = row;
            }
        }
        if (callback != null) {
            callback.call(found);
        }
    }

    public void getUserBiometric(String uid, int fingerSceneId, ICallback<UserBiometricBean> callback) {
        getUserBiometricByUid(uid, fingerSceneId, callback);
    }

    /**
     * The binding whose open token (the token issued at open) is the given one.
     */
    public void queryByOpenToken(String openToken, int fingerSceneId, ICallback<UserBiometricBean> callback) {
        UserBiometricBean found = null;
        // A null or empty token matches nothing, so the callback gets null without reading the
        // store.
        if (!TextUtils.isEmpty(openToken)) {
            for (UserBiometricBean row : readBiometrics()) {
                if (openToken.equals(row.getBiometricToken()) && row.getFingerSceneId() == fingerSceneId) {
                    found = row;
                }
            }
        }
        if (callback != null) {
            callback.call(found);
        }
    }

    /**
     * At most limit bindings of the scene, newest first unless ascending.
     */
    public void queryBiometrics(int limit, boolean ascending, int fingerSceneId, ICallback<List<UserBiometricBean>> callback) {
        List<UserBiometricBean> result = new ArrayList<>();
        for (UserBiometricBean row : readBiometrics()) {
            if (row.getFingerSceneId() == fingerSceneId) {
                result.add(row);
            }
        }
        // Example: timestamps 10, 30, 20 come out 30, 20, 10 by default and 10, 20, 30 when
        // ascending.
        final int order = ascending ? 1 : -1;
        Collections.sort(result, new Comparator<UserBiometricBean>() {
            @Override
            public int compare(UserBiometricBean a, UserBiometricBean b) {
                return order * Long.compare(a.getTimestamp(), b.getTimestamp());
            }
        });
        // A limit of 0 or less keeps every row; otherwise rows past the limit are cut from the
        // end, so limit 2 of five rows keeps the first two in the chosen order.
        while (limit > 0 && result.size() > limit) {
            result.remove(result.size() - 1);
        }
        if (callback != null) {
            callback.call(result);
        }
    }

    public void queryUsers(int limit, boolean ascending, int fingerSceneId, ICallback<List<UserBiometricBean>> callback) {
        queryBiometrics(limit, ascending, fingerSceneId, callback);
    }

    public synchronized void deleteUser(String uid, int fingerSceneId) {
        List<UserBiometricBean> rows = readBiometrics();
        removeRows(rows, uid, fingerSceneId);
        writeBiometrics(rows);
    }

    public void deleteBiometric(String uid, int fingerSceneId) {
        deleteUser(uid, fingerSceneId);
    }

    public void deleteByUid(String uid, int fingerSceneId, ICallback<Boolean> callback) {
        deleteUser(uid, fingerSceneId);
        if (callback != null) {
            // Reports true whether or not a row was removed.
            callback.call(true);
        }
    }

    private void removeRows(List<UserBiometricBean> rows, String uid, int fingerSceneId) {
        // Walking from the end lets rows be removed by index without skipping the one after.
        for (int i = rows.size() - 1; i >= 0; i--) {
            UserBiometricBean row = rows.get(i);
            if (row.getUid() != null && row.getUid().equals(uid) && row.getFingerSceneId() == fingerSceneId) {
                rows.remove(i);
            }
        }
    }

    private List<UserBiometricBean> readBiometrics() {
        List<UserBiometricBean> rows = new ArrayList<>();
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return rows;
        }
        try {
            // No saved value reads as an empty array; if parsing stops with a JSONException, the
            // rows read so far are returned and the next write keeps only those.
            JSONArray array = new JSONArray(prefs.getString(KEY_BIOMETRICS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                rows.add(UserBiometricBean.fromStore(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            LOGGER.d(TAG, "readBiometrics", e);
        }
        return rows;
    }

    private void writeBiometrics(List<UserBiometricBean> rows) {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        JSONArray array = new JSONArray();
        int loginCount = 0;
        for (UserBiometricBean row : rows) {
            try {
                array.put(row.toStore());
            } catch (JSONException e) {
                LOGGER.d(TAG, "writeBiometrics", e);
            }
            // Scene 1 is the login scene; example: rows of scenes 1, 1 and 2 set the count to 2.
            if (row.getFingerSceneId() == 1) {
                loginCount++;
            }
        }
        // apply updates the in-memory preferences at once and writes the file later, so the next
        // read here already sees the new rows.
        prefs.edit().putString(KEY_BIOMETRICS, array.toString()).apply();
        UserInfoStore.setOpenBiometricCount(loginCount);
    }

    // ------------------------------------------------------------ login records

    public synchronized void saveRecord(LoginUserRecord record) {
        // Records are keyed by userId, so one without it is ignored; a second save for the same
        // user replaces the whole record.
        if (record == null || TextUtils.isEmpty(record.userId)) {
            return;
        }
        JSONObject records = readRecords();
        try {
            JSONObject json = new JSONObject();
            json.put("face", record.face);
            json.put("nickname", record.nickname);
            json.put("realMobile", record.realMobile);
            json.put("ppu", record.ppu);
            json.put("financeToken", record.financeToken);
            json.put("timestamp", record.timestamp);
            JSONArray tickets = new JSONArray();
            if (record.tickets != null) {
                for (TicketBean ticket : record.tickets) {
                    JSONObject t = new JSONObject();
                    // Each ticket writes itself through TicketBean.encode, and getRecord reads it
                    // back through TicketBean.decode.
                    ticket.encode(t);
                    tickets.put(t);
                }
            }
            json.put("tickets", tickets);
            records.put(record.userId, json);
            writeRecords(records);
        } catch (JSONException e) {
            LOGGER.d(TAG, "saveRecord", e);
        }
    }

    public LoginUserRecord getRecord(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        // No saved record for the id gives null.
        JSONObject json = readRecords().optJSONObject(userId);
        if (json == null) {
            return null;
        }
        LoginUserRecord record = new LoginUserRecord();
        record.userId = userId;
        record.face = json.optString("face", "");
        record.nickname = json.optString("nickname", "");
        record.realMobile = json.optString("realMobile", "");
        record.ppu = json.optString("ppu", "");
        record.financeToken = json.optString("financeToken", "");
        record.timestamp = json.optLong("timestamp");
        // The ticket list is never null on a record read here, even when none were saved.
        record.tickets = new ArrayList<>();
        JSONArray tickets = json.optJSONArray("tickets");
        if (tickets != null) {
            for (int i = 0; i < tickets.length(); i++) {
                TicketBean ticket = new TicketBean();
                ticket.decode(tickets.optJSONObject(i));
                record.tickets.add(ticket);
            }
        }
        return record;
    }

    /**
     * The real mobile of the logged-in user's record, "" when there is none.
     */
    public String getServerPhone() {
        LoginUserRecord record = getRecord(UserInfoStore.getUserId());
        return record == null || record.realMobile == null ? "" : record.realMobile;
    }

    public String getFinanceToken(String userId) {
        LoginUserRecord record = getRecord(userId);
        // Gives "" when the user has no record.
        return record == null ? "" : record.financeToken;
    }

    public synchronized void updateFinanceToken(String userId, String token) {
        LoginUserRecord record = getRecord(userId);
        // Only changes a record that exists; a user without one gets no record made.
        if (record == null) {
            return;
        }
        record.financeToken = token;
        // getRecord and saveRecord run under this method's lock, so the token change cannot
        // interleave with another save.
        saveRecord(record);
    }

    private JSONObject readRecords() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(prefs.getString(KEY_RECORDS, "{}"));
        } catch (JSONException e) {
            // A saved value that does not parse reads as empty, so the next saveRecord stores only
            // the new record.
            return new JSONObject();
        }
    }

    private void writeRecords(JSONObject records) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_RECORDS, records.toString()).apply();
        }
    }

    private SharedPreferences prefs() {
        Context context = LoginSetting.appContext;
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
