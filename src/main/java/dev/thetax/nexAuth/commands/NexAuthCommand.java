/*
 * Handles the admin /nexauth command. onCommand first checks the nexauth.admin permission, then
 * lowercases the first argument and sends it to one handler per subcommand. Every path returns
 * true, so Bukkit never prints the command's own usage text. Most handlers look up the account by
 * name through UserRepository's futures and reply from the callbacks, so these replies arrive
 * after onCommand has returned. Account records change through UserRepository, and login state
 * through SessionManager or AuthManager.logout. ConfigManager supplies the password length limits
 * and the reload.
 */
package dev.thetax.nexAuth.commands;

import dev.thetax.nexAuth.auth.AuthManager;
import dev.thetax.nexAuth.auth.User;
import dev.thetax.nexAuth.config.ConfigManager;
import dev.thetax.nexAuth.database.UserRepository;
import dev.thetax.nexAuth.session.SessionManager;
import dev.thetax.nexAuth.util.MessageFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.mindrot.jbcrypt.BCrypt;

/**
 * One instance holds the four managers passed to the constructor and keeps no per-command state,
 * so every call works only from its own arguments.
 */
public class NexAuthCommand implements CommandExecutor {
  
  private final AuthManager authManager;
  private final SessionManager sessionManager;
  private final UserRepository userRepository;
  private final ConfigManager configManager;
  
  public NexAuthCommand(AuthManager authManager, SessionManager sessionManager, 
      UserRepository userRepository, ConfigManager configManager) {
    this.authManager = authManager;
    this.sessionManager = sessionManager;
    this.userRepository = userRepository;
    this.configManager = configManager;
  }
  
