/*
 * Adds and removes elements under a lock on the list itself. The locking only protects against
 * other code that also synchronizes on that same list, and a null list or element makes either
 * method return without doing anything.
 */
package com.dortefen.wbpush.util;

import java.util.ArrayList;
import java.util.Iterator;

public class ListUtils {

    public static <T> void addToList(ArrayList<T> pListeners, T pElement) {
        if (pElement == null || pListeners == null) {
            return;
        }
        synchronized (pListeners) {
            pListeners.add(pElement);
        }
    }

    public static <T> void removeFromList(ArrayList<T> pListeners, T pElement) {
        if (pElement == null || pListeners == null) {
            return;
        }

        synchronized (pListeners) {
            if (pListeners.isEmpty()) {
                return;
            }
            Iterator it = pListeners.iterator();
            while (it.hasNext()) {
                Object elem = it.next();
                if (elem == null) {
                    continue;
                }
                // Matching is by identity, not equals, and every occurrence is removed: removing a
                // from [a, b, a] leaves [b].
                if (elem == pElement) {
                    it.remove();
                }
            }
        }
    }
}
