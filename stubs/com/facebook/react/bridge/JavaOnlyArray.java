/*
 * Stand-in for React Native's host (see README): an array of maps held in plain Java.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements ReadableArray {
    private final List<ReadableMap> values = new ArrayList<>();

    public void pushMap(ReadableMap map) { values.add(map); }

    @Override
    public int size() { return values.size(); }

    @Override
    public ReadableMap getMap(int index) { return values.get(index); }
}
