// Stand-in for the Paper API (org.bukkit.Bukkit): static access to the one running stand-in server.
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** The stand-in server installs itself here when it starts (a newer server replaces an older one). */
    public static void setServer(Server newServer) {
        // Unlike Bukkit, which refuses to redefine the server once it is set, a later call
        // replaces it.
        server = newServer;
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return server.getOfflinePlayers();
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server.getOfflinePlayerIfCached(name);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }
}
