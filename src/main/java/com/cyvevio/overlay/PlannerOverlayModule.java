/*
 * The planner overlay module that PlannerOverlayPackage registers; JavaScript reaches it as
 * CyvevioPlannerOverlay.
 */
package com.cyvevio.overlay;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class PlannerOverlayModule extends ReactContextBaseJavaModule {

    public PlannerOverlayModule(ReactApplicationContext ctx) { super(ctx); }

    @Override
    public String getName() { return "CyvevioPlannerOverlay"; }
}
