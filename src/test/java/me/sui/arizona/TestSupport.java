package me.sui.arizona;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import stub.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Waiting helpers for the tests: requests finish on AsyncTask threads and post back to the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stub server once per JVM and brings its state back to the seed data. */
    public static void startStub() {
        StubServer.start();
        StubServer.reset();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** The next activity that the given activity's application was asked to start, waiting for it. */
    public static Intent nextStartedActivity(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
