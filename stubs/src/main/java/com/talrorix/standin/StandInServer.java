// Stand-in for a Paper server (org.bukkit.Server) with GriefDefender, LuckPerms and Vault installed: loads a plug-in
// from plugins/*.jar (or from the classpath, for tests) through its plugin.yml, and gives it one world, players,
// commands, permissions, an event bus, a scheduler and services. Everything it shows goes to one PrintStream.
package com.talrorix.standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.griefdefender.api.GriefDefender;
import com.talrorix.standin.luckperms.MemoryLuckPerms;
import com.talrorix.standin.vault.MemoryEconomy;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.luckperms.api.LuckPerms;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Plug-in jars load in file-name order, and plugin.yml is read only for name, main, version,
 * permissions and commands. So depend, softdepend and loadbefore do not order loading as they do
 * in Paper.
 */
public class StandInServer implements Server {
    private final File serverDir;
    private final PrintStream out;
    private final Logger logger;
    private final StandInWorld world;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInConsoleSender console = new StandInConsoleSender(this);
    private final Map<String, StandInPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Set<String> defaultPermissions = ConcurrentHashMap.newKeySet();
    private final List<Plugin> plugins = new ArrayList<>();
    private MemoryEconomy economy;
    private MemoryLuckPerms luckPerms;
    private Plugin mainPlugin;

    /** An offline player the server has never seen. */
    private record UnknownPlayer(String getName, UUID getUniqueId) implements OfflinePlayer {
        @Override
        public boolean hasPlayedBefore() {
            return false;
        }

        @Override
        public boolean isOnline() {
            return false;
        }
    }

