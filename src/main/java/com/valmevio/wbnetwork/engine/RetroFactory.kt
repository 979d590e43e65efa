/*
 * Creates a Retrofit service for the given interface from the current engine, or returns null when
 * that engine isn't a RetrofitHttpClient.
 */
package com.valmevio.wbnetwork.engine

import com.valmevio.wbnetwork.CollegeHttpManager

class RetroFactory {

    companion object {

        @JvmStatic
        fun <T : Any> create(clazz: Class<T>): T? {

            val engine = CollegeHttpManager.getHttpEngine()

            if (engine is RetrofitHttpClient) {

                return engine.retrofit.create(clazz)
            }

            return null;
        }

    }
}
