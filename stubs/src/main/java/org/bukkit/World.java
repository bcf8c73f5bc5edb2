// Stand-in for the Paper API: only the members NexAuth calls.
package org.bukkit;

public interface World {
    Location getSpawnLocation();
}
