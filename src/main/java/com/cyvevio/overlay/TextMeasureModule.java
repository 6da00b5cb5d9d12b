/*
 * The text measuring module that PlannerOverlayPackage registers; JavaScript reaches it as
 * CyvevioTextMeasure.
 */
package com.cyvevio.overlay;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class TextMeasureModule extends ReactContextBaseJavaModule {

    public TextMeasureModule(ReactApplicationContext ctx) { super(ctx); }

    @Override
    public String getName() { return "CyvevioTextMeasure"; }
}
