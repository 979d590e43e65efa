/*
 * Publishes the running Application as a static instance and owns one ViewModelStore intended to
 * outlive any single activity.
 */
package com.valmevio.basekit.kit.basekit

import android.app.Application

import androidx.lifecycle.ViewModelStore

open class BaseApplication: Application() {

    private lateinit var viewStore: ViewModelStore

    override fun onCreate() {
        // Set before super.onCreate so getApplication already works during it.
        INSTANCE = this
        super.onCreate()
        viewStore = ViewModelStore()
    }

    companion object{
        @Volatile
        var INSTANCE: BaseApplication? = null

        fun getApplication(): BaseApplication{
            // Throws NullPointerException if called before onCreate has run.
            return INSTANCE!!
        }
    }

    fun getAppViewStore(): ViewModelStore{
        // Throws UninitializedPropertyAccessException if called before onCreate.
        return viewStore
    }

}
