// Stand-in for the Paper API (org.bukkit.plugin.RegisteredServiceProvider): one registered provider of a service.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(T provider, ServicePriority priority) {
        this.provider = provider;
        this.priority = priority;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }
}