    public StandInServer(File serverDir, PrintStream out) {
        this.serverDir = serverDir;
        this.out = out;
        this.logger = new Logger("Server", null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String who = record.getLoggerName() == null ? "Server" : record.getLoggerName();
                synchronized (out) {
                    println("[" + who + "] " + record.getLevel().getName() + ": " + formatter.formatMessage(record));
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(out);
                        out.flush();
                    }
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        this.world = new StandInWorld(this, "world");
    }

    /** The offline-mode UUID of a player name, as the contract of this build fixes it. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // --- start and stop ---

    /**
     * Enables the GriefDefender, LuckPerms and Vault stand-ins, then loads and enables the plug-in: from
     * serverDir/plugins/*.jar, or (fromClasspath) from the plugin.yml on the classpath. Returns it (null if none).
     */
    public Plugin start(boolean fromClasspath) {
        Bukkit.setServer(this);
        File pluginsDir = new File(serverDir, "plugins");

        GriefDefender.getCore().reset();
        enableStandIn("GriefDefender", pluginsDir);
        servicesManager.register(LuckPerms.class, MemoryLuckPerms.install(), enableStandIn("LuckPerms", pluginsDir),
                ServicePriority.Normal);
        luckPerms = MemoryLuckPerms.current();
        economy = new MemoryEconomy();
        servicesManager.register(Economy.class, economy, enableStandIn("Vault", pluginsDir), ServicePriority.Normal);

        if (fromClasspath) {
            ClassLoader loader = StandInServer.class.getClassLoader();
            URL yml = loader.getResource("plugin.yml");
            if (yml == null) {
                logger.severe("No plugin.yml on the classpath");
            } else {
                loadPlugin(yml, loader, pluginsDir);
            }
        } else {
            File[] jars = pluginsDir.listFiles((dir, n) -> n.endsWith(".jar"));
            if (jars == null || jars.length == 0) {
                logger.severe("No plug-in jar in " + pluginsDir);
            } else {
                Arrays.sort(jars);
                for (File jar : jars) {
                    try {
                        // Each jar gets its own loader whose parent is the server's, so no plug-in
                        // jar sees another's classes, whereas Paper lets a plug-in load classes of
                        // the plug-ins it depends on.
                        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                                StandInServer.class.getClassLoader());
                        URL yml = loader.findResource("plugin.yml");
                        if (yml == null) {
                            logger.warning(jar.getName() + " has no plugin.yml; skipped");
                        } else {
                            loadPlugin(yml, loader, pluginsDir);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Could not load " + jar, e);
                    }
                }
            }
        }
        runDueTasks();
        return mainPlugin;
    }

    private Plugin enableStandIn(String name, File pluginsDir) {
        StandInPlugin plugin = new StandInPlugin();
        plugin.init(this, new PluginDescriptionFile(name, "stand-in"),
                new File(pluginsDir, name), StandInServer.class.getClassLoader());
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    private void loadPlugin(URL yml, ClassLoader loader, File pluginsDir) {
        Map<?, ?> desc;
        try (InputStream in = yml.openStream()) {
            desc = new Yaml().load(in);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read " + yml, e);
            return;
        }
        String name = desc == null ? null : text(desc.get("name"));
        String main = desc == null ? null : text(desc.get("main"));
        if (name == null || main == null) {
            logger.severe(yml + " lacks name or main");
            return;
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            logger.log(Level.SEVERE, "Could not create " + main + " of " + name, e);
            return;
        }
        // A plugin.yml without a version still loads here, with the version text "null", whereas
        // Paper rejects such a description.
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(desc.get("version"))),
                new File(pluginsDir, name), loader);
        readPermissions(desc.get("permissions"));
        readCommands(desc.get("commands"), plugin);
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        if (mainPlugin == null) {
            mainPlugin = plugin;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getDescription().getFullName(), e);
            try {
                plugin.setEnabled(false);
            } catch (Throwable ignored) {
                // already reported
            }
        }
    }

    private void readCommands(Object section, Plugin plugin) {
        if (!(section instanceof Map<?, ?> map)) {
            return;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String name = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
            Map<?, ?> def = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
            // Only usage and permission are read for each command, and its aliases are not
            // registered, so no alias dispatches, completes or is found by getPluginCommand as it
            // would be in Paper.
            commands.put(name, new PluginCommand(plugin, text(def.get("usage")), text(def.get("permission"))));
        }
    }

    /** Permissions that plugin.yml marks "default: true" (or "not op": ops hold all anyway) are everyone's. */
    private void readPermissions(Object section) {
        if (section instanceof Map<?, ?> map) {
            // Only a node's own default is read and its children are ignored, whereas Paper grants
            // a default permission's children along with it. Of Paper's spellings for not-op, only
            // notop and !op count here; notoperator or notadmin, for instance, leave the node out.
            map.forEach((node, def) -> {
                Object value = def instanceof Map<?, ?> m ? m.get("default") : null;
                String v = String.valueOf(value).toLowerCase(Locale.ROOT).replace(" ", "");
                if (v.equals("true") || v.equals("notop") || v.equals("!op")) {
                    defaultPermissions.add(String.valueOf(node));
                }
            });
        }
    }

    private static String text(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /** Calls onDisable of the plug-in (and disables the stand-ins), then stops the scheduler. */
    public void stop() {
        for (Player p : getOnlinePlayers()) {
            p.closeInventory();
        }
        List<Plugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (Plugin p : reversed) {
            if (!p.isEnabled()) {
                continue;
            }
            JavaPlugin jp = (JavaPlugin) p;
            if (!(p instanceof StandInPlugin)) {
                jp.getLogger().info("Disabling " + jp.getDescription().getFullName());
            }
            try {
                jp.setEnabled(false);
            } catch (Throwable e) {
                jp.getLogger().log(Level.SEVERE, "Error while disabling " + jp.getDescription().getFullName(), e);
            }
            scheduler.cancelTasks(p);
        }
        scheduler.shutdown();
    }

    // --- output ---

    /** Prints one line to the server's output, flushed (safe from any thread). */
    public void println(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** Prints each line of the text with the prefix. */
    void printLines(String prefix, String text) {
        synchronized (out) {
            String[] lines = text.split("\\R");
            for (String line : lines.length == 0 ? new String[] {""} : lines) {
                println((prefix + line).stripTrailing());
            }
        }
    }

    static String stripLegacy(String text) {
        return text == null ? "" : text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }

    /** One line per non-empty slot: "  slot N: MATERIAL xAMOUNT "name" {tags}". */
    public void printContents(Inventory inv) {
        synchronized (out) {
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack item = inv.getItem(i);
                if (item != null) {
                    println("  slot " + i + ": " + describe(item));
                }
            }
        }
    }

    /** MATERIAL xAMOUNT, then the display name (plain text) in quotes and the item's tags, if any. */
    public static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null) {
            if (meta.hasDisplayName()) {
                sb.append(" \"").append(PlainTextComponentSerializer.plainText().serialize(meta.displayName())).append('"');
            }
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            if (!pdc.isEmpty()) {
                List<String> tags = new ArrayList<>();
                pdc.getKeys().forEach(k -> tags.add(k + "="
                        + (pdc.has(k, PersistentDataType.STRING) ? pdc.get(k, PersistentDataType.STRING) : "?")));
                sb.append(" {").append(String.join(", ", tags)).append('}');
            }
        }
        return sb.toString();
    }

    // --- players and permissions ---

    /** Brings the player online (creating it on the first join); from then on it has played before. */
    public StandInPlayer join(String name) {
        StandInPlayer p;
        synchronized (players) {
            p = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name));
        }
        p.setOnline(true);
        return p;
    }

    public void quit(String name) {
        StandInPlayer p = player(name);
        if (p != null) {
            p.setOnline(false);
        }
    }

    /** The player of that name (online or not) if it ever joined or got permissions, else null. */
    public StandInPlayer player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** The player of that name, created offline (not yet played) when unknown: for permissions before a join. */
    public StandInPlayer playerRecord(String name) {
        synchronized (players) {
            return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name));
        }
    }

    boolean isDefaultPermission(String node) {
        return defaultPermissions.contains(node);
    }

    private List<StandInPlayer> known() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    // --- commands ---

    /** Tab completions for a command line as the sender types it ("chest tr" or "chest trust "). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> names = new ArrayList<>();
            for (String name : commands.keySet()) {
                if (!name.contains(":") && name.startsWith(line.toLowerCase(Locale.ROOT))) {
                    names.add(name);
                }
            }
            Collections.sort(names);
            return names;
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            return List.of();
        }
        String[] args = line.substring(space + 1).split(" ", -1);
        List<String> result = command.tabComplete(sender, label, args);
        return result == null ? List.of() : result;
    }

    /** Runs a command line ("chest lock" or "/chest lock") as the sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.strip();
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        String[] parts = line.split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command: /" + label);
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Exception while running /" + line, e);
            sender.sendMessage("An internal error occurred while running this command.");
        }
        return true;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // --- time ---

    /** Runs the sync tasks that are due now. */
    public void runDueTasks() {
        scheduler.runDueTasks();
    }

    /** Lets that much real time pass, running the sync tasks as they fall due. */
    public void waitSeconds(double seconds) {
        scheduler.waitMillis((long) (seconds * 1000));
    }

    // --- stand-in accessors ---

    public StandInWorld getMainWorld() {
        return world;
    }

    public MemoryEconomy economy() {
        return economy;
    }

    public MemoryLuckPerms luckPerms() {
        return luckPerms;
    }

    // --- org.bukkit.Server ---

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    /** The online player of that name (any case), else the online player whose name starts with it, closest in length. */
    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) {
            return found;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)
                    && (found == null || p.getName().length() < found.getName().length())) {
                found = p;
            }
        }
        return found;
    }

    /** The online player of exactly that name (any case). */
    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer p = player(name);
        return p != null && p.isOnline() ? p : null;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (StandInPlayer p : known()) {
            if (p.isOnline()) {
                online.add(p);
            }
        }
        return Collections.unmodifiableList(online);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return known().stream().filter(StandInPlayer::hasPlayedBefore).toArray(OfflinePlayer[]::new);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer p = player(name);
        // An unknown name always gets the offline-mode UUID here, as on an offline-mode server,
        // whereas an online-mode Paper server looks the name's profile up instead.
        return p != null ? p : new UnknownPlayer(name, offlineUuid(name));
    }

    /** A player who has been on this server, without asking anyone else; null when unknown. */
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        StandInPlayer p = player(name);
        return p != null && p.hasPlayedBefore() ? p : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer p : known()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return new UnknownPlayer(null, id);
    }

    @Override
    public World getWorld(String name) {
        // The name is compared case-sensitively here, whereas Paper looks worlds up by lower-cased
        // name, so any case finds them there.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 up to 54, not " + size);
        }
        return new StandInInventory(size, () -> owner, title);
    }

    @Override
    public StandInConsoleSender getConsoleSender() {
        return console;
    }
}
