/*
 * Owns the storage layer. init creates the data folder when needed and builds a YAML-backed user
 * repository, which getUserRepository hands out and shutdown stops. Before init runs,
 * getUserRepository returns null and shutdown does nothing.
 */
package dev.thetax.nexAuth.database;

import java.io.File;
import java.util.logging.Logger;

public class DatabaseManager {
    private final File dataFolder;
    private final Logger logger;
    private YamlUserRepository userRepository;

    public DatabaseManager(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void init() {
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        userRepository = new YamlUserRepository(dataFolder, logger);
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }

    public void shutdown() {
        if (userRepository != null) {
            userRepository.shutdown();
        }
    }
}
