/*
 * Keeps user accounts in users.yml under users.<uuid>, with the whole file held in memory as one
 * FileConfiguration. Every repository operation runs on one single-thread executor, so reads and
 * writes of the shared in-memory tree happen one at a time in the order they were submitted. Each
 * write rewrites the whole file. A lookup by UUID goes straight to its section, while a lookup by
 * username scans every entry. The update, delete and 2FA methods need the entry to exist already
 * and complete with false otherwise.
 */
package dev.thetax.nexAuth.database;

import dev.thetax.nexAuth.auth.User;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class YamlUserRepository implements UserRepository {
    private final File usersFile;
    private final Logger logger;
    /**
     * Having a single worker is what keeps tasks from touching usersConfig at the same time. With
     * more threads, two saves could interleave their set calls.
     */
    private final ExecutorService executor;
    /**
     * Swapped by reload on the caller's thread, not through the executor.
     */
    private FileConfiguration usersConfig;

    public YamlUserRepository(File dataFolder, Logger logger) {
        this.usersFile = new File(dataFolder, "users.yml");
        this.executor = Executors.newSingleThreadExecutor();
        this.logger = logger;

        // Create users.yml if it doesn't exist
        if (!usersFile.exists()) {
            try {
                usersFile.createNewFile();
            } catch (IOException e) {
                // The failure is only logged, and construction carries on to the load below.
                logger.severe("Failed to create users.yml: " + e.getMessage());
            }
        }

        this.usersConfig = YamlConfiguration.loadConfiguration(usersFile);
    }

    private boolean saveConfig() {
        try {
            // Writes the entire in-memory tree, so each change costs a rewrite of the full file.
            usersConfig.save(usersFile);
            return true;
        } catch (IOException e) {
            logger.severe("Failed to save users.yml: " + e.getMessage());
            return false;
        }
    }

    @Override
    public CompletableFuture<User> findByUuid(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            String path = "users." + uuid.toString();
            if (!usersConfig.contains(path)) {
                // An unknown UUID completes the future with null rather than failing it.
                return null;
            }
            return User.fromConfigSection(usersConfig.getConfigurationSection(path));
        }, executor);
    }

    @Override
    public CompletableFuture<User> findByUsername(String username) {
        return CompletableFuture.supplyAsync(() -> {
            // An empty file or one with no users section completes with null.
            if (usersConfig.getConfigurationSection("users") == null) {
                return null;
            }

            // getKeys(false) yields only the direct children, the UUID strings. The first
            // case-insensitive match wins, so "Steve" finds a stored "steve".
            for (String key : usersConfig.getConfigurationSection("users").getKeys(false)) {
                String storedUsername = usersConfig.getString("users." + key + ".username");
                if (storedUsername != null && storedUsername.equalsIgnoreCase(username)) {
                    return User.fromConfigSection(usersConfig.getConfigurationSection("users." + key));
                }
            }
            return null;
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> existsByUsername(String username) {
        // Runs the same full scan as findByUsername and maps any found user to true.
        return findByUsername(username).thenApply(user -> user != null);
    }

    @Override
    public CompletableFuture<Boolean> save(User user) {
        return CompletableFuture.supplyAsync(() -> {
            // Writes all six fields every time. A null field removes that key from the file. The
            // result is false when writing to disk fails.
            String path = "users." + user.getUuid().toString();
            // The key is the UUID, so saving an existing UUID overwrites that entry in place;
            // nothing here checks that the username is unique.
            usersConfig.set(path + ".username", user.getUsername());
            usersConfig.set(path + ".passwordHash", user.getPasswordHash());
            usersConfig.set(path + ".lastIp", user.getLastIp());
            usersConfig.set(path + ".lastLogin", user.getLastLogin());
            usersConfig.set(path + ".createdAt", user.getCreatedAt());
            usersConfig.set(path + ".twofaSecret", user.getTwofaSecret());
            return saveConfig();
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> updateLastLogin(UUID uuid, String ip, long timestamp) {
        return CompletableFuture.supplyAsync(() -> {
            String path = "users." + uuid.toString();
            // Touches only existing entries, so it can't create a half-record that holds just
            // lastIp and lastLogin.
            if (!usersConfig.contains(path)) {
                return false;
            }
            usersConfig.set(path + ".lastIp", ip);
            usersConfig.set(path + ".lastLogin", timestamp);
            return saveConfig();
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> delete(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            String path = "users." + uuid.toString();
            if (!usersConfig.contains(path)) {
                return false;
            }
            // Setting the section path to null removes the whole entry with all its fields.
            usersConfig.set(path, null);
            return saveConfig();
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> setTwofaSecret(UUID uuid, String secret) {
        return CompletableFuture.supplyAsync(() -> {
            String path = "users." + uuid.toString();
            if (!usersConfig.contains(path)) {
                return false;
            }
            // Stored as the given string, replacing any earlier secret.
            usersConfig.set(path + ".twofaSecret", secret);
            return saveConfig();
        }, executor);
    }

    @Override
    public CompletableFuture<Boolean> removeTwofaSecret(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            String path = "users." + uuid.toString();
            if (!usersConfig.contains(path)) {
                return false;
            }
            // Setting null removes only this key and leaves the rest of the entry in place.
            usersConfig.set(path + ".twofaSecret", null);
            return saveConfig();
        }, executor);
    }

    public void shutdown() {
        // Queued tasks still finish, but any later supplyAsync call on this executor throws
        // RejectedExecutionException at once.
        executor.shutdown();
    }

    public void reload() {
        // Discards unsaved in-memory state and re-reads the file.
        usersConfig = YamlConfiguration.loadConfiguration(usersFile);
    }
}
