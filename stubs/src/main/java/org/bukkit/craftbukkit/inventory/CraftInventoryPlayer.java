// Stand-in for CraftBukkit: only the members this plug-in calls, through the Bukkit API.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * The 36 storage slots (0 to 8 are the hotbar) with the four armour slots kept apart, as Bukkit's
 * PlayerInventory shows them.
 */
public class CraftInventoryPlayer extends CraftInventory implements PlayerInventory {

    private final ItemStack[] armor = new ItemStack[4];
    private int heldItemSlot;

    public CraftInventoryPlayer(HumanEntity owner) {
        super(owner, 36, "container.inventory");
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    private void setArmor(int index, ItemStack item) {
        armor[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public ItemStack getHelmet() {
        return armor[3];
    }

    @Override
    public ItemStack getChestplate() {
        return armor[2];
    }

    @Override
    public ItemStack getLeggings() {
        return armor[1];
    }

    @Override
    public ItemStack getBoots() {
        return armor[0];
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setArmor(3, helmet);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setArmor(2, chestplate);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setArmor(1, leggings);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setArmor(0, boots);
    }

    /**
     * Never null: an empty hand gives a stack of air, as in CraftBukkit.
     */
    @Override
    public ItemStack getItemInHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItemInHand(ItemStack stack) {
        setItem(heldItemSlot, stack);
    }

    @Override
    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        this.heldItemSlot = slot;
    }

}
