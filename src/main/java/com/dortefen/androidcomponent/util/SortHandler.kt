/*
 * Merges newly supplied comparable items into a list that is already sorted, so that it stays
 * sorted.
 */
package com.dortefen.androidcomponent.util

import java.util.concurrent.CopyOnWriteArrayList

class SortHandler() {

    /**
     * Sorts actionSets in place, then merges from the back; on equal items the existing entries
     * stay ahead of the new ones.
     */
    fun <T : Comparable<T>> addAndSortActions(
        actionSets: MutableList<T>,
        registryActions: CopyOnWriteArrayList<T>
    ) {
        //事件回调排序后缓存
        if (actionSets.size == 0) {
            return
        }

        actionSets.sort()

        if (registryActions.size == 0) {
            registryActions.addAll(actionSets)
            return
        }
        var indexOldAction = registryActions.size - 1
        var indexNewAction = actionSets.size - 1
        // Example: old [1,4] and new [2,5] give the list [1,4,2,5]; then 5, 4, 2 and 1 are written
        // to slots 3, 2, 1 and 0, which gives [1,2,4,5].
        var indexNew = registryActions.size + actionSets.size - 1

        // Grows the list first so the back slots exist; indexNew is always indexOldAction +
        // indexNewAction + 1, so no unread old item is overwritten.
        registryActions.addAll(actionSets)

        while (indexOldAction >= 0 || indexNewAction >= 0) {
            var curItem: T
            when {
                indexOldAction == -1
                -> curItem = actionSets[indexNewAction--]
                indexNewAction == -1
                -> curItem = registryActions[indexOldAction--]
                registryActions[indexOldAction].compareTo(actionSets[indexNewAction]) > 0
                -> curItem = registryActions[indexOldAction--]
                else
                -> curItem = actionSets[indexNewAction--]
            }
            registryActions[indexNew--] = curItem
        }
    }
}
