package com.lanlera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Robolectric keeps the app's static singletons from one test to the next, each holding the
 * previous test's Context; tests clear them first.
 */
public class TestSupport {
    /**
     * Each class must declare a static field named exactly "instance", or getDeclaredField throws
     * NoSuchFieldException.
     */
    public static void clearSingletons(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, for background work that posts back. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep, about 5 seconds of real time for background
        // threads to post back.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }
}
