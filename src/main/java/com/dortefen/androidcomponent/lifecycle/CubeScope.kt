/*
 * Gives each ObserverAction one lazily created coroutine scope, stored in the action's tags under
 * a fixed key. The scope runs on Dispatchers.Main.immediate under a SupervisorJob, so one failing
 * child does not cancel its siblings.
 */
package com.dortefen.androidcomponent.lifecycle

import com.dortefen.androidcomponent.action.ObserverAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

private const val JOB_KEY = "com.dortefen.androidcomponent.CubeEmit.JOB_KEY"

@get:JvmName("cubeScope")
val ObserverAction.cubeScope: CoroutineScope
    get() {
        val scope: CoroutineScope? = getTag(JOB_KEY)
        if (scope != null) {
            return scope
        }

        return setTagIfAbsent(
            JOB_KEY,
            CloseableCoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        )
    }

fun getCubeScope(action: ObserverAction): CoroutineScope = action.cubeScope
