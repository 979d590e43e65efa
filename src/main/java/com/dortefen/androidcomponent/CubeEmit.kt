/*
 * Provides one shared event bus for the process. Objects register with its ObjectRegistry, and
 * postEvent runs every action the registry matches to an event. Pending dispatch work is held by
 * its Dispatch and cancelled through it.
 */
package com.dortefen.androidcomponent

import com.dortefen.androidcomponent.registry.ObjectRegistry

class CubeEmit {

    companion object {
        @JvmStatic
        val instance: CubeEmit by lazy {
            Holder.instance
        }
    }

    private object Holder {
        val instance = CubeEmit()
    }

    private val registryManager = ObjectRegistry(this)

    internal val dispatch = Dispatch()

    internal fun register(subject: Any) {
        registryManager.register(subject)
    }

    internal fun unRegister(subject: Any) {
        registryManager.unRegister(subject)
    }

    fun postEvent(event: Any) {
        val actions = registryManager.getMatchedObserverActions(event)
        actions.forEach { action ->
            action.execute(event)
            // After a sticky subscription has received the event, the stored sticky copy is
            // dropped for that action so it is not delivered to it again.
            if (action.subscribeMethodInfo.sticky) {
                registryManager.removeStickEvent(event, action)
            }
        }
    }

    fun cancelAll() {
        dispatch.cancelAll()
    }

}
