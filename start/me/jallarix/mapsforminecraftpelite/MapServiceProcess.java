/*
 * Runs the local map service as a child JVM and keeps at most one per JVM. ensureStarted, restart
 * and stop hold the same lock and share state only through System properties: the live Process,
 * the seed path when a seed was used, and a flag for the shutdown hook. start launches the
 * process, waits for its ready line on stdout, and records the process only once that line
 * arrives, so a failed start leaves nothing recorded.
 */
package me.jallarix.mapsforminecraftpelite;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the map-service stand-in (stubs/mapservice/MapService) in its own JVM on 127.0.0.1:443
 * and stops it again; for the tests and the start command. Its stderr (one line per request)
 * goes to target/mapservice/mapservice.log.
 *
 * Robolectric loads this class once per sandbox, so the running process is kept in the JVM-wide
 * system properties, and Process.class is the lock: "once per JVM" holds across sandboxes.
 */
public final class MapServiceProcess {

    /**
     * Process is a system class, so every sandbox's copy of this class locks the same object.
     */
    private static final Object LOCK = Process.class;
    private static final String PROCESS_KEY = "mapservice.process";
    /**
     * Present only while the recorded process was started from a seed file.
     */
    private static final String SEED_KEY = "mapservice.seed";
    /**
     * Marks the shutdown hook as registered, so it is added once per JVM rather than once per
     * class load.
     */
    private static final String HOOK_KEY = "mapservice.hook";

    private MapServiceProcess() {
    }

    /** Starts the stand-in with the default seed, unless one with that seed already runs. */
    public static void ensureStarted() throws IOException {
        synchronized (LOCK) {
            final Process running = (Process) System.getProperties().get(PROCESS_KEY);
            // A dead or seeded process is replaced; only a live default one is kept.
            if (running != null && running.isAlive() && !System.getProperties().containsKey(SEED_KEY)) {
                return;
            }
            stop();
            start(null);
        }
    }

    /** Stops the running stand-in, if any, and starts one seeded from the given file. */
    public static void restart(File seed) throws IOException {
        synchronized (LOCK) {
            stop();
            start(seed);
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            final Properties properties = System.getProperties();
            // Both keys are cleared before the process is stopped, so the properties show no
            // process even if the wait below is interrupted.
            final Process running = (Process) properties.remove(PROCESS_KEY);
            properties.remove(SEED_KEY);
            if (running != null) {
                running.destroy();
                try {
                    // Waiting up to 10 s gives the old process time to exit and free its port
                    // before a start follows.
                    running.waitFor(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static void start(File seed) throws IOException {
        final File log = new File("target/mapservice/mapservice.log");
        log.getParentFile().mkdirs();
        // Uses this JVM's own java binary to run mapservice.MapService from target/classes,
        // passing the key store path and then the seed file, if any.
        final List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", new File("target/classes").getAbsolutePath(), "mapservice.MapService",
                new File("target/mapservice/server.p12").getAbsolutePath()));
        if (seed != null) {
            command.add(seed.getAbsolutePath());
        }
        // Stderr is appended to the log, while stdout is piped to the reader thread below.
        final Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.appendTo(log))
                .start();
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean ready = new AtomicBoolean();
        final Thread reader = new Thread("mapservice-stdout") {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    // Reading continues after the ready line, so the child's stdout keeps draining
                    // for as long as the process runs.
                    while ((line = in.readLine()) != null) {
                        if (line.trim().equals("mapservice ready")) {
                            ready.set(true);
                            done.countDown();
                        }
                    }
                } catch (IOException ignored) {
                    // the process went away
                } finally {
                    // Also releases the wait when the process exits, or its stream fails, before
                    // the ready line.
                    done.countDown();
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        try {
            // The await's result is ignored; the ready flag alone decides.
            done.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!ready.get()) {
            process.destroy();
            throw new IOException("the map-service stand-in did not start (port 443 taken? no"
                    + " certificate? run the build first); see " + log.getAbsolutePath());
        }
        final Properties properties = System.getProperties();
        properties.put(PROCESS_KEY, process);
        if (seed != null) {
            properties.put(SEED_KEY, seed.getAbsolutePath());
        }
        // The hook reads the recorded process when the JVM exits, so whichever process is current
        // at that point is the one stopped.
        if (!properties.containsKey(HOOK_KEY)) {
            properties.put(HOOK_KEY, "registered");
            Runtime.getRuntime().addShutdownHook(new Thread("mapservice-stop") {
                @Override
                public void run() {
                    final Process last = (Process) System.getProperties().get(PROCESS_KEY);
                    if (last != null) {
                        last.destroy();
                        try {
                            last.waitFor(10, TimeUnit.SECONDS);
                        } catch (InterruptedException ignored) {
                            // exiting anyway
                        }
                    }
                }
            });
        }
    }
}
