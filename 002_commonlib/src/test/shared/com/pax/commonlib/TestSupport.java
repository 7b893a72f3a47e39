/*
 * Static helpers for Robolectric tests: one clears a singleton's cached static state so each test
 * builds it afresh, and the other pumps the main looper until a condition holds.
 */
package com.pax.commonlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests of both parts. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Drops a singleton and what it cached (its static fields of its own or its nested types). */
    public static void resetSingleton(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            Class<?> t = f.getType();
            // Only non-final statics typed as the class itself or one of its nested types are
            // cleared, so constants and fields of other types stay; static final fields are
            // skipped because reflection cannot set them.
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                    && (t == c || t.getDeclaringClass() == c)) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper, then sleeps 5 ms so other threads can progress; 2000
        // rounds of 5 ms give the 10 s limit, not counting the time spent idling.
        for (int round = 0; !condition.getAsBoolean(); round++) {
            if (round == 2000) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
