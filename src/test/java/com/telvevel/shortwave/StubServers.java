/*
 * Copies a data folder into a new temporary directory and starts the stub servers on that copy.
 * The hosts and keystore files are named by system properties. waitFor lets tests wait for results
 * that background tasks post to the main looper.
 */
package com.telvevel.shortwave;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Starts the stand-in servers on a fresh copy of a data folder (stubs/data unless -Dstub.data), and
 * waits for the app's background work.
 */
final class StubServers {
    private StubServers() {
    }

    static StubServer start(String data) throws Exception {
        // Every call copies into a new directory, so the servers never run on the source folder
        // itself.
        Path copy = Files.createTempDirectory("stub-data");
        Path source = new File(data).toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists a folder before its contents, so each directory exists before its
            // files are copied in.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Resolving the relative path as a string keeps the two paths' file systems apart.
                Path target = copy.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new IOException("Unable to copy " + data, e);
        }
        return StubServer.start(copy.toFile(), new File(System.getProperty("stub.hosts")),
                new File(System.getProperty("stub.keystore")), "stubpass");
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds with 25 ms sleeps give about ten seconds before the test fails.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("Timed out waiting for the app");
    }
}
