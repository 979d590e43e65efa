/*
 * Gives native code direct get, set, remove, list-keys and clear access to the SQLite table
 * catalystLocalStorage, the same store React Native's AsyncStorage reads. Each public method
 * validates its arguments on the calling thread, then queues an AsyncTask on this instance's
 * executor, which wraps a single worker thread. Results come back through
 * IExternalCallback.onResult(success, values, error) on that worker thread, except argument
 * errors, which are reported synchronously. After release, queued and later tasks still run but
 * report failure instead of touching storage.
 */
package com.dortefen.rn.support.module.asyncstorage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.dortefen.rn.common.log.WubaRNLogger;

import java.util.concurrent.Executors;

/**
 * 提供direct 操作AsyncStorage的方式，与 RN 侧可以联动使用<br>
 * <pre>
 * ps: 采用专用的线程池进行异步操作
 * </pre>
 */

public final class AsyncStorageExternal {

   /**
    * Volatile so that the write made by release on the UI thread is visible to the worker thread
    * checking it. Release is one-way; nothing sets this back to false.
    */
   private volatile boolean released = false;
   private static final String logTag = "AysncStorageExternal";

   private final DatabaseSupplier databaseSupplier;
   /**
    * Built on Executors.newSingleThreadExecutor, so at most one storage task of this instance runs
    * at a time.
    */
   private final SerialExecutor executor;

    public AsyncStorageExternal(@NonNull Context context) {
        executor = new SerialExecutor(Executors.newSingleThreadExecutor());
        databaseSupplier = DatabaseSupplier.getInstance(context);
    }

    // 未释放且数据库可用时才允许访问存储
    private boolean isDatabaseReady(){
       // released is tested first, so ensureDatabase is not called at all after release.
       return !released && databaseSupplier.ensureDatabase();
    }

    /**
     * 释放后所有存取操作都不再访问存储
     */
    @UiThread
    public void release() {
        released = true;
    }

    /**
     * 根据键值获取存储的数据
     * @param key
     * @param externalCallback
     */
    @UiThread
    public void getItem(final String key, @NonNull final IExternalCallback externalCallback) {
        // This error is delivered synchronously on the caller's thread, before any task is queued.
        if (key == null) {
            externalCallback.onResult(false, null,  "key is null!");
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Readiness is checked when the task runs, not when it was queued, so a release in
                // between makes the task fail.
                if (!isDatabaseReady()) {
                    externalCallback.onResult(false, null, "Database not exist or is not open");
                    return null;
                }

                String[] columns = { "key", "value" };
                String[] selectionKeys = new String[] {key};
                // The one-key selection from buildKeySelection(1) pairs with the single-element
                // selectionKeys array.
                Cursor cursor = databaseSupplier.get().query(
                        "catalystLocalStorage", columns, AsyncLocalStorageUtil.buildKeySelection(1), selectionKeys, null, null, null);
                // A key with no row still reports success, with a one-element array holding this
                // empty string, so a missing key and a stored empty value look the same.
                String value = "";
                String errMsg = null;
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // If several rows matched, the value from the last row is the one
                            // reported.
                            value = cursor.getString(1);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    WubaRNLogger.w(logTag, e.getMessage(), e);
                    errMsg = e.getMessage();
                } finally {
                    // The cursor is closed even when reading a row throws.
                    cursor.close();
                }
                if (errMsg == null) {
                    externalCallback.onResult(true, new String[] {value}, null);
                } else {
                    externalCallback.onResult(false, null, errMsg);
                }
                return null;
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 根据键值保存数据
     * @param key
     * @param value
     * @param externalCallback
     */
    @UiThread
    public void setItem(final String key, final String value, @NonNull final IExternalCallback externalCallback) {
        if (key == null) {
            externalCallback.onResult(false, null,  "key is null!");

            return;
        }
        if (value == null) {
            externalCallback.onResult(false, null,  "value is null!");
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (!isDatabaseReady()) {
                    externalCallback.onResult(false, null, "Database not exist or is not open");
                    return null;
                }

                // INSERT OR REPLACE lets a row that clashes with a uniqueness constraint be
                // replaced instead of failing the insert.
                String sql = "INSERT OR REPLACE INTO catalystLocalStorage VALUES (?, ?);";
                SQLiteStatement statement = databaseSupplier.get().compileStatement(sql);
                String errMsg = null;
                try {
                    // Because endTransaction runs in finally, the write is rolled back unless
                    // setTransactionSuccessful was reached.
                    databaseSupplier.get().beginTransaction();
                    statement.clearBindings();
                    statement.bindString(1, key);
                    statement.bindString(2, value);
                    statement.execute();
                    databaseSupplier.get().setTransactionSuccessful();
                } catch (Exception e) {
                    WubaRNLogger.w(logTag, e.getMessage(), e);
                    errMsg = e.getMessage();
                } finally {
                    try {
                        databaseSupplier.get().endTransaction();
                    } catch (Exception e) {
                        // An error from ending the transaction replaces any earlier error message.
                        errMsg = e.getMessage();
                    }
                    // The statement is closed only after the transaction has ended.
                    statement.close();
                }
                if (errMsg == null) {
                    externalCallback.onResult(true, null, null);
                } else {
                    externalCallback.onResult(false, null, errMsg);
                }
                return null;
            }
        }.executeOnExecutor(executor);

    }

