/*
 * Converts between JSON text and Java objects with Gson, making a new Gson per call; a failed
 * parse is logged and returns null instead of throwing.
 */
package com.dortefen.rx.storage.util;

import android.util.Log;

import com.google.gson.Gson;

public class JsonHelper {
    public static  <T> T convertStringToBean(String jsonStr, Class<T> clazz){
        Gson gson = new Gson();
        T result = null;
        try {
            result = gson.fromJson(jsonStr, clazz);
        } catch (Exception e) {
            Log.e("JsonHelper", "rxstorage", e);
        }
        return result;
    }

    public static String convertBeanToString(Object object){
        Gson gson = new Gson();
        return  gson.toJson(object);
    }
}
