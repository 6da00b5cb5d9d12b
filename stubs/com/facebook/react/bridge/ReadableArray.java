/*
 * Stand-in for React Native's host (see README): a JavaScript array handed to a module.
 */
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);
}
