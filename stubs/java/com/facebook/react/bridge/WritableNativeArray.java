// Stand-in for React Native (com.facebook.react): the RN engine (JS runtime and native bridge,
// libreactnativejni/libjsc) cannot run on the JVM. This is the called part of its Java API over a
// small stand-in JS runtime (see CatalystInstanceImpl).
// Backed by an ArrayList (the real one holds a native folly::dynamic).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    final List<Object> values = new ArrayList<>();

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean isNull(int index) {
        return values.get(index) == null;
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) values.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) values.get(index)).doubleValue();
    }

    @Override
    public int getInt(int index) {
        return ((Number) values.get(index)).intValue();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) values.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return Arguments.typeOf(values.get(index));
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(Arguments.toJava(value));
        }
        return list;
    }

    @Override
    public void pushNull() {
        values.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        values.add(value);
    }

    @Override
    public void pushDouble(double value) {
        values.add(value);
    }

    @Override
    public void pushInt(int value) {
        values.add((double) value);
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public void pushArray(WritableArray array) {
        values.add(array);
    }

    @Override
    public void pushMap(WritableMap map) {
        values.add(map);
    }

    @Override
    public String toString() {
        return Arguments.toJson(this);
    }
}
