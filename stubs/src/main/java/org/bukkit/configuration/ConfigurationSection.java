// Stand-in for the Paper API: only the members NexAuth calls on a section.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    String getName();

    Set<String> getKeys(boolean deep);

    String getString(String path);

    long getLong(String path, long def);
}
