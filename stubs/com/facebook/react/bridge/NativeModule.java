/*
 * Stand-in for React Native's host (see README): a module that JavaScript reaches by its name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
