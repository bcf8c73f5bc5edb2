/*
 * Handles the login command for players. It checks sender type, permission and argument count,
 * then passes the single password argument with the player's UUID, name and IP to
 * AuthManager.login. The result arrives asynchronously and is turned into a chat message, with
 * each text taken from the config manager; on success a limbo release is also scheduled on the
 * main server thread. Every path returns true, so the platform never prints the command's usage
 * text.
 */
package dev.thetax.nexAuth.commands;

import dev.thetax.nexAuth.auth.AuthManager;
import dev.thetax.nexAuth.config.ConfigManager;
import dev.thetax.nexAuth.limbo.LimboManager;
import dev.thetax.nexAuth.session.SessionManager;
import dev.thetax.nexAuth.util.MessageFormatter;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class LoginCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final SessionManager sessionManager;
    private final ConfigManager configManager;
    private final LimboManager limboManager;

    public LoginCommand(AuthManager authManager, SessionManager sessionManager, ConfigManager configManager, LimboManager limboManager) {
        this.authManager = authManager;
        this.sessionManager = sessionManager;
        this.configManager = configManager;
        this.limboManager = limboManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(MessageFormatter.format("§cOnly players can use this command"));
            return true;
        }

        if (!sender.hasPermission("nexauth.login")) {
            sender.sendMessage(MessageFormatter.format("§cYou don't have permission to login."));
            return true;
        }

        Player player = (Player) sender;

        // No argument or several arguments, such as a password typed with a space, only repeat the
        // login prompt.
        if (args.length != 1) {
            player.sendMessage(MessageFormatter.format(configManager.getLoginPrompt()));
            return true;
        }

        String password = args[0];

        // AuthManager.login repeats these already-logged-in and stale-limbo checks; doing them
        // here as well answers the player without starting the async call.
        if (sessionManager.isLoggedIn(player.getUniqueId()) && !limboManager.isInLimbo(player.getUniqueId())) {
            player.sendMessage(MessageFormatter.format(configManager.getLoginAlreadyLoggedIn()));
            return true;
        }

        // If we're logging in from limbo, ensure we don't have conflicting session state
        if (limboManager.isInLimbo(player.getUniqueId())) {
            sessionManager.removeSession(player.getUniqueId());
        }

        // Without a socket address, the IP is recorded as the literal unknown.
        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";

        // This callback runs on whichever thread completes the future, which need not be the main
        // thread, so the limbo exit is handed to the scheduler.
        authManager.login(player.getUniqueId(), player.getName(), password, ip).thenAccept(result -> {
            switch (result) {
                case SUCCESS:
                    player.sendMessage(MessageFormatter.format(configManager.getLoginSuccess()));

                    // Run the limbo exit on the main thread
                    Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("NexAuth"), () -> {
                        limboManager.exitLimbo(player.getUniqueId());
                    });
                    break;
                case USER_NOT_FOUND:
                    player.sendMessage(MessageFormatter.format(configManager.getRegisterPrompt()));
                    break;
                case INVALID_PASSWORD:
                    player.sendMessage(MessageFormatter.format(configManager.getLoginInvalidPassword()));
                    break;
                case DATABASE_ERROR:
                    player.sendMessage(MessageFormatter.format(configManager.getLoginError()));
                    break;
                case ALREADY_LOGGED_IN:
                    player.sendMessage(MessageFormatter.format(configManager.getLoginAlreadyLoggedIn()));
                    break;
                case ACCOUNT_LOCKED:
                    // The lock length shown comes from config at reply time, not from the stored
                    // deadline, so it states the full length rather than the time left. The built
                    // text is the default passed for messages.login.account-locked.
                    long lockoutSeconds = configManager.getLong("auth.lockout-seconds", 300);
                    player.sendMessage(MessageFormatter.format(configManager.getString("messages.login.account-locked",
                            "§cToo many failed attempts. Your account is locked for " + lockoutSeconds + " seconds.")));
                    break;
                // Other values, such as the two auto-login results, fall through to a generic
                // message.
                default:
                    player.sendMessage(MessageFormatter.format("§cUnexpected error"));
            }
        });

        return true;
    }
}
