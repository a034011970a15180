package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Test helper: the app's answers arrive from RxJava's io threads on the main looper, so tests run
 * the looper until what they wait for is there.
 */
public final class Screens {

    private Screens() {
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, for answers that change nothing a test can wait on. */
    public static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
