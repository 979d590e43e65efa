/*
 * Runs a synchronous action tied to a LifecycleOwner. At construction it subscribes to the owner's
 * lifecycle and records whether ON_START or ON_STOP came last. execute drops events while ON_STOP
 * is the last one recorded. On ON_DESTROY it removes its own lifecycle observer and unregisters
 * the target from the client.
 */
package com.dortefen.androidcomponent.action

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dortefen.androidcomponent.CubeEmit

class LifeAwareAction(private val lifecycleOwner: LifecycleOwner, client: CubeEmit,target : Any, subscribeMethodInfo: ObserverMethodAction) : SyncAction(client, target, subscribeMethodInfo) {
    /**
     * Starting at ON_CREATE lets events through before the first ON_START.
     */
    private var currentState: Lifecycle.Event = Lifecycle.Event.ON_CREATE
    override fun execute(event: Any) {

        // Events are dropped while the owner is stopped and delivered again after a later ON_START.
        if (currentState == Lifecycle.Event.ON_STOP) {
            return
        }
        super.execute(event)
    }

    init {
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // ON_PAUSE and ON_RESUME leave the state unchanged, so events are still delivered
                // while paused.
                if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_START) {
                    currentState = event
                }
                if (event == Lifecycle.Event.ON_DESTROY) {
                    lifecycleOwner.lifecycle.removeObserver(this)
                    client.unRegister(target)
                }
            }
        })
    }
}
