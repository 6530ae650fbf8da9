// Stand-in for the Bukkit API: only the members this plug-in calls.
package org.bukkit;

/**
 * Only the materials listed exist in this stub, so getMaterial gives null for any other id or name
 * Bukkit knows.
 */
public enum Material {
    AIR(0, 0), STATIONARY_WATER(9, 64), CHEST(54, 64), DIAMOND(264, 64), IRON_INGOT(265, 64), DIAMOND_HELMET(310, 1),
    REDSTONE(331, 64), PAPER(339, 64), WATCH(347, 64), GLOWSTONE_DUST(348, 64), INK_SACK(351, 64), SUGAR(353, 64), GHAST_TEAR(370, 64), POTION(373, 1),
    BLAZE_POWDER(377, 64), BOOK_AND_QUILL(386, 1), ITEM_FRAME(389, 64), SKULL_ITEM(397, 64), NETHER_STAR(399, 64),
    NAME_TAG(421, 64);

    private final int id;
    private final int maxStackSize;

    Material(int id, int maxStackSize) {
        this.id = id;
        this.maxStackSize = maxStackSize;
    }

    public int getId() {
        return id;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public static Material getMaterial(int id) {
        for (Material material : values()) {
            if (material.id == id) return material;
        }
        return null;
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
