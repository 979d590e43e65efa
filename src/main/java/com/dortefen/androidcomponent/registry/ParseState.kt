/*
 * Turns an observer object into ObserverActions grouped by event type, by reflecting over the
 * @Subscribe methods of its class and superclasses. getAnnotatedMethods filters declared methods,
 * checks for one parameter and recurses up the hierarchy until moveToSuperclass stops at a java.,
 * javax. or android. class. findAllObserverActions reads each method's Subscribe options and wraps
 * it in an AsyncAction or SyncAction bound to the observer and the CubeEmit client.
 */
package com.dortefen.androidcomponent.registry

import com.dortefen.androidcomponent.CubeEmit
import com.dortefen.androidcomponent.action.AsyncAction
import com.dortefen.androidcomponent.action.ObserverAction
import com.dortefen.androidcomponent.action.ObserverMethodAction
import com.dortefen.androidcomponent.action.SyncAction
import com.dortefen.androidcomponent.annotation.Subscribe
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet

internal class ParseState(private val client: CubeEmit) {

    private fun getAnnotatedMethods(clazz: Class<*>): Set<Method> {
        val list = LinkedHashSet<Method>()

        // declaredMethods covers only this class, including non-public methods; inherited ones
        // come from the recursion below.
        val methods = clazz.declaredMethods

        methods.forEach { method ->
            val modifiers = method.modifiers

            // must be public visible and non-static
            if (Modifier.PUBLIC and modifiers != 0 && modifiers and MODIFIERS_IGNORE == 0) {

                val hasAnnotation = method.isAnnotationPresent(Subscribe::class.java)
                // only have one parameter for @Subscribe method
                if (hasAnnotation) {
                    val paramsTypes = method.parameterTypes
                    // A @Subscribe method with zero or several parameters fails the whole parse
                    // with IllegalArgumentException instead of being skipped.
                    checkArgument(
                        paramsTypes.size == 1,
                        String.format("Method %s has @Subscribe annotation but has %s parameters." + "Subscriber methods must have exactly 1 parameter.",
                            method, paramsTypes.size
                        )
                    )
                    list.add(method)
                }

            }

        }

        // Superclass methods are added after the subclass's, so the LinkedHashSet keeps
        // subclass-first order; an override annotated in both classes appears twice, since Method
        // equality includes the declaring class.
        val supperClass = moveToSuperclass(clazz)
        supperClass?.let {
            val superClassMethods = getAnnotatedMethods(it)
            list.addAll(superClassMethods)
        }

        return list
    }

    internal fun findAllObserverActions(observer: Any): Map<Class<*>, MutableList<ObserverAction>> {
        val observerActions = HashMap<Class<*>, MutableList<ObserverAction>>()
        val clazz = observer.javaClass
//        找到所有的Method,包括Super的Method
        val annotatedMethods = getAnnotatedMethods(clazz)
        annotatedMethods.forEach {
            val paramsTypes = it.parameterTypes
//           事件类型，一般也就是方法参数类型。
            val eventType = paramsTypes[0]

//           根据事件类型返回该对象订阅的所有事件列表
            if (!observerActions.containsKey(eventType)) {
                // Example: onA(String) and onB(String) both land in the single String list, in the
                // set's order.
                observerActions[eventType] = ArrayList()
            }
            val listActions: MutableList<ObserverAction>? = observerActions[eventType]

            val subscribe: Subscribe? = it.getAnnotation(Subscribe::class.java)
            val priority: Int = subscribe?.priority ?: 0
            val sticky: Boolean = subscribe?.sticky ?: false
            val async: Boolean = subscribe?.async ?: false
            val delay: Long = subscribe?.delay ?: 0
            // Async methods drop the delay value; only the sync branch passes it to
            // ObserverMethodAction.
            val observerAction: ObserverAction = if (async) {
                val methodAction = ObserverMethodAction(it.name, priority, sticky)
                AsyncAction(client, observer, methodAction)
            } else {
                val methodAction = ObserverMethodAction(delay, it.name, priority, sticky)
                SyncAction(client, observer, methodAction)
            }
            listActions?.add(observerAction)
        }


        return observerActions
    }

    private fun checkArgument(expression: Boolean, errorMsg: String) {
        if (!expression) {
            throw IllegalArgumentException(errorMsg)
        }
    }

    fun moveToSuperclass(clazz : Class<*>): Class<*>? {
        // Object has a null superclass, which ends the recursion.
        val superClass = clazz.superclass
        superClass?.let {
            val clazzName = it.name;
            // Example: a chain stops at the first android. class such as android.app.Activity,
            // while classes under androidx. do not match android. and are still scanned.
            if (clazzName.startsWith("java.")
                || clazzName.startsWith("javax.")
                || clazzName.startsWith("android.")
            ) {
                return null;
            }
            return superClass;
        }
        return null
    }

    companion object {
//        判断事件对象的哪些Method不满足条件
        const val MODIFIERS_IGNORE = Modifier.ABSTRACT or Modifier.STATIC;
    }

}
