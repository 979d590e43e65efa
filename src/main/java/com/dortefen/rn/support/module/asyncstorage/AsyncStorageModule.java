/*
 * Serves React Native's AsyncStorage calls from JS on the SQLite table that DatabaseSupplier
 * opens. Each public method handles cheap argument cases on the calling thread, then queues a task
 * on a SerialExecutor over AsyncTask's pool. Database work therefore runs one task at a time, in
 * call order, and never on the caller's thread. Every task first calls ensureDatabase, which also
 * fails once the React instance is destroyed. It then answers through the JS callback, with null
 * or an error map carrying a message.
 */
package com.dortefen.rn.support.module.asyncstorage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;
import com.dortefen.rn.common.log.WubaRNLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * AsyncStorage for JS: key-value pairs in the database that AsyncStorageExternal also uses, so JS
 * and native share them. Calls run one after another off the UI thread; each callback gets
 * (error) or (error, result) as React Native's AsyncStorage expects.
 */
public class AsyncStorageModule extends WubaReactContextBaseJavaModule {

    /**
     * The process-wide helper from DatabaseSupplier.getInstance, so this module and native callers
     * read and write the same rows.
     */
    private final DatabaseSupplier mDatabaseSupplier;
    /**
     * Serial over the shared pool, so a multiSet queued before a multiGet finishes before the
     * multiGet starts, and JS sees its own writes in order.
     */
    private final SerialExecutor executor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    /**
     * Set when the React instance is torn down. After that, ensureDatabase is false, and every
     * task still queued or newly queued answers Database Error instead of touching the database.
     */
    private boolean mShuttingDown = false;

    public AsyncStorageModule(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
        mDatabaseSupplier = DatabaseSupplier.getInstance(reactContext);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        mShuttingDown = true;
    }

