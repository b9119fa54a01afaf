// Stand-in for a Paper server's console and its players' clients: each typed line becomes the calls a Paper server
// makes (events, commands, inventories) on the stand-in server. Run it in a server directory whose plugins/ holds
// the plug-in jar; it reads lines from standard input until "stop" or the end of input.
package com.talrorix.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.griefdefender.api.GriefDefender;
import com.griefdefender.api.claim.Claim;
import com.griefdefender.api.claim.TrustType;
import com.griefdefender.api.claim.TrustTypes;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Console {
    private static final String USAGE = "verbs: join quit perm op look tp place break right left give hand inv click"
            + " cmd tab explode pull money claim claimtrust group usergroup wait stop (see the README)";

    private final StandInServer server;

    public Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.start(false);
        Console console = new Console(server);
        boolean echo = System.console() == null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String typed = line.strip();
                if (typed.isEmpty() || typed.startsWith("#")) {
                    continue;
                }
                if (echo) {
                    server.println("> " + typed);
                }
                if (typed.equals("stop")) {
                    break;
                }
                console.execute(line);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line, then the sync tasks that fell due. */
    public void execute(String line) {
        String[] w = line.strip().split("\\s+");
        try {
            run(line.stripLeading(), w);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        server.runDueTasks();
    }

    private static final Map<String, Integer> WORDS = Map.ofEntries(Map.entry("join", 2), Map.entry("quit", 2),
            Map.entry("perm", 3), Map.entry("op", 2), Map.entry("look", 3), Map.entry("tp", 5), Map.entry("place", 6),
            Map.entry("break", 5), Map.entry("right", 2), Map.entry("left", 2), Map.entry("give", 3), Map.entry("hand", 3),
            Map.entry("inv", 2), Map.entry("click", 3), Map.entry("cmd", 3), Map.entry("tab", 3), Map.entry("explode", 5),
            Map.entry("pull", 4), Map.entry("money", 2), Map.entry("claim", 6), Map.entry("claimtrust", 4),
            Map.entry("group", 2), Map.entry("usergroup", 3), Map.entry("wait", 2), Map.entry("stop", 1));

    private void run(String line, String[] w) {
        String verb = w[0].toLowerCase();
        Integer words = WORDS.get(verb);
        if (words == null || w.length < words) {
            server.println((words == null ? "unknown verb '" : "too few arguments for '") + w[0] + "'; " + USAGE);
            return;
        }
        switch (verb) {
            case "join" -> {
                server.join(w[1]);
                server.println(w[1] + " joined");
            }
            case "quit" -> {
                server.quit(player(w[1]).getName());
                server.println(w[1] + " left");
            }
            case "perm" -> server.playerRecord(w[1]).addPermission(w[2]);
            case "op" -> server.playerRecord(w[1]).setOp(true);
            case "look" -> player(w[1]).setTargetBlock(w[2].equalsIgnoreCase("none") ? null : block(w, 2));
            case "tp" -> player(w[1]).teleport(new Location(server.getMainWorld(), num(w[2]), num(w[3]), num(w[4])));
            case "place" -> place(player(w[1]), material(w[2]), block(w, 3));
            case "break" -> breakBlock(player(w[1]), block(w, 2));
            case "right", "left" -> click(player(w[1]), verb.equals("right"), w.length >= 5 ? block(w, 2) : null);
            case "give" -> give(w);
            case "hand" -> player(w[1]).getInventory().setHeldItemSlot(integer(w[2]));
            case "inv" -> {
                StandInPlayer p = player(w[1]);
                server.println("inventory of " + p.getName() + " (held slot " + p.getInventory().getHeldItemSlot() + "):");
                server.printContents(p.getInventory());
            }
            case "click" -> inventoryClick(player(w[1]), integer(w[2]));
            case "cmd" -> server.dispatchCommand(sender(w[1]), rest(line, 2));
            case "tab" -> {
                List<String> options = server.tabComplete(sender(w[1]), rest(line, 2));
                server.println("tab: " + (options.isEmpty() ? "(none)" : String.join(", ", options)));
            }
            case "explode" -> explode(block(w, 1), num(w[4]));
            case "pull" -> pull(block(w, 1));
            case "money" -> {
                if (w.length > 2) {
                    server.economy().setBalance(w[1], num(w[2]));
                }
                server.println("balance of " + w[1] + ": " + String.format("%.2f", server.economy().getBalance(w[1])));
            }
            case "claim" -> {
                UUID parent = w.length > 6 ? UUID.fromString(w[6]) : null;
                Claim claim = GriefDefender.getCore().createClaim(StandInServer.offlineUuid(w[1]),
                        server.getMainWorld().getName(), integer(w[2]), integer(w[3]), integer(w[4]), integer(w[5]), parent);
                server.println("claim " + claim.getUniqueId());
            }
            case "claimtrust" -> {
                Claim claim = GriefDefender.getCore().getClaim(UUID.fromString(w[1]));
                TrustType type = TrustTypes.byName(w[3]);
                if (claim == null || type == null) {
                    throw new IllegalArgumentException(claim == null ? "no claim " + w[1] : "no trust type " + w[3]);
                }
                claim.addUserTrust(w[2].equalsIgnoreCase("public") ? GriefDefender.PUBLIC_UUID : StandInServer.offlineUuid(w[2]), type);
            }
            case "group" -> server.luckPerms().createGroup(w[1], w.length > 2 ? w[2] : null);
            case "usergroup" -> server.luckPerms().addUserToGroup(StandInServer.offlineUuid(w[1]), w[1], w[2]);
            case "wait" -> server.waitSeconds(num(w[1]));
            default -> server.stop();
        }
    }

    private void place(StandInPlayer player, Material type, Block block) {
        if (!type.isBlock()) {
            throw new IllegalArgumentException(type + " is no block");
        }
        if (block.getType() != Material.AIR) {
            throw new IllegalArgumentException("there is " + block.getType() + " at " + at(block) + " already");
        }
        StandInWorld world = server.getMainWorld();
        world.setType(block, type);
        world.pairChest(block);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            world.setType(block, Material.AIR);
            server.println("(cancelled)");
        }
    }

    private void breakBlock(StandInPlayer player, Block block) {
        if (block.getType() == Material.AIR) {
            throw new IllegalArgumentException("no block at " + at(block));
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.println("(cancelled)");
        } else {
            server.getMainWorld().setType(block, Material.AIR);
        }
    }

    private void click(StandInPlayer player, boolean right, Block block) {
        if (block != null && block.getType() == Material.AIR) {
            throw new IllegalArgumentException("no block at " + at(block));
        }
        if (block != null) {
            player.setTargetBlock(block);
        }
        Action action = block == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        // Only one event fires, for the main hand; a real right-click can fire a second one for
        // the off hand.
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, player.mainHandOrNull(), block, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.println("(cancelled)");
            return;
        }
        if (right && block != null && block.getState() instanceof InventoryHolder holder) {
            player.openInventory(holder.getInventory());
        }
    }

    private void give(String[] w) {
        StandInPlayer player = player(w[1]);
        Material type = material(w[2]);
        int amount = 1;
        int nameFrom = 3;
        if (w.length > 3 && w[3].matches("\\d+")) {
            amount = integer(w[3]);
            nameFrom = 4;
        }
        ItemStack item = new ItemStack(type, amount);
        if (w.length > nameFrom) {
            ItemMeta meta = item.getItemMeta();
            meta.displayName(MiniMessage.miniMessage().deserialize(String.join(" ", Arrays.copyOfRange(w, nameFrom, w.length))));
            item.setItemMeta(meta);
        }
        for (ItemStack left : player.getInventory().addItem(item).values()) {
            server.println("(no room for " + StandInServer.describe(left) + ")");
        }
    }

    /** An uncancelled click moves the whole stack to the other inventory of the view (as a shift-click does). */
    private void inventoryClick(StandInPlayer player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new IllegalArgumentException(player.getName() + " has no inventory open");
        }
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            throw new IllegalArgumentException("slot " + rawSlot + " is outside 0-" + (view.countSlots() - 1));
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.println("(cancelled)");
            return;
        }
        ItemStack item = view.getItem(rawSlot);
        if (item == null || player.getOpenInventory() != view) {
            return;
        }
        Inventory to = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
        ItemStack left = to.addItem(item).get(0);
        view.setItem(rawSlot, left);
        int moved = item.getAmount() - (left == null ? 0 : left.getAmount());
        if (moved > 0) {
            ItemStack shown = item.clone();
            shown.setAmount(moved);
            server.println("[" + player.getName() + "] (moved " + StandInServer.describe(shown) + ")");
        }
    }

    private void explode(Block center, double radius) {
        StandInWorld world = server.getMainWorld();
        int r = (int) Math.ceil(radius);
        List<Block> blocks = new ArrayList<>();
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    Block b = world.getBlockAt(center.getX() + x, center.getY() + y, center.getZ() + z);
                    // Every non-air block inside the sphere is caught, without the rays and blast
                    // resistance of a real explosion. For example, radius 1.5 gives r 2 and a
                    // limit of 2.25, so the centre, its 6 face neighbours and the 12 edge blocks
                    // (distance squared 2) are taken, but not the corners (3) or blocks two steps
                    // away (4).
                    if (x * x + y * y + z * z <= radius * radius && b.getType() != Material.AIR) {
                        blocks.add(b);
                    }
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(blocks);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.println("(cancelled)");
            return;
        }
        List<String> removed = new ArrayList<>();
        for (Block b : new ArrayList<>(event.blockList())) {
            removed.add(b.getType() + " at " + at(b));
            // Blocks are only set to air, so nothing drops, unlike a real explosion, which can
            // drop items according to its yield.
            world.setType(b, Material.AIR);
        }
        server.println("exploded: " + (removed.isEmpty() ? "nothing" : String.join(", ", removed)));
    }

    private void pull(Block sourceBlock) {
        StandInWorld world = server.getMainWorld();
        if (!(sourceBlock.getState() instanceof InventoryHolder source)) {
            throw new IllegalArgumentException("no container at " + at(sourceBlock));
        }
        Block below = world.getBlockAt(sourceBlock.getX(), sourceBlock.getY() - 1, sourceBlock.getZ());
        // With no hopper below, a detached hopper still receives the item; a real server moves
        // items only into an actual hopper block.
        Hopper hopper = below.getState() instanceof Hopper h ? h : new StandInBlock.DetachedHopper((StandInBlock) below);
        Inventory from = source.getInventory();
        int slot = -1;
        for (int i = 0; i < from.getSize() && slot < 0; i++) {
            if (from.getItem(i) != null) {
                slot = i;
            }
        }
        if (slot < 0) {
            server.println("(nothing to pull)");
            return;
        }
        ItemStack one = from.getItem(slot).clone();
        one.setAmount(1);
        InventoryMoveItemEvent event = new InventoryMoveItemEvent(from, one, hopper.getInventory(), false);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.println("(cancelled)");
            return;
        }
        ItemStack taken = from.getItem(slot);
        if (taken.getAmount() > 1) {
            taken.setAmount(taken.getAmount() - 1);
        } else {
            from.setItem(slot, null);
        }
        hopper.getInventory().addItem(event.getItem());
        server.println("pulled " + StandInServer.describe(event.getItem()) + " into the hopper at " + at(below));
    }

    // --- argument helpers ---

    private StandInPlayer player(String name) {
        StandInPlayer p = server.player(name);
        if (p == null || !p.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return p;
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? server.getConsoleSender() : player(name);
    }

    private Block block(String[] w, int from) {
        if (w.length < from + 3) {
            throw new IllegalArgumentException("'" + w[0] + "' needs X Y Z");
        }
        return server.getMainWorld().getBlockAt(integer(w[from]), integer(w[from + 1]), integer(w[from + 2]));
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) {
            throw new IllegalArgumentException("unknown material " + name);
        }
        return m;
    }

    private static int integer(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a whole number: " + s);
        }
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + s);
        }
    }

    /** The line after its first n words (a trailing space stays: tab asks for the next argument then). */
    private static String rest(String line, int n) {
        String s = line.stripLeading();
        for (int i = 0; i < n; i++) {
            s = s.substring(s.indexOf(' ')).stripLeading();
        }
        return s;
    }

    private static String at(Block b) {
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }
}
