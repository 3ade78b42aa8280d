/*
 * Test helper that loads the base server data, starts the Python server script on port 8085 with a
 * temporary copy of that data, stops it, and polls the main looper for asynchronous results. start
 * blocks until the port accepts a connection, so a test can build its activity right after it
 * returns. Tests edit the object returned by data() before passing it to start, and hand the
 * returned process to stop.
 */
package com.pridevio.instacampus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Runs the stand-in of the school server (stubs/) where R.string.Link points, and waits for the app's answers. */
final class SchoolServer {
    static final File DATA = new File("stubs/school_data.json");

    static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
    }

    static Process start(JSONObject data) throws Exception {
        // A fresh temporary file for each start keeps one test's edits from reaching another, and
        // it is removed when the JVM exits.
        File file = File.createTempFile("school_data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        Process server = new ProcessBuilder("python3", "stubs/school_server.py", "--port", "8085", "--data", file.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // A successful connect means the server is listening; the probe socket is closed at
            // once.
            try (Socket socket = new Socket("127.0.0.1", 8085)) {
                return server;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        server.destroy();
        throw new IllegalStateException("the school server stand-in did not start");
    }

    static void stop(Process server) throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds; returns the condition. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs queued main-thread work, such as network results the app posts back,
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
