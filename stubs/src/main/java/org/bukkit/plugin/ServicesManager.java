// Stand-in for the Paper API (org.bukkit.plugin.ServicesManager): services plug-ins provide to each other.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The provider with the highest priority, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
