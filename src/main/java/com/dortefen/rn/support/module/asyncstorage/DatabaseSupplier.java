package com.dortefen.rn.support.module.asyncstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortefen.rn.common.log.WubaRNLogger;

/**
 * The storage database of AsyncStorage ("RKStorage", table catalystLocalStorage), one a process,
 * shared by AsyncStorageModule (JS) and AsyncStorageExternal (native).
 */
public class DatabaseSupplier extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "RKStorage";
    static final String TABLE_CATALYST = "catalystLocalStorage";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseSupplier sInstance;

    private SQLiteDatabase mDb;

    private DatabaseSupplier(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseSupplier getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseSupplier(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CATALYST + " (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database if it is not open; false when it cannot be opened.
     */
    synchronized boolean ensureDatabase() {
        if (mDb != null && mDb.isOpen()) {
            return true;
        }
        try {
            mDb = getWritableDatabase();
            return true;
        } catch (SQLiteException e) {
            WubaRNLogger.e(e);
            return false;
        }
    }

    /**
     * The open database; ensureDatabase must have returned true.
     */
    public synchronized SQLiteDatabase get() {
        ensureDatabase();
        return mDb;
    }

    /**
     * Deletes every stored key.
     */
    synchronized void clear() {
        get().delete(TABLE_CATALYST, null, null);
    }
}
