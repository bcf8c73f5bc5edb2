package dev.thetax.nexAuth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stub.server.StubServer;

/**
 * Loads NexAuth into the stand-in server, as a server owner would, and plays its console.
 */
abstract class ServerTest {
    @TempDir
    File folder;
    StubServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StubServer(folder, getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    void type(String line) {
        server.type(line);
    }

    /** Waits for a printed line and takes it out of the output, so the same line can be awaited again. */
    void expect(String line) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!server.output.remove(line)) {
            assertTrue(System.currentTimeMillis() < deadline, "not printed: " + line + " in " + server.output);
            Thread.sleep(20);
        }
    }

    void register(String name, String ip) throws InterruptedException {
        type("join " + name + " " + ip);
        type(name + " /register hunter22");
        expect("[" + name + "] Account created successfully! You are now logged in");
    }

    File dataFile(String name) {
        return new File(folder, "plugins/NexAuth/" + name);
    }

    /** A stored field of the player's account in users.yml. */
    String stored(String player, String key) {
        return YamlConfiguration.loadConfiguration(dataFile("users.yml"))
                .getString("users." + Bukkit.getPlayer(player).getUniqueId() + "." + key);
    }

    /** Edits config.yml and reloads it, as a server owner would. */
    void configure(String path, Object value) throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set(path, value);
        config.save(dataFile("config.yml"));
        type("/nexauth reload");
        expect("[CONSOLE] Configuration reloaded successfully");
    }
}
