// Stand-in for the Paper API (org.bukkit.plugin.PluginDescriptionFile): name, version and main class from plugin.yml.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