  @Override
  public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, 
      @NotNull String label, @NotNull String[] args) {
    
    // Check permission
    if (!sender.hasPermission("nexauth.admin")) {
      sender.sendMessage(MessageFormatter.format("§cYou don't have permission to use this command"));
      return true;
    }
    
    // A bare /nexauth shows the help list instead of an error.
    if (args.length == 0) {
      showHelp(sender);
      return true;
    }
    
    // Lowercasing makes subcommand names case-insensitive, so "Info" and "INFO" both reach
    // handleInfo. The player names in later arguments are passed on unchanged.
    String subcommand = args[0].toLowerCase();
    
    switch (subcommand) {
      case "unregister" -> handleUnregister(sender, args);
      case "changepassword" -> handleChangePassword(sender, args);
      case "forcelogin" -> handleForceLogin(sender, args);
      case "info" -> handleInfo(sender, args);
      case "reload" -> handleReload(sender);
      case "help" -> showHelp(sender);
      case "forcelogout" -> handleForceLogout(sender, args);
      // The echoed text is the lowercased form, not what the sender typed.
      default -> sender.sendMessage(MessageFormatter.format("§cUnknown subcommand: " + subcommand + ". Use /nexauth help"));
    }
    
    return true;
  }
  
  /**
   * Delete a user account
   */
  private void handleUnregister(CommandSender sender, String[] args) {
    // Only args[1] is read; any further arguments are ignored.
    if (args.length < 2) {
      sender.sendMessage(MessageFormatter.format("§cUsage: /nexauth unregister <player>"));
      return;
    }
    
    String targetName = args[1];
    
    // First check if user exists
    userRepository.findByUsername(targetName).thenAccept(user -> {
      // A null user from the repository means no account is stored under that name.
      if (user == null) {
        sender.sendMessage(MessageFormatter.format("§cUser §7" + targetName + "§c not found"));
        return;
      }
      
      // Delete user
      userRepository.delete(user.getUuid()).thenAccept(success -> {
        // The session is removed and the player kicked only after the delete succeeds. After a
        // failed delete, the session and the connection stay as they were.
        if (success) {
          // End any active session and kick if online
          sessionManager.removeSession(user.getUuid());
          
          // The online player is found by the stored UUID, not by the typed name.
          Player onlinePlayer = Bukkit.getPlayer(user.getUuid());
          if (onlinePlayer != null) {
            onlinePlayer.kick(MessageFormatter.format("§cYour account has been deleted by staff"));
          }
          
          sender.sendMessage(MessageFormatter.format("§aSuccessfully unregistered §7" + targetName));
          Bukkit.getLogger().info("User " + targetName + " unregistered by " + sender.getName());
        } else {
          sender.sendMessage(MessageFormatter.format("§cFailed to unregister user. Check console for errors"));
        }
      });
    });
  }
  
  /**
   * Change a user's password
   */
  private void handleChangePassword(CommandSender sender, String[] args) {
    // Only args[2] is used as the password, so any words after it are dropped.
    if (args.length < 3) {
      sender.sendMessage(MessageFormatter.format("§cUsage: /nexauth changepassword <player> <newpassword>"));
      return;
    }
    
    String targetName = args[1];
    String newPassword = args[2];
    
    // Validate password
    if (newPassword.length() < configManager.getMinPasswordLength()) {
      sender.sendMessage(MessageFormatter.format("§cPassword must be at least " + configManager.getMinPasswordLength() + " characters"));
      return;
    }
    
    // Both bounds are inclusive: with a minimum of 6 and a maximum of 32, lengths 6 through 32
    // pass. These checks run before any database lookup.
    if (newPassword.length() > configManager.getMaxPasswordLength()) {
      sender.sendMessage(MessageFormatter.format("§cPassword must be at most " + configManager.getMaxPasswordLength() + " characters"));
      return;
    }
    
    // Find user and update password
    userRepository.findByUsername(targetName).thenAccept(user -> {
      // The password is hashed with a fresh BCrypt salt only after the account is found, so
      // unknown names cost no hashing.
      if (user == null) {
        sender.sendMessage(MessageFormatter.format("§cUser §7" + targetName + "§c not found"));
        return;
      }
      
      // Hash new password
      String newHash = BCrypt.hashpw(newPassword, BCrypt.gensalt());
      
      // Update password using delete + save
      userRepository.delete(user.getUuid()).thenAccept(deleteSuccess -> {
        // The update is a delete followed by a save. If the delete reports failure, the old record
        // is saved again and the handler stops.
        if (!deleteSuccess) {
          userRepository.save(user); // Put the old record back
          sender.sendMessage(MessageFormatter.format("§cFailed to update password. Check console for errors"));
          return;
        }
        
        // Create new user with updated password hash
        User updatedUser = new User(
            user.getUuid(),
            user.getUsername(),
            newHash,
            user.getLastIp(),
            user.getLastLogin(),
            user.getCreatedAt(),
            null  // No 2FA for admin-changed password
        );
        
        // exceptionally turns a save that threw into false, so the else branch restores the old
        // record. The new record keeps the UUID, name, last IP and timestamps but passes null as
        // the 2FA secret, so the account loses any 2FA it had.
        userRepository.save(updatedUser).exceptionally(ex -> false).thenAccept(saveSuccess -> {
          if (saveSuccess) {
            sender.sendMessage(MessageFormatter.format("§aSuccessfully changed password for §7" + targetName));
            Bukkit.getLogger().info("Password changed for user " + targetName + " by " + sender.getName());
            
            // Notify player if online
            Player onlinePlayer = Bukkit.getPlayer(user.getUuid());
            // An offline player gets no notice; the change only shows at their next login.
            if (onlinePlayer != null) {
              onlinePlayer.sendMessage(MessageFormatter.format("§eYour password has been changed by staff"));
            }
          } else {
            userRepository.save(user); // Put the old record back
            sender.sendMessage(MessageFormatter.format("§cFailed to change password. Check console for errors"));
          }
        });
      });
    });
  }
  
  /**
   * Force login a player
   */
  private void handleForceLogin(CommandSender sender, String[] args) {
    if (args.length < 2) {
      sender.sendMessage(MessageFormatter.format("§cUsage: /nexauth forcelogin <player>"));
      return;
    }
    
    String targetName = args[1];
    // Bukkit.getPlayer matches online players only, so forcelogin cannot work on an offline
    // account.
    Player targetPlayer = Bukkit.getPlayer(targetName);
    
    // The online check comes before the database lookup, so an offline name never triggers a
    // query.
    if (targetPlayer == null) {
      sender.sendMessage(MessageFormatter.format("§cPlayer §7" + targetName + "§c is not online"));
      return;
    }
    
    // Find user
    userRepository.findByUsername(targetName).thenAccept(user -> {
      // A player can be online without an account; no session is made in that case.
      if (user == null) {
        sender.sendMessage(MessageFormatter.format("§cUser §7" + targetName + "§c is not registered"));
        return;
      }
      
      // Create session directly (force login)
      sessionManager.createSession(
          user.getUuid(),
          user.getUsername(),
          targetPlayer.getAddress() != null ? targetPlayer.getAddress().getAddress().getHostAddress() : "unknown"
      );
      
      // The session is created directly with the player's current address, or "unknown" when it
      // has none, with no password check.
      sender.sendMessage(MessageFormatter.format("§aSuccessfully logged in §7" + targetName));
      targetPlayer.sendMessage(MessageFormatter.format("§eYou have been logged in by staff"));

      // The player is moved to the spawn of the world they are currently in.
      targetPlayer.teleport(targetPlayer.getWorld().getSpawnLocation());
      
      // The log line names both the target and the sender for an audit trail.
      Bukkit.getLogger().info("Force login executed for user " + targetName + " by " + sender.getName());
    });
  }

  /**
   * Force logout a player
   */
  private void handleForceLogout(CommandSender sender, String[] args) {
    // forcelogout looks the account up by name and then logs it out by UUID, so it also works for
    // players who are offline.
    if (args.length < 2) {
      sender.sendMessage(MessageFormatter.format("§cUsage: /nexauth forcelogout <player>"));
      return;
    }

    String targetName = args[1];

    // First check if user exists
    userRepository.findByUsername(targetName).thenAccept(user -> {
      if (user == null) {
        sender.sendMessage(MessageFormatter.format("§cUser §7" + targetName + "§c not found"));
        return;
      }

      // Call AuthManager logout
      authManager.logout(user.getUuid()).thenAccept(result -> {
        // Any LogoutResult other than SUCCESS gets the same failure reply, which suggests the
        // player had no active login.
        if (result == AuthManager.LogoutResult.SUCCESS) {
          sender.sendMessage(MessageFormatter.format("§aSuccessfully force-logged out §7" + targetName));

          // Notify player if online
          Player onlinePlayer = Bukkit.getPlayer(user.getUuid());
          // The notice goes only to a player who is online; the logout itself does not depend on
          // it.
          if (onlinePlayer != null) {
            onlinePlayer.sendMessage(MessageFormatter.format("§cYou have been forcefully logged out by an admin."));
          }

          Bukkit.getLogger().info("User " + targetName + " force-logged out by " + sender.getName());
        } else {
          sender.sendMessage(MessageFormatter.format("§cFailed to force logout user. They may not be logged in."));
        }
      });
    });
  }
  
  /**
   * Show user information
   */
  private void handleInfo(CommandSender sender, String[] args) {
    if (args.length < 2) {
      sender.sendMessage(MessageFormatter.format("§cUsage: /nexauth info <player>"));
      return;
    }
    
    String targetName = args[1];
    
    userRepository.findByUsername(targetName).thenAccept(user -> {
      if (user == null) {
        sender.sendMessage(MessageFormatter.format("§cUser §7" + targetName + "§c not found"));
        return;
      }
      
      // Format user info
      sender.sendMessage(MessageFormatter.format("\u00a7b\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
      // The name shown here is the stored username, which may differ in case from the typed one.
      sender.sendMessage(MessageFormatter.format("§bUser Information for §7" + user.getUsername()));
      sender.sendMessage(MessageFormatter.format("\u00a7b\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
      sender.sendMessage(MessageFormatter.format("§7UUID: §f" + user.getUuid()));
      sender.sendMessage(MessageFormatter.format("§7Username: §f" + user.getUsername()));
      sender.sendMessage(MessageFormatter.format("§7Last IP: §f" + user.getLastIp()));
      // Both timestamps go through formatTimestamp, so a stored 0 shows as "Never".
      sender.sendMessage(MessageFormatter.format("§7Last Login: §f" + formatTimestamp(user.getLastLogin())));
      sender.sendMessage(MessageFormatter.format("§7Account Created: §f" + formatTimestamp(user.getCreatedAt())));
      // Login state comes from SessionManager's live sessions, not from the stored record.
      sender.sendMessage(MessageFormatter.format("§7Logged In: §f" + (sessionManager.isLoggedIn(user.getUuid()) ? "§aYes" : "§cNo")));
      // 2FA counts as enabled only when the secret is non-null and non-empty, the same test
      // TwoFactorCommand uses.
      sender.sendMessage(MessageFormatter.format("§72FA Enabled: §f" + (user.getTwofaSecret() != null && !user.getTwofaSecret().isEmpty() ? "§aYes" : "§cNo")));
      sender.sendMessage(MessageFormatter.format("\u00a7b\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
    });
  }
  
  /**
   * Reload configuration
   */
  private void handleReload(CommandSender sender) {
    // The reload is synchronous, and the success reply is sent after it without checking the
    // outcome.
    configManager.reload();
    sender.sendMessage(MessageFormatter.format("§aConfiguration reloaded successfully"));
    Bukkit.getLogger().info("Configuration reloaded by " + sender.getName());
  }
  
  /**
   * Show help message
   */
  private void showHelp(CommandSender sender) {
    sender.sendMessage(MessageFormatter.format("\u00a7b\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
    sender.sendMessage(MessageFormatter.format("§bNexAuth Admin Commands"));
    sender.sendMessage(MessageFormatter.format("\u00a7b\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
    // The help text is fixed here and is not read from ConfigManager.
    sender.sendMessage(MessageFormatter.format("§7/nexauth help§f - Show this message"));
    sender.sendMessage(MessageFormatter.format("§7/nexauth info <player>§f - Show user info"));
    sender.sendMessage(MessageFormatter.format("§7/nexauth forcelogin <player>§f - Force login a player"));
    sender.sendMessage(MessageFormatter.format("§7/nexauth changepassword <player> <password>§f - Change password"));
    sender.sendMessage(MessageFormatter.format("§7/nexauth unregister <player>§f - Delete a user account"));
    sender.sendMessage(MessageFormatter.format("§7/nexauth reload§f - Reload configuration"));
    sender.sendMessage(MessageFormatter.format("\u00a7b\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
  }
  
  /**
   * Format timestamp to readable date
   */
  private String formatTimestamp(long timestamp) {
    // 0 stands for "never happened", so new accounts with no login show "Never" instead of the
    // 1970 epoch date.
    if (timestamp == 0) {
      return "Never";
    }
    // The value is read as epoch milliseconds and shown in the JVM's default time zone. A new
    // SimpleDateFormat is built on each call because instances of that class are not thread-safe
    // and must not be shared across callbacks.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
  }
}
