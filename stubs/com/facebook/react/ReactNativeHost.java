/*
 * Stand-in for React Native's host (see README): holds the application's packages.
 */
package com.facebook.react;

import java.util.List;

public abstract class ReactNativeHost {
    protected abstract List<ReactPackage> getPackages();
}
