/*
 * Handles /2fa for players. enable creates and stores a TOTP secret, disable removes it, and any
 * other first argument is treated as a code to check against the stored secret. enable and disable
 * need a live session from SessionManager, while checking a code needs only a registered account.
 * Each path reads the account through UserRepository asynchronously and replies from the
 * callbacks. A correct code sets the 2FA-complete flag on the player's current session, if there
 * is one.
 */
package dev.thetax.nexAuth.commands;

import dev.samstevens.totp.code.CodeGenerator;
import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.HashingAlgorithm;
import dev.samstevens.totp.secret.DefaultSecretGenerator;
import dev.samstevens.totp.secret.SecretGenerator;
import dev.thetax.nexAuth.database.UserRepository;
import dev.thetax.nexAuth.session.Session;
import dev.thetax.nexAuth.session.SessionManager;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TwoFactorCommand implements CommandExecutor {
    private final UserRepository userRepository;
    private final SessionManager sessionManager;

    public TwoFactorCommand(UserRepository userRepository, SessionManager sessionManager) {
        this.userRepository = userRepository;
        this.sessionManager = sessionManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }
        if (!sender.hasPermission("nexauth.2fa")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to manage 2FA.");
            return true;
        }
        UUID uuid = player.getUniqueId();
        // A bare /2fa prints the usage line.
        if (args.length == 0) {
            player.sendMessage(ChatColor.YELLOW + "/2fa <enable|disable|code>");
            return true;
        }
        switch (args[0].toLowerCase()) {
            case "enable" -> enable2FA(player, uuid);
            case "disable" -> disable2FA(player, uuid);
            // Any argument other than the two keywords is lowercased and checked as a code, so
            // "enable" and "disable" can never be codes. Extra arguments are ignored.
            default -> verify2FA(player, uuid, args[0].toLowerCase());
        }
        return true;
    }

    private void enable2FA(Player player, UUID uuid) {
        // The session check happens before the database read, so a player who is not logged in
        // causes no query.
        if (!sessionManager.isLoggedIn(uuid)) {
            player.sendMessage(ChatColor.RED + "You must be logged in to enable 2FA.");
            return;
        }
        userRepository.findByUuid(uuid).thenAccept(user -> {
            if (user == null) {
                player.sendMessage(ChatColor.RED + "You must be registered to enable 2FA.");
                return;
            }
            // A player who already has a secret keeps it; this check stops enable from replacing a
            // secret the app already holds.
            if (user.getTwofaSecret() != null && !user.getTwofaSecret().isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "2FA is already enabled on your account.");
                return;
            }
            
            // DefaultSecretGenerator from the TOTP library produces the secret encoded for
            // authenticator apps.
            SecretGenerator generator = new DefaultSecretGenerator();
            String secret = generator.generate();
            
            userRepository.setTwofaSecret(uuid, secret).thenAccept(success -> {
                // The secret is shown only after it has been stored, so the player never scans a
                // secret the server lacks.
                if (!success) {
                    player.sendMessage(ChatColor.RED + "Failed to enable 2FA. Try again later.");
                    return;
                }
                
                // Create otpauth:// URL for QR code generation
                // Format: otpauth://totp/LABEL?secret=SECRET&issuer=ISSUER
                String issuer = "NexAuth";
                String account = user.getUsername();
                // The URL is built by concatenation with the issuer as label prefix and parameter,
                // and the username is inserted unescaped. With account "Alex" the label part reads
                // NexAuth:Alex.
                String url = "otpauth://totp/" + issuer + ":" + account + "?secret=" + secret + "&issuer=" + issuer;
                
                // Send the URL as a chat message
                player.sendMessage(ChatColor.GREEN + "2FA enabled! Scan this QR in your authenticator app:");
                // The URL is sent as plain text; it is not rendered as a QR image.
                player.sendMessage(ChatColor.AQUA + url);

                // The clickable component copies the secret to the player's clipboard when clicked
                // and shows a hint on hover.
                Component manualCode = Component.text(secret, NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.copyToClipboard(secret))
                        .hoverEvent(Component.text("Click to copy to clipboard", NamedTextColor.GRAY));
                
                Component manualMsg = Component.text("Or enter this secret manually: ", NamedTextColor.YELLOW)
                        .append(manualCode);
                
                // runTask runs the block on the server main thread on a later tick, and finds the
                // plugin by the name "NexAuth".
                Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("NexAuth"), () -> {
                    player.sendMessage("");
                    player.sendMessage(ChatColor.YELLOW + "Or enter this secret manually:");
                    player.sendMessage(ChatColor.AQUA + secret);
                    player.sendMessage(ChatColor.GRAY + "(Click to copy to clipboard)");
                    player.sendMessage(ChatColor.GRAY + "After setup, use /2fa <code> to verify.");
                    // The clickable component is sent after the plain-text lines that show the
                    // same secret.
                    player.sendMessage(manualMsg);
                });
            });
        });
    }

    private void disable2FA(Player player, UUID uuid) {
        // Disabling needs an active session, just as enabling does.
        if (!sessionManager.isLoggedIn(uuid)) {
            player.sendMessage(ChatColor.RED + "You must be logged in to disable 2FA.");
            return;
        }
        userRepository.findByUuid(uuid).thenAccept(user -> {
            if (user == null) {
                player.sendMessage(ChatColor.RED + "You must be registered to disable 2FA.");
                return;
            }
            // A null secret and an empty secret both count as not enabled.
            if (user.getTwofaSecret() == null || user.getTwofaSecret().isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "2FA is not enabled on your account.");
                return;
            }
            
            userRepository.removeTwofaSecret(uuid).thenAccept(success -> {
                // The success reply depends only on the repository's boolean result.
                if (success) {
                    player.sendMessage(ChatColor.GREEN + "2FA disabled for your account.");
                } else {
                    player.sendMessage(ChatColor.RED + "Failed to disable 2FA. Try again later.");
                }
            });
        });
    }

    private void verify2FA(Player player, UUID uuid, String code) {
        // Checking a code needs no session check first; only the stored secret decides whether a
        // code can be valid.
        userRepository.findByUuid(uuid).thenAccept(user -> {
            if (user == null) {
                player.sendMessage(ChatColor.RED + "You must be registered to use 2FA.");
                return;
            }
            String secret = user.getTwofaSecret();
            // Codes sent before enable ever succeeded end here with a hint to enable.
            if (secret == null || secret.isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "2FA is not enabled on your account. Use /2fa enable.");
                return;
            }
            // The SHA1 generator with default settings matches what common authenticator apps use.
            CodeGenerator codeGen = new DefaultCodeGenerator(HashingAlgorithm.SHA1);
            // Integer division gives the 30-second step number, so 95,000 ms gives step 3. Only
            // this one step is compared; codes from the step before or after do not match.
            long timeIndex = System.currentTimeMillis() / 30000L;
            boolean valid = false;
            try {
                // The match is exact string equality. Any exception during generation leaves valid
                // false, so the player sees the invalid-code message.
                valid = codeGen.generate(secret, timeIndex).equals(code);
            } catch (Exception e) {
                // ignore
            }
            // The success message is sent even when there is no session to mark.
            if (valid) {
                player.sendMessage(ChatColor.GREEN + "2FA code is valid! You are now fully authenticated.");
                // Update session to mark 2FA complete
                if (sessionManager.isLoggedIn(uuid)) {
                    Session session = sessionManager.getSession(uuid);
                    // The flag is set only on a session that exists, so a valid code from a player
                    // who is not logged in marks nothing.
                    if (session != null) {
                        session.setTwofaComplete(true);
                    }
                }
            } else {
                player.sendMessage(ChatColor.RED + "Invalid 2FA code. Please check your authenticator app.");
            }
        });
    }
}
