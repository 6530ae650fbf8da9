// Stand-in for CraftBukkit (v1_8_R3): only the members this plug-in calls.
package org.bukkit.craftbukkit.v1_8_R3.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {

    private CraftItemStack() {
    }

    /**
     * Null for no item or air, as in CraftBukkit.
     */
    public static net.minecraft.server.v1_8_R3.ItemStack asNMSCopy(ItemStack original) {
        if (original == null || original.getType() == Material.AIR) return null;
        return new net.minecraft.server.v1_8_R3.ItemStack(original.getType().getId(), original.getAmount(),
                original.getDurability());
    }
}
