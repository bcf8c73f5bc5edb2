/*
 * Decides what a player may do between joining and authenticating. On join the player is put in
 * limbo when limbo is enabled, and an asynchronous auto-login from their address either welcomes
 * them or shows a title and the right prompt. The move, chat and command handlers cancel their
 * events while the player is held. A player is held only while they are both in limbo and without
 * a live session, so a valid session frees them whether or not limbo still lists them. Quitting
 * drops both entries, so every rejoin starts held again unless auto-login succeeds.
 */
package dev.thetax.nexAuth.limbo;

import dev.thetax.nexAuth.auth.AuthManager;
import dev.thetax.nexAuth.config.ConfigManager;
import dev.thetax.nexAuth.session.SessionManager;
import dev.thetax.nexAuth.util.MessageFormatter;

import java.util.UUID;

import net.kyori.adventure.title.Title;
import net.kyori.adventure.util.Ticks;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Puts joining players into limbo and tries auto-login. A player in limbo without a session is
 * held: they can't move, chat, or run commands other than /login and /register.
 */
public class LimboListener implements Listener {
    private final ConfigManager configManager;
    private final AuthManager authManager;
    private final SessionManager sessionManager;
    private final LimboManager limboManager;

    public LimboListener(ConfigManager configManager, AuthManager authManager, SessionManager sessionManager, LimboManager limboManager) {
        this.configManager = configManager;
        this.authManager = authManager;
        this.sessionManager = sessionManager;
        this.limboManager = limboManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (configManager.isLimboEnabled()) {
            limboManager.enterLimbo(player.getUniqueId());
        }

        // getAddress can be null, so "unknown" is passed instead and autoLogin always gets a
        // string.
        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";
        // autoLogin finishes later; the callback only sends messages, because whether the player
        // is held is decided by the session, not here.
        authManager.autoLogin(player.getUniqueId(), ip).thenAccept(result -> {
            if (result == AuthManager.LoginResult.SUCCESS) {
                player.sendMessage(MessageFormatter.format(configManager.getLoginSuccess()));
                return;
            }
            // Any result but SUCCESS shows the title and then one prompt: USER_NOT_FOUND asks the
            // player to register, and every other result asks them to log in. For example, a
            // registered player rejoining from a new address gets the login prompt.
            player.showTitle(Title.title(
                    MessageFormatter.format(configManager.getLimboTitle()),
                    MessageFormatter.format(configManager.getLimboSubtitle()),
                    Title.Times.times(
                            Ticks.duration(configManager.getLimboTitleFadeIn()),
                            Ticks.duration(configManager.getLimboTitleStay()),
                            Ticks.duration(configManager.getLimboTitleFadeOut()))));
            player.sendMessage(MessageFormatter.format(result == AuthManager.LoginResult.USER_NOT_FOUND
                    ? configManager.getRegisterPrompt() : configManager.getLoginPrompt()));
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // With the session gone, a rejoin must pass auto-login or log in again.
        sessionManager.removeSession(uuid);
        limboManager.exitLimbo(uuid);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Every move event is cancelled while held, head turns included, because no position is
        // compared.
        hold(event.getPlayer(), event);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // A cancelled chat message isn't broadcast, so the player is told why.
        if (hold(event.getPlayer(), event)) {
            event.getPlayer().sendMessage(MessageFormatter.format(configManager.getNotAuthenticated()));
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Only the first word is compared, after lowercasing: "/LOGIN pass" is let through, but an
        // alias or a namespaced form such as /nexauth:login is held like any other command.
        String command = event.getMessage().split(" ")[0].toLowerCase();
        // The two allowed commands are tested before hold, so they are never cancelled, even for a
        // held player.
        if (!command.equals("/login") && !command.equals("/register") && hold(event.getPlayer(), event)) {
            event.getPlayer().sendMessage(MessageFormatter.format(configManager.getNotAuthenticated()));
        }
    }

    /**
     * Run repeatedly by the main class: reminds every held player how to authenticate.
     */
    public void sendActionBars() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isHeld(player)) {
                player.sendActionBar(MessageFormatter.format(configManager.getLimboActionbar()));
            }
        }
    }

    /**
     * Cancels the event when the player is held, and tells whether they were.
     */
    private boolean hold(Player player, Cancellable event) {
        boolean held = isHeld(player);
        if (held) {
            event.setCancelled(true);
        }
        return held;
    }

    private boolean isHeld(Player player) {
        // Both tests are needed. With limbo disabled nobody enters limbo, so nobody is held. An
        // expired session counts as not logged in, so a player still listed in limbo is held again
        // once their session expires.
        return limboManager.isInLimbo(player.getUniqueId()) && !sessionManager.isLoggedIn(player.getUniqueId());
    }
}
