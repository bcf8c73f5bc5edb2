/*
 * Immutable record of one stored account: its identity, password hash, last IP, last-login and
 * creation times in epoch milliseconds, and an optional two-factor secret. fromConfigSection
 * rebuilds it from a configuration section whose own name is the UUID string.
 */
package dev.thetax.nexAuth.auth;

import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

public class User {
    private final UUID uuid;
    private final String username;
    private final String passwordHash;
    private final String lastIp;
    private final long lastLogin;
    private final long createdAt;
    /**
     * Null when two-factor is not set up; register always creates users with null here.
     */
    private final String twofaSecret;

    public User(UUID uuid, String username, String passwordHash, String lastIp, long lastLogin, long createdAt, String twofaSecret) {
        this.uuid = uuid;
        this.username = username;
        this.passwordHash = passwordHash;
        this.lastIp = lastIp;
        this.lastLogin = lastLogin;
        this.createdAt = createdAt;
        this.twofaSecret = twofaSecret;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public String getLastIp() {
        return lastIp;
    }

    public long getLastLogin() {
        return lastLogin;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getTwofaSecret() {
        return twofaSecret;
    }

    /**
     * Returns null for a null section. The section name must parse as a UUID or UUID.fromString
     * throws IllegalArgumentException. Missing string keys come back as null and missing times as
     * 0, so the last login then reads as the epoch.
     */
    public static User fromConfigSection(ConfigurationSection section) {
        if (section == null) return null;

        UUID uuid = UUID.fromString(section.getName());
        String username = section.getString("username");
        String passwordHash = section.getString("passwordHash");
        String lastIp = section.getString("lastIp");
        long lastLogin = section.getLong("lastLogin", 0);
        long createdAt = section.getLong("createdAt", 0);
        String twofaSecret = section.getString("twofaSecret");

        return new User(uuid, username, passwordHash, lastIp, lastLogin, createdAt, twofaSecret);
    }
}
