// Stand-in for the Bukkit API: only the members this plug-in calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();

    Block getBlockAt(Location location);

    Block getBlockAt(int x, int y, int z);

    int getMaxHeight();

    Item dropItem(Location location, ItemStack item);

    void playEffect(Location location, Effect effect, int data);

    Spigot spigot();

    interface Spigot {

        void playEffect(Location location, Effect effect, int id, int data, float offsetX, float offsetY, float offsetZ,
                        float speed, int particleCount, int radius);
    }
}
