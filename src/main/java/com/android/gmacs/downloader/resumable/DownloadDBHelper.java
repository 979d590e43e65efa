/*
 * Stores resumable-download records in a SQLite table behind one process-wide instance, keying
 * each row by the MD5 of its download URL. Each public method builds a new DownloadDB helper,
 * opens a writable database, runs one statement or query, and closes cursor, database and helper
 * in its finally block, so no connection stays open between calls. insert writes a whole row, and
 * the update methods change currentLength and/or state of a row that already exists. query,
 * queryAll and queryByState turn rows back into DownloadInfo objects, mapping the stored integer
 * state to a DownloadState constant. Caught exceptions are logged, not rethrown, and only insert
 * passes a failure back, through DBCallback.
 */
package com.android.gmacs.downloader.resumable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.common.gmacs.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadDBHelper {

    /**
     * Created eagerly when the class loads; the instance holds no open database, only the log tag,
     * so calls do not share a connection.
     */
    private static DownloadDBHelper instance = new DownloadDBHelper();
    private String                  logTag   = DownloadDBHelper.class.getSimpleName();

    private DownloadDBHelper() {
    }

    /**
     * Returns the same object on every call; there is no lazy creation to synchronize.
     */
    public static DownloadDBHelper getInstance() {
        return instance;
    }

    /**
     * 根据下载url删除对应下载信息
     */
    public void delete(String downloadUrl, Context context) {
        // Deletes rows whose urlMD5 equals the hash of downloadUrl; if none match, the statement
        // succeeds and nothing changes. Only SQLException is caught, so other exceptions leave the
        // method after the finally block runs.
        DownloadDB helper = null;
        SQLiteDatabase db = null;
        try {
            helper = new DownloadDB(context);
            db = helper.getWritableDatabase();
            db.execSQL("DELETE FROM " + DownloadDB.tableName
                    + " WHERE urlMD5 = '" + StringUtil.MD5(downloadUrl) + "'");
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        } finally {
            // The database is closed before its helper; the isOpen check skips a database that was
            // never opened.
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * Every row in the loading state is switched to paused, while finished, paused and failed rows
     * keep their state; no URL filter is applied.
     */
    public void clearLoadingState(Context context) {
        DownloadDB helper = null;
        SQLiteDatabase db = null;
        try {
            helper = new DownloadDB(context);
            db = helper.getWritableDatabase();
            db.execSQL("UPDATE " + DownloadDB.tableName
                    + " SET state = " + DownloadState.paused.getValue()
                    + " WHERE state = " + DownloadState.loading.getValue());
            // Closed early here; the isOpen check in finally then skips a second close.
            db.close();
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * 插入下载信息
     *
     * @param downloadInfo 下载信息
     * @param context      上下文对象
     */
    public void insert(DownloadInfo downloadInfo, Context context) {
        // Passes a null callback, so a failure is only logged.
        insert(downloadInfo, context, null);
    }

    /**
     * 插入下载信息
     *
     * @param downloadInfo 下载信息
     * @param context      上下文对象
     */
    public void insert(DownloadInfo downloadInfo, Context context, DBCallback dbCallback) {
        // A null record or an empty URL returns at once, without opening the database or invoking
        // the callback.
        if (downloadInfo == null || TextUtils.isEmpty(downloadInfo.url)) {
            return;
        }

        DownloadDB helper = null;
        SQLiteDatabase db = null;
        try {
            helper = new DownloadDB(context);
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("fileName", downloadInfo.fileName);
            values.put("filepath", downloadInfo.filePath);
            values.put("url", downloadInfo.url);
            // Every lookup, update and delete in this class hashes its URL argument the same way,
            // so this column is how they find the row written here.
            values.put("urlMD5", StringUtil.MD5(downloadInfo.url));
            values.put("totalLength", downloadInfo.totalLength);
            values.put("currentLength", downloadInfo.currentLength);
            // A null state throws here; the catch below turns that into a -1 callback with the
            // exception's message.
            values.put("state", downloadInfo.state.value);
            // replace runs INSERT OR REPLACE: a row that clashes with an existing one on a unique
            // or primary key column replaces it instead of failing, and which columns clash
            // depends on the DownloadDB schema.
            db.replace(DownloadDB.tableName, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
            if(dbCallback != null) {
                // The callback runs only on failure, with result -1; a successful insert gives no
                // callback.
                dbCallback.callback(-1, e.getMessage());
            }
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * 根据下载url查询下载信息
     *
     * @param downloadUrl 下载地址
     * @param context     上下文对象
     * @return 下载信息
     */
    public DownloadInfo query(String downloadUrl, Context context) {
        DownloadDB helper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Stays null when no row matches or the query throws, so a null return means either case.
        DownloadInfo downloadInfo = null;
        try {
            helper = new DownloadDB(context);
            db = helper.getWritableDatabase();
            cursor = db.rawQuery(
                    "SELECT * FROM " + DownloadDB.tableName
                            + " WHERE urlMD5 = ?",
                    new String[]{StringUtil.MD5(downloadUrl)});
            // Only the first matching row is read; further rows with the same hash are ignored.
            if (cursor != null && cursor.moveToNext()) {
                downloadInfo = new DownloadInfo();
                String fileName = cursor
                        .getString(cursor.getColumnIndex("fileName"));
                String filePath = cursor
                        .getString(cursor.getColumnIndex("filepath"));
                long totalLength = cursor
                        .getLong(cursor.getColumnIndex("totalLength"));
                long currentLength = cursor
                        .getLong(cursor.getColumnIndex("currentLength"));
                downloadInfo.fileName = fileName;
                downloadInfo.filePath = filePath;
                // The URL comes from the argument, not from the stored url column.
                downloadInfo.url = downloadUrl;
                int downloadState = cursor
                        .getInt(cursor.getColumnIndex("state"));
                // Maps the stored integer back to a constant; a value matching none of the four
                // gives a null state.
                if (downloadState == DownloadState.finished.getValue()) {
                    downloadInfo.state = DownloadState.finished;
                } else if (downloadState == DownloadState.loading.getValue()) {
                    downloadInfo.state = DownloadState.loading;
                } else if (downloadState == DownloadState.paused.getValue()) {
                    downloadInfo.state = DownloadState.paused;
                } else if (downloadState == DownloadState.failed.getValue()) {
                    downloadInfo.state = DownloadState.failed;
                } else {
                    downloadInfo.state = null;
                }
                downloadInfo.totalLength = totalLength;
                downloadInfo.currentLength = currentLength;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        } finally {
            // Closing the cursor has its own try so a failure there still lets the database and
            // helper be closed.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
        return downloadInfo;
    }

    /**
     * 查询所有下载信息
     *
     * @param context 上下文对象
     * @return 所有下载信息
     */
    public List<DownloadInfo> queryAll(Context context) {
        DownloadDB helper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Null is returned if the query throws before a cursor exists; an empty table gives an
        // empty list instead.
        List<DownloadInfo> downloadInfos = null;
        try {
            helper = new DownloadDB(context);
            db = helper.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + DownloadDB.tableName, null);
            if (cursor != null) {
                downloadInfos = new ArrayList<>();
                while (cursor.moveToNext()) {
                    DownloadInfo downloadInfo = new DownloadInfo();
                    String fileName = cursor.getString(cursor
                            .getColumnIndex("fileName"));
                    String filePath = cursor.getString(cursor
                            .getColumnIndex("filepath"));
                    String url = cursor.getString(cursor
                            .getColumnIndex("url"));
                    String md5 = cursor.getString(cursor
                            .getColumnIndex("urlMD5"));
                    long totalLength = cursor
                            .getLong(cursor
                                    .getColumnIndex("totalLength"));
                    long currentLength = cursor
                            .getLong(cursor
                                    .getColumnIndex("currentLength"));
                    int state = cursor
                            .getInt(cursor.getColumnIndex("state"));
                    // If the stored value matches none of the four constants, no branch assigns
                    // state and the record keeps whatever its constructor set.
                    if (state == DownloadState.finished.getValue()) {
                        downloadInfo.state = DownloadState.finished;
                    } else if (state == DownloadState.loading.getValue()) {
                        downloadInfo.state = DownloadState.loading;
                    } else if (state == DownloadState.paused.getValue()) {
                        downloadInfo.state = DownloadState.paused;
                    } else if (state == DownloadState.failed.getValue()) {
                        downloadInfo.state = DownloadState.failed;
                    }
                    downloadInfo.fileName = fileName;
                    downloadInfo.filePath = filePath;
                    downloadInfo.url = url;
                    downloadInfo.totalLength = totalLength;
                    downloadInfo.currentLength = currentLength;
                    downloadInfos.add(downloadInfo);
                }
                // Closed inside the try; the isClosed and isOpen checks in finally keep them from
                // being closed twice on success.
                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
        return downloadInfos;
    }

    /**
     * 根据下载状态查询下载信息
     *
     * @param downloadState 下载状态
     * @param context       上下文对象
     * @return 下载信息
     */
    public List<DownloadInfo> queryByState(DownloadState downloadState,
                                           Context context) {
        DownloadDB helper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<DownloadInfo> downloadInfos = null;
        try {
            helper = new DownloadDB(context);
            db = helper.getWritableDatabase();
            // The state's integer value is the filter. A null downloadState throws inside the try,
            // which the catch logs, and the method returns null.
            cursor = db.rawQuery(
                    "SELECT * FROM " + DownloadDB.tableName + " WHERE state = "
                            + downloadState.value, null);
            if (cursor != null) {
                downloadInfos = new ArrayList<>();
                while (cursor.moveToNext()) {
                    DownloadInfo downloadInfo = new DownloadInfo();
                    String fileName = cursor.getString(cursor
                            .getColumnIndex("fileName"));
                    String filePath = cursor.getString(cursor
                            .getColumnIndex("filepath"));
                    String url = cursor.getString(cursor
                            .getColumnIndex("url"));
                    String md5 = cursor.getString(cursor
                            .getColumnIndex("urlMD5"));
                    long totalLength = cursor
                            .getLong(cursor
                                    .getColumnIndex("totalLength"));
                    long currentLength = cursor
                            .getLong(cursor
                                    .getColumnIndex("currentLength"));
                    downloadInfo.fileName = fileName;
                    downloadInfo.filePath = filePath;
                    downloadInfo.url = url;
                    downloadInfo.totalLength = totalLength;
                    downloadInfo.currentLength = currentLength;
                    // Every row returned matched the requested value, so the argument is reused
                    // rather than read from the row.
                    downloadInfo.state = downloadState;
                    downloadInfos.add(downloadInfo);
                }
                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
        return downloadInfos;
    }

    /**
     * 更新下载信息
     *
     * @param url         下载地址
     * @param totalLength 已下载文件大小
     * @param context     上下文对象
     */
    public void updateCurrentLength(String url, long totalLength,
                                    Context context) {
        // The totalLength argument is written into the currentLength column; the totalLength
        // column is left unchanged.
        DownloadDB helper = null;
        SQLiteDatabase db = null;
        try {
            helper = new DownloadDB(context);
            db = helper.getWritableDatabase();
            // UPDATE only touches an existing row whose urlMD5 matches, so with no earlier insert
            // for this URL nothing is written and no error occurs.
            db.execSQL("UPDATE " + DownloadDB.tableName + " SET "
                    + "currentLength" + " = " + totalLength
                    + " where " + "urlMD5" + " = '"
                    + StringUtil.MD5(url) + "'");
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }


    /**
     * 更新下载信息
     *
     * @param url           下载地址
     * @param currentLength 已下载文件大小
     * @param context       上下文对象
     */
    public void updateCurrentLengthAndState(String url, long currentLength, DownloadState state,
                                            Context context) {
        DownloadDB helper = null;
        SQLiteDatabase db = null;
        try {
            helper = new DownloadDB(context);
            db = helper.getWritableDatabase();
            // A null state throws NullPointerException while the SQL string is built. Only
            // SQLException is caught, so it propagates to the caller after finally closes the
            // database and helper.
            db.execSQL("UPDATE " + DownloadDB.tableName + " SET "
                    + "currentLength" + " = " + currentLength
                    + ", " + "state" + " = " + state.value
                    + " where " + "urlMD5" + " = '"
                    + StringUtil.MD5(url) + "'");
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * 更新下载状态
     *
     * @param url      下载地址
     * @param newState 新的状态
     * @param context  上下文对象
     */
    public void updateState(String url, DownloadState newState, Context context) {
        DownloadDB helper = null;
        SQLiteDatabase db = null;
        try {
            helper = new DownloadDB(context);
            db = helper.getWritableDatabase();
            // Unlike updateCurrentLengthAndState, any Exception is caught here, so a null newState
            // is logged and the method returns normally.
            db.execSQL("UPDATE " + DownloadDB.tableName + " SET "
                    + "state" + " = " + newState.value
                    + " WHERE urlMD5 = '" + StringUtil.MD5(url) + "'");

            // Closed early; the finally block's isOpen check prevents a second close.
            db.close();
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * Only insert uses this in this class, calling it with result -1 and the exception message
     * when the write fails.
     */
    public interface DBCallback {
        public void callback(int result, String data);
    }
}
