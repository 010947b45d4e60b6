/*
 * Launches a single-file Java stub as a child JVM and learns its port from the first line the
 * child prints. The child is given port "0", an API key and the stub directory as arguments, and
 * must print "listening on <port>" first. The result is exposed as baseUrl, and close kills the
 * process.
 */
package io.ixlatra.appfuse.almanac;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Starts the almanac stand-in (stubs/almanac/AlmanacStub.java) as a child JVM on a free port.
 */
final class AlmanacStandIn implements AutoCloseable {
    private final Process process;
    final String baseUrl;

    AlmanacStandIn(String apiKey) throws Exception {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // Stderr is merged into stdout, so a startup error becomes the first line read and ends up
        // in the exception message.
        process = new ProcessBuilder(java.toString(), "stubs/almanac/AlmanacStub.java", "0", apiKey, "stubs/almanac")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the child prints a line; returns null if it exits without printing
        // anything.
        String line = out.readLine();
        if (line == null || !line.startsWith("listening on ")) {
            process.destroyForcibly();
            throw new IllegalStateException("almanac stand-in did not start: " + line);
        }
        baseUrl = "http://127.0.0.1:" + line.substring("listening on ".length()).trim();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
