// Stand-in for the Paper API: NexAuth only hands plugins on, it calls nothing on them.
package org.bukkit.plugin;

public interface Plugin {
}
