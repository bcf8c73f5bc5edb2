// Stand-in for the Paper API: only the members NexAuth calls.
package org.bukkit.plugin;

public interface PluginManager {
    Plugin getPlugin(String name);
}
