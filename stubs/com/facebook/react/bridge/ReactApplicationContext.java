/*
 * Stand-in for React Native's host (see README): the context that the host makes on the activity; it
 * holds the modules the host made, so a caller reaches one by its getName(), as JavaScript's
 * NativeModules does.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<String, NativeModule> modules = new HashMap<>();

    public ReactApplicationContext(Context base) { super(base); }

    public void addNativeModule(NativeModule module) { modules.put(module.getName(), module); }

    public NativeModule getNativeModule(String name) { return modules.get(name); }
}
