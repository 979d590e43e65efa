/*
 * Delivers events as coroutines in the action's cube scope. execute reports the action to
 * dispatch.executed and then launches a coroutine. That coroutine waits delay milliseconds if
 * delay is positive, then calls doHandle. doHandle invokes the observer method and always reports
 * dispatch.finished. cancel sets the flag, and it closes the scope only for delayed actions.
 */
package com.dortefen.androidcomponent.action

import android.util.Log
import com.dortefen.androidcomponent.CubeEmit
import com.dortefen.androidcomponent.lifecycle.getCubeScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class SyncAction(client: CubeEmit, target: Any, subscribeMethodInfo: ObserverMethodAction) : ObserverAction(client, target, subscribeMethodInfo) {

    override fun execute(event: Any) {
        client.dispatch.executed(this)
        getCubeScope(this).launch {
            this.launch {
                val lastTime = System.currentTimeMillis()
                // When delay is zero or less, the handler runs right away with no suspension. With
                // delay 300 it suspends for 300 ms, then logs the elapsed time and runs.
                if (subscribeMethodInfo.delay <= 0) {
                    doHandle(
                        event
                    )
                    return@launch
                }
                delay(subscribeMethodInfo.delay)
                Log.d("Subscribe", String.format("it is called after  %d", System.currentTimeMillis() - lastTime))
                doHandle(
                    event
                )
            }
        }

        Log.d("Task", String.format("it is set delay %d", subscribeMethodInfo.delay))
    }


    override fun cancel() {
        Log.d("Subscribe", String.format("it is cancel after  %d", 2))
        isCancel = true
        // Only delayed actions have their scope closed.
        if (subscribeMethodInfo.delay > 0) {
            closeWithRuntimeException(getCubeScope(this))
        }
    }

    private fun doHandle(event: Any) {

        try {
            super.execute(event)
        } catch (e: Exception) {
            // failures of the observer method are ignored
        } finally {
            Log.d("Subscribe", "it is finish")
            // Runs on success and failure alike, so dispatch always sees the action finish.
            client.dispatch.finished(this)
        }
    }
}
