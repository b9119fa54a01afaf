/*
 * Keeps a map of saved item stacks keyed by shop key, read from and written to item_templates.yml
 * in the plugin data folder. load() clears and refills the map from the file, copying a bundled
 * default first if the file is absent. The set and clear methods change the map and at once
 * rewrite the whole file through save(). Stored stacks carry a role tag and, for lockpicks, a tier
 * tag in their persistent data container under two plugin-namespaced keys. The isTagged, same and
 * getLockpickTierKey checks read those tags back from any item, and static helpers translate
 * command tier arguments to shop keys and lockpick shop keys to tier names.
 */
package com.talrorix.chestlock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads {@code item_templates.yml} — exact saved {@link ItemStack}s keyed by shop role key.
 */
public class ItemTemplateManager {

    /**
     * Prepended verbatim to the dumped YAML on every save, since save() overwrites the file rather
     * than editing it; the trailing blank line separates it from the body.
     */
    private static final String FILE_HEADER = "# Custom lockpick / reinforcement / lock tool item stacks saved with /chest itemset.\n"
            + "# Normally you should not edit this file by hand.\n\n";

    private final TalrorixPlugin plugin;
    private final File file;
    /**
     * Load and both setters store their own clones, and getTemplateClone hands out clones, so no
     * caller ever holds a stored instance.
     */
    private final Map<String, ItemStack> templates = new HashMap<>();

    /**
     * Built once in the constructor from the plugin namespace; a tag written under another
     * plugin's namespace will not match.
     */
    private final NamespacedKey keyRole;
    private final NamespacedKey keyTier;

    public static final String ROLE_LOCKPICK = "LOCKPICK";
    public static final String ROLE_REINFORCEMENT = "REINFORCEMENT";
    public static final String ROLE_LOCK_TOOL = "LOCK_TOOL";

    public static final String TEMPLATES_VERSION_KEY = "templates_version";
    public static final int TEMPLATES_FILE_VERSION = 1;

