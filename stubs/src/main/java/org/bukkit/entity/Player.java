// Stand-in for the Paper API: only the members NexAuth calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    InetSocketAddress getAddress();

    void kick(Component message);

    boolean teleport(Location location);

    World getWorld();
}
