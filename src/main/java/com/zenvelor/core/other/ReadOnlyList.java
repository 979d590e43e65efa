/*
 * Pairs a writable LinkedList with a wrapper that exposes only get and size; the generator builds
 * both around one list, so additions to realList show through readOnlyList.
 */
package com.zenvelor.core.other;

import java.util.LinkedList;

/**
 * 对外只读的列表视图，内容由生成器中的realList维护。
 */
public class ReadOnlyList<T> {

    private final LinkedList<T> list;

    private ReadOnlyList(LinkedList<T> list) {
        this.list = list;
    }

    public T get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    /**
     * 同时生成可写的realList与它的只读视图readOnlyList。
     */
    public static class ReadOnlyListGenerator<T> {
        public final LinkedList<T> realList = new LinkedList<>();
        public final ReadOnlyList<T> readOnlyList = new ReadOnlyList<>(realList);
    }
}
