/*
 * Registers the package's native modules with React Native: each call creates new instances of the
 * four modules for the given context, and no view managers are supplied.
 */
package com.cyvevio.overlay;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlannerOverlayPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list has a fixed size; each module's getName sets the name JavaScript uses to reach
        // it.
        return Arrays.<NativeModule>asList(
            new PlannerOverlayModule(reactContext),
            new PageSpaceModule(reactContext),        // free-spot finder
            new BuilderServerModule(reactContext),    // local builder server
            new TextMeasureModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
