/*
 * Stand-in for React Native's host (see README): the base of the project's native modules.
 */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) { }
}
