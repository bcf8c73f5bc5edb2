/*
 * Runs the password account flow for players: registration, password login, automatic login by
 * matching IP and recent login time, and logout, each returning a future of a result enum.
 * Register and login first read or write the user repository, then on success create a session
 * through the session manager and release the player from limbo; logout reverses this by removing
 * the session and putting the player back into limbo. Failed attempts and lockout deadlines are
 * kept per player UUID in two in-memory concurrent maps, so they are lost when the process
 * restarts. In register, login and autoLogin any exception raised along the chain is logged and
 * mapped to DATABASE_ERROR.
 */
package dev.thetax.nexAuth.auth;

import dev.thetax.nexAuth.config.ConfigManager;
import dev.thetax.nexAuth.database.UserRepository;
import dev.thetax.nexAuth.limbo.LimboManager;
import dev.thetax.nexAuth.session.SessionManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.mindrot.jbcrypt.BCrypt;

public class AuthManager {

    private final JavaPlugin plugin;
    private final UserRepository userRepository;
    private final SessionManager sessionManager;
    private final LimboManager limboManager;
    private final ConfigManager configManager;
    private final Logger logger;
    /**
     * Consecutive wrong-password count per player UUID; only login increments it, and it is
     * cleared on a correct password or when an expired lockout is noticed.
     */
    private final Map<UUID, Integer> failedAttempts = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond deadline until which login for a UUID returns ACCOUNT_LOCKED; a passed
     * entry is removed by the next login call for that UUID, not by a timer.
     */
    private final Map<UUID, Long> lockoutExpiry = new ConcurrentHashMap<>();

    public AuthManager(JavaPlugin plugin, UserRepository userRepository, SessionManager sessionManager, LimboManager limboManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.userRepository = userRepository;
        this.sessionManager = sessionManager;
        this.limboManager = limboManager;
        this.configManager = configManager;
        this.logger = plugin.getLogger();
    }

    /**
     * The length checks run on the common pool first; PENDING is an internal marker meaning they
     * passed, so the next stage either forwards a rejection unchanged or goes on to the username
     * lookup, hashing and save.
     */
    public CompletableFuture<RegistrationResult> register(UUID uuid, String username, String password, String ip) {
        return CompletableFuture.supplyAsync(() -> {
            // Validate password length
            if (password.length() < configManager.getMinPasswordLength()) {
                return RegistrationResult.PASSWORD_TOO_SHORT;
            }
            // Both bounds are inclusive: with a minimum of 6, a 6-character password passes the
            // first check and continues.
            if (password.length() > configManager.getMaxPasswordLength()) {
                return RegistrationResult.PASSWORD_TOO_LONG;
            }
            return RegistrationResult.PENDING; // Will be checked asynchronously
        }).thenCompose(result -> {
            if (result != RegistrationResult.PENDING) {
                return CompletableFuture.completedFuture(result);
            }

            // Check if username is taken (async)
            return userRepository.existsByUsername(username).thenCompose(exists -> {
                // A taken name ends registration before any hashing. Otherwise the password is
                // hashed with a fresh random salt from gensalt, and lastLogin and createdAt are
                // both set to now, so autoLogin's time window starts at registration.
                if (exists) {
                    return CompletableFuture.completedFuture(RegistrationResult.USERNAME_TAKEN);
                }

                // Hash password with BCrypt
                String passwordHash = BCrypt.hashpw(password, BCrypt.gensalt());

                // Create user
                User user = new User(
                        uuid,
                        username,
                        passwordHash,
                        ip,
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        null // No 2FA secret initially
                );

                // Save to database (async)
                return userRepository.save(user).thenApply(success -> {
                    // Session creation and limbo release happen only after the save reports
                    // success; a false result leaves the player in limbo and yields
                    // DATABASE_ERROR.
                    if (success) {
                        // Create session
                        sessionManager.createSession(uuid, username, ip);

                        // Release from limbo
                        limboManager.exitLimbo(uuid);

                        return RegistrationResult.SUCCESS;
                    }
                    return RegistrationResult.DATABASE_ERROR;
                });
            });
        }).exceptionally(ex -> {
            // This handler catches exceptions from every earlier stage, including the repository
            // futures, so callers receive a result value instead of an exceptional future.
            logger.severe("Error during registration: " + ex.getMessage());
            return RegistrationResult.DATABASE_ERROR;
        });
    }

