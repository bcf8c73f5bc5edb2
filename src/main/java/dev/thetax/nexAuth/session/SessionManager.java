package dev.thetax.nexAuth.session;

import dev.thetax.nexAuth.config.ConfigManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the sessions in memory, per player UUID. A session counts as logged in until it is removed
 * or is older than the configured session expiry.
 */
public class SessionManager {
    private final ConfigManager configManager;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public SessionManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Replaces any session the player already had. Only the time is kept; nothing reads the name or IP.
     */
    public void createSession(UUID uuid, String username, String ip) {
        sessions.put(uuid, new Session());
    }

    public boolean isLoggedIn(UUID uuid) {
        Session session = sessions.get(uuid);
        return session != null
                && System.currentTimeMillis() - session.getCreatedAt() <= configManager.getSessionExpirySeconds() * 1000L;
    }

    public Session getSession(UUID uuid) {
        return sessions.get(uuid);
    }

    public void removeSession(UUID uuid) {
        sessions.remove(uuid);
    }
}
