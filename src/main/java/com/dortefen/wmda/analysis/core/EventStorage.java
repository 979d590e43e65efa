/*
 * SQLite-backed queue of serialized events, split by an "appId-appKey" string in the app column.
 * insert adds a row and returns its id. query pages through the rows whose id is above a cursor,
 * in ascending order. deleteUpTo removes rows up to an id, so a batch read with query can be
 * removed by passing its largest id. Each method synchronizes on the instance, so calls on one
 * EventStorage run one at a time.
 */
package com.dortefen.wmda.analysis.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 事件库：按 appId/appKey 存放序列化后的事件，id 递增
 */
public final class EventStorage {

    /**
     * Table that every query here uses; the columns read or written are _id, app and data.
     */
    static final String TABLE = "events";

    /**
     * 一个 appId/appKey 的注册信息：uuid 为服务端分配的设备 UUID，flag 为 1 表示新设备
     */
    public static final class AppInfo {
        public String appId;
        public String appKey;
        public String uuid;
        public int flag;
    }

    public static final class EventRecord {
        public long id;
        /**
         * The serialized event bytes as stored, read back with getBlob.
         */
        public byte[] data;
    }

    private final SQLiteOpenHelper helper;

    EventStorage(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    private static String app(String appId, String appKey) {
        // Example: appId "a1" and appKey "k" give "a1-k".
        return appId + "-" + appKey;
    }

    public synchronized long insert(String appId, String appKey, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("app", app(appId, appKey));
        values.put("data", data);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
        return helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * id 大于 afterId 的事件，按 id 升序，最多 limit 条
     */
    public synchronized ArrayList<EventRecord> query(String appId, String appKey, long afterId, int limit) {
        ArrayList<EventRecord> records = new ArrayList<EventRecord>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Ordering by _id and applying the limit in SQL let callers page by passing the last id of
        // one batch as afterId for the next. With ids 3, 5 and 9 stored, afterId 3 and limit 1
        // return only id 5.
        Cursor cursor = db.query(TABLE, new String[]{"_id", "data"}, "app = ? AND _id > ?",
            new String[]{app(appId, appKey), String.valueOf(afterId)}, null, null, "_id ASC",
            String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                EventRecord record = new EventRecord();
                record.id = cursor.getLong(0);
                record.data = cursor.getBlob(1);
                records.add(record);
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return records;
    }

    /**
     * 删除已上传（id 不大于 lastId）的事件
     */
    public synchronized int deleteUpTo(String appId, String appKey, long lastId) {
        // Returns the number of rows deleted; rows of other apps are not touched.
        return helper.getWritableDatabase().delete(TABLE, "app = ? AND _id <= ?",
            new String[]{app(appId, appKey), String.valueOf(lastId)});
    }
}