    /**
     * Values of the keys: (null, [[key, value or null], ...]).
     */
    @ReactMethod
    public void multiGet(final ReadableArray keys, final Callback callback) {
        // Checked before queuing, so a null array is answered at once in the same two-argument
        // shape as a success.
        if (keys == null) {
            callback.invoke(error("Invalid key"), null);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!ensureDatabase()) {
                    callback.invoke(error("Database Error"), null);
                    return;
                }
                WritableArray data = Arguments.createArray();
                // One query per key rather than a single IN query, so the result keeps the order
                // of the given keys and repeats a duplicated key; a key with no row gives [key,
                // null].
                for (int i = 0; i < keys.size(); i++) {
                    String key = keys.getString(i);
                    Cursor cursor = mDatabaseSupplier.get().query(DatabaseSupplier.TABLE_CATALYST, new String[]{"key", "value"},
                            AsyncLocalStorageUtil.buildKeySelection(1), new String[]{key}, null, null, null);
                    WritableArray row = Arguments.createArray();
                    row.pushString(key);
                    try {
                        if (cursor.moveToFirst()) {
                            row.pushString(cursor.getString(1));
                        } else {
                            row.pushNull();
                        }
                    } finally {
                        // Closed in finally, so the cursor is released even if reading the value
                        // throws.
                        cursor.close();
                    }
                    data.pushArray(row);
                }
                callback.invoke(null, data);
            }
        });
    }

    /**
     * Stores [[key, value], ...] in one transaction: (null) or (error).
     */
    @ReactMethod
    public void multiSet(final ReadableArray keyValueArray, final Callback callback) {
        // An empty array is rejected before queuing; both the error and the success answer of this
        // method take a single argument.
        if (keyValueArray.size() == 0) {
            callback.invoke(error("Invalid key"));
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!ensureDatabase()) {
                    callback.invoke(error("Database Error"));
                    return;
                }
                SQLiteDatabase db = mDatabaseSupplier.get();
                // INSERT OR REPLACE overwrites the row with the same primary key, so setting a
                // stored key replaces its value. The statement is compiled outside the try, so the
                // finally below can close it.
                SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO " + DatabaseSupplier.TABLE_CATALYST + " VALUES (?, ?);");
                WritableMap error = null;
                try {
                    // All pairs go in one transaction, so either every pair is stored or none is.
                    db.beginTransaction();
                    for (int i = 0; i < keyValueArray.size(); i++) {
                        ReadableArray pair = keyValueArray.getArray(i);
                        if (pair.size() != 2) {
                            error = error("Invalid Value");
                            // Returning inside try still runs finally: endTransaction runs without
                            // setTransactionSuccessful, which rolls back pairs already written,
                            // and the callback gets this error. Example: [[a, 1], [b]] stores
                            // neither a nor b.
                            return;
                        }
                        if (pair.getString(0) == null) {
                            error = error("Invalid key");
                            return;
                        }
                        if (pair.getString(1) == null) {
                            error = error("Invalid Value");
                            return;
                        }
                        // Bindings are cleared and rebound for each pair, so one compiled
                        // statement serves the whole batch.
                        statement.clearBindings();
                        statement.bindString(1, pair.getString(0));
                        statement.bindString(2, pair.getString(1));
                        statement.execute();
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    WubaRNLogger.w("AsyncStorageModule", e.getMessage(), e);
                    error = error(e.getMessage());
                } finally {
                    try {
                        // Wrapped in its own try so a failure while ending the transaction still
                        // reaches the callback; an error set earlier keeps precedence over it.
                        db.endTransaction();
                    } catch (Exception e) {
                        if (error == null) {
                            error = error(e.getMessage());
                        }
                    }
                    // Reached on every path, including the early returns above, so the statement
                    // is closed and the callback is invoked exactly once.
                    statement.close();
                    callback.invoke(error);
                }
            }
        });
    }

    /**
     * Removes the keys: (null) or (error).
     */
    @ReactMethod
    public void multiRemove(final ReadableArray keys, final Callback callback) {
        // Empty arrays answer Invalid key before queuing, which also keeps buildKeySelection from
        // producing an empty "key IN ()".
        if (keys.size() == 0) {
            callback.invoke(error("Invalid key"));
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!ensureDatabase()) {
                    callback.invoke(error("Database Error"));
                    return;
                }
                String[] args = new String[keys.size()];
                for (int i = 0; i < keys.size(); i++) {
                    args[i] = keys.getString(i);
                }
                try {
                    // A single DELETE with one placeholder per key; three keys give "key IN (?, ?,
                    // ?)". Keys that are not stored simply match no row.
                    mDatabaseSupplier.get().delete(DatabaseSupplier.TABLE_CATALYST, AsyncLocalStorageUtil.buildKeySelection(args.length), args);
                    callback.invoke((Object) null);
                } catch (Exception e) {
                    callback.invoke(error(e.getMessage()));
                }
            }
        });
    }

    /**
     * Merges each JSON object value into the stored one (a key not stored yet takes the value):
     * (null) or (error).
     */
    @ReactMethod
    public void multiMerge(final ReadableArray keyValueArray, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!ensureDatabase()) {
                    callback.invoke(error("Database Error"));
                    return;
                }
                SQLiteDatabase db = mDatabaseSupplier.get();
                WritableMap error = null;
                SQLiteStatement statement = null;
                try {
                    // Reads and writes share one transaction, so a failure on any pair rolls back
                    // the merges already done for earlier pairs.
                    db.beginTransaction();
                    statement = db.compileStatement("INSERT OR REPLACE INTO " + DatabaseSupplier.TABLE_CATALYST + " VALUES (?, ?);");
                    for (int i = 0; i < keyValueArray.size(); i++) {
                        ReadableArray pair = keyValueArray.getArray(i);
                        String key = pair.getString(0);
                        String newValue = pair.getString(1);
                        String stored = null;
                        Cursor cursor = db.query(DatabaseSupplier.TABLE_CATALYST, new String[]{"value"},
                                AsyncLocalStorageUtil.buildKeySelection(1), new String[]{key}, null, null, null);
                        try {
                            if (cursor.moveToFirst()) {
                                stored = cursor.getString(0);
                            }
                        } finally {
                            cursor.close();
                        }
                        // A key with no row takes newValue as it is, without parsing it as JSON.
                        String merged = newValue;
                        if (stored != null) {
                            // Both values must parse as JSON objects; otherwise JSONException goes
                            // to the catch and the whole batch rolls back. Example: stored
                            // {a:{x:1},b:2} merged with {a:{y:3},b:[4]} gives {a:{x:1,y:3},b:[4]}.
                            JSONObject target = new JSONObject(stored);
                            deepMerge(target, new JSONObject(newValue));
                            merged = target.toString();
                        }
                        statement.clearBindings();
                        statement.bindString(1, key);
                        statement.bindString(2, merged);
                        statement.execute();
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    error = error(e.getMessage());
                } finally {
                    db.endTransaction();
                    if (statement != null) {
                        statement.close();
                    }
                    callback.invoke(error);
                }
            }
        });
    }

    /**
     * Merges source into target in place. When both hold an object under a key, it recurses;
     * otherwise the source value (array, string, number or JSONObject.NULL) replaces the target's.
     * Keys found only in target stay.
     */
    private static void deepMerge(JSONObject target, JSONObject source) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject newObject = source.optJSONObject(key);
            JSONObject oldObject = target.optJSONObject(key);
            if (newObject != null && oldObject != null) {
                deepMerge(oldObject, newObject);
            } else {
                target.put(key, source.get(key));
            }
        }
    }

    /**
     * Removes every key: (null) or (error).
     */
    @ReactMethod
    public void clear(final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!ensureDatabase()) {
                    callback.invoke(error("Database Error"));
                    return;
                }
                try {
                    // Deletes every row of the table; the table itself stays, so later calls keep
                    // working.
                    mDatabaseSupplier.clear();
                    callback.invoke((Object) null);
                } catch (Exception e) {
                    callback.invoke(error(e.getMessage()));
                }
            }
        });
    }

    /**
     * The stored keys: (null, [key, ...]).
     */
    @ReactMethod
    public void getAllKeys(final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!ensureDatabase()) {
                    callback.invoke(error("Database Error"), null);
                    return;
                }
                WritableArray data = Arguments.createArray();
                // No selection and no ORDER BY, so keys come back in whatever order SQLite returns
                // them.
                Cursor cursor = mDatabaseSupplier.get().query(DatabaseSupplier.TABLE_CATALYST, new String[]{"key"}, null, null, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        data.pushString(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
                callback.invoke(null, data);
            }
        });
    }

    /**
     * The shutdown flag is checked first, so no database is opened once the instance is gone.
     */
    private boolean ensureDatabase() {
        return !mShuttingDown && mDatabaseSupplier.ensureDatabase();
    }

    /**
     * The error shape AsyncStorage reads on the JS side: a map with a message field. The message
     * is null when the caught exception had none.
     */
    private static WritableMap error(String message) {
        WritableMap map = Arguments.createMap();
        map.putString("message", message);
        return map;
    }
}
