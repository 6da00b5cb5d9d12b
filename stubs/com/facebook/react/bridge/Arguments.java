/*
 * Stand-in for React Native's host (see README): makes the maps that modules fill; here plain Java maps.
 */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() { return new JavaOnlyMap(); }
}
