// Stand-in for the Paper API (org.bukkit.NamespacedKey): a "namespace:key" identifier, the namespace being
// a plug-in's name in lower case (or "minecraft").
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Only null or empty parts are rejected here; Paper also throws for characters outside its
        // allowed key characters.
        if (namespace == null || namespace.isEmpty() || key == null || key.isEmpty()) {
            throw new IllegalArgumentException("namespace and key must not be empty");
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "namespace:key" (or "key", meaning minecraft:key); null when malformed. */
    public static NamespacedKey fromString(String string) {
        // A null or empty string gives null here, whereas Paper's fromString throws
        // IllegalArgumentException.
        if (string == null || string.isEmpty()) {
            return null;
        }
        int colon = string.indexOf(':');
        if (colon < 0) {
            return minecraft(string);
        }
        String ns = string.substring(0, colon);
        String k = string.substring(colon + 1);
        if (k.isEmpty() || k.indexOf(':') >= 0) {
            return null;
        }
        return new NamespacedKey(ns.isEmpty() ? MINECRAFT : ns, k);
    }

    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
