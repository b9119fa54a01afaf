/*
 * Keeps two YAML sources for chat messages: the server's editable messages.yml in the plug-in
 * folder, copied there from the jar when it is absent, and the copy shipped inside the jar.
 * Lookups try the editable file first and fall back to the shipped one, then MiniMessage turns the
 * text into an Adventure component. reload rereads both files, and the constructor calls it, so
 * the manager is usable at once.
 */
package com.talrorix.chestlock;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads messages.yml from the data folder and turns its MiniMessage strings into components
 */
public class MessageManager {
    private final TalrorixPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final File file;
    private FileConfiguration messages;
    private FileConfiguration bundled;

    public MessageManager(TalrorixPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "messages.yml");
        reload();
    }

    public void reload() {
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
        // Cleared first so that a missing or unreadable jar resource leaves no stale fallback from
        // an earlier reload.
        bundled = null;
        InputStream in = plugin.getResource("messages.yml");
        if (in != null) {
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                bundled = YamlConfiguration.loadConfiguration(reader);
            } catch (Exception e) {
                plugin.getLogger().warning("Could not read the bundled messages.yml: " + e.getMessage());
            }
        }
    }

    public Component getMessage(String key) {
        return miniMessage.deserialize(getRawMessage(key));
    }

    /** The message from messages.yml, else the shipped one, else a note naming the missing key. */
    public String getRawMessage(String key) {
        String message = messages.getString(key);
        if (message == null && bundled != null) {
            message = bundled.getString(key);
        }
        return message != null ? message : "<red>Missing message: " + key;
    }

    /**
     * Unlike the one-argument form, this skips the shipped file and goes straight to the caller's
     * default.
     */
    public String getRawMessage(String key, String defaultMessage) {
        String message = messages.getString(key);
        return message != null ? message : defaultMessage;
    }
}
