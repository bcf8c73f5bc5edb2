/*
 * Loads the plugin's config.yml from its data folder and serves typed lookups over it. The bundled
 * default is copied only the first time the file is missing. Each named getter reads one fixed
 * path and falls back to a hard-coded default when the key is absent, so a partial or empty file
 * still gives usable values. The constructor loads at once, and reload re-reads the file and swaps
 * the held configuration. Getters read the current configuration on every call and cache nothing,
 * so they see new values straight after a reload.
 */
package dev.thetax.nexAuth.config;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * Replaced as a whole on each load, and set before the constructor returns.
     */
    private FileConfiguration config;
    private File configFile;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // Loading here lets every getter be called as soon as the object exists.
        loadConfig();
    }

    private void loadConfig() {
        configFile = new File(plugin.getDataFolder(), "config.yml");

        if (!configFile.exists()) {
            // Passing false means an existing file would never be overwritten, so a server owner's
            // edits survive even without the exists check.
            plugin.saveResource("config.yml", false);
        }

        // Bukkit's loadConfiguration logs a read or parse problem and gives back an empty
        // configuration rather than throwing, and every getter then returns its default.
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * Re-reads from disk and drops the old object, so values set only in memory are lost.
     */
    public void reload() {
        loadConfig();
        logger.info("Configuration reloaded");
    }

    public String getString(String path, String defaultValue) {
        // Returns the stored text unchanged; no colour-code translation is done here.
        return config.getString(path, defaultValue);
    }

    public int getInt(String path, int defaultValue) {
        return config.getInt(path, defaultValue);
    }

    public long getLong(String path, long defaultValue) {
        return config.getLong(path, defaultValue);
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return config.getBoolean(path, defaultValue);
    }


    /**
     * The register messages below hard-code "6" and "32" in their defaults, so changing only these
     * length keys leaves those messages quoting the old limits.
     */
    public int getMinPasswordLength() {
        return getInt("auth.min-password-length", 6);
    }

    public int getMaxPasswordLength() {
        return getInt("auth.max-password-length", 32);
    }

    public long getAutoLoginTimeout() {
        return getLong("auth.auto-login-timeout", 300);
    }

    public boolean isAutoLoginEnabled() {
        return getBoolean("auth.enable-auto-login", true);
    }


    public long getSessionExpirySeconds() {
        // The default of 900 seconds works out to 15 × 60, matching the inline note.
        return getLong("auth.session-expiry-seconds", 900); // 15 minutes default
    }


    public boolean isLimboEnabled() {
        return getBoolean("limbo.enabled", true);
    }

    public String getLimboTitle() {
        // The defaults carry § colour codes, which are passed through as written.
        return getString("limbo.title", "§cWelcome to §bNexAuth");
    }

    public String getLimboSubtitle() {
        return getString("limbo.subtitle", "§7Please login or register");
    }

    public String getLimboActionbar() {
        return getString("limbo.actionbar", "§7Use §b/login§7 or §b/register §7to authenticate");
    }

    public int getLimboActionbarInterval() {
        return getInt("limbo.actionbar-interval", 3);
    }

    public int getLimboTitleFadeIn() {
        return getInt("limbo.title-fade-in", 10);
    }

    public int getLimboTitleStay() {
        return getInt("limbo.title-stay", 3600);
    }

    public int getLimboTitleFadeOut() {
        return getInt("limbo.title-fade-out", 10);
    }


    /**
     * Each message getter has its own messages.<command>.<case> path, so one message can be
     * overridden in the file without touching the others.
     */
    public String getRegisterPrompt() {
        return getString("messages.register.prompt", "§7Type §b/register <password>§7 to create an account");
    }

    public String getRegisterAlreadyRegistered() {
        return getString("messages.register.already-registered", "§cYou are already registered! Use §b/login§c to login");
    }

    public String getRegisterSuccess() {
        return getString("messages.register.success", "§aAccount created successfully! You are now logged in");
    }

    public String getRegisterPasswordTooShort() {
        return getString("messages.register.password-too-short", "§cPassword must be at least 6 characters");
    }

    public String getRegisterPasswordTooLong() {
        return getString("messages.register.password-too-long", "§cPassword must be at most 32 characters");
    }

    public String getRegisterError() {
        return getString("messages.register.error", "§cRegistration failed. Please try again later");
    }

    public String getLoginPrompt() {
        return getString("messages.login.prompt", "§7Type §b/login <password>§7 to login");
    }

    public String getLoginNotRegistered() {
        return getString("messages.login.not-registered", "§cAccount not found. Use §b/register§c to create one");
    }

    public String getLoginInvalidPassword() {
        return getString("messages.login.invalid-password", "§cInvalid password. Please try again");
    }

    public String getLoginAlreadyLoggedIn() {
        return getString("messages.login.already-logged-in", "§aYou are already logged in!");
    }

    public String getLoginSuccess() {
        return getString("messages.login.success", "§aLogin successful! Welcome back");
    }

    public String getLoginError() {
        return getString("messages.login.error", "§cLogin failed. Please try again later");
    }


    public String getLogoutNotLoggedIn() {
        return getString("messages.logout.not-logged-in", "§cYou are not logged in");
    }

    public String getLogoutSuccess() {
        return getString("messages.logout.success", "§aYou have been logged out");
    }

    public String getLogoutError() {
        return getString("messages.logout.error", "§cLogout failed. Please try again later");
    }


    public String getNotAuthenticated() {
        return getString("messages.general.not-authenticated", "§cYou must authenticate first! Use §b/login§c or §b/register");
    }

    public String getTeleportedToSpawn() {
        return getString("messages.general.teleported-to-spawn", "§7You have been teleported to spawn");
    }

}
