/*
 * Main-looper helpers shared by the tests. waitUntil idles the looper and polls a condition about
 * every 20 ms, failing after 20 seconds of wall-clock time. holdIo swaps RxJava's io scheduler for
 * one that only queues tasks, and release restores it, runs the queue and settles. holdIo and
 * release must be called in pairs, because the io hook stays global until it is reset.
 */
package me.jallarix.mapsforminecraftpelite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Scheduler;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * Test helper: the app's answers arrive from RxJava's io threads on the main looper, so tests run
 * the looper until what they wait for is there.
 */
public final class Screens {

    private Screens() {
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Wall-clock time is used because answers come from other threads while this thread
        // sleeps.
        final long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first lets results already posted land, so a condition that already holds
            // passes without any sleep.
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

    /**
     * Holds the app's io work from now on: it runs only when a test runs the returned tasks, so a
     * screen can be left while its request is still out. RxJavaHooks.reset() ends the hold.
     */
    public static List<Runnable> holdIo() {
        final List<Runnable> held = new ArrayList<>();
        // held::add serves as the Executor, so every task scheduled on io is appended to the list
        // instead of running.
        final Scheduler scheduler = Schedulers.from(held::add);
        // The hook ignores the scheduler it is given and returns the holding one for every later
        // io use until reset.
        RxJavaHooks.setOnIOScheduler(s -> scheduler);
        return held;
    }

    /**
     * Runs the held io tasks, then what they hand to the main looper. A crash there, which RxJava
     * hands to the thread's uncaught-exception handler, fails the test.
     */
    public static void release(List<Runnable> held) throws Exception {
        // Resetting first sends io work started by the released tasks to the normal io scheduler
        // instead of back into held.
        RxJavaHooks.reset();
        final Throwable[] crash = new Throwable[1];
        final Thread thread = Thread.currentThread();
        final Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
        // The handler stores the crash instead of ending the test; if several tasks throw, only
        // the last exception is kept.
        thread.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            // Iterating a copy means a task that adds to held while it runs does not break the
            // loop; tasks added that way are not run.
            for (Runnable task : new ArrayList<>(held)) {
                task.run();
            }
            settle();
        } finally {
            thread.setUncaughtExceptionHandler(handler);
        }
        if (crash[0] != null) {
            throw new AssertionError("the app crashed", crash[0]);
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
