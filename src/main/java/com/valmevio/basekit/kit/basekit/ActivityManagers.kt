/*
 * Keeps one process-wide list of live activities in the order they were added, so the last entry
 * counts as the current activity and all entries can be finished together. BaseActivity adds
 * itself at the end of its onCreate and removes itself in onDestroy, which keeps the list in step
 * with activity lifetimes.
 */
package com.valmevio.basekit.kit.basekit

import android.app.Activity
import android.content.Context

import androidx.annotation.MainThread

import java.util.ArrayList

/*
 *Activity 监控单例
 */
class ActivityManagers private constructor() {
    companion object {
        val INSTANCE: ActivityManagers
        private val activities: MutableList<Activity> = ArrayList()

        init {
            INSTANCE = ActivityManagers()
        }
    }

    @MainThread
    internal fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun getCurrentActivity(): Activity? {
        // Returns the most recently added activity, or null when the list is empty.
        synchronized(INSTANCE) { return activities.lastOrNull() }
    }

    @MainThread
    internal fun removeActivity(activity: Activity) {
        if (activities.contains(activity)) {
            activities.remove(activity)
        }
    }

    private fun finishAllActivities() {
        synchronized(INSTANCE) {
            if (activities.size == 0) {
                return
            }
            val size = activities.size
            for (i in 0 until size) {
                activities[i].finish()
            }
            // Clearing here means the later onDestroy of each finished activity finds nothing to
            // remove, which the contains check lets pass quietly.
            activities.clear()
        }
    }

    internal fun appExit(context: Context) {
        try {
            // Any exception thrown while finishing is dropped here, so appExit itself never
            // throws.
            finishAllActivities()
        } catch (e: Exception) {
        }

    }



}
