// Stand-in for the Paper API (org.bukkit.inventory.meta.ItemMeta): an item's display name and lore (Adventure
// components), enchantments, flags, custom model data and persistent data. serialize() gives the plain map
// (MiniMessage strings) that ItemStack.serialize embeds; equality compares that map.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemMeta implements Cloneable {

    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private PersistentDataContainer pdc = new PersistentDataContainer();

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** The display name as legacy section-sign text; "" when there is none. */
    public String getDisplayName() {
        return displayName == null ? "" : LegacyComponentSerializer.legacySection().serialize(displayName);
    }

    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<? extends Component> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    /** Adds (or changes the level of) an enchantment; true when the meta changed. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    public void removeItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag f : itemFlags) {
            flags.remove(f);
        }
    }

    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    /** True when nothing is set (such a meta is not stored on an ItemStack). */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty()
                && customModelData == null && pdc.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            // The copy gets a new container filled through rawValue and putRaw, which handle only
            // INTEGER and STRING values; Paper's clone copies the whole container.
            copy.pdc = new PersistentDataContainer();
            for (NamespacedKey key : pdc.getKeys()) {
                putRaw(copy.pdc, key, rawValue(pdc, key));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The meta as plain values: name (MiniMessage), lore (MiniMessage lines), enchants (name -> level),
     * flags (names), custom_model_data, pdc ("namespace:key" -> value). Unset parts are left out.
     */
    public Map<String, Object> serialize() {
        MiniMessage mm = MiniMessage.miniMessage();
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) {
            out.put("name", mm.serialize(displayName));
        }
        if (lore != null) {
            List<String> lines = new ArrayList<>();
            for (Component line : lore) {
                lines.add(mm.serialize(line));
            }
            out.put("lore", lines);
        }
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((ench, level) -> e.put(ench.getName(), level));
            out.put("enchants", e);
        }
        if (!flags.isEmpty()) {
            List<String> f = new ArrayList<>();
            flags.forEach(flag -> f.add(flag.name()));
            out.put("flags", f);
        }
        if (customModelData != null) {
            out.put("custom_model_data", customModelData);
        }
        if (!pdc.isEmpty()) {
            Map<String, Object> p = new LinkedHashMap<>();
            for (NamespacedKey key : pdc.getKeys()) {
                p.put(key.toString(), rawValue(pdc, key));
            }
            out.put("pdc", p);
        }
        return out;
    }

    /** Reads back what serialize() wrote; unknown enchantments, flags and malformed keys are skipped. */
    public static ItemMeta deserialize(Map<?, ?> map) {
        MiniMessage mm = MiniMessage.miniMessage();
        ItemMeta meta = new ItemMeta();
        Object name = map.get("name");
        if (name != null) {
            meta.displayName(mm.deserialize(String.valueOf(name)));
        }
        if (map.get("lore") instanceof List<?> lines) {
            List<Component> lore = new ArrayList<>();
            for (Object line : lines) {
                lore.add(mm.deserialize(String.valueOf(line)));
            }
            meta.lore(lore);
        }
        if (map.get("enchants") instanceof Map<?, ?> e) {
            for (Map.Entry<?, ?> entry : e.entrySet()) {
                Enchantment ench = Enchantment.getByName(String.valueOf(entry.getKey()));
                if (ench != null && entry.getValue() instanceof Number level) {
                    meta.addEnchant(ench, level.intValue(), true);
                }
            }
        }
        if (map.get("flags") instanceof List<?> f) {
            for (Object flag : f) {
                try {
                    meta.addItemFlags(ItemFlag.valueOf(String.valueOf(flag)));
                } catch (IllegalArgumentException ignored) {
                    // unknown flag
                }
            }
        }
        if (map.get("custom_model_data") instanceof Number n) {
            meta.setCustomModelData(n.intValue());
        }
        if (map.get("pdc") instanceof Map<?, ?> p) {
            for (Map.Entry<?, ?> entry : p.entrySet()) {
                NamespacedKey key = NamespacedKey.fromString(String.valueOf(entry.getKey()));
                if (key != null && entry.getValue() != null) {
                    putRaw(meta.pdc, key, entry.getValue());
                }
            }
        }
        return meta;
    }

    private static Object rawValue(PersistentDataContainer container, NamespacedKey key) {
        return container.has(key, PersistentDataType.INTEGER)
                ? container.get(key, PersistentDataType.INTEGER)
                : container.get(key, PersistentDataType.STRING);
    }

    private static void putRaw(PersistentDataContainer container, NamespacedKey key, Object value) {
        if (value instanceof Number n) {
            container.set(key, PersistentDataType.INTEGER, n.intValue());
        } else {
            container.set(key, PersistentDataType.STRING, String.valueOf(value));
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta other && serialize().equals(other.serialize());
    }
}
