/*
 * Wraps one named SharedPreferences file with string put, get, contain and delete, logging each
 * call. The preferences object is fetched from the application context on every call instead of
 * being held.
 */
package com.dortefen.rx.storage.module.sp;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.dortefen.rx.storage.StorageLogger;
import com.dortefen.rx.storage.log.SLogger;

import java.util.Map;

public class SPRequest {

    private Context mContext;
    private String mSPName;
    private int mMode;

    public SPRequest(@NonNull Context context, @NonNull String name, @NonNull int mode){
        // Keeps the application context so the request can outlive the caller's context.
        mContext = context.getApplicationContext();
        mSPName = name;
        // The two world-accessible modes are replaced by MODE_PRIVATE; any other mode is kept as
        // given.
        if (mode == Context.MODE_WORLD_READABLE || mode == Context.MODE_WORLD_WRITEABLE){
            mMode = Context.MODE_PRIVATE;
        }else {
            mMode = mode;
        }
    }

    public boolean put(String key, String value){
        try{
            SharedPreferences sp = mContext.getSharedPreferences(mSPName, mMode);
            mContext.getSharedPreferences(mSPName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            // apply updates memory at once and writes to disk in the background, so returning true
            // does not mean the file has been written yet.
            editor.apply();

            log("put", key, value, mSPName, true);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public String get(String key, String defValue){
        String value = "";
        try {
            SharedPreferences sp =  mContext.getSharedPreferences(mSPName, mMode);
            // Reading through getAll lets a value stored under another type come back as its
            // toString text, where getString would throw ClassCastException.
            Map<String, ?> spMaps = sp.getAll();
            if (spMaps.containsKey(key)){
                value = String.valueOf(spMaps.get(key).toString());
            }else {
                value = defValue;
            }
            if (value != null){
                // The success flag is true only when the value differs from defValue, so a stored
                // value equal to defValue is logged as a miss.
                log("get",key,value, mSPName, !value.equals(defValue));
            }else {
                log("get",key,value, mSPName, false);
            }
            return value;
        }catch (Exception e){
            e.printStackTrace();
        }
        // An exception yields defValue.
        return defValue;
    }

    public boolean contain(String key){
        SharedPreferences sp = mContext.getSharedPreferences(mSPName, mMode);
        // True even when the key holds a non-string value.
        boolean contain = sp.contains(key);
        StorageLogger.d("SharedPreference:"+mSPName+" contain key = "+key +" "+ contain);
        return contain;
    }

    public boolean delete(String key){
        try{
            SharedPreferences sp =  mContext.getSharedPreferences(mSPName, mMode);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(key);
            editor.apply();
            // Logs true and returns true whether or not the key was present.
            StorageLogger.d("SharedPreference:Delete key = "+key +" in "+ mSPName + " true");
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private void log(String method, String subKey, String value, String spname, boolean success){
        // Produces a line such as put#token#abc#settings.xml#true.
        SLogger.d("%s#%s#%s#%s.xml#%s", method, subKey, value, spname, success);
    }


}
