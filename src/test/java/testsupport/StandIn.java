package testsupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** A local server run as a child process for a test: a stand-in of stubs/ or another command. */
public final class StandIn implements AutoCloseable {

    private final Process process;
    private final int port;

    /** Runs {@code java stubs/<name>.java <port>} on a free port and waits until it says it listens. */
    public static StandIn start(String name) throws Exception {
        int port = freePort();
        return new StandIn(new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/" + name + ".java", String.valueOf(port)), "127.0.0.1:" + port, port);
    }

    /** Runs the command, waits for the output line that holds {@code ready}, and drains the rest. */
    public StandIn(ProcessBuilder command, String ready, int port) throws Exception {
        this.port = port;
        process = command.redirectErrorStream(true).start();
        // ended with the test run even where a test's teardown does not get to it
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = output.readLine(); line != null && !line.contains(ready); line = output.readLine()) {
        }
        Thread drain = new Thread(() -> output.lines().forEach(line -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    public static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    public int port() {
        return port;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
