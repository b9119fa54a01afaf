// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataContainer): typed custom values keyed by
// NamespacedKey, carried by an item's meta.
package org.bukkit.persistence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        values.put(key, type.getComplexType().cast(value));
    }

    /** The value under {@code key}; null when absent. Throws when the stored value is of another type. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) {
            return null;
        }
        if (!type.getComplexType().isInstance(v)) {
            throw new IllegalArgumentException("The value under " + key + " is not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(v);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public Set<NamespacedKey> getKeys() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(values.keySet()));
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}
