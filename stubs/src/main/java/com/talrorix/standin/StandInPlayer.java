// Stand-in for a Paper server's player (org.bukkit.entity.Player): name and offline-mode UUID, permissions, an
// inventory with a held slot, a location, the block it targets, an open inventory view; what it receives
// (messages, sounds, opened inventories) is printed to the server's output.
package com.talrorix.standin;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile boolean op;
    private volatile boolean online;
    private volatile boolean playedBefore;
    private volatile Location location;
    private volatile Block target;
    private volatile InventoryView openView;

    public StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = StandInServer.offlineUuid(name);
        this.location = server.getMainWorld().getSpawnLocation();
    }

    // --- stand-in controls (console and tests) ---

    void setOnline(boolean online) {
        this.online = online;
        if (online) {
            playedBefore = true;
        } else {
            closeInventory();
        }
    }

    public void addPermission(String node) {
        permissions.add(node);
    }

    /** The block the ray trace and target-block calls return; null for none. */
    public void setTargetBlock(Block block) {
        target = block;
    }

    public void teleport(Location to) {
        // Only moves the stored location; a real teleport also fires PlayerTeleportEvent, which
        // this does not.
        location = to.clone();
    }

    // --- CommandSender ---

    @Override
    public void sendMessage(Component message) {
        if (online) {
            server.printLines("[" + name + "] ", PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    @Override
    public void sendMessage(String message) {
        if (online) {
            server.printLines("[" + name + "] ", StandInServer.stripLegacy(message));
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        // Op here grants every node, even ones declared with a false default, which Bukkit
        // withholds from ops.
        return op || permissions.contains(permission) || server.isDefaultPermission(permission);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    // --- OfflinePlayer ---

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    // --- HumanEntity / Player ---

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inv) {
        Component title = inv instanceof StandInInventory s ? s.title() : Component.text("Inventory");
        InventoryView view = new InventoryView(this, inv, inventory, title);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.println("(cancelled)");
            return null;
        }
        if (openView != null) {
            closeInventory();
        }
        openView = view;
        inv.getViewers().add(this);
        server.println("[" + name + "] (opened " + PlainTextComponentSerializer.plainText().serialize(title) + ")");
        server.printContents(inv);
        return view;
    }

    public InventoryView getOpenInventory() {
        // Null when nothing is open, which Console checks for; on Paper this never returns null
        // but gives the player's own inventory view.
        return openView;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        // No InventoryCloseEvent fires here, whereas closing an inventory on a real server calls
        // one.
        openView = null;
        view.getTopInventory().getViewers().remove(this);
        server.println("[" + name + "] (closed " + PlainTextComponentSerializer.plainText().serialize(view.title()) + ")");
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        if (online) {
            server.println("[" + name + "] (sound " + sound.name() + ")");
        }
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode) {
        // Ignores both arguments; only the target set through setTargetBlock counts.
        Block hit = target;
        return hit != null && hit.getType() != Material.AIR ? new RayTraceResult(hit) : null;
    }

    /** The targeted block unless it is transparent (null set: only air is); else the air block at eye height. */
    @Override
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        Block hit = target;
        if (hit != null) {
            boolean seeThrough = transparent == null ? hit.getType() == Material.AIR : transparent.contains(hit.getType());
            if (!seeThrough) {
                return hit;
            }
        }
        Location eye = getLocation();
        return eye.getWorld().getBlockAt(eye.getBlockX(), eye.getBlockY() + 1, eye.getBlockZ());
    }

    /** The stack in the held slot, or null when the hand is empty. */
    public ItemStack mainHandOrNull() {
        return inventory.getItem(inventory.getHeldItemSlot());
    }
}
