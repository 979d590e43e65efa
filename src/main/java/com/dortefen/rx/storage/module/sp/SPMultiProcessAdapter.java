/*
 * Sends put, get, contain and delete for SharedPreferences either to an SPRequest or to
 * StorageProvider through the ContentResolver, depending on isFromMainProcess. Each operation
 * first resolves the preferences file name. It uses the configured name, or, when that is empty, a
 * fixed prefix plus KvUtil.createKey of the key. SPRequest objects come from the shared
 * SPRequestManager cache, so adapters that resolve to the same file name share one request.
 */
package com.dortefen.rx.storage.module.sp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.dortefen.rx.storage.StorageLogger;
import com.dortefen.rx.storage.StorageProvider;
import com.dortefen.rx.storage.util.KvUtil;

public class SPMultiProcessAdapter {

    private Context mContext;

    private String mSPName;
    private int mMode;
    private int mPid;
    
    public SPMultiProcessAdapter(Context context, String name, int mode, int pid){
        mContext = context;
        mSPName = name;
        mMode = mode;
        mPid = pid;
    }

    /**
     * Replaces name, mode and pid in place; later calls resolve file names from the new values,
     * but SPRequest objects already cached keep the mode they were created with.
     */
    public void reset(String name, int mode, int pid){
        mSPName = name;
        mMode = mode;
        mPid = pid;
    }

    public boolean put(String key, String value){
        // The file name is resolved on each call, so an adapter without a name spreads its keys
        // over one file per key.
        String spname = getRealSPName(key);
        if (isFromMainProcess()){
            StorageLogger.d("SharedPreference:Put from main process.");
            return getRequest(spname).put(key, value);
        }else {
            StorageLogger.d("SharedPreference:Put from sub process.");
            int effectRows = mContext.getContentResolver().update(StorageProvider.buildInsertUri(spname, mMode, key, value),new ContentValues(), null, null);
            return effectRows == 1;
        }

    }

    public String get(String key, String defValue){
        String spname = getRealSPName(key);
        if (isFromMainProcess()){
            StorageLogger.d("SharedPreference:Get from main process.");
            // SPRequest.get returns defValue when the key is absent.
            return getRequest(spname).get(key, defValue);
        }else {
            StorageLogger.d("SharedPreference:Get from sub process.");
            Cursor cursor = null;
            try{
                cursor = mContext.getContentResolver().query(StorageProvider.buildQueryUri(spname, mMode, key, defValue),null,null,null, null);
                if (cursor == null) return defValue;
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex(StorageProvider.VALUE));
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
    }

    public boolean contain(String key){
        String spname = getRealSPName(key);
        if (isFromMainProcess()){
            return getRequest(spname).contain(key);
        }else {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(StorageProvider.buildQueryUri(spname, mMode, key, "$default"),null,null,null, null);
                if (cursor == null) return false;
                cursor.moveToFirst();
                String value = cursor.getString(cursor.getColumnIndex(StorageProvider.VALUE));
                return !value.equals("$default");
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
    }

    public boolean delete(String key){
        String spname = getRealSPName(key);
        if (isFromMainProcess()){
            return getRequest(spname).delete(key);
        }else {
            int effectRows = mContext.getContentResolver().delete(StorageProvider.buildDeleteUri(spname, mMode, key), null, null);
            return effectRows == 1;
        }
    }

    private String getRealSPName(String key){
        // With no name configured, every key gets its own file, named by the prefix followed by
        // KvUtil.createKey(key).
        return TextUtils.isEmpty(mSPName) ? ("wuba"+ KvUtil.createKey(key)) : mSPName;
    }

    // 始终按主进程处理
    private boolean isFromMainProcess(){
        return true;
    }

    /**
     * Looks up the cached request by file name and creates and caches one on first use; the mode
     * passed here only takes effect for the request that is created first.
     */
    private SPRequest getRequest(String spname){
        SPRequest request = SPRequestManager.getInstance().getRequest(spname);
        if (request == null){
            request = new SPRequest(mContext, spname, mMode);
            SPRequestManager.getInstance().catchRequest(spname, request);
        }
        return request;
    }

}
