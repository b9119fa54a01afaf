// Stand-in for a Paper server's world (org.bukkit.World): a map of block positions to materials (AIR by default),
// the inventories of container blocks, and double-chest pairs.
package com.talrorix.standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class StandInWorld implements World {
    record Pos(int x, int y, int z) {
        Pos(Block b) {
            this(b.getX(), b.getY(), b.getZ());
        }
    }

    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private final StandInServer server;
    private final String name;
    private final Map<Pos, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Pos, StandInInventory> inventories = new ConcurrentHashMap<>();
    private final Map<Pos, Pos> partners = new ConcurrentHashMap<>();
    private final Map<Pos, DoubleInventory> doubles = new ConcurrentHashMap<>();

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    /** Everyone online in this world hears it. */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) {
                p.playSound(location, sound, volume, pitch);
            }
        }
    }

    Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(new Pos(x, y, z), Material.AIR);
    }

    /**
     * Sets a block without any event. A container gets an (empty) inventory, a block that stops being one loses it;
     * a chest whose type changes leaves its double chest.
     */
    public void setType(Block block, Material type) {
        Pos pos = new Pos(block);
        Material old = typeAt(pos.x(), pos.y(), pos.z());
        if (old == type) {
            return;
        }
        unpair(block);
        StandInInventory inv = inventories.remove(pos);
        if (inv != null) {
            inv.closeForViewers();
        }
        if (type == null || type == Material.AIR) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, type);
            int size = containerSize(type);
            if (size > 0) {
                Block at = getBlockAt(pos.x(), pos.y(), pos.z());
                inventories.put(pos, new StandInInventory(size,
                        () -> at.getState() instanceof InventoryHolder holder ? holder : null, title(type)));
            }
        }
    }

    static int containerSize(Material type) {
        switch (type) {
            case CHEST: case TRAPPED_CHEST: case BARREL: case SHULKER_BOX:
                return 27;
            case HOPPER:
                return 5;
            case FURNACE:
                return 3;
            default:
                return 0;
        }
    }

    static boolean isChest(Material type) {
        return type == Material.CHEST || type == Material.TRAPPED_CHEST;
    }

    static Component title(Material type) {
        StringBuilder sb = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            sb.append(sb.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.text(sb.toString());
    }

    /** The block's own inventory, or null when it is no container. */
    public StandInInventory blockInventory(Block block) {
        return inventories.get(new Pos(block));
    }

    /** What opening the block shows: the double inventory of a paired chest, else the block's own. */
    public Inventory containerInventory(Block block) {
        DoubleInventory dbl = doubles.get(new Pos(block));
        return dbl != null ? dbl : blockInventory(block);
    }

    /** Pairs a chest with an unpaired chest of its type beside it (x or z, same y); returns the partner or null. */
    public Block pairChest(Block block) {
        Pos pos = new Pos(block);
        Material type = typeAt(pos.x(), pos.y(), pos.z());
        if (!isChest(type) || partners.containsKey(pos)) {
            return null;
        }
        for (int[] side : SIDES) {
            Pos other = new Pos(pos.x() + side[0], pos.y(), pos.z() + side[1]);
            if (typeAt(other.x(), other.y(), other.z()) == type && !partners.containsKey(other)) {
                boolean thisFirst = pos.x() < other.x() || pos.z() < other.z();
                Pos left = thisFirst ? pos : other;
                Pos right = thisFirst ? other : pos;
                Block leftBlock = getBlockAt(left.x(), left.y(), left.z());
                Block rightBlock = getBlockAt(right.x(), right.y(), right.z());
                DoubleInventory inv = new DoubleInventory(inventories.get(left), inventories.get(right));
                inv.setHolder(new DoubleChest(leftBlock, rightBlock, inv));
                partners.put(left, right);
                partners.put(right, left);
                doubles.put(left, inv);
                doubles.put(right, inv);
                return pos.equals(left) ? rightBlock : leftBlock;
            }
        }
        return null;
    }

    /** Splits the double chest the block belongs to (each half keeps its own items). */
    public void unpair(Block block) {
        Pos pos = new Pos(block);
        Pos other = partners.remove(pos);
        if (other == null) {
            return;
        }
        partners.remove(other);
        DoubleInventory inv = doubles.remove(pos);
        doubles.remove(other);
        if (inv != null) {
            inv.closeForViewers();
        }
    }
}
