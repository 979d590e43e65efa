package com.dortefen.rn.supportor.pointcuts.base;

/**
 * Makes the pointcut an aspect delegates to.
 */
public interface Provider<T> {
    T get();
}
