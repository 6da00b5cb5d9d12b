/*
 * Stand-in for React Native's host (see README): on the activity's start it makes the context and
 * registers every module of the application's packages under its getName(). There is no
 * JavaScript engine, so the main component is not loaded.
 */
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
    private final Activity activity;
    private ReactApplicationContext context;

    public ReactActivityDelegate(Activity activity, String mainComponentName) { this.activity = activity; }

    public ReactApplicationContext getCurrentReactContext() { return context; }

    void onCreate() {
        context = new ReactApplicationContext(activity);
        ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        for (ReactPackage pkg : host.getPackages()) {
            for (NativeModule module : pkg.createNativeModules(context)) context.addNativeModule(module);
        }
    }
}
