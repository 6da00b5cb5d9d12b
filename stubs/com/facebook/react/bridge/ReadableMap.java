/*
 * Stand-in for React Native's host (see README): a JavaScript object handed to or from a module.
 */
package com.facebook.react.bridge;

public interface ReadableMap {
    ReadableMapKeySetIterator keySetIterator();

    String getString(String name);

    double getDouble(String name);

    int getInt(String name);
}