    public ItemTemplateManager(TalrorixPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "item_templates.yml");
        this.keyRole = new NamespacedKey(plugin, "item_role");
        this.keyTier = new NamespacedKey(plugin, "lockpick_tier");
    }

    /**
     * Keys are all lower case because shopKeyFromTierArg lowercases its input first, so "Weak" and
     * "WEAK" both map to "weak_lockpick".
     */
    private static final Map<String, String> TIER_ARG_TO_SHOP_KEY = new HashMap<>();

    static {
        TIER_ARG_TO_SHOP_KEY.put("weak", "weak_lockpick");
        TIER_ARG_TO_SHOP_KEY.put("medium", "medium_lockpick");
        TIER_ARG_TO_SHOP_KEY.put("advanced", "advanced_lockpick");
        TIER_ARG_TO_SHOP_KEY.put("professional", "professional_lockpick");
        TIER_ARG_TO_SHOP_KEY.put("mythical", "mythical_lockpick");
        TIER_ARG_TO_SHOP_KEY.put("reinforcement", "lock_reinforcement");
        TIER_ARG_TO_SHOP_KEY.put("locktool", "lock_tool");
    }

    /**
     * A read-only view backed by the static map, not a copy.
     */
    public static Map<String, String> tierArgToShopKeyMap() {
        return Collections.unmodifiableMap(TIER_ARG_TO_SHOP_KEY);
    }

    public static String shopKeyFromTierArg(String arg) {
        if (arg == null) {
            return null;
        }
        return TIER_ARG_TO_SHOP_KEY.get(arg.toLowerCase(Locale.ROOT));
    }

    /**
     * Inverse of the lockpick entries only: "lock_reinforcement", "lock_tool" and unknown keys all
     * give null.
     */
    public static String lockpickTierFromShopKey(String shopKey) {
        if (shopKey == null) {
            return null;
        }
        return switch (shopKey) {
            case "weak_lockpick" -> "weak";
            case "medium_lockpick" -> "medium";
            case "advanced_lockpick" -> "advanced";
            case "professional_lockpick" -> "professional";
            case "mythical_lockpick" -> "mythical";
            default -> null;
        };
    }

    public NamespacedKey getKeyRole() {
        return keyRole;
    }

    public NamespacedKey getKeyTier() {
        return keyTier;
    }

    /**
     * Clearing first means a missing or empty file leaves no templates from an earlier load.
     */
    public void load() {
        templates.clear();
        if (!file.exists()) {
            try {
                // Bukkit throws IllegalArgumentException when no such resource is embedded in the
                // jar, so the file may still be absent afterwards.
                plugin.saveResource("item_templates.yml", false);
            } catch (IllegalArgumentException ignored) {
                // no default resource
            }
        }
        if (!file.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // The version comes from templates_version, then schema_version, then 0; a newer version
        // only logs a warning and never stops the load.
        int fileVer = config.getInt(TEMPLATES_VERSION_KEY, config.getInt("schema_version", 0));
        if (fileVer > TEMPLATES_FILE_VERSION) {
            plugin.getLogger().warning("[ItemTemplates] item_templates.yml " + TEMPLATES_VERSION_KEY + " " + fileVer
                    + " is newer than supported " + TEMPLATES_FILE_VERSION + "; loading anyway.");
        }
        ConfigurationSection sec = config.getConfigurationSection("templates");
        if (sec == null) {
            return;
        }
        // Only top-level keys under "templates" are read; entries that are not item stacks
        // (getItemStack gives null) or are AIR are silently dropped.
        for (String key : sec.getKeys(false)) {
            ItemStack stack = sec.getItemStack(key);
            if (stack != null && stack.getType() != Material.AIR) {
                templates.put(key, stack.clone());
            }
        }
        if (plugin.isDebugEnabled()) {
            plugin.getLogger().info("[ItemTemplates] Loaded " + templates.size() + " custom item template(s).");
        }
    }

    /**
     * Serialises the map through Bukkit into a temp file, re-parses that text with SnakeYAML and
     * dumps it again in block style with the version key first, then writes header plus body over
     * the real file.
     */
    public void save() {
        YamlConfiguration config = new YamlConfiguration();
        config.set(TEMPLATES_VERSION_KEY, TEMPLATES_FILE_VERSION);
        for (Map.Entry<String, ItemStack> e : templates.entrySet()) {
            config.set("templates." + e.getKey(), e.getValue().clone());
        }
        try {
            // The temp file is deleted in the finally block whether or not the later steps
            // succeed.
            Path temp = Files.createTempFile("talrorix-item-templates-", ".yml");
            try {
                config.save(temp.toFile());
                String raw = Files.readString(temp, StandardCharsets.UTF_8);
                Object root = new Yaml().load(raw);
                // An empty document parses to null, so an empty map is used to keep the reorder
                // and dump steps working on a map.
                if (root == null) {
                    root = new LinkedHashMap<String, Object>();
                }
                Object ordered = reorderVersionKeysFirst(root);
                DumperOptions options = new DumperOptions();
                options.setIndent(2);
                options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
                // A huge width with line splitting off keeps long scalar values on one line
                // instead of wrapping them.
                options.setWidth(100_000);
                options.setSplitLines(false);
                String body = new Yaml(options).dump(ordered);
                Files.writeString(file.toPath(), FILE_HEADER + body, StandardCharsets.UTF_8);
            } finally {
                Files.deleteIfExists(temp);
            }
        } catch (IOException ex) {
            // I/O failures are logged, not thrown, so callers such as the setters still return
            // true after a failed write.
            plugin.getLogger().log(Level.SEVERE, "Could not save item_templates.yml", ex);
        }
    }

    /**
     * Recurses through maps and lists, rebuilding every map as a LinkedHashMap in its original
     * order, and at each map that holds templates_version (or else schema_version) moves that key
     * to the front, at any nesting depth, not only the root.
     */
    @SuppressWarnings("unchecked")
    private static Object reorderVersionKeysFirst(Object node) {
        if (node instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) node;
            Map<Object, Object> processed = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> e : map.entrySet()) {
                processed.put(e.getKey(), reorderVersionKeysFirst(e.getValue()));
            }
            if (processed.containsKey(TEMPLATES_VERSION_KEY)) {
                return putKeyFirst(processed, TEMPLATES_VERSION_KEY);
            }
            if (processed.containsKey("schema_version")) {
                return putKeyFirst(processed, "schema_version");
            }
            return processed;
        }
        if (node instanceof List) {
            List<Object> list = (List<Object>) node;
            List<Object> out = new ArrayList<>(list.size());
            for (Object o : list) {
                out.add(reorderVersionKeysFirst(o));
            }
            return out;
        }
        return node;
    }

    /**
     * Compares keys by their string form, so the moved key is added once at the front and skipped
     * in the copy loop; the other entries keep their order.
     */
    private static Map<Object, Object> putKeyFirst(Map<Object, Object> processed, String firstKey) {
        Map<Object, Object> out = new LinkedHashMap<>();
        out.put(firstKey, processed.get(firstKey));
        for (Map.Entry<Object, Object> e : processed.entrySet()) {
            if (firstKey.equals(String.valueOf(e.getKey()))) {
                continue;
            }
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /**
     * @param tierKey weak, medium, advanced, professional, or mythical for lockpicks (null for reinforcement)
     */
    public boolean setTemplateFromHand(String shopKey, boolean reinforcement, String tierKey, ItemStack hand) {
        // Returns false for an empty hand or an item with no meta; otherwise a one-item copy is
        // tagged, stored and saved, leaving the player's stack untouched.
        if (hand == null || hand.getType() == Material.AIR) {
            return false;
        }
        ItemStack copy = hand.clone();
        copy.setAmount(1);
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) {
            return false;
        }
        meta.getPersistentDataContainer().set(keyRole, PersistentDataType.STRING,
                reinforcement ? ROLE_REINFORCEMENT : ROLE_LOCKPICK);
        // The tier tag is written only for a lockpick with a tier; otherwise it is removed, so an
        // item reused from a tiered lockpick does not keep a stale tier.
        if (!reinforcement && tierKey != null) {
            meta.getPersistentDataContainer().set(keyTier, PersistentDataType.STRING, tierKey.toLowerCase(Locale.ROOT));
        } else {
            meta.getPersistentDataContainer().remove(keyTier);
        }
        copy.setItemMeta(meta);
        // Replaces any template already under this key, and the file is rewritten on every change.
        templates.put(shopKey, copy);
        save();
        return true;
    }

    /**
     * Same flow as setTemplateFromHand, but the role is always LOCK_TOOL and any tier tag is
     * removed.
     */
    public boolean setLockToolTemplateFromHand(String shopKey, ItemStack hand) {
        if (hand == null || hand.getType() == Material.AIR) {
            return false;
        }
        ItemStack copy = hand.clone();
        copy.setAmount(1);
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) {
            return false;
        }
        meta.getPersistentDataContainer().set(keyRole, PersistentDataType.STRING, ROLE_LOCK_TOOL);
        meta.getPersistentDataContainer().remove(keyTier);
        copy.setItemMeta(meta);
        templates.put(shopKey, copy);
        save();
        return true;
    }

    public boolean clearTemplate(String shopKey) {
        // An absent key returns false without rewriting the file.
        if (!templates.containsKey(shopKey)) {
            return false;
        }
        templates.remove(shopKey);
        save();
        return true;
    }

    public boolean hasTemplate(String shopKey) {
        return templates.containsKey(shopKey);
    }

    /**
     * Returns null when no template exists; the clone lets callers change amount or meta freely.
     */
    public ItemStack getTemplateClone(String shopKey) {
        ItemStack t = templates.get(shopKey);
        return t == null ? null : t.clone();
    }

    /**
     * An item counts as a lockpick only by its role tag, not by material or name; items without
     * meta are never tagged.
     */
    public boolean isTaggedLockpick(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        String role = item.getItemMeta().getPersistentDataContainer().get(keyRole, PersistentDataType.STRING);
        return ROLE_LOCKPICK.equals(role);
    }

    public boolean isTaggedReinforcement(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        String role = item.getItemMeta().getPersistentDataContainer().get(keyRole, PersistentDataType.STRING);
        return ROLE_REINFORCEMENT.equals(role);
    }

    public boolean isTaggedLockTool(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        String role = item.getItemMeta().getPersistentDataContainer().get(keyRole, PersistentDataType.STRING);
        return ROLE_LOCK_TOOL.equals(role);
    }

    /**
     * Null both for non-lockpicks and for lockpicks saved without a tier.
     */
    public String getLockpickTierKey(ItemStack item) {
        if (!isTaggedLockpick(item)) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(keyTier, PersistentDataType.STRING);
    }

    /**
     * Both items must be tagged lockpicks with an equal non-null tier, so two untiered lockpicks
     * do not match.
     */
    public boolean sameTaggedLockpick(ItemStack a, ItemStack b) {
        if (!isTaggedLockpick(a) || !isTaggedLockpick(b)) {
            return false;
        }
        String ta = getLockpickTierKey(a);
        String tb = getLockpickTierKey(b);
        return ta != null && ta.equals(tb);
    }

    /**
     * Reinforcements carry no tier, so any two tagged reinforcements match.
     */
    public boolean sameTaggedReinforcement(ItemStack a, ItemStack b) {
        return isTaggedReinforcement(a) && isTaggedReinforcement(b);
    }

    /**
     * Only keys ending in "_lockpick" count, so the reinforcement and lock tool entries are left
     * out; two lockpick templates of one material add it once.
     */
    public Set<Material> getTemplateLockpickMaterials() {
        Set<Material> set = new HashSet<>();
        for (Map.Entry<String, ItemStack> e : templates.entrySet()) {
            if (e.getKey().endsWith("_lockpick") && e.getValue() != null) {
                set.add(e.getValue().getType());
            }
        }
        return set;
    }
}
