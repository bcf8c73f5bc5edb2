/*
 * Handles /register for players. It checks that the sender is a player, holds nexauth.register and
 * gave exactly one argument, then refuses if a session already exists. After that it passes the
 * UUID, name, password and IP to AuthManager.register, which does the length checks and storage.
 * When the future completes, each result is mapped to a configured message from ConfigManager.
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

public class RegisterCommand implements CommandExecutor {
  
  private final AuthManager authManager;
  private final SessionManager sessionManager;
  private final ConfigManager configManager;
  
  public RegisterCommand(AuthManager authManager, SessionManager sessionManager, ConfigManager configManager) {
    this.authManager = authManager;
    this.sessionManager = sessionManager;
    this.configManager = configManager;
  }
  
  @Override
  public boolean onCommand(
      @NotNull CommandSender sender,
      @NotNull Command command,
      @NotNull String label,
      @NotNull String[] args) {
    
    if (!(sender instanceof Player player)) {
      sender.sendMessage(MessageFormatter.format("§cOnly players can use this command"));
      return true;
    }
    
    if (!sender.hasPermission("nexauth.register")) {
      sender.sendMessage(MessageFormatter.format("§cYou don't have permission to register."));
      return true;
    }
    
    // Zero or two or more arguments both get the register prompt, so a password with spaces is
    // rejected here.
    if (args.length != 1) {
      player.sendMessage(MessageFormatter.format(configManager.getRegisterPrompt()));
      return true;
    }

    String password = args[0];
    
    // Check if already logged in
    if (sessionManager.isLoggedIn(player.getUniqueId())) {
      // A logged-in player gets the already-registered message, since a session implies an
      // account.
      player.sendMessage(MessageFormatter.format(configManager.getRegisterAlreadyRegistered()));
      return true;
    }
    
    // Get player info
    String ip = player.getAddress() != null ? 
        player.getAddress().getAddress().getHostAddress() : "unknown";
    
    // Attempt registration
    authManager.register(player.getUniqueId(), player.getName(), password, ip)
        .thenAccept(result -> {
          // USERNAME_TAKEN reuses the already-registered text.
          switch (result) {
            case SUCCESS -> player.sendMessage(MessageFormatter.format(configManager.getRegisterSuccess()));
            case USERNAME_TAKEN -> player.sendMessage(MessageFormatter.format(configManager.getRegisterAlreadyRegistered()));
            case PASSWORD_TOO_SHORT -> player.sendMessage(MessageFormatter.format(configManager.getRegisterPasswordTooShort()));
            case PASSWORD_TOO_LONG -> player.sendMessage(MessageFormatter.format(configManager.getRegisterPasswordTooLong()));
            case DATABASE_ERROR -> player.sendMessage(MessageFormatter.format(configManager.getRegisterError()));
            // Covers any other LogoutResult-style value the enum may hold beyond the five handled
            // above, with a fixed message.
            default -> player.sendMessage(MessageFormatter.format("§cUnexpected error"));
          }
        });
    
    return true;
  }
}
