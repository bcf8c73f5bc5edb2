/*
 * Drives the plugin end to end through typed lines: "join" and "quit" lines, a player name
 * followed by what that player types, and console commands, then waits for the exact messages
 * printed back. Stored accounts are checked by reading users.yml. Config values are changed
 * through configure, which saves config.yml and runs /nexauth reload. Each test starts in a new
 * temporary folder, so an account registered in one test doesn't exist in another.
 */
package dev.thetax.nexAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import stub.server.StubServer;

/**
 * Start, register, log in, log out and sessions, typed at the stand-in server's console.
 */
class AccountTest extends ServerTest {

    @Test
    void startCopiesConfigCreatesUsersAndRegistersCommands() throws Exception {
        // The default config.yml is copied into the data folder on first start, with 5 as its
        // max-login-attempts.
        assertTrue(Files.readString(dataFile("config.yml").toPath()).contains("max-login-attempts: 5"));
        assertTrue(dataFile("users.yml").exists());
        for (String command : new String[] {"login", "register", "logout", "2fa"}) {
            type("/" + command);
        }
        // Three of the four commands answer the console without a full stop and one with it;
        // expect removes each line it finds, so the same line can be awaited three times.
        for (int i = 0; i < 3; i++) {
            expect("[CONSOLE] Only players can use this command");
        }
        expect("[CONSOLE] Only players can use this command.");
        type("/nexauth");
        expect("[CONSOLE] NexAuth Admin Commands");

        // The whole file is replaced by one setting, a minimum length of 3. abc is then accepted
        // after the restart, though a length of 3 is refused under the default of 6, so the edited
        // file is kept and read and a partial config is enough to start.
        Files.writeString(dataFile("config.yml").toPath(), "auth:\n  min-password-length: 3\n");
        server.stop();
        server = new StubServer(folder, getClass().getClassLoader());
        type("join Alice 127.0.0.2");
        type("Alice /register abc");
        expect("[Alice] Account created successfully! You are now logged in");
    }

    @Test
    void registerSavesTheAccountAndChecksItsRules() throws Exception {
        type("join Alice 127.0.0.2");
        type("Alice /register");
        expect("[Alice] Type /register <password> to create an account");
        type("Alice /register abc");
        expect("[Alice] Password must be at least 6 characters");
        type("Alice /register " + "x".repeat(33));
        expect("[Alice] Password must be at most 32 characters");
        type("Alice /register hunter22");
        expect("[Alice] Account created successfully! You are now logged in");
        // $2a$ is the BCrypt prefix, so the password is stored as a hash, not as typed.
        assertTrue(stored("Alice", "passwordHash").startsWith("$2a$"));
        assertEquals("127.0.0.2", stored("Alice", "lastIp"));
        // A new account stores the same time as its creation and its last login.
        assertEquals(stored("Alice", "createdAt"), stored("Alice", "lastLogin"));

        type("Alice /register hunter22");
        expect("[Alice] You are already registered! Use /login to login");
        // A name that differs only in case is refused as already registered.
        type("join alice 127.0.0.3");
        type("alice /register other123");
        expect("[alice] You are already registered! Use /login to login");
    }

    @Test
    void loginChecksThePasswordAndSavesTheAddress() throws Exception {
        register("Alice", "127.0.0.2");
        type("Alice /logout");
        type("quit Alice");
        type("join Alice 127.0.0.9");
        type("Alice /login");
        expect("[Alice] Type /login <password> to login");
        type("Alice /login wrong-password");
        expect("[Alice] Invalid password. Please try again");
        type("Alice /login hunter22");
        expect("[Alice] Login successful! Welcome back");
        assertEquals("127.0.0.9", stored("Alice", "lastIp"));
        type("Alice /login hunter22");
        expect("[Alice] You are already logged in!");

        // A player with no account who tries /login is sent the register prompt rather than a
        // password error.
        type("join Bob 127.0.0.3");
        type("Bob /login hunter22");
        expect("[Bob] Type /register <password> to create an account");
    }

    @Test
    void loginLocksAfterTooManyFailuresUntilTheLockoutEnds() throws Exception {
        // With 2 attempts and a 1-second lockout, the second wrong password locks the account, and
        // even the right password is refused until the 1100 ms sleep has outlasted the lockout.
        configure("auth.max-login-attempts", 2);
        configure("auth.lockout-seconds", 1);
        register("Alice", "127.0.0.2");
        type("Alice /logout");
        type("Alice /login wrong-password");
        expect("[Alice] Invalid password. Please try again");
        type("Alice /login wrong-password");
        expect("[Alice] Too many failed attempts. Your account is locked for 1 seconds.");
        type("Alice /login hunter22");
        expect("[Alice] Too many failed attempts. Your account is locked for 1 seconds.");
        Thread.sleep(1100);
        type("Alice /login hunter22");
        expect("[Alice] Login successful! Welcome back");
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        register("Alice", "127.0.0.2");
        type("Alice /logout");
        expect("[Alice] You have been logged out");
        // After logout the move is cancelled, so the player is held again without rejoining.
        type("Alice move");
        expect("[Alice] move cancelled");
    }

    @Test
    void sessionExpires() throws Exception {
        // With a 1-second expiry, the session counts as gone after 1100 ms even though nothing
        // removed it, so logout reports that the player isn't logged in.
        configure("auth.session-expiry-seconds", 1);
        register("Alice", "127.0.0.2");
        Thread.sleep(1100);
        type("Alice /logout");
        expect("[Alice] You are not logged in");
    }
}
