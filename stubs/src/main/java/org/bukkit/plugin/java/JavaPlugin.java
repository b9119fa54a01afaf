// Stand-in for the Paper API (org.bukkit.plugin.java.JavaPlugin): the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Base class for a plug-in's main class: the server calls init, then setEnabled, and the remaining
 * methods serve the state that init stored.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called by the stand-in server right after it created the main class, before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.classLoader = classLoader;
        this.logger = new Logger(description.getName(), null) {
        };
        this.logger.setParent(server.getLogger());
    }

    /** Called by the stand-in server: enabling runs onEnable, disabling runs onDisable. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) {
            return;
        }
        enabled = enable;
        if (enable) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    /**
     * In this stub only the exact name given is looked up, whereas Paper also lowercases it and
     * tries the plug-in-prefixed form before checking the owner.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * In this stub only the file on disk is loaded, whereas Paper also sets the jar's config.yml
     * as defaults for keys the file lacks.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** The resource from this plug-in's own jar (or classpath), or null when there is none. */
    public InputStream getResource(String filename) {
        String path = filename.replace('\\', '/');
        URL url = classLoader instanceof URLClassLoader jarLoader ? jarLoader.findResource(path) : classLoader.getResource(path);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("Resource path must not be empty");
        }
        String path = resourcePath.replace('\\', '/');
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No resource '" + path + "' in " + description.getName());
            }
            if (target.exists() && !replace) {
                logger.warning("Not saving " + path + ": " + target + " exists already.");
                return;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + path + " to " + target, e);
        }
    }
}
