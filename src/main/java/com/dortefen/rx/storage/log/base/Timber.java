package com.dortefen.rx.storage.log.base;

/**
 * The storage module's logger: a Tree receives each entry.
 */
public class Timber {

    private Timber() {
    }

    public abstract static class Tree {
        protected abstract void log(int priority, String tag, String message, Throwable t);
    }
}
