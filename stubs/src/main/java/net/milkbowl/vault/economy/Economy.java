// Stand-in for the Vault API (net.milkbowl.vault.economy.Economy): the economy service the plug-in
// finds in the services manager; only the operations it uses.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
