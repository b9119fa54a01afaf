/*
 * Builds a chest-style shop inventory from gui.yml and sells its entries through the plugin's
 * economy. The constructor loads gui.yml, copying the bundled default first if it is missing, and
 * reloadGuiConfig replaces that shared config object. openShop fills every slot with a filler item
 * and places each shop_items entry at its configured slot. handleShopClick maps a clicked slot
 * back to an entry, and processPurchase charges the player and hands over an inventory copy. Both
 * the displayed and the purchased stacks are built from YAML and then passed through
 * mergeShopStack, which overlays name, lore and enchants on a registered template and stamps
 * persistent-data role tags.
 */
package com.talrorix.chestlock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ShopGUI {
    
    private final TalrorixPlugin plugin;
    /**
     * Replaced as a whole by loadGuiConfig, so every getter and builder reads the most recently
     * loaded file.
     */
    private FileConfiguration guiConfig;
    /**
     * Kept so that saveGuiConfig writes back to the same gui.yml that was loaded.
     */
    private File guiConfigFile;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    
    public ShopGUI(TalrorixPlugin plugin) {
        this.plugin = plugin;

        // This check only logs a warning; construction and the gui.yml load still go ahead.
        if (plugin.getConfig() == null) {
            plugin.getLogger().warning("Plugin config not available when creating ShopGUI!");
        }

        loadGuiConfig();
    }
    
    private void loadGuiConfig() {
        guiConfigFile = new File(plugin.getDataFolder(), "gui.yml");
        if (!guiConfigFile.exists()) {
            // Runs only when the file is absent, and passing false means an existing file would
            // never be overwritten anyway.
            plugin.saveResource("gui.yml", false);
        }
        // YamlConfiguration.loadConfiguration logs and returns an empty config on unreadable YAML,
        // so the getters then fall back to their hardcoded defaults.
        guiConfig = YamlConfiguration.loadConfiguration(guiConfigFile);
    }
    
    public void reloadGuiConfig() {
        // Rereads gui.yml from disk, so any in-memory edits that were not saved are discarded.
        loadGuiConfig();
    }
    
    public FileConfiguration getGuiConfiguration() {
        return guiConfig;
    }
    
    public String getShopTitle() {
        // Returns the raw MiniMessage markup; getShopTitleComponent gives the parsed form.
        return guiConfig.getString("shop_title", "<gray><bold>Chest Shop");
    }
    
    public Component getShopTitleComponent() {
        String title = guiConfig.getString("shop_title", "<gray><bold>Chest Shop");
        return miniMessage.deserialize(title);
    }

    private Material parseMaterial(String raw, Material fallback, String context) {
        // Null or blank input returns the fallback without logging; only a non-blank name that
        // matches nothing produces a warning.
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String trimmed = raw.trim();
        // matchMaterial is tried first because it accepts lowercase and namespaced forms such as
        // "gold_nugget" or "minecraft:gold_nugget".
        Material matched = Material.matchMaterial(trimmed);
        if (matched != null) {
            return matched;
        }
        try {
            // The second attempt is an exact enum lookup after upper-casing; if that also fails,
            // the warning names the config context and the fallback that was used.
            return Material.valueOf(trimmed.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("[ShopGUI] Unknown material '" + trimmed + "' in " + context + ", using " + fallback.name());
            return fallback;
        }
    }

    /** Shop GUI height from {@code shop_rows} (1–6), 9 slots per row. */
    private int getShopInventorySize() {
        // Clamped because a chest inventory holds at most six rows: shop_rows 8 gives 6×9=54
        // slots, 0 gives 9, and a missing key gives 5 rows, or 45.
        int rows = guiConfig.getInt("shop_rows", 5);
        if (rows < 1) {
            rows = 1;
        }
        if (rows > 6) {
            rows = 6;
        }
        return rows * 9;
    }
    
    public void openShop(Player player) {
        // Check if lockpicking is enabled
        if (!plugin.isLockpickingEnabled()) {
            player.sendMessage(plugin.getMessageManager().getMessage("shop.feature_disabled"));
            return;
        }
        
        // Check if economy is available
        if (!plugin.isVaultEnabled()) {
            player.sendMessage(plugin.getMessageManager().getMessage("shop.economy_not_available"));
            return;
        }
        
        // The title is read again on every open, so a reloadGuiConfig takes effect the next time a
        // player opens the shop.
        String title = guiConfig.getString("shop_title", "<gray><bold>Chest Shop");
        Component titleComponent = MiniMessage.miniMessage().deserialize(title);
        int size = getShopInventorySize();

        // Created with a null holder, so this inventory is not tied to any block or entity.
        Inventory shop = Bukkit.createInventory(null, size, titleComponent);

        ItemStack fillItem = createFillItem();
        // Filling comes first so that configured items placed afterwards overwrite the filler in
        // their slots.
        for (int i = 0; i < size; i++) {
            shop.setItem(i, fillItem);
        }

        ConfigurationSection itemsSection = guiConfig.getConfigurationSection("shop_items");
        if (itemsSection != null) {
            // Entries are placed in key order, so when two entries share a slot the later one
            // replaces the earlier.
            for (String itemKey : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(itemKey);
                if (itemSection != null) {
                    ItemStack shopItem = createShopItem(itemKey, itemSection);
                    int slot = itemSection.getInt("slot", 0);
                    // A missing slot key defaults to 0, and out-of-range slots are skipped
                    // silently; with 45 slots, slot 45 is dropped.
                    if (slot >= 0 && slot < size) {
                        shop.setItem(slot, shopItem);
                    }
                }
            }
        }

        player.openInventory(shop);
    }
    
    private ItemStack createFillItem() {
        String materialName = guiConfig.getString("fill_item.material", "GRAY_STAINED_GLASS_PANE");
        Material material = parseMaterial(materialName, Material.GRAY_STAINED_GLASS_PANE, "fill_item");
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            // The default name is a single space, which shows an empty name when the filler is
            // hovered.
            String displayName = guiConfig.getString("fill_item.name", " ");
            Component displayNameComponent = MiniMessage.miniMessage().deserialize(displayName);
            meta.displayName(displayNameComponent);
            
            // getStringList returns an empty list when fill_item.lore is absent, so the filler
            // then gets empty lore.
            List<String> loreStrings = guiConfig.getStringList("fill_item.lore");
            List<Component> loreComponents = new ArrayList<>();
            for (String loreString : loreStrings) {
                loreComponents.add(MiniMessage.miniMessage().deserialize(loreString));
            }
            meta.lore(loreComponents);
            
            // Hides the attribute tooltip so that panes or other materials used as filler show
            // only the configured text.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        
        return item;
    }

    /**
     * Build a shop stack from YAML only. Rate placeholders such as {@code {weak_rate}} come from
     * {@code lockpicking.success_rates}.
     */
    private ItemStack buildYamlShopItem(ConfigurationSection itemSection) {
        // Falls back to GOLD_NUGGET both when the key is missing and, through parseMaterial, when
        // the name is unknown.
        String materialName = itemSection.getString("material", "GOLD_NUGGET");
        Material material = parseMaterial(materialName, Material.GOLD_NUGGET, "shop display item");
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            String displayName = itemSection.getString("name", "Unknown Item");
            Component displayNameComponent = MiniMessage.miniMessage().deserialize(displayName);
            meta.displayName(displayNameComponent);

            List<String> loreStrings = itemSection.getStringList("lore");
            List<Component> loreComponents = new ArrayList<>();
            for (String loreString : loreStrings) {
                // The raw MiniMessage name is passed, so the Lockpick or Reinforcement check in
                // replaceSuccessRateInLore sees the markup as well as the text.
                String updatedLore = replaceSuccessRateInLore(loreString, displayName);
                loreComponents.add(MiniMessage.miniMessage().deserialize(updatedLore));
            }
            meta.lore(loreComponents);

            // Custom model data is applied only when the value is an integer; other types are
            // ignored.
            if (itemSection.contains("model") && itemSection.isInt("model")) {
                meta.setCustomModelData(itemSection.getInt("model"));
            }

            boolean shouldGlow = itemSection.getBoolean("glowing", false);
            if (shouldGlow) {
                // Glow is made with a level-1 DURABILITY enchant that bypasses level restrictions,
                // and HIDE_ENCHANTS keeps it out of the tooltip.
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    private ItemStack createShopItem(String shopItemKey, ConfigurationSection itemSection) {
        // Display stack for the GUI; createInventoryItem is the counterpart that builds what the
        // player actually receives.
        return mergeShopStack(shopItemKey, buildYamlShopItem(itemSection));
    }

    private ItemStack applyTemplatePresentation(ItemStack template, ItemMeta yamlMeta) {
        // Works on a clone, so the template passed in is never changed; if either meta is null,
        // the copy is returned without YAML presentation.
        ItemStack out = template.clone();
        ItemMeta tm = out.getItemMeta();
        if (tm == null || yamlMeta == null) {
            return out;
        }
        tm.displayName(yamlMeta.displayName());
        tm.lore(yamlMeta.lore());
        // Replace template enchants with the GUI's ones (glowing: true / unglow)
        for (Enchantment e : new HashSet<>(tm.getEnchants().keySet())) {
            tm.removeEnchant(e);
        }
        for (Map.Entry<Enchantment, Integer> e : yamlMeta.getEnchants().entrySet()) {
            tm.addEnchant(e.getKey(), e.getValue(), true);
        }
        // HIDE_ENCHANTS follows the YAML stack, so a template's hidden flag is cleared when the
        // entry does not glow; all other flags stay as the template has them.
        if (yamlMeta.hasItemFlag(ItemFlag.HIDE_ENCHANTS)) {
            tm.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        } else {
            tm.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        out.setItemMeta(tm);
        return out;
    }
    
    private String replaceSuccessRateInLore(String loreString, String displayName) {
        // Replacement happens only when the raw display name contains "Lockpick" or
        // "Reinforcement" (case-sensitive) and the line contains "{"; every other line is returned
        // unchanged.
        if ((!displayName.contains("Lockpick") && !displayName.contains("Reinforcement")) || !loreString.contains("{")) {
            return loreString;
        }

        String updatedLore = loreString;

        if (updatedLore.contains("{weak_rate}")) {
            // Each tier placeholder is read from lockpicking.success_rates with its own default;
            // for example, weak defaults to 0.005, which formatSuccessRate shows as "0.5%".
            double successRate = plugin.getConfig().getDouble("lockpicking.success_rates.weak", 0.005);
            String formattedRate = formatSuccessRate(successRate);
            // String.replace replaces every occurrence of the placeholder in the line, not just
            // the first.
            updatedLore = updatedLore.replace("{weak_rate}", formattedRate);
        }
        if (updatedLore.contains("{medium_rate}")) {
            double successRate = plugin.getConfig().getDouble("lockpicking.success_rates.medium", 0.05);
            String formattedRate = formatSuccessRate(successRate);
            updatedLore = updatedLore.replace("{medium_rate}", formattedRate);
        }
        if (updatedLore.contains("{advanced_rate}")) {
            double successRate = plugin.getConfig().getDouble("lockpicking.success_rates.advanced", 0.1);
            String formattedRate = formatSuccessRate(successRate);
            updatedLore = updatedLore.replace("{advanced_rate}", formattedRate);
        }
        if (updatedLore.contains("{professional_rate}")) {
            double successRate = plugin.getConfig().getDouble("lockpicking.success_rates.professional", 0.3);
            String formattedRate = formatSuccessRate(successRate);
            updatedLore = updatedLore.replace("{professional_rate}", formattedRate);
        }
        if (updatedLore.contains("{mythical_rate}")) {
            double successRate = plugin.getConfig().getDouble("lockpicking.success_rates.mythical", 1.0);
            String formattedRate = formatSuccessRate(successRate);
            updatedLore = updatedLore.replace("{mythical_rate}", formattedRate);
        }

        // Handle reinforcement rate
        if (updatedLore.contains("{reinforcement_rate}")) {
            // Formatted the same way as the success rates, so the default 0.05 shows as "5%".
            double resistanceIncrease = plugin.getConfig().getDouble("reinforcement.resistance_increase", 0.05);
            String formattedRate = formatSuccessRate(resistanceIncrease);
            updatedLore = updatedLore.replace("{reinforcement_rate}", formattedRate);
        }

        return updatedLore;
    }
    
    private String formatSuccessRate(double successRate) {
        // The fraction is scaled to a percentage: 1.0 gives 100, which equals its int cast and
        // prints "100%", while 0.005 gives 0.5 and prints "0.5%".
        double percentage = successRate * 100;
        if (percentage == (int) percentage) {
            // If it's a whole number, show without decimal
            return ((int) percentage) + "%";
        } else {
            // If it has decimals, show with one decimal place
            return String.format("%.1f%%", percentage);
        }
    }

    /**
     * Inventory copy of a shop item. Uses the {@code item} subsection if present; otherwise the shop
     * entry itself without "Cost:" and blank lore lines.
     */
    private ItemStack buildYamlInventoryItem(ConfigurationSection itemSection) {
        ConfigurationSection itemConfig = itemSection.getConfigurationSection("item");

        // An item subsection overrides the shop entry field by field; material, name, model and
        // glowing each fall back to the entry's own value when missing.
        if (itemConfig != null) {
            String materialName = itemConfig.getString("material", itemSection.getString("material", "GOLD_NUGGET"));
            Material material = parseMaterial(materialName, Material.GOLD_NUGGET, "shop purchased item (item subsection)");
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();

            if (meta != null) {
                String displayName = itemConfig.getString("name", itemSection.getString("name", "Unknown Item"));
                Component displayNameComponent = MiniMessage.miniMessage().deserialize(displayName);
                meta.displayName(displayNameComponent);

                // Lore has no fallback: without a lore list in the item subsection, the purchased
                // item gets empty lore rather than the shop lore.
                List<String> loreStrings = itemConfig.getStringList("lore");
                List<Component> loreComponents = new ArrayList<>();
                for (String loreString : loreStrings) {
                    // The placeholder check uses the resolved name, which may come from the item
                    // subsection or from the shop entry.
                    String updatedLore = replaceSuccessRateInLore(loreString, displayName);
                    loreComponents.add(MiniMessage.miniMessage().deserialize(updatedLore));
                }
                meta.lore(loreComponents);

                if (itemConfig.contains("model") && itemConfig.isInt("model")) {
                    meta.setCustomModelData(itemConfig.getInt("model"));
                } else if (itemSection.contains("model") && itemSection.isInt("model")) {
                    meta.setCustomModelData(itemSection.getInt("model"));
                }

                // The nested default means the subsection's glowing wins, then the entry's
                // glowing, and otherwise there is no glow.
                boolean shouldGlow = itemConfig.getBoolean("glowing", itemSection.getBoolean("glowing", false));
                if (shouldGlow) {
                    meta.addEnchant(Enchantment.DURABILITY, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }

                item.setItemMeta(meta);
            }

            return item;
        }

        String materialName = itemSection.getString("material", "GOLD_NUGGET");
        Material material = parseMaterial(materialName, Material.GOLD_NUGGET, "shop purchased item");
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            String displayName = itemSection.getString("name", "Unknown Item");
            Component displayNameComponent = MiniMessage.miniMessage().deserialize(displayName);
            meta.displayName(displayNameComponent);

            List<String> loreStrings = itemSection.getStringList("lore");
            List<Component> loreComponents = new ArrayList<>();

            for (String loreString : loreStrings) {
                // Filtering checks the raw markup, so any line containing "Cost:" is dropped, and
                // so is a line that is empty after trimming.
                if (!loreString.contains("Cost:") && !loreString.trim().isEmpty()) {
                    String updatedLore = replaceSuccessRateInLore(loreString, displayName);
                    loreComponents.add(MiniMessage.miniMessage().deserialize(updatedLore));
                }
            }

            // Removes trailing lines that render as blank, such as a line holding only "<gray>"
            // tags, which the raw-string filter above lets through.
            while (!loreComponents.isEmpty() &&
                    PlainTextComponentSerializer.plainText().serialize(loreComponents.get(loreComponents.size() - 1)).trim().isEmpty()) {
                loreComponents.remove(loreComponents.size() - 1);
            }

            meta.lore(loreComponents);

            if (itemSection.contains("model") && itemSection.isInt("model")) {
                meta.setCustomModelData(itemSection.getInt("model"));
            }

            boolean shouldGlow = itemSection.getBoolean("glowing", false);
            if (shouldGlow) {
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    private ItemStack createInventoryItem(String shopItemKey, ConfigurationSection itemSection) {
        // Builds the stack actually given to buyers; it goes through the same template merge and
        // tagging as the display stack.
        return mergeShopStack(shopItemKey, buildYamlInventoryItem(itemSection));
    }

    /**
     * Name, lore and enchants from YAML, everything else (e.g. PDC) from the template if one exists.
     */
    private ItemStack mergeShopStack(String shopItemKey, ItemStack yamlItem) {
        ItemTemplateManager templates = plugin.getItemTemplateManager();
        // The template path is used only when the manager exists, has a template for this exact
        // key, returns a clone, and the YAML stack has meta; otherwise the YAML stack itself is
        // tagged and returned.
        if (templates != null && templates.hasTemplate(shopItemKey)) {
            ItemStack shell = templates.getTemplateClone(shopItemKey);
            if (shell != null && yamlItem.getItemMeta() != null) {
                ItemStack result = applyTemplatePresentation(shell, yamlItem.getItemMeta());
                // Tagging runs after the merge, so a template that already carries a role keeps
                // it, because each stamp method skips stacks that are already tagged.
                stampShopItemTagsIfNeeded(shopItemKey, result);
                return result;
            }
        }
        stampShopItemTagsIfNeeded(shopItemKey, yamlItem);
        return yamlItem;
    }

    /**
     * Stamps PDC roles derived from the shop item key onto stacks that are not already tagged.
     */
    private void stampShopItemTagsIfNeeded(String shopItemKey, ItemStack stack) {
        // Each stamp method checks the key itself, so at most one applies: "lock_tool",
        // "lock_reinforcement", or a key ending in "_lockpick".
        stampLockToolRoleIfNeeded(shopItemKey, stack);
        stampLockpickIfNeeded(shopItemKey, stack);
        stampReinforcementIfNeeded(shopItemKey, stack);
    }

    private void stampLockToolRoleIfNeeded(String shopItemKey, ItemStack stack) {
        if (!"lock_tool".equals(shopItemKey) || stack == null) {
            return;
        }
        ItemTemplateManager tm = plugin.getItemTemplateManager();
        if (tm == null || tm.isTaggedLockTool(stack)) {
            return;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(tm.getKeyRole(), PersistentDataType.STRING, ItemTemplateManager.ROLE_LOCK_TOOL);
        // The tier entry is removed because a lock tool carries a role only; this clears any tier
        // inherited from a template.
        meta.getPersistentDataContainer().remove(tm.getKeyTier());
        stack.setItemMeta(meta);
    }

    private void stampLockpickIfNeeded(String shopItemKey, ItemStack stack) {
        if (stack == null || shopItemKey == null || !shopItemKey.endsWith("_lockpick")) {
            return;
        }
        ItemTemplateManager tm = plugin.getItemTemplateManager();
        if (tm == null || tm.isTaggedLockpick(stack)) {
            return;
        }
        // A null tier means the key is not recognized as a lockpick tier, and the stack is then
        // left untagged.
        String tier = ItemTemplateManager.lockpickTierFromShopKey(shopItemKey);
        if (tier == null) {
            return;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(tm.getKeyRole(), PersistentDataType.STRING, ItemTemplateManager.ROLE_LOCKPICK);
        // The role and the tier are written in the same meta update, so a tagged lockpick always
        // carries both.
        meta.getPersistentDataContainer().set(tm.getKeyTier(), PersistentDataType.STRING, tier);
        stack.setItemMeta(meta);
    }

    private void stampReinforcementIfNeeded(String shopItemKey, ItemStack stack) {
        if (!"lock_reinforcement".equals(shopItemKey) || stack == null) {
            return;
        }
        ItemTemplateManager tm = plugin.getItemTemplateManager();
        if (tm == null || tm.isTaggedReinforcement(stack)) {
            return;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(tm.getKeyRole(), PersistentDataType.STRING, ItemTemplateManager.ROLE_REINFORCEMENT);
        // Like the lock tool, a reinforcement carries a role but no tier.
        meta.getPersistentDataContainer().remove(tm.getKeyTier());
        stack.setItemMeta(meta);
    }
    
    /** Fresh inventory copy of the given shop item, or null if it is not configured. */
    public ItemStack createPurchaseItem(String shopItemKey) {
        // Returns null when either the shop_items section or this key's section is missing;
        // otherwise it builds a new stack on each call.
        ConfigurationSection itemsSection = guiConfig.getConfigurationSection("shop_items");
        if (itemsSection == null) {
            return null;
        }
        ConfigurationSection itemSection = itemsSection.getConfigurationSection(shopItemKey);
        if (itemSection == null) {
            return null;
        }
        return createInventoryItem(shopItemKey, itemSection);
    }
    
    public boolean handleShopClick(Player player, int slot, ItemStack clickedItem) {
        // Clicks on empty slots return false right away, before any config lookup.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return false;
        }
        
        ConfigurationSection itemsSection = guiConfig.getConfigurationSection("shop_items");
        if (itemsSection != null) {
            for (String itemKey : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(itemKey);
                // getInt("slot") defaults to 0, so an entry without a slot matches clicks on slot
                // 0; the first matching key in config order handles the click.
                if (itemSection != null && itemSection.getInt("slot") == slot) {
                    return processPurchase(player, itemKey, itemSection);
                }
            }
        }
        
        return false;
    }
    
    private boolean processPurchase(Player player, String shopItemKey, ConfigurationSection itemSection) {
        // Missing, zero or negative costs make the entry unpurchasable.
        double cost = itemSection.getDouble("cost", 0);
        String itemName = itemSection.getString("name", "Unknown Item");
        
        if (cost <= 0) {
            player.sendMessage(plugin.getMessageManager().getMessage("shop.item_cannot_purchase"));
            return false;
        }
        
        // The balance check happens before the inventory check, so a broke player with a full
        // inventory is told about money first.
        if (!plugin.getEconomy().has(player, cost)) {
            String notEnoughMoneyMsg = plugin.getMessageManager().getRawMessage("shop.not_enough_money", "<red>You don't have enough money to purchase this item!");
            player.sendMessage(miniMessage.deserialize(notEnoughMoneyMsg));
            String requiredMoneyMsg = plugin.getMessageManager().getRawMessage("shop.required_money", "<red>Required: <yellow>{cost}");
            // The cost is printed with two decimals after the currency symbol; a cost of 12.5
            // shows as the symbol followed by "12.50".
            requiredMoneyMsg = requiredMoneyMsg.replace("{cost}", plugin.getCurrencySymbol() + String.format("%.2f", cost));
            player.sendMessage(miniMessage.deserialize(requiredMoneyMsg));
            return false;
        }
        
        // Requires a fully empty slot before charging; firstEmpty ignores partly filled stacks
        // that could still take the item.
        if (player.getInventory().firstEmpty() == -1) {
            player.sendMessage(plugin.getMessageManager().getMessage("shop.inventory_full"));
            return false;
        }
        
        // Withdrawal happens only after all checks pass, and it can still fail; on failure no item
        // is given.
        EconomyResponse withdrawResponse = plugin.getEconomy().withdrawPlayer(player, cost);
        if (withdrawResponse.transactionSuccess()) {
            // Built again from config at purchase time, so the buyer gets the inventory variant
            // from the item subsection or the filtered lore, not the displayed stack.
            ItemStack purchasedItem = createInventoryItem(shopItemKey, itemSection);
            player.getInventory().addItem(purchasedItem);
            
            String purchaseSuccessMsg = plugin.getMessageManager().getRawMessage("shop.purchase_success", "<green>Successfully purchased {item} for <yellow>{cost}");
            // The raw YAML name, markup included, is put into the message before it is parsed, so
            // tags in the name render inside the success message.
            purchaseSuccessMsg = purchaseSuccessMsg.replace("{item}", itemName);
            purchaseSuccessMsg = purchaseSuccessMsg.replace("{cost}", plugin.getCurrencySymbol() + String.format("%.2f", cost));
            player.sendMessage(miniMessage.deserialize(purchaseSuccessMsg));
            player.sendMessage(plugin.getMessageManager().getMessage("shop.item_added_inventory"));
            
            // Closing the GUI is opt-in through general.close_gui_after_purchase and defaults to
            // staying open.
            if (plugin.getConfig() != null && plugin.getConfig().getBoolean("general.close_gui_after_purchase", false)) {
                player.closeInventory();
            }
            
            return true;
        } else {
            player.sendMessage(plugin.getMessageManager().getMessage("shop.transaction_failed"));
            return false;
        }
    }
    
    public void saveGuiConfig() {
        try {
            // Writes the in-memory config back to gui.yml; an IOException is logged at SEVERE and
            // not thrown, so callers cannot tell that the save failed.
            guiConfig.save(guiConfigFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save gui.yml", e);
        }
    }
}
