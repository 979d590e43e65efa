/*
 * Installs an uncaught-exception handler on the calling thread that counts crashes in DBStorage,
 * passes the stack trace to an optional callback and opens a given error activity in a new task.
 * One shared instance holds the error page and the callback. The callback is read only when a
 * crash occurs, so it can be set before or after setExceptionHandler.
 */
package com.valmevio.utilimpl.lib.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import com.valmevio.basekit.kit.basekit.BaseApplication
import com.valmevio.datastorageimpl.lib.utils.DBStorage

class ExceptionHandlerUtil {

    private lateinit var exceptionHandler: CollegeExceptionHandler
    private var errorPage: Class<out Activity>? = null
    private var exceptionCallback: ExceptionCallBack? = null

    fun setExceptionHandler(isIntercept: Boolean, errorPage: Class<out Activity>) {
        // With isIntercept false nothing changes, not even the stored error page.
        if (!isIntercept) return
        this.errorPage = errorPage
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // If this thread already has a CollegeExceptionHandler, that handler is kept and still
        // uses the error page it was built with.
        if (handler != null&&handler is CollegeExceptionHandler) return
        exceptionHandler = CollegeExceptionHandler(errorPage)
        Thread.currentThread().uncaughtExceptionHandler = exceptionHandler
    }

    interface ExceptionCallBack {
        fun callback(stackMsg: String)
    }

    fun setExceptionCallback(callBack: ExceptionCallBack?) {
        this.exceptionCallback = callBack
    }

    inner class CollegeExceptionHandler(private val errorPage: Class<out Activity>) : Thread.UncaughtExceptionHandler {
        private var errorCount: Int = 0

        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            val errorOccurTime = DBStorage.getInstance().getInteger(ERROR_TIME_KEY, 0)
            // Too many crashes in a row: fall back to the default behaviour
            if (errorOccurTime > MAX_ERROR_COUNT) {
                // Clearing the current thread's handler stops later uncaught exceptions on it from
                // reaching this code.
                Thread.currentThread().uncaughtExceptionHandler = null
                throw throwable
            } else {
                Log.d("Error", "===========  $errorOccurTime")
                DBStorage.getInstance().put(ERROR_TIME_KEY, errorOccurTime + 1)
                val stackMsg: String = Log.getStackTraceString(throwable)

                val mContext: Context = BaseApplication.getApplication()
                try {
                    Log.d(CollegeExceptionHandler::class.java.simpleName, "catch exception is  $stackMsg")
                    exceptionCallback?.callback(stackMsg)
                    val pm: PackageManager? = mContext.packageManager
                    if (pm != null) {
                        val intent = Intent(mContext, errorPage)
                        // Starting from the application Context needs FLAG_ACTIVITY_NEW_TASK, and
                        // CLEAR_TASK empties that task first so the error page stands alone.
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        mContext.startActivity(intent)
                    }
                } catch (exception: Exception) {
                    // When the launch fails, the callback runs again with the same trace, so it
                    // can receive one crash twice.
                    exceptionCallback?.callback(stackMsg)
                    exception.printStackTrace()
                }
            }
        }
    }

    companion object {
        private var instance: ExceptionHandlerUtil? = null
        const val MAX_ERROR_COUNT = 3
        const val ERROR_TIME_KEY = "ERROR_TIME"

        /**
         * Creates the instance on the first call and locks only while it is still null.
         */
        fun getInstance(): ExceptionHandlerUtil {
            if (instance == null) {
                synchronized(ExceptionHandlerUtil::class) {
                    if (instance == null) {
                        instance = ExceptionHandlerUtil()
                    }
                }
            }
            return instance!!
        }

    }
}
