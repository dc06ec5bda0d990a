package com.eltaza.otrapp2;

import android.os.Looper;

import java.net.BindException;
import java.net.URI;
import java.util.concurrent.Callable;

import otrservice.StandInService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the stand-in service on the address the surefire setting points the app at, and
 * a wait that lets the app's worker threads post back to the main looper.
 */
public final class StandIn {

    private static StandInService service;

    public static synchronized void start() {
        if (service == null) {
            try {
                service = StandInService.start(URI.create(System.getProperty("otr.service")).getPort());
            } catch (RuntimeException e) {
                if (!(e.getCause() instanceof BindException)) {
                    throw e;
                }
                // already started by an earlier test class in this JVM
            }
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Waits for the app's request threads ("otr-…") and runs what they post, so that nothing is left for the next test. */
    public static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("otr-")) {
                thread.join(15000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
