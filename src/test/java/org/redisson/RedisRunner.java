/*
 * Launches redis-server processes on random free loopback ports with the append-only file off, and
 * waits until each answers PING through redis-cli. Cluster mode gives each process a temporary
 * directory, then joins the servers with redis-cli --cluster create. Server and Cluster hold the
 * processes, stop them by pid and delete the cluster directories. Env is a JUnit extension tying
 * one server and its clients to a test class. All talk with the servers goes through redis-cli
 * subprocesses run by cli and run, which return the merged output.
 */
package org.redisson;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.redisson.config.Config;

/**
 * Starts local redis-server processes on loopback ports for tests and stops them by process id.
 */
public final class RedisRunner {

    /**
     * A started process with its port and, for a cluster node, its working directory; dir is null
     * otherwise.
     */
    public static final class Server {
        private final Process process;
        private final int port;
        private final Path dir;

        Server(Process process, int port, Path dir) {
            this.process = process;
            this.port = port;
            this.dir = dir;
        }

        public int port() {
            return port;
        }

        public String address() {
            return "redis://127.0.0.1:" + port;
        }

        public void stop() {
            // The process is destroyed and then waited for, so nothing still writes to the
            // directory when its files are deleted.
            ProcessHandle.of(process.pid()).ifPresent(ProcessHandle::destroy);
            try {
                process.waitFor();
                if (dir != null) {
                    // The files go first, since a directory must be empty before
                    // Files.deleteIfExists can remove it.
                    try (var files = Files.list(dir)) {
                        // The cast turns the stream's iterator into something a for-each loop
                        // accepts; the try closes the stream.
                        for (Path f : (Iterable<Path>) files::iterator) {
                            Files.deleteIfExists(f);
                        }
                    }
                    Files.deleteIfExists(dir);
                }
            } catch (InterruptedException | IOException e) {
                // left for the OS
            }
        }
    }

    public static final class Cluster {
        private final List<Server> servers;

        Cluster(List<Server> servers) {
            this.servers = servers;
        }

        public int[] ports() {
            return servers.stream().mapToInt(Server::port).toArray();
        }

        public String[] addresses() {
            return servers.stream().map(Server::address).toArray(String[]::new);
        }

        /**
         * Stops the nodes one by one, each waiting for its process to end.
         */
        public void stop() {
            servers.forEach(Server::stop);
        }
    }

    /**
     * Registered on a static field with @RegisterExtension: a server and the given number of clients
     * for the test class, stopped after it.
     */
    public static final class Env implements BeforeAllCallback, AfterAllCallback {
        private final Redisson[] clients;
        /**
         * Set by beforeAll and read by tests for its port and address.
         */
        public Server server;

        public Env(int clients) {
            this.clients = new Redisson[clients];
        }

        public Redisson client(int index) {
            return clients[index];
        }

        @Override
        public void beforeAll(ExtensionContext context) throws Exception {
            server = start();
            // Clients connect only after start has seen PONG, so they find the server up.
            for (int i = 0; i < clients.length; i++) {
                clients[i] = RedisRunner.client(server.address());
            }
        }

        @Override
        public void afterAll(ExtensionContext context) {
            // Clients are shut down before the server they use.
            for (Redisson client : clients) {
                client.shutdown();
            }
            server.stop();
        }
    }

    private RedisRunner() {
    }

    public static Server start() throws IOException, InterruptedException {
        // A single server, without cluster mode.
        return start(false);
    }

    public static Cluster startCluster(int masters) throws IOException, InterruptedException {
        List<Server> servers = new ArrayList<>();
        try {
            List<String> cmd = new ArrayList<>(Arrays.asList("redis-cli", "--cluster", "create"));
            for (int i = 0; i < masters; i++) {
                Server s = start(true);
                servers.add(s);
                cmd.add("127.0.0.1:" + s.port());
            }
            // Accepts the proposed slot layout without a prompt.
            cmd.add("--cluster-yes");
            // run's output is not checked; success is judged by cluster_state:ok on every node
            // below.
            run(cmd);
            for (Server s : servers) {
                waitFor(s.port(), "cluster_state:ok", "cluster", "info");
            }
            return new Cluster(servers);
        } catch (IOException | InterruptedException | RuntimeException e) {
            // Stops the servers already started before rethrowing, so a failed start leaves no
            // process running.
            servers.forEach(Server::stop);
            throw e;
        }
    }

    public static Redisson client(String address) {
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        return new Redisson(config);
    }

    /**
     * Runs redis-cli against a local port and returns its output.
     */
    public static String cli(int port, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList("redis-cli", "-h", "127.0.0.1", "-p", String.valueOf(port)));
        cmd.addAll(Arrays.asList(args));
        // The output includes errors as well, since run merges the error stream.
        return run(cmd);
    }

    private static Server start(boolean cluster) throws IOException, InterruptedException {
        // Tries up to three ports: attempts 0 and 1 swallow the IOException and pick a new port,
        // attempt 2 rethrows it.
        for (int attempt = 0; ; attempt++) {
            try {
                return start(cluster, freePort());
            } catch (IOException e) {
                if (attempt == 2) {
                    throw e;
                }
            }
        }
    }

    private static Server start(boolean cluster, int port) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList("redis-server", "--port", String.valueOf(port),
                "--bind", "127.0.0.1", "--save", "", "--appendonly", "no"));
        Path dir = null;
        if (cluster) {
            // Cluster nodes write nodes.conf, so each gets its own temporary directory, removed by
            // stop.
            dir = Files.createTempDirectory("redis-" + port);
            cmd.addAll(Arrays.asList("--cluster-enabled", "yes", "--dir", dir.toString(),
                    "--cluster-config-file", "nodes.conf", "--cluster-node-timeout", "5000"));
        }
        // Output is merged and discarded, so the server never blocks on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Server server = new Server(p, port, dir);
        // Kills the server if the JVM exits without stop being called.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.of(p.pid()).ifPresent(ProcessHandle::destroy)));
        // Polls up to 200 × 50 ms = 10 s, and stops early if the process dies.
        for (int i = 0; i < 200 && p.isAlive(); i++) {
            // alive after answering: the port was not taken by another server meanwhile
            if (cli(port, "ping").contains("PONG") && p.isAlive()) {
                return server;
            }
            Thread.sleep(50);
        }
        // The IOException after stop lets the retrying start pick another port.
        server.stop();
        throw new IOException("redis-server did not start on port " + port);
    }

    private static void waitFor(int port, String expected, String... args) throws IOException, InterruptedException {
        // Same 10 s budget of 200 polls at 50 ms, looking for expected anywhere in the output.
        for (int i = 0; i < 200; i++) {
            if (cli(port, args).contains(expected)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new IOException("redis on port " + port + " did not answer " + expected);
    }

    private static String run(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a large output cannot fill the pipe and stall the
        // child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    private static int freePort() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        while (true) {
            // the cluster bus uses port + 10000, so both must be free
            int port = ThreadLocalRandom.current().nextInt(20000, 30000);
            // Both sockets close on return, freeing the ports; another process may still take one
            // before redis-server binds, and start's retries cover that.
            try (ServerSocket a = new ServerSocket(port, 1, lo); ServerSocket b = new ServerSocket(port + 10000, 1, lo)) {
                return port;
            } catch (IOException e) {
                // taken, try another
            }
        }
    }
}