    /**
     * The lockout and session checks run synchronously on the calling thread, and only the user
     * lookup and the steps after it are asynchronous. Attempts are counted against the caller's
     * UUID, while the account is looked up by username.
     */
    public CompletableFuture<LoginResult> login(UUID uuid, String username, String password, String ip) {
        // Get config values
        int maxAttempts = configManager.getInt("auth.max-login-attempts", 5);
        // The lockout length is in seconds; with the default of 300, the deadline becomes now +
        // 300000 ms.
        long lockoutSeconds = configManager.getLong("auth.lockout-seconds", 300);
        // now is read once and used both for the lockout check and for any new deadline, so a new
        // lockout counts from the start of this call.
        long now = System.currentTimeMillis();

        // Check if account is locked out
        if (lockoutExpiry.containsKey(uuid)) {
            long expiry = lockoutExpiry.get(uuid);
            // Before the deadline the account stays locked. At or after the deadline, both the
            // deadline and the failure count are dropped, so the player starts again with a full
            // set of attempts.
            if (now < expiry) {
                return CompletableFuture.completedFuture(LoginResult.ACCOUNT_LOCKED);
            } else {
                // Lockout expired, clear it
                lockoutExpiry.remove(uuid);
                failedAttempts.remove(uuid);
            }
        }

        // Check if already logged in
        if (sessionManager.isLoggedIn(uuid) && !limboManager.isInLimbo(uuid)) {
            // A session held outside limbo counts as logged in, while a session held by a player
            // still in limbo is treated as stale.
            return CompletableFuture.completedFuture(LoginResult.ALREADY_LOGGED_IN);
        }

        // If logging in from limbo, ensure we have a clean session
        if (limboManager.isInLimbo(uuid)) {
            // Clearing the stale session before verifying means a successful login creates a fresh
            // one.
            sessionManager.removeSession(uuid);
        }

        return userRepository.findByUsername(username).thenCompose(user -> {
            // An unknown username returns USER_NOT_FOUND without counting as a failed attempt.
            if (user == null) {
                return CompletableFuture.completedFuture(LoginResult.USER_NOT_FOUND);
            }

            // Verify password
            if (!BCrypt.checkpw(password, user.getPasswordHash())) {
                // Increment failed attempts
                int fails = failedAttempts.getOrDefault(uuid, 0) + 1;
                // With the default maxAttempts of 5, failures one to four return INVALID_PASSWORD
                // and the fifth sets the deadline and returns ACCOUNT_LOCKED.
                failedAttempts.put(uuid, fails);

                // Check if max attempts reached
                if (fails >= maxAttempts) {
                    lockoutExpiry.put(uuid, now + (lockoutSeconds * 1000));
                    return CompletableFuture.completedFuture(LoginResult.ACCOUNT_LOCKED);
                }

                return CompletableFuture.completedFuture(LoginResult.INVALID_PASSWORD);
            }

            // Password correct, clear failed attempts
            failedAttempts.remove(uuid);
            // A correct password resets both maps for this UUID, whatever failures came before.
            lockoutExpiry.remove(uuid);

            // Update user's last login info (async)
            return userRepository.updateLastLogin(uuid, ip, System.currentTimeMillis()).thenApply(success -> {
                // The session and limbo release depend on the last-login update succeeding; a
                // false result gives DATABASE_ERROR and no session even though the password
                // matched.
                if (success) {
                    // Create session
                    sessionManager.createSession(uuid, username, ip);

                    // Release from limbo
                    limboManager.exitLimbo(uuid);

                    return LoginResult.SUCCESS;
                }
                return LoginResult.DATABASE_ERROR;
            });
        }).exceptionally(ex -> {
            logger.severe("Error during login: " + ex.getMessage());
            return LoginResult.DATABASE_ERROR;
        });
    }

