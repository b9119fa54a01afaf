// Stand-in for the Paper API (org.bukkit.configuration.ConfigurationSection): a tree of values addressed by
// '.'-separated paths; nested maps are sections, keys keep their insertion (file) order. Getters with a
// default return it for absent paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();

    protected ConfigurationSection() {
    }

    /**
     * The deep flag is ignored, so only this section's own keys come back; Paper returns every
     * nested path when deep is true.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    /** The value at {@code path}, or null when absent. */
    public Object get(String path) {
        return lookup(path);
    }

    public Object get(String path, Object def) {
        Object v = lookup(path);
        return v != null ? v : def;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isInt(String path) {
        Object v = get(path);
        return v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    public String getString(String path) {
        return string(get(path), null);
    }

    public String getString(String path, String def) {
        return string(get(path, null), def);
    }

    public int getInt(String path) {
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    public int getInt(String path, int def) {
        return get(path, null) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        Number n = number(get(path, null));
        return n == null ? def : n.doubleValue();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean b ? b : def;
    }

    /** The scalar elements of the list at {@code path} as strings; an empty list when there is no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    /**
     * Paper's getItemStack returns only a stored ItemStack; this stub also builds one from a map
     * or section through ItemStack.deserialize and gives null if that fails.
     */
    public ItemStack getItemStack(String path) {
        return itemStack(get(path), null);
    }

    /**
     * Sets (null removes) the value at {@code path}, creating the sections on the way. A Map becomes a section;
     * an ItemStack is kept as is and saved as its plain map.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = map.get(head) instanceof ConfigurationSection s ? s : null;
            if (child == null) {
                if (value == null) {
                    return;
                }
                child = new ConfigurationSection();
                map.put(head, child);
            }
            child.set(path.substring(dot + 1), value);
            return;
        }
        if (value instanceof ConfigurationSection s) {
            value = s.toPlainMap();
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection child = new ConfigurationSection();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                child.set(String.valueOf(e.getKey()), e.getValue());
            }
            map.put(path, child);
        } else {
            map.put(path, value);
        }
    }

    /** This section as nested plain maps, lists and scalars (ItemStacks serialized), in key order. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), plain(e.getValue()));
        }
        return out;
    }

    private Object lookup(String path) {
        if (path == null) {
            return null;
        }
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            if (!(section.map.get(path.substring(start, dot)) instanceof ConfigurationSection next)) {
                return null;
            }
            section = next;
            start = dot + 1;
        }
        return section.map.get(path.substring(start));
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection s) {
            return s.toPlainMap();
        }
        if (value instanceof ItemStack stack) {
            return stack.serialize();
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object o : list) {
                out.add(plain(o));
            }
            return out;
        }
        return value;
    }

    /**
     * A value that is a section yields the default here, whereas Paper's getString returns the
     * value's toString for any non-null value.
     */
    private static String string(Object v, String def) {
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    private static Number number(Object v) {
        return v instanceof Number n ? n : null;
    }

    private static ItemStack itemStack(Object v, ItemStack def) {
        try {
            if (v instanceof ItemStack stack) {
                return stack;
            }
            if (v instanceof ConfigurationSection s) {
                return ItemStack.deserialize(s.toPlainMap());
            }
            if (v instanceof Map<?, ?> m) {
                return ItemStack.deserialize(m);
            }
        } catch (IllegalArgumentException ignored) {
            // not an item
        }
        return def;
    }
}
