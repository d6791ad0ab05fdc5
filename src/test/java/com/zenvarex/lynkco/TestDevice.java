package com.zenvarex.lynkco;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import dashcam.Dashcam;

/**
 * The stand-in dashcam on this machine, at the address the dashcam.url setting gives the app, and
 * a bounded wait that runs the main looper while the app's io threads talk to it.
 */
public final class TestDevice {
    private TestDevice() {
    }

    public static Dashcam start() throws IOException {
        return new Dashcam().start(URI.create(System.getProperty("dashcam.url")).getPort());
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met within 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
