/*
 * Handles the logout command. It rejects non-players and senders without the logout permission,
 * then asks AuthManager.logout to end the session and send the player back to limbo. It replies
 * with the configured success or not-logged-in message, ignores any arguments and returns true on
 * every path.
 */
package dev.thetax.nexAuth.commands;

import dev.thetax.nexAuth.auth.AuthManager;
import dev.thetax.nexAuth.config.ConfigManager;
import dev.thetax.nexAuth.session.SessionManager;
import dev.thetax.nexAuth.util.MessageFormatter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class LogoutCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final SessionManager sessionManager;
    private final ConfigManager configManager;

    public LogoutCommand(AuthManager authManager, SessionManager sessionManager, ConfigManager configManager) {
        this.authManager = authManager;
        this.sessionManager = sessionManager;
        this.configManager = configManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(MessageFormatter.format("§cOnly players can use this command"));
            return true;
        }

        if (!sender.hasPermission("nexauth.logout")) {
            sender.sendMessage(MessageFormatter.format("§cYou don't have permission to logout."));
            return true;
        }

        Player player = (Player) sender;

        // Process logout
        authManager.logout(player.getUniqueId()).thenAccept(result -> {
            // logout returns an already completed future, so this callback runs at once on the
            // command thread before onCommand returns; the switch covers both LogoutResult values.
            switch (result) {
                case SUCCESS:
                    player.sendMessage(MessageFormatter.format(configManager.getLogoutSuccess()));
                    break;
                case NOT_LOGGED_IN:
                    player.sendMessage(MessageFormatter.format(configManager.getLogoutNotLoggedIn()));
                    break;
            }
        });

        return true;
    }
}
