package studio.valdanix.vconnect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInProxy;

/**
 * Starts the stand-in proxy, which loads the plugin, on a config in a test's folder, and reads
 * what the proxy prints.
 */
final class Harness implements AutoCloseable {
    /** Turns off bStats and the update check; a test appends its own advanced keys after it. */
    static final String QUIET = "advanced:\n  metrics:\n    enabled: false\n  update-checker:\n    enabled: false\n";

    /**
     * Shared by all harnesses in the JVM, so no port goes to two servers even if the OS offers it
     * again after the probe socket closes.
     */
    private static final Set<Integer> HANDED_OUT = ConcurrentHashMap.newKeySet();

    final Path directory;
    final StandInProxy proxy;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    Harness(Path directory, String config, String... servers) throws Exception {
        this.directory = directory;
        // With no config the plugin writes its bundled defaults on start.
        if (config != null) {
            writeConfig(config);
        }
        this.proxy = new StandInProxy(directory, new PrintStream(output, true, StandardCharsets.UTF_8), servers);
    }

    void writeConfig(String config) throws IOException {
        Path file = directory.resolve("plugins/vconnect/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    Harness run(String... lines) {
        for (String line : lines) {
            proxy.run(line);
        }
        return this;
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    int count(String text) {
        // The limit -1 keeps trailing empty parts so a match at the very end counts; e.g. "ab ab"
        // counted for "ab" splits into 3 parts, giving 2.
        return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** Runs the line until an answer that arrives on another thread shows the text. */
    void await(String line, String text) throws InterruptedException {
        // At most 100 tries 50 ms apart, about five seconds before the assertion fails.
        for (int tries = 0; tries < 100 && !output().contains(text); tries++) {
            run(line);
            Thread.sleep(50);
        }
        assertTrue(output().contains(text), () -> "Never printed: " + text + "\n" + output());
    }

    /** A "name=127.0.0.1:port" argument with a port that is free now and handed out once. */
    static String server(String name) throws IOException {
        while (true) {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                if (HANDED_OUT.add(socket.getLocalPort())) {
                    return name + "=127.0.0.1:" + socket.getLocalPort();
                }
            }
        }
    }

    @Override
    public void close() {
        proxy.shutdown();
    }
}
