/*
 * Tests /2fa against the stored TOTP secret. enable registers Alice, turns 2FA on and returns the
 * secret read back from users.yml. The tests use that secret to check the URI and secret shown to
 * the player and to compute codes themselves.
 */
package dev.thetax.nexAuth;

import static org.junit.jupiter.api.Assertions.assertNull;

import dev.samstevens.totp.code.DefaultCodeGenerator;

import org.junit.jupiter.api.Test;

/**
 * /2fa enable, verify and disable, typed at the stand-in server's console.
 */
class TwoFactorTest extends ServerTest {

    private String enable() throws Exception {
        register("Alice", "127.0.0.2");
        type("Alice /2fa enable");
        expect("[Alice] 2FA enabled! Scan this QR in your authenticator app:");
        return stored("Alice", "twofaSecret");
    }

    @Test
    void enableStoresTheSecretAndShowsIt() throws Exception {
        // Limbo is disabled so that Bob's /2fa reaches the command instead of being blocked, and
        // the command itself refuses a player without a session.
        configure("limbo.enabled", false);
        type("join Bob 127.0.0.3");
        type("Bob /2fa enable");
        expect("[Bob] You must be logged in to enable 2FA.");

        String secret = enable();
        expect("[Alice] otpauth://totp/NexAuth:Alice?secret=" + secret + "&issuer=NexAuth");
        expect("[Alice] " + secret);
        type("Alice /2fa enable");
        expect("[Alice] 2FA is already enabled on your account.");
    }

    @Test
    void verifyAcceptsOnlyTheCurrentCode() throws Exception {
        // The counter is the current time in 30-second steps. The wrong code is the right one plus
        // 1, wrapped to six digits: 012345 becomes 012346, and 999999 becomes 000000. It is
        // rejected, and the right code is accepted.
        String code = new DefaultCodeGenerator().generate(enable(), System.currentTimeMillis() / 30000);
        type("Alice /2fa " + String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        expect("[Alice] Invalid 2FA code. Please check your authenticator app.");
        type("Alice /2fa " + code);
        expect("[Alice] 2FA code is valid! You are now fully authenticated.");
    }

    @Test
    void disableRemovesTheSecret() throws Exception {
        enable();
        type("Alice /2fa disable");
        expect("[Alice] 2FA disabled for your account.");
        // Disabling deletes the secret key from users.yml, so reading it gives null.
        assertNull(stored("Alice", "twofaSecret"));
        type("Alice /2fa disable");
        expect("[Alice] 2FA is not enabled on your account.");
    }
}
