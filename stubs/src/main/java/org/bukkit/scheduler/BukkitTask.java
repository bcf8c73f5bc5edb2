// Stand-in for the Paper API: NexAuth keeps no task handles, so it has no members here.
package org.bukkit.scheduler;

public interface BukkitTask {
}
