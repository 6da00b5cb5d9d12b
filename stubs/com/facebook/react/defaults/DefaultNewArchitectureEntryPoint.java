/*
 * Stand-in for React Native's host (see README): whether the new renderer (Fabric) is on; with no
 * renderer here it is off.
 */
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
    public static final boolean fabricEnabled = false;
}
