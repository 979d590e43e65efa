/*
 * Keeps, per event class, a list of ObserverActions for CubeEmit. register parses an observer
 * through ParseState and merges its actions into each type's list via SortHandler. unRegister
 * parses the observer again and removes the matching actions. getMatchedObserverActions collects
 * the actions of every registered type that is the posted class or one of its supertypes.
 */
package com.dortefen.androidcomponent.registry

import com.dortefen.androidcomponent.CubeEmit
import com.dortefen.androidcomponent.action.ObserverAction
import com.dortefen.androidcomponent.util.SortHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArrayList

internal class ObjectRegistry(
    private val client: CubeEmit
) {
    /**
     * CopyOnWriteArrayList lets readers iterate a snapshot while other threads add or remove
     * actions.
     */
    private val registry: ConcurrentMap<Class<*>, CopyOnWriteArrayList<ObserverAction>> = ConcurrentHashMap()
    private val parseState: ParseState = ParseState(client)

    internal fun register(observer: Any) {
        val observerActions = parseState.findAllObserverActions(observer)
        for ((eventType, actionSets) in observerActions) {
            // putIfAbsent followed by get makes concurrent registrations share one list per type;
            // the !! holds because no code here removes map entries.
            registry.putIfAbsent(eventType, CopyOnWriteArrayList())
            val registryActions = registry[eventType]!!
            val sortHandler = SortHandler()
            sortHandler.addAndSortActions(actionSets, registryActions);
        }
    }

    internal fun unRegister(observer: Any) {
        val observerActions = parseState.findAllObserverActions(observer)
        for ((eventType, actionSets) in observerActions) {
            // A type with no list returns from the whole method, so the remaining types of this
            // observer are not processed.
            val registryActions = registry[eventType] ?: return
            if (actionSets.isEmpty()) return
            // The parsed actions are new objects, so removal depends on ObserverAction equality,
            // not on identity with the stored ones.
            registryActions.removeAll(actionSets)
        }
    }

    /**
     * Example: posting a String matches lists keyed by String, CharSequence and Object; lists are
     * appended in the map's iteration order, not by priority across types.
     */
    internal fun getMatchedObserverActions(event: Any): List<ObserverAction> {
        val matchObserverActions = ArrayList<ObserverAction>()
        val postType = event::class.java
        val entries = registry.entries

        for ((eventType, actionSet) in entries) {
            // Picks registered types assignable from the posted class, that is the posted class
            // or its supertypes.
            if (eventType.isAssignableFrom(postType)) {
                matchObserverActions.addAll(actionSet)
            }
        }
        return matchObserverActions
    }

    internal fun removeStickEvent(event: Any, action: ObserverAction) {
        // Non-sticky actions return at once; otherwise only the first list found that contains the
        // action is changed.
        if (!action.subscribeMethodInfo.sticky) {
            return
        }
        // Only sticky actions are removed, from the list of the type the action observes: the
        // event's class or a supertype of it.
        val selectObserverActions = registry.values.firstOrNull { it.contains(action) }
        if (selectObserverActions == null || selectObserverActions.isEmpty())
            return
        if (action.subscribeMethodInfo.sticky) {
            selectObserverActions.remove(action)
        }
    }

}
