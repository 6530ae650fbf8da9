// Stand-in for CraftBukkit (v1_7_R4): only the members this plug-in calls.
package org.bukkit.craftbukkit.v1_7_R4.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {

    private CraftItemStack() {
    }

    /**
     * Null for no item or air, as in CraftBukkit.
     */
    public static net.minecraft.server.v1_7_R4.ItemStack asNMSCopy(ItemStack original) {
        if (original == null || original.getType() == Material.AIR) return null;
        return new net.minecraft.server.v1_7_R4.ItemStack(original.getType().getId(), original.getAmount(),
                original.getDurability());
    }
}
