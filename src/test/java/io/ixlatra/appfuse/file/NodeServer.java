/*
 * Launches a locally installed Node test server as a child process on a free loopback port, waits
 * until the port accepts connections, and kills it on close.
 */
package io.ixlatra.appfuse.file;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts one of the npm test servers (s3rver, azurite) that .ci/run installs under .ci/node, on a
 * free loopback port, and stops it again.
 */
final class NodeServer implements AutoCloseable {
    private final Process process;
    final int port;

    NodeServer(String tool, Path dataDir, String... args) throws Exception {
        Path bin = Path.of(".ci/node/node_modules/.bin", tool);
        if (!Files.isExecutable(bin)) {
            throw new IllegalStateException(bin + " is missing: run npm install --prefix .ci/node s3rver azurite (see README)");
        }
        // Binding port 0 lets the system pick a free port, which is released again for the tool to
        // take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of(bin.toString()));
        for (String arg : args) {
            command.add(arg.replace("{port}", String.valueOf(port)).replace("{dir}", dataDir.toString()));
        }
        // Output goes to a log file next to the data folder.
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dataDir.resolveSibling(tool + ".log").toFile()).start();
        // Polls up to 200 times at 50 ms, about ten seconds, before giving up and killing the
        // process.
        for (int i = 0; i < 200; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        process.destroyForcibly();
        throw new IllegalStateException(tool + " did not start on port " + port);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
