// Stand-in for the Paper API (org.bukkit.plugin.Plugin): a plug-in as the server and other plug-ins see it.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();

    Server getServer();

    PluginDescriptionFile getDescription();
}
