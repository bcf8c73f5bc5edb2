/*
 * Declares asynchronous user-account storage keyed by player UUID. It covers lookups, an existence
 * check, a full save, a last-login update, deletion, and setting or clearing a per-user 2FA
 * secret. Each method returns a CompletableFuture that callers chain on.
 */
package dev.thetax.nexAuth.database;

import dev.thetax.nexAuth.auth.User;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface UserRepository {
    CompletableFuture<User> findByUuid(UUID uuid);

    CompletableFuture<User> findByUsername(String username);

    CompletableFuture<Boolean> existsByUsername(String username);

    CompletableFuture<Boolean> save(User user);

    CompletableFuture<Boolean> updateLastLogin(UUID uuid, String ip, long timestamp);

    CompletableFuture<Boolean> delete(UUID uuid);

    // 2FA methods
    CompletableFuture<Boolean> setTwofaSecret(UUID uuid, String secret);

    CompletableFuture<Boolean> removeTwofaSecret(UUID uuid);
}
