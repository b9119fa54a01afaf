// Stand-in for the Paper API (org.bukkit.inventory.ItemStack): a material, an amount and an optional
// ItemMeta. serialize()/deserialize(Map) give the plain map that YamlConfiguration stores.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of this stack's meta (an empty one when none is set); null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        return meta == null ? new ItemMeta() : meta.clone();
    }

    /** Stores a copy of {@code itemMeta} (null clears it); false for AIR. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type == Material.AIR) {
            return false;
        }
        meta = itemMeta == null || itemMeta.isEmpty() ? null : itemMeta.clone();
        return true;
    }

    /** Same type and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** material, amount and (when set) meta, as plain values. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("material", type.name());
        out.put("amount", amount);
        if (hasItemMeta()) {
            out.put("meta", meta.serialize());
        }
        return out;
    }

    /** Reads back what serialize() wrote. Throws IllegalArgumentException for an unknown material. */
    public static ItemStack deserialize(Map<?, ?> map) {
        Object rawType = map.get("material");
        Material material = rawType == null ? null : Material.matchMaterial(String.valueOf(rawType));
        if (material == null) {
            throw new IllegalArgumentException("Unknown material: " + rawType);
        }
        int amount = map.get("amount") instanceof Number n ? n.intValue() : 1;
        ItemStack stack = new ItemStack(material, amount);
        if (map.get("meta") instanceof Map<?, ?> m) {
            stack.setItemMeta(ItemMeta.deserialize(m));
        }
        return stack;
    }
}
