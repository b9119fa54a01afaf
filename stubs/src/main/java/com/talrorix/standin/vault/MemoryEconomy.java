// Stand-in for a Vault economy provider (an economy plug-in registering net.milkbowl.vault.economy.Economy):
// balances kept in memory, keyed by the offline-mode UUID of the player's name.
package com.talrorix.standin.vault;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

public class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public synchronized void setBalance(String playerName, double amount) {
        balances.put(uuidOf(playerName), amount);
    }

    public double getBalance(String playerName) {
        return balances.getOrDefault(uuidOf(playerName), 0.0);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    /**
     * Vault's EconomyResponse also carries the amount, the new balance and an error message; in
     * this stub a response holds only SUCCESS or FAILURE.
     */
    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(ResponseType.FAILURE);
        }
        if (balance < amount) {
            return new EconomyResponse(ResponseType.FAILURE);
        }
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(ResponseType.SUCCESS);
    }

    private static UUID uuidOf(String playerName) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
    }
}
