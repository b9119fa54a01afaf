// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration): a configuration read from and
// written to YAML (block style) with SnakeYAML. ItemStacks are written as plain maps (ItemStack.serialize).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    @Override
    public String saveToString() {
        Map<String, Object> values = toPlainMap();
        if (values.isEmpty()) {
            return "";
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        options.setAllowUnicode(true);
        return new Yaml(options).dump(values);
    }

    /** Replaces the contents with the YAML text (a mapping at the top level). */
    public void loadFromString(String contents) {
        for (String key : getKeys(false)) {
            set(key, null);
        }
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        if (root instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getValue() != null) {
                    set(String.valueOf(e.getKey()), e.getValue());
                }
            }
        } else if (root != null) {
            throw new IllegalArgumentException("The top level of the YAML is not a mapping");
        }
    }

    /** The configuration in {@code file}; empty when the file does not exist or cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        return config;
    }

    /** The configuration read from {@code reader}; empty when it cannot be read. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            config.loadFromString(sb.toString());
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from a reader", e);
        }
        return config;
    }
}
