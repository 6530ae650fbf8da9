// Stand-in for CraftBukkit: only the members this plug-in calls, through the Bukkit API.
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class CraftMetaItem implements ItemMeta, Cloneable {

    private String displayName;
    private List<String> lore;
    private LinkedHashMap<Enchantment, Integer> enchantments = new LinkedHashMap<>();
    private boolean unbreakable;

    /**
     * The meta a stack of this type starts with: none for air, skull meta for skulls.
     */
    public static CraftMetaItem forType(Material type) {
        if (type == null || type == Material.AIR) return null;
        return type == Material.SKULL_ITEM ? new CraftMetaSkull() : new CraftMetaItem();
    }

    public boolean isEmpty() {
        return !(hasDisplayName() || hasLore() || !enchantments.isEmpty() || unbreakable);
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    /**
     * Gives a modifiable copy, where CraftBukkit gives an unmodifiable map; changes to it never
     * reach the meta either way.
     */
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchantments);
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // Checks only the maximum level; CraftBukkit also refuses a level below the enchantment's
        // start level unless restrictions are ignored.
        if (!ignoreLevelRestriction && level > ench.getMaxLevel()) return false;
        Integer old = enchantments.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public Spigot spigot() {
        return unbreakable -> CraftMetaItem.this.unbreakable = unbreakable;
    }

    @Override
    public CraftMetaItem clone() {
        try {
            CraftMetaItem clone = (CraftMetaItem) super.clone();
            clone.lore = getLore();
            clone.enchantments = new LinkedHashMap<>(enchantments);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        CraftMetaItem other = (CraftMetaItem) o;
        return Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && enchantments.equals(other.enchantments) && unbreakable == other.unbreakable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchantments, unbreakable);
    }
}
