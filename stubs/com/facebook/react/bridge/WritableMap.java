/*
 * Stand-in for React Native's host (see README): a map that a module fills to answer JavaScript.
 */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putInt(String key, int value);

    void putString(String key, String value);

    void putDouble(String key, double value);
}
