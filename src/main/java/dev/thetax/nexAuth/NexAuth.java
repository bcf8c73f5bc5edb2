/*
 * Builds every part on enable in the order each depends on: config, then the database and its user
 * repository, then sessions and limbo, then the auth manager that uses all of them. The same
 * instances are passed to every command and to the listener, so a session or limbo entry made by
 * one handler is seen by all the others. Disabling shuts the database and clears limbo, and checks
 * each field first in case enabling stopped before it was set.
 */
package dev.thetax.nexAuth;

import dev.thetax.nexAuth.auth.AuthManager;
import dev.thetax.nexAuth.commands.LoginCommand;
import dev.thetax.nexAuth.commands.LogoutCommand;
import dev.thetax.nexAuth.commands.NexAuthCommand;
import dev.thetax.nexAuth.commands.RegisterCommand;
import dev.thetax.nexAuth.commands.TwoFactorCommand;
import dev.thetax.nexAuth.config.ConfigManager;
import dev.thetax.nexAuth.database.DatabaseManager;
import dev.thetax.nexAuth.database.UserRepository;
import dev.thetax.nexAuth.limbo.LimboListener;
import dev.thetax.nexAuth.limbo.LimboManager;
import dev.thetax.nexAuth.session.SessionManager;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates every part of the plugin, joins them and registers the commands and the limbo listener.
 */
public final class NexAuth extends JavaPlugin {
    private DatabaseManager databaseManager;
    private LimboManager limboManager;

    @Override
    public void onEnable() {
        ConfigManager configManager = new ConfigManager(this);
        databaseManager = new DatabaseManager(getDataFolder(), getLogger());
        databaseManager.init();
        UserRepository userRepository = databaseManager.getUserRepository();
        SessionManager sessionManager = new SessionManager(configManager);
        limboManager = new LimboManager();
        AuthManager authManager = new AuthManager(this, userRepository, sessionManager, limboManager, configManager);

        // getCommand gives null for a name that plugin.yml doesn't declare, and setExecutor would
        // then throw, so each of these five names must be declared there.
        getCommand("login").setExecutor(new LoginCommand(authManager, sessionManager, configManager, limboManager));
        getCommand("register").setExecutor(new RegisterCommand(authManager, sessionManager, configManager));
        getCommand("logout").setExecutor(new LogoutCommand(authManager, sessionManager, configManager));
        getCommand("2fa").setExecutor(new TwoFactorCommand(userRepository, sessionManager));
        getCommand("nexauth").setExecutor(new NexAuthCommand(authManager, sessionManager, userRepository, configManager));

        LimboListener limboListener = new LimboListener(configManager, authManager, sessionManager, limboManager);
        Bukkit.getPluginManager().registerEvents(limboListener, this);
        // The configured interval is multiplied by 20 ticks per second: 2 gives 40 ticks, used
        // both as the first delay and as the period. It is read only here, so a later reload
        // doesn't change the timer.
        long actionbarTicks = configManager.getLimboActionbarInterval() * 20L;
        Bukkit.getScheduler().runTaskTimer(this, limboListener::sendActionBars, actionbarTicks, actionbarTicks);
    }

    @Override
    public void onDisable() {
        // Either field is null only when onEnable threw before reaching it.
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        if (limboManager != null) {
            limboManager.clearAllLimbo();
        }
    }
}
