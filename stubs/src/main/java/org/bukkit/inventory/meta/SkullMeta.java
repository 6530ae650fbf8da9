// Stand-in for the Bukkit API: only the members this plug-in calls.
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {

    boolean setOwner(String owner);
}
