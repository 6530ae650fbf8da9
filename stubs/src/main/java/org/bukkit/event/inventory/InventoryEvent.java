// Stand-in for the Bukkit API: only the members this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * Bukkit passes an InventoryView; here the open (top) inventory stands for it.
 */
public abstract class InventoryEvent extends Event {

    private final Inventory inventory;

    public InventoryEvent(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
