/*
 * Keeps lists of React Native bridge callbacks grouped by a key built from a class's simple name
 * and a method name, inside a process-wide singleton. put gives each new key a fresh integer id
 * from an atomic counter and appends the callback to that id's list. get returns the list for a
 * key. clear drops the list but keeps the key's id, so a later put reuses the same id and starts a
 * new list.
 */
package com.dortefen.rn.common;

import com.facebook.react.bridge.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CallbackContainer {

    private static ConcurrentHashMap<String, Integer> CONTAINER = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, List<Callback>> CALLBACKS = new ConcurrentHashMap<>();

    /**
     * The id counter starts at 1 and incrementAndGet runs before the first use, so the first key
     * gets id 2.
     */
    private AtomicInteger mAtomicInteger = new AtomicInteger(1);

    public static class CallbackContainerInstanceHolder{
        private static CallbackContainer INSTANCE = new CallbackContainer();
    }

    private CallbackContainer() {}

    public static CallbackContainer getInstance(){
        return CallbackContainerInstanceHolder.INSTANCE;
    }

    public void put(Class clazz, String methodName, Callback callback){
        String key = buidKeyByClazzAndMethod(clazz, methodName);
        Integer callbackId= CONTAINER.get(key);

        if(callbackId==null){
            callbackId = mAtomicInteger.incrementAndGet();
            CONTAINER.put(key, callbackId);
        }

        putValueToCallback(callbackId, callback);
    }

    /**
     * Appends to the existing list in place without checking for duplicates, so putting the same
     * callback twice stores it twice.
     */
    private void putValueToCallback(Integer key, Callback value){
        List<Callback> callbacks = CALLBACKS.get(key);

        if(callbacks!=null) {
            callbacks.add(value);
        } else {
            callbacks = new ArrayList<>();
            callbacks.add(value);
            CALLBACKS.put(key, callbacks);
        }
    }

    public List<Callback> get(Class clazz, String methodName){
        String key = buidKeyByClazzAndMethod(clazz, methodName);
        Integer callbackId = CONTAINER.get(key);

        if(callbackId != null) {
            return CALLBACKS.get(callbackId);
        }

        return null;
    }

    public void clear(Class clazz, String methodName){
        String key = buidKeyByClazzAndMethod(clazz, methodName);
        Integer callbackId = CONTAINER.get(key);

        if(callbackId != null) {
            CALLBACKS.remove(callbackId);
        }
    }

    /**
     * Only the simple name is used, so classes with the same simple name in different packages
     * share a key; for example, class Foo and method open give Foo-open.
     */
    private String buidKeyByClazzAndMethod(Class clazz, String methods) {
        StringBuilder key = new StringBuilder()
                .append(clazz.getSimpleName())
                .append("-")
                .append(methods);

        return key.toString();
    }



}