    /**
     * 根据键值移除存储数据
     * @param key
     * @param externalCallback
     */
    @UiThread
    public void removeItem(final String key, @NonNull final IExternalCallback externalCallback) {
        if (key == null) {
            externalCallback.onResult(false, null, "key is null!");
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (!isDatabaseReady()) {
                    externalCallback.onResult(false, null, "Database not exist or is not open");
                    return null;
                }

                String errMsg = null;
                try {
                    databaseSupplier.get().beginTransaction();

                    // Deleting a key that has no row still counts as success.
                    databaseSupplier.get().delete("catalystLocalStorage", AsyncLocalStorageUtil.buildKeySelection(1), new String[]{ key });
                    databaseSupplier.get().setTransactionSuccessful();
                } catch (Exception e) {
                    WubaRNLogger.w(logTag, e.getMessage(), e);
                    errMsg = e.getMessage();
                } finally {
                    try {
                        databaseSupplier.get().endTransaction();
                    } catch (Exception e) {
                        errMsg = e.getMessage();
                    }
                }

                if (errMsg == null) {
                    externalCallback.onResult(true, null, null);
                } else {
                    externalCallback.onResult(false, null, errMsg);
                }
                return null;
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 获取所有存储的键值
     * @param externalCallback
     */
    @UiThread
    public void getAllKeys (@NonNull final IExternalCallback externalCallback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (!isDatabaseReady()) {
                    externalCallback.onResult(false, null, "Database not exist or is not open");
                    return null;
                }
                // Stays null when the table is empty; that case is reported as a one-element array
                // holding an empty string, not as an empty array.
                String[] keys = null;
                String[] columns = {"key"};

                Cursor cursor = databaseSupplier.get().query("catalystLocalStorage", columns, null, null, null, null, null);
                String errMsg = null;
                try {
                    if (cursor.moveToFirst()) {
                        // Sized from the cursor's row count before iterating, so three rows give
                        // an array of length 3.
                        keys = new String[cursor.getCount()];
                        int i = 0;
                        do {
                            keys[i++] = cursor.getString(0);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    WubaRNLogger.w(logTag, e.getMessage(), e);
                    errMsg = e.getMessage();
                } finally {
                    cursor.close();
                }

                if (errMsg == null) {
                    externalCallback.onResult(true, keys == null ? new String[] {""} : keys, null);
                } else {
                    externalCallback.onResult(false, null, errMsg);
                }
                return null;
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 清理所有存储的键值
     * @param externalCallback
     */
    @UiThread
    public void clean(@NonNull final IExternalCallback externalCallback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (!isDatabaseReady()) {
                    externalCallback.onResult(false, null, "Database not exist or is not open");
                    return null;
                }
                String errMsg = null;
                try {
                    // The wipe is delegated to the supplier and runs outside any transaction
                    // opened here.
                    databaseSupplier.clear();
                } catch (Exception e) {
                    WubaRNLogger.w(logTag, e.getMessage(), e);
                    errMsg = e.getMessage();
                }

                if (errMsg == null) {
                    externalCallback.onResult(true, null, null);
                } else {
                    externalCallback.onResult(false, null, errMsg);
                }
                return null;
            }
        }.executeOnExecutor(executor);
    }
}
