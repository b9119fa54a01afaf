// Stand-in for the Paper API (org.bukkit.enchantments.Enchantment): the enchantments the plug-in puts on
// items, each with its key, legacy name and maximum level.
package org.bukkit.enchantments;

import java.util.List;

import org.bukkit.NamespacedKey;

public final class Enchantment {

    public static final Enchantment DURABILITY = new Enchantment("unbreaking", "DURABILITY", 3);

    private static final List<Enchantment> ALL = List.of(DURABILITY);

    private final NamespacedKey key;
    private final String name;
    private final int maxLevel;

    private Enchantment(String key, String name, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.name = name;
        this.maxLevel = maxLevel;
    }

    public String getName() {
        return name;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getStartLevel() {
        return 1;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        for (Enchantment e : ALL) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }

    /** Looks an enchantment up by legacy name (DURABILITY) or key ("unbreaking", "minecraft:unbreaking"). */
    public static Enchantment getByName(String name) {
        if (name == null) {
            return null;
        }
        for (Enchantment e : ALL) {
            if (e.name.equalsIgnoreCase(name)) {
                return e;
            }
        }
        NamespacedKey k = NamespacedKey.fromString(name.toLowerCase(java.util.Locale.ROOT));
        return k == null ? null : getByKey(k);
    }
}
