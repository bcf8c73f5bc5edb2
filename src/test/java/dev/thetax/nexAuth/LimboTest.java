/*
 * Checks what a joining player sees and may do before authenticating. One test follows a player
 * from first join through registration and two rejoins from different addresses. The other tries
 * each blocked action before and after registering.
 */
package dev.thetax.nexAuth;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * Joining, limbo and auto-login, played at the stand-in server's console.
 */
class LimboTest extends ServerTest {

    @Test
    void joinHoldsNewPlayersAndAutoLogsInFromTheSameAddress() throws Exception {
        type("join Alice 127.0.0.2");
        expect("[Alice] title: Welcome to NexAuth / Please login or register");
        expect("[Alice] Type /register <password> to create an account");
        // The action bar comes from the repeating timer rather than from the join, so expect waits
        // until it arrives.
        expect("[Alice] action bar: Use /login or /register to authenticate");
        type("Alice /register hunter22");
        expect("[Alice] Account created successfully! You are now logged in");

        type("quit Alice");
        type("join Alice 127.0.0.2");
        expect("[Alice] Login successful! Welcome back");
        type("quit Alice");
        type("join Alice 127.0.0.7");
        expect("[Alice] title: Welcome to NexAuth / Please login or register");
        expect("[Alice] Type /login <password> to login");
    }

    @Test
    void heldPlayersCanOnlyLogInOrRegister() throws Exception {
        type("join Alice 127.0.0.2");
        type("Alice move");
        expect("[Alice] move cancelled");
        type("Alice hello");
        expect("[Alice] You must authenticate first! Use /login or /register");
        // /2fa is blocked while held. /login gets past the limbo check and reaches the command,
        // which sends the register prompt because Alice has no account yet.
        type("Alice /2fa enable");
        expect("[Alice] You must authenticate first! Use /login or /register");
        type("Alice /login hunter22");
        expect("[Alice] Type /register <password> to create an account");
        type("Alice /register hunter22");
        expect("[Alice] Account created successfully! You are now logged in");

        type("Alice move");
        type("Alice hello");
        expect("[CONSOLE] <Alice> hello");
        assertFalse(server.output.contains("[Alice] move cancelled"));
    }
}
