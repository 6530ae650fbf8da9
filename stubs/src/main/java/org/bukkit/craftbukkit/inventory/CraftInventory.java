// Stand-in for CraftBukkit: only the members this plug-in calls, through the Bukkit API.
package org.bukkit.craftbukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots keep a copy of what is put in them; getItem hands out the stored stack itself, so changes to
 * it show in the inventory, as CraftBukkit's mirrors do. An empty slot holds null.
 */
public class CraftInventory implements Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public CraftInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) return i;
        }
        return -1;
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            ItemStack stack = items[i];
            if (stack != null && stack.getAmount() < stack.getMaxStackSize() && stack.isSimilar(item)) return i;
        }
        return -1;
    }

    /**
     * Fills partial stacks of similar items first, then empty slots. The amounts of the given stacks
     * are changed as in Bukkit; what does not fit is returned under the argument's index.
     */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            while (true) {
                int partial = firstPartial(item);
                if (partial == -1) {
                    int free = firstEmpty();
                    if (free == -1) {
                        leftover.put(i, item);
                        break;
                    }
                    int max = item.getMaxStackSize();
                    if (item.getAmount() > max) {
                        ItemStack stack = item.clone();
                        stack.setAmount(max);
                        setItem(free, stack);
                        item.setAmount(item.getAmount() - max);
                    } else {
                        setItem(free, item);
                        break;
                    }
                } else {
                    ItemStack partialItem = items[partial];
                    int total = item.getAmount() + partialItem.getAmount();
                    int max = partialItem.getMaxStackSize();
                    if (total <= max) {
                        partialItem.setAmount(total);
                        break;
                    }
                    partialItem.setAmount(max);
                    item.setAmount(total - max);
                }
            }
        }
        return leftover;
    }

    @Override
    public void clear() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
    }
}
