// Stand-in for the Bukkit API: only the members this plug-in calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable {

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void setVelocity(Vector velocity);

    void setFallDistance(float distance);

    List<Entity> getNearbyEntities(double x, double y, double z);

    int getEntityId();

    UUID getUniqueId();
}
