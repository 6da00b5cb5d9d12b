/*
 * Stand-in for React Native's host (see README): an application that gives the host its packages.
 */
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
