// Stand-in for the Paper API: only the members NexAuth calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Player getPlayer(UUID id);

    Player getPlayer(String name);

    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();
}
