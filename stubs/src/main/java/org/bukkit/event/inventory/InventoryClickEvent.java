// Stand-in for the Bukkit API: only the members this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots count through the open inventory first and then on into the clicker's own inventory;
 * the slot is the index inside the inventory that was clicked.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private final HumanEntity whoClicked;
    private final Inventory clickedInventory;
    private final int rawSlot;
    private final int slot;
    private final ClickType click;
    private final int hotbarKey;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity whoClicked, Inventory inventory, Inventory clickedInventory, int rawSlot,
                               int slot, ClickType click, int hotbarKey) {
        super(inventory);
        this.whoClicked = whoClicked;
        this.clickedInventory = clickedInventory;
        this.rawSlot = rawSlot;
        this.slot = slot;
        this.click = click;
        this.hotbarKey = hotbarKey;
    }

    public final HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }

    public int getHotbarButton() {
        return hotbarKey;
    }

    public ItemStack getCurrentItem() {
        return clickedInventory == null ? null : clickedInventory.getItem(slot);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
