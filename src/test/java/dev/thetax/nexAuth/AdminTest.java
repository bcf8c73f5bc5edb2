/*
 * Runs the /nexauth subcommands from the console, which passes the permission check, and from a
 * player, who passes only after being made op. Each test registers Alice and then checks the
 * console's reply, the messages Alice gets and, where the account changes, users.yml or a later
 * login.
 */
package dev.thetax.nexAuth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/**
 * The /nexauth subcommands, typed at the stand-in server's console.
 */
class AdminTest extends ServerTest {

    @Test
    void helpNeedsTheAdminPermission() throws Exception {
        type("/nexauth help");
        expect("[CONSOLE] NexAuth Admin Commands");
        register("Alice", "127.0.0.2");
        // A registered, logged-in player without op is refused.
        type("Alice /nexauth");
        expect("[Alice] You don't have permission to use this command");
        type("op Alice");
        type("Alice /nexauth");
        expect("[Alice] NexAuth Admin Commands");
    }

    @Test
    void infoShowsTheAccount() throws Exception {
        register("Alice", "127.0.0.2");
        type("/nexauth info Alice");
        // info prints the UUID the server gave Alice, her last address, whether she has a live
        // session and her 2FA state; an unknown name gets a not-found line.
        expect("[CONSOLE] UUID: " + Bukkit.getPlayer("Alice").getUniqueId());
        expect("[CONSOLE] Last IP: 127.0.0.2");
        expect("[CONSOLE] Logged In: Yes");
        expect("[CONSOLE] 2FA Enabled: No");
        type("/nexauth info Bob");
        expect("[CONSOLE] User Bob not found");
    }

    @Test
    void changePasswordStoresTheNewHash() throws Exception {
        register("Alice", "127.0.0.2");
        // changepassword enforces the same minimum length as /register.
        type("/nexauth changepassword Alice abc");
        expect("[CONSOLE] Password must be at least 6 characters");
        type("/nexauth changepassword Alice newpass1");
        expect("[CONSOLE] Successfully changed password for Alice");
        expect("[Alice] Your password has been changed by staff");
        // A later login with the new password shows that the stored hash was replaced.
        type("Alice /logout");
        type("Alice /login newpass1");
        expect("[Alice] Login successful! Welcome back");
    }

    @Test
    void changePasswordKeepsTheAccountWhenUsersYmlCantBeWritten() throws Exception {
        register("Alice", "127.0.0.2");
        type("Alice /logout");
        File users = dataFile("users.yml");
        // Replacing users.yml with a directory makes the save fail, so the command must report
        // failure. Once the directory is removed, the old password still works, and the save after
        // that login writes Alice back into a new file.
        assertTrue(users.delete() && users.mkdir());
        type("/nexauth changepassword Alice newpass1");
        expect("[CONSOLE] Failed to update password. Check console for errors");
        assertTrue(users.delete());
        type("Alice /login hunter22");
        expect("[Alice] Login successful! Welcome back");
        assertTrue(Files.readString(users.toPath()).contains("Alice"));
    }

    @Test
    void unregisterDeletesAndKicks() throws Exception {
        register("Alice", "127.0.0.2");
        type("/nexauth unregister Alice");
        // unregister kicks the player and removes her account from users.yml.
        expect("[Alice] kicked: Your account has been deleted by staff");
        expect("[CONSOLE] Successfully unregistered Alice");
        assertFalse(Files.readString(dataFile("users.yml").toPath()).contains("Alice"));
    }

    @Test
    void forceLoginGivesASessionAndSendsToSpawn() throws Exception {
        register("Alice", "127.0.0.2");
        type("Alice /logout");
        type("/nexauth forcelogin Alice");
        expect("[Alice] You have been logged in by staff");
        // forcelogin also teleports the player to the world spawn, which is 0, 64, 0 on the test
        // server.
        expect("[Alice] teleported to 0.0, 64.0, 0.0");
        type("Alice move");
        // The move isn't cancelled, so the forced session releases the hold.
        assertFalse(server.output.contains("[Alice] move cancelled"));
        type("Alice /logout");
        expect("[Alice] You have been logged out");
    }

    @Test
    void forceLogoutEndsTheSession() throws Exception {
        register("Alice", "127.0.0.2");
        type("/nexauth forcelogout Alice");
        expect("[CONSOLE] Successfully force-logged out Alice");
        expect("[Alice] You have been forcefully logged out by an admin.");
        type("Alice move");
        // The cancelled move shows the player is held again as soon as the admin ends the session.
        expect("[Alice] move cancelled");
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception {
        // After the minimum is raised to 10 and the config reloaded, the 8-character hunter22 is
        // refused, so the reload reaches the register checks.
        configure("auth.min-password-length", 10);
        type("join Alice 127.0.0.2");
        type("Alice /register hunter22");
        expect("[Alice] Password must be at least 6 characters");
    }
}
