// Stand-in for the Paper API (org.bukkit.plugin.ServicesManager): services plug-ins provide to each other.
package org.bukkit.plugin;

public interface ServicesManager {
    /** The provider with the highest priority, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
