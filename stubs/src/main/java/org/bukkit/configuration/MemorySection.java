// Stand-in for the Bukkit API: only the members this plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values by key in insertion order; a dotted path walks through nested sections, and set creates
 * the sections it walks through.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (String key : ((MemorySection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    public boolean contains(String path) {
        return get(path, null) != null;
    }

    /**
     * No defaults section stands behind the values, unlike Bukkit, so every getter falls back only
     * to its own default. The separator is always '.', and an empty path is looked up as an
     * ordinary key where Bukkit gives this section.
     */
    private Object get(String path, Object def) {
        MemorySection section = this;
        int i1 = -1;
        int i2;
        while ((i2 = path.indexOf('.', i1 + 1)) != -1) {
            Object next = section.map.get(path.substring(i1 + 1, i2));
            if (!(next instanceof MemorySection)) return def;
            section = (MemorySection) next;
            i1 = i2;
        }
        Object value = section.map.get(path.substring(i1 + 1));
        return value == null ? def : value;
    }

    /**
     * An empty path is stored as an ordinary key here, where Bukkit throws
     * IllegalArgumentException.
     */
    public void set(String path, Object value) {
        MemorySection section = this;
        int i1 = -1;
        int i2;
        while ((i2 = path.indexOf('.', i1 + 1)) != -1) {
            String node = path.substring(i1 + 1, i2);
            Object next = section.map.get(node);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection();
                section.map.put(node, next);
            }
            section = (MemorySection) next;
            i1 = i2;
        }
        String key = path.substring(i1 + 1);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    /**
     * Loads parsed YAML: nested maps become sections.
     */
    protected void setAll(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map) {
                MemorySection section = new MemorySection();
                section.setAll((Map<?, ?>) entry.getValue());
                set(key, section);
            } else {
                set(key, entry.getValue());
            }
        }
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof MemorySection ? ((MemorySection) value).toMap() : value);
        }
        return result;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(String path) {
        Object value = get(path, null);
        return value instanceof Boolean && (Boolean) value;
    }

    public double getDouble(String path) {
        Object value = get(path, null);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public long getLong(String path) {
        Object value = get(path, null);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /**
     * Strings, numbers, booleans and characters of the list at path, as strings; empty when there
     * is no list.
     */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        Object list = get(path, null);
        if (!(list instanceof List)) return result;
        for (Object object : (List<?>) list) {
            // Any Number passes, BigInteger and BigDecimal included, where Bukkit keeps only the
            // primitive wrapper types.
            if (object instanceof String || object instanceof Number || object instanceof Boolean
                    || object instanceof Character) {
                result.add(String.valueOf(object));
            }
        }
        return result;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }
}
