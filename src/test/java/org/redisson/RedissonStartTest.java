/*
 * Starts Redisson in child JVMs and checks their exit codes, since every start ends its process.
 * main picks the start path from its first argument: a config file through the object factory, or
 * an in-code config with or without a registration key. child builds the java command from the
 * running JVM and class path, runs main and waits for it.
 */
package org.redisson;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.redisson.config.Config;

/**
 * The start runs the licence check, which refuses every start here: it logs and exits with -1 (exit code 255),
 * so each start runs in a child JVM.
 */
public class RedissonStartTest {

    /**
     * args[0] is file, key or anything else; for file, args[1] is the config path.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("file")) {
            new RedissonObjectFactory().createClient(args[1]);
            return;
        }
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:1");
        if (args[0].equals("key")) {
            config.setRegistrationKey("AAAAAAAAAAAAAAAAAAAAAA==");
        }
        Redisson.create(config);
    }

    /**
     * Runs this class's main with the given arguments in a new JVM sharing this console, fails if
     * it does not end within 60 s, and returns its exit code.
     */
    private int child(String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] cmd = new String[4 + args.length];
        cmd[0] = java;
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = RedissonStartTest.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // waitFor with a timeout returns false while the process still runs, so exitValue is read
        // only after it ended.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    public void refusedWithoutKeyAndWithKeyInConfig() throws Exception {
        // Any first argument other than file or key starts without a key.
        assertEquals(255, child("none"));
        assertEquals(255, child("key"));
    }

    @Test
    public void factoryNamesMissingFileAndReachesLicenceCheck(@TempDir Path dir) throws Exception {
        String path = dir.resolve("missing.yaml").toString();
        // A missing file must fail in this JVM with a NamingException whose message names the
        // path, before any start.
        NamingException e = assertThrows(NamingException.class, () -> new RedissonObjectFactory().createClient(path));
        assertTrue(e.getMessage().contains(path), e.getMessage());

        Path json = Files.writeString(dir.resolve("redisson.json"),
                "{\"singleServerConfig\": {\"address\": \"redis://127.0.0.1:1\"}, \"codec\": \"org.redisson.client.codec.StringCodec\"}");
        Path yaml = Files.writeString(dir.resolve("redisson.yaml"),
                "singleServerConfig:\n  address: \"redis://127.0.0.1:1\"\n  performanceMode: PIPELINED\nslots: 64\n");
        // Valid JSON and YAML configs both reach the start and exit with the refusal code.
        assertEquals(255, child("file", json.toString()));
        assertEquals(255, child("file", yaml.toString()));
        // a file that is neither does not get that far
        Path bad = Files.writeString(dir.resolve("bad.yaml"), "singleServerConfig: [1, 2\n");
        // The unclosed bracket makes the YAML unparseable, and the child is expected to end with
        // exit code 1, the JVM's code for an uncaught exception in main.
        assertEquals(1, child("file", bad.toString()));
    }

}
