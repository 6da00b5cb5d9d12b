/*
 * Stand-in for React Native's host (see README): a map held in plain Java.
 */
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This stub stores only ints, strings and doubles; React Native's JavaOnlyMap also offers hasKey,
 * booleans, nulls, maps and arrays.
 */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() { return keys.hasNext(); }

            @Override
            public String nextKey() { return keys.next(); }
        };
    }

    @Override
    public String getString(String name) { return (String) values.get(name); }

    @Override
    public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }

    @Override
    public int getInt(String name) { return ((Number) values.get(name)).intValue(); }

    @Override
    public void putInt(String key, int value) { values.put(key, value); }

    @Override
    public void putString(String key, String value) { values.put(key, value); }

    @Override
    public void putDouble(String key, double value) { values.put(key, value); }
}
