/*
 * Holds one process-wide SQLite helper for the analytics event table and hands out the
 * EventStorage bound to it. getInstance builds the holder lazily from the application context kept
 * by DataAnalysisApi, so that context has to be set before the first call.
 */
package com.dortefen.wmda.analysis.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortefen.wmda.analysis.DataAnalysisApi;

/**
 * 事件库的持有者（进程内一个），database 给出 EventStorage
 */
final class EventStore {

    /**
     * Created by the first getInstance call under the class lock, then reused for the life of the
     * process.
     */
    private static EventStore instance;

    final Database database;

    private EventStore(Context context) {
        database = new Database(context);
    }

    static synchronized EventStore getInstance() {
        if (instance == null) {
            instance = new EventStore(DataAnalysisApi.getApplicationContext());
        }
        return instance;
    }

    static final class Database extends SQLiteOpenHelper {

        private final EventStorage storage;

        Database(Context context) {
            super(context, "wmda_analysis.db", null, 1);
            // The storage gets this helper, so every EventStorage call works on the same open
            // database.
            storage = new EventStorage(this);
        }

        EventStorage getStorage() {
            return storage;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created; rows get an auto-incrementing id,
            // an app column and the event blob.
            db.execSQL("CREATE TABLE " + EventStorage.TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT NOT NULL, data BLOB NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
