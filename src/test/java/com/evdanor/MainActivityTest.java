/*
 * Launches the main activity under Robolectric and checks that the manifest's application class is
 * used, that the app name resource resolves, and that each of the four native modules is reachable
 * by the name JavaScript uses.
 */
package com.evdanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevio.overlay.BuilderServerModule;
import com.cyvevio.overlay.PageSpaceModule;
import com.cyvevio.overlay.PlannerOverlayModule;
import com.cyvevio.overlay.TextMeasureModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the launcher activity through the manifest, and the package's modules. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersTheFourModulesByName() {
        // setup() runs onCreate, which makes the React context and registers the package's
        // modules.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof MainApplication);
        assertEquals("Test_Project", activity.getString(R.string.app_name));
        ReactApplicationContext ctx = activity.getReactActivityDelegate().getCurrentReactContext();
        // A lookup by name also checks each module's class, so a name clash between modules would
        // fail here.
        assertTrue(ctx.getNativeModule("CyvevioPlannerOverlay") instanceof PlannerOverlayModule);
        assertTrue(ctx.getNativeModule("CyvevioPageSpace") instanceof PageSpaceModule);
        assertTrue(ctx.getNativeModule("CyvevioBuilderServer") instanceof BuilderServerModule);
        assertTrue(ctx.getNativeModule("CyvevioTextMeasure") instanceof TextMeasureModule);
    }
}
