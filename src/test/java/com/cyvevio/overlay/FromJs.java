package com.cyvevio.overlay;

import com.evdanor.MainActivity;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import org.robolectric.Robolectric;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Calls the modules as JavaScript would: starts the app and reaches a module by its name. */
public final class FromJs {
    private FromJs() { }

    @SuppressWarnings("unchecked")
    public static <T extends NativeModule> T module(String name) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (T) activity.getReactActivityDelegate().getCurrentReactContext().getNativeModule(name);
    }

    /** A promise that waits for resolve and fails the test on reject. */
    public static final class Result implements Promise {
        private final CompletableFuture<Object> value = new CompletableFuture<>();

        @Override
        public void resolve(Object v) { value.complete(v); }

        @Override
        public void reject(String code, String message, Throwable t) {
            value.completeExceptionally(new AssertionError(code + ": " + message, t));
        }

        @SuppressWarnings("unchecked")
        public <T> T await() throws Exception { return (T) value.get(20, TimeUnit.SECONDS); }
    }
}
