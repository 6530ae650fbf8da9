// Stand-in for the Bukkit API: only the members this plug-in calls.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

/**
 * Only DURABILITY is registered, so getById gives null for every other id.
 */
public final class Enchantment {

    private static final Map<Integer, Enchantment> BY_ID = new HashMap<>();

    public static final Enchantment DURABILITY = new Enchantment(34, 3);

    private final int id;
    private final int maxLevel;

    private Enchantment(int id, int maxLevel) {
        this.id = id;
        this.maxLevel = maxLevel;
        BY_ID.put(id, this);
    }

    public int getId() {
        return id;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public static Enchantment getById(int id) {
        return BY_ID.get(id);
    }
}
