/*
 * Base for actions that call a named method on a target object by reflection; subclasses decide
 * when and on which thread execute runs. equals matches actions on the same target and method
 * name. compareTo orders actions by priority. The tag map stores coroutine scopes by key, and
 * closes the action's cube scope if the action is already cancelled when a tag is set.
 */
package com.dortefen.androidcomponent.action

import com.dortefen.androidcomponent.CubeEmit
import com.dortefen.androidcomponent.lifecycle.getCubeScope
import java.io.Closeable
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.CoroutineScope

abstract class ObserverAction(internal val client: CubeEmit,private val target:Any,val subscribeMethodInfo: ObserverMethodAction):Runnable,Comparable<ObserverAction> {
    open fun execute(event: Any ) {
        try {
            // Finds only a method declared on the target's own class whose single parameter takes
            // the event's runtime class or a supertype of it. Inherited methods are not matched,
            // and NoSuchMethodException is not caught here.
            val method = target.javaClass.declaredMethods.firstOrNull {
                it.name == subscribeMethodInfo.method && it.parameterTypes.size == 1 && it.parameterTypes[0].isAssignableFrom(event.javaClass)
            } ?: throw NoSuchMethodException(subscribeMethodInfo.method)
            // Makes private observer methods callable.
            method.isAccessible = true
            method.invoke(target, event)
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

    }

    override fun equals(other: Any?): Boolean {
        if(other == null){ return false}
        return (other is ObserverAction && other.target == this.target && (other.subscribeMethodInfo.method == this.subscribeMethodInfo.method))
    }

    override fun hashCode(): Int {
        var result = target.hashCode()
        result = 31 * result + subscribeMethodInfo.hashCode()
        return result
    }

    override fun run() {
    }

    abstract fun cancel()

    /**
     * Set by the subclasses' cancel methods and checked before delivery and in setTagIfAbsent.
     */
    protected var isCancel :Boolean = false

    /**
     * Every access locks on the map itself.
     */
    private val mBagOfTags: HashMap<String, CoroutineScope> = HashMap<String, CoroutineScope>()
    fun getTag(key: String): CoroutineScope? {
        synchronized(mBagOfTags) { return mBagOfTags.get(key) }
    }

    /**
     * The first scope stored under a key wins; later calls get that existing scope, not newValue.
     */
    open fun setTagIfAbsent(key: String, newValue: CoroutineScope): CoroutineScope {
        var previous: CoroutineScope?
        synchronized(mBagOfTags) {
            previous = mBagOfTags.get(key)
            if (previous == null) {
                mBagOfTags.put(key, newValue)
            }
        }
        val result: CoroutineScope = if (previous == null) newValue else previous!!
        if (isCancel) {
            closeWithRuntimeException(result)
        }
        return result
    }



    override fun compareTo(other: ObserverAction): Int {
        // Lower priority values sort first: priorities 1 and 5 give -4.
        return this.subscribeMethodInfo.priority - other.subscribeMethodInfo.priority
    }

    // Closes this action's cube scope, whatever object is passed in
    protected fun closeWithRuntimeException(any :Any) {
        // Nothing is closed unless the scope returned by getCubeScope implements Closeable.
        if (getCubeScope(this) is Closeable) {
            try {
                (getCubeScope(this) as Closeable).close()
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
    }


}
