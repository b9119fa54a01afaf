package com.talrorix.chestlock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.talrorix.standin.Console;
import com.talrorix.standin.StandInServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server with Talrorix loaded through its plugin.yml, and drives it with console lines.
 */
abstract class ServerTestBase {
    /**
     * JUnit gives each test its own empty directory, so data files one test writes never reach the
     * next.
     */
    @TempDir
    Path serverDir;

    /**
     * Holds all server output for the whole test; run() returns only the part added during its own
     * call.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    StandInServer server;
    private Console console;

    @BeforeEach
    void startServer() {
        server = new StandInServer(serverDir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start(true);
        console = new Console(server);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Runs the console lines and returns what they printed. */
    String run(String... lines) {
        // The offset counts decoded chars, the same unit substring uses below, so non-ASCII output
        // cannot shift the cut.
        int mark = output.toString(StandardCharsets.UTF_8).length();
        for (String line : lines) {
            console.execute(line);
        }
        return output.toString(StandardCharsets.UTF_8).substring(mark);
    }

    File dataFile(String name) {
        return serverDir.resolve("plugins/Talrorix").resolve(name).toFile();
    }

    /** Sets a value in one of the plug-in's YAML files in its data folder. */
    void edit(String file, String path, Object value) throws IOException {
        // This only writes the file. The plugin sees the change after a reload, which callers run
        // themselves or get through config.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile(file));
        // A null value removes the key, which is how a message is dropped from messages.yml.
        yaml.set(path, value);
        yaml.save(dataFile(file));
    }

    /** Sets a value in the plug-in's config.yml, then reloads it as the console would. */
    void config(String path, Object value) throws IOException {
        edit("config.yml", path, value);
        // A reload from the console needs no player and no permission.
        run("cmd console chest reload");
    }

    static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
        }
    }

    static void lacks(String out, String... parts) {
        for (String part : parts) {
            assertFalse(out.contains(part), "unexpected '" + part + "' in:\n" + out);
        }
    }

    /** alice and bob are online; alice has locked the chest at 0 64 0 and looks at it. */
    String aliceLocksChest() {
        // look comes before lock because lock acts on the block the player looks at. The lock runs
        // last, so its reply is in the returned text.
        return run("join alice", "join bob", "place alice CHEST 0 64 0", "look alice 0 64 0", "cmd alice chest lock");
    }
}
