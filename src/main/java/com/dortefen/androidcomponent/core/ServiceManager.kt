/*
 * Holds a process-wide map of named IService instances and forwards events to CubeEmit. The single
 * instance comes from a holder object, read lazily through the companion. A service is initialised
 * once, when it is first added under a name. addSubscribeService finds SubScribeService
 * implementations through ServiceLoader and registers each with CubeEmit so they receive posted
 * events.
 */
package com.dortefen.androidcomponent.core

import android.content.Context
import com.dortefen.androidcomponent.CubeEmit
import com.dortefen.androidcomponent.subscribeevent.SubScribeService
import java.util.HashMap
import java.util.LinkedList
import java.util.ServiceLoader

class ServiceManager private constructor() {
    private val sCache = HashMap<String, IService<*>>()
    private val scribeServices = LinkedList<SubScribeService>()

    companion object {
        @JvmStatic
        val instance: ServiceManager by lazy {
            SingleHolder.instance
        }
    }
    private object SingleHolder {
        val instance = ServiceManager()
    }

    /**
     * The first service stored under a name wins: a later add with the same name returns before
     * init, so init runs once per stored name.
     */
    fun addService(context: Context?, name: String, service: IService<*>) {
        if (checkService(name) != null) {
            return
        }
        sCache[name] = service
        service.init(context)
    }

    fun addSubscribeService() {
        // Clearing first means a repeated call rebuilds the local list instead of appending to it.
        scribeServices.clear()
        val delegates = ServiceLoader.load(SubScribeService::class.java)
        for (delegate in delegates) {
            scribeServices.add(delegate)
            CubeEmit.instance.register(delegate)
        }

    }


    fun postEvent(event: Any?) {
        // A null event throws NullPointerException here through the !! operator.
        CubeEmit.instance.postEvent(event!!)
    }

    fun cancelEvent(event: Any?) {
        CubeEmit.instance.cancelAll()
    }

    fun removeService(name: String?) {
        sCache.remove(name)
    }
//    如果想要实现创建完成以后不被保存到内存中
    fun <T: IService<*>> newInstanceService(serviceClass: Class<T>): T {
        try {
            return serviceClass.newInstance()
        }catch (e: Exception) {
            e.printStackTrace()
            // Any reflection failure is printed and rethrown as a bare RuntimeException; a created
            // instance is neither cached in sCache nor initialised.
            throw RuntimeException()
        }
    }

    fun getService(name: String): IService<*>? {
        return checkService(name)
    }

    private fun checkService(name: String): IService<*>? {
        return sCache[name] ?: return null
    }

}
