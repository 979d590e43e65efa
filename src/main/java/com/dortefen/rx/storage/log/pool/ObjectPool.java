/*
 * Reuses objects through a lock-free ConcurrentLinkedQueue; the pool has no size limit and starts
 * either empty or filled from the given collection.
 */
package com.dortefen.rx.storage.log.pool;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ObjectPool<T> {

    private Queue<T> mPool;

    public ObjectPool() {
        mPool = new ConcurrentLinkedQueue<>();
    }

    public ObjectPool(Collection<T> objects) {
        mPool = new ConcurrentLinkedQueue<>(objects);
    }

    public T borrow() {
        T targetObj = mPool.poll();
        if (targetObj == null) {
            // An empty queue makes poll return null, so a new object is created and tracked only
            // once it is given back.
            targetObj = expensiveCreate();
        }
        return targetObj;
    }

    public void giveBack(T t) {
        // ConcurrentLinkedQueue rejects null, so giving back null throws NullPointerException.
        mPool.offer(t);
    }

    public abstract T expensiveCreate();

}
