/*
 * Opens the SQLite database that stores download progress records and creates table T_DownloadInfo
 * the first time the database is opened.
 */
package com.android.gmacs.downloader.resumable;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DownloadDB extends SQLiteOpenHelper {
	static String tableName = "T_DownloadInfo";

	DownloadDB(Context context) {
		super(context, "downloadInfo.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ");
		sql.append(tableName);
		sql.append("(");
		sql.append("fileName").append(" TEXT,");
		sql.append("filepath").append(" TEXT,");
		sql.append("url").append(" TEXT,");
		// The URL's MD5 is the primary key, so each URL can have at most one row.
		sql.append("urlMD5").append(" TEXT PRIMARY KEY,");
		sql.append("totalLength").append(" INTEGER,");
		sql.append("currentLength").append(" INTEGER,");
		sql.append("state").append(" INTEGER)");
		
		db.execSQL(sql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
