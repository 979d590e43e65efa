package com.zenvelor.core.other;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 对外只读的列表视图，内容由生成器中的realList维护。
 */
public class ReadOnlyList<T> implements Iterable<T> {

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

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public int indexOf(T item) {
        return list.indexOf(item);
    }

    @Override
    public Iterator<T> iterator() {
        final Iterator<T> iterator = list.iterator();
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                return iterator.next();
            }
        };
    }

    /**
     * 同时生成可写的realList与它的只读视图readOnlyList。
     */
    public static class ReadOnlyListGenerator<T> {
        public final LinkedList<T> realList = new LinkedList<>();
        public final ReadOnlyList<T> readOnlyList = new ReadOnlyList<>(realList);
    }
}
