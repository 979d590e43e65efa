/*
 * Wraps one default-configured Gson so every module serialises JSON the same way.
 */
package com.valmevio.utilimpl.lib.utils

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * One shared Gson for the modules' JSON.
 */
class GsonUtil {
    companion object {
        val gson: Gson = Gson()

        fun toJson(src: Any?): String = gson.toJson(src)

        fun toJson(src: Any?, type: Type): String = gson.toJson(src, type)

        /**
         * Gson returns null for null or empty input, which is why the result is nullable.
         */
        fun <T> fromJson(json: String?, type: Type): T? = gson.fromJson<T>(json, type)

        fun <T> fromJson(json: String?, clazz: Class<T>): T? = gson.fromJson(json, clazz)
    }
}
