// Stand-in for the Paper API (org.bukkit.plugin.PluginManager): the plug-ins and the event bus.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);
}
