// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see CatalystInstanceImpl).
// Backed by a LinkedHashMap (the real one holds a native folly::dynamic).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps entries in a LinkedHashMap, so keys come back in insertion order. putInt widens the value
 * to double, and getInt narrows it back with intValue. Each typed getter goes through require,
 * which throws NoSuchKeyException for an absent key but returns a stored null.
 */
public class WritableNativeMap implements WritableMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return values.get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) require(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) require(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) require(name)).intValue();
    }

    @Override
    public String getString(String name) {
        Object value = require(name);
        if (value != null && !(value instanceof String)) {
            throw new UnexpectedNativeTypeException("Value for " + name + " cannot be cast from " + Arguments.typeOf(value) + " to String");
        }
        return (String) value;
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) require(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) require(name);
    }

    @Override
    public ReadableType getType(String name) {
        return Arguments.typeOf(require(name));
    }

    private Object require(String name) {
        if (!values.containsKey(name)) {
            throw new NoSuchKeyException(name);
        }
        return values.get(name);
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = new ArrayList<>(values.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            map.put(e.getKey(), Arguments.toJava(e.getValue()));
        }
        return map;
    }

    @Override
    public void putNull(String key) {
        values.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, (double) value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        values.put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        values.put(key, value);
    }

    @Override
    public void merge(ReadableMap source) {
        values.putAll(((WritableNativeMap) source).values);
    }

    @Override
    public String toString() {
        return Arguments.toJson(this);
    }
}