    /**
     * Logs a player in without a password when auto-login is enabled, the stored last IP equals
     * the current one, and the last login falls within the configured timeout. The user is looked
     * up by UUID, not by name, and no lockout check is made here.
     */
    public CompletableFuture<LoginResult> autoLogin(UUID uuid, String ip) {
        if (!configManager.isAutoLoginEnabled()) {
            return CompletableFuture.completedFuture(LoginResult.AUTO_LOGIN_DISABLED);
        }

        // If already logged in, no need for auto-login
        if (sessionManager.isLoggedIn(uuid)) {
            return CompletableFuture.completedFuture(LoginResult.ALREADY_LOGGED_IN);
        }

        return userRepository.findByUuid(uuid).thenCompose(user -> {
            if (user == null) {
                return CompletableFuture.completedFuture(LoginResult.USER_NOT_FOUND);
            }

            // Check if the user's IP matches and if the last login was recent
            long autoLoginTimeout = configManager.getAutoLoginTimeout() * 1000L; // Convert to ms
            // The timeout config is in seconds. With 3600 it becomes 3600000 ms, so a last login
            // 59 minutes ago passes and one 61 minutes ago gives AUTO_LOGIN_EXPIRED; exactly at
            // the timeout still passes.
            long timeSinceLastLogin = System.currentTimeMillis() - user.getLastLogin();

            // The session uses the stored username. lastLogin is not updated here, so repeated
            // auto-logins do not extend the window.
            if (user.getLastIp().equals(ip) && timeSinceLastLogin <= autoLoginTimeout) {
                // Auto-login successful
                sessionManager.createSession(uuid, user.getUsername(), ip);

                // Release from limbo
                limboManager.exitLimbo(uuid);

                return CompletableFuture.completedFuture(LoginResult.SUCCESS);
            }

            return CompletableFuture.completedFuture(LoginResult.AUTO_LOGIN_EXPIRED);
        }).exceptionally(ex -> {
            logger.severe("Error during auto-login: " + ex.getMessage());
            return LoginResult.DATABASE_ERROR;
        });
    }

    /**
     * Returns an already completed future without touching the database; a logged-in player loses
     * the session and is put back into limbo.
     */
    public CompletableFuture<LogoutResult> logout(UUID uuid) {
        if (!sessionManager.isLoggedIn(uuid)) {
            return CompletableFuture.completedFuture(LogoutResult.NOT_LOGGED_IN);
        }

        // Remove session
        sessionManager.removeSession(uuid);

        // Send to limbo
        limboManager.enterLimbo(uuid);

        return CompletableFuture.completedFuture(LogoutResult.SUCCESS);
    }

    /**
     * PENDING appears only between register's validation stage and its lookup stage, and register
     * never returns it.
     */
    public enum RegistrationResult {
        PENDING, SUCCESS, USERNAME_TAKEN, PASSWORD_TOO_SHORT, PASSWORD_TOO_LONG, DATABASE_ERROR
    }

    /**
     * AUTO_LOGIN_DISABLED and AUTO_LOGIN_EXPIRED come only from autoLogin, and INVALID_PASSWORD
     * and ACCOUNT_LOCKED only from login.
     */
    public enum LoginResult {
        SUCCESS, USER_NOT_FOUND, INVALID_PASSWORD, ALREADY_LOGGED_IN, DATABASE_ERROR,
        AUTO_LOGIN_DISABLED, AUTO_LOGIN_EXPIRED, ACCOUNT_LOCKED
    }

    public enum LogoutResult {
        SUCCESS, NOT_LOGGED_IN
    }
}
