// Stand-in for the server's projectiles: what a player launches, and what tests build to fire projectile events.
package org.bukkit.craftbukkit.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public abstract class StandInProjectile implements Projectile {

    private final ProjectileSource shooter;
    private final UUID uniqueId = UUID.randomUUID();
    private final int entityId = StandInPlayer.nextEntityId();
    private final Map<String, MetadataValue> metadata = new HashMap<String, MetadataValue>();
    private Location location;
    private Vector velocity;
    private float fallDistance;

    protected StandInProjectile(ProjectileSource shooter, Location location) {
        this.shooter = shooter;
        this.location = location.clone();
    }

    /**
     * Builds only these five kinds, fewer than a server launches; any other type throws.
     */
    static Projectile create(Class<?> type, ProjectileSource shooter, Location location) {
        if (Snowball.class.isAssignableFrom(type)) {
            return new StandInSnowball(shooter, location);
        } else if (Egg.class.isAssignableFrom(type)) {
            return new StandInEgg(shooter, location);
        } else if (EnderPearl.class.isAssignableFrom(type)) {
            return new StandInEnderPearl(shooter, location);
        } else if (Arrow.class.isAssignableFrom(type)) {
            return new StandInArrow(shooter, location);
        } else if (FishHook.class.isAssignableFrom(type)) {
            return new StandInFishHook(shooter, location);
        }
        throw new IllegalArgumentException("Cannot launch " + type.getSimpleName());
    }

    @Override
    public ProjectileSource getShooter() {
        return this.shooter;
    }

    @Override
    public Location getLocation() {
        return this.location.clone();
    }

    @Override
    public World getWorld() {
        return this.location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    /**
     * Null before setVelocity, then the caller's own vector; CraftBukkit returns a new vector on
     * each call.
     */
    public Vector getVelocity() {
        return this.velocity;
    }

    @Override
    public void setFallDistance(float distance) {
        this.fallDistance = distance;
    }

    public float getFallDistance() {
        return this.fallDistance;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return StandInPlayer.nearbyPlayers(this, x, y, z);
    }

    @Override
    public int getEntityId() {
        return this.entityId;
    }

    @Override
    public UUID getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        this.metadata.put(metadataKey, newMetadataValue);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return this.metadata.containsKey(metadataKey);
    }

    public static class StandInSnowball extends StandInProjectile implements Snowball {
        public StandInSnowball(ProjectileSource shooter, Location location) {
            super(shooter, location);
        }
    }

    public static class StandInEgg extends StandInProjectile implements Egg {
        public StandInEgg(ProjectileSource shooter, Location location) {
            super(shooter, location);
        }
    }

    public static class StandInEnderPearl extends StandInProjectile implements EnderPearl {
        public StandInEnderPearl(ProjectileSource shooter, Location location) {
            super(shooter, location);
        }
    }

    public static class StandInArrow extends StandInProjectile implements Arrow {
        public StandInArrow(ProjectileSource shooter, Location location) {
            super(shooter, location);
        }
    }

    public static class StandInFishHook extends StandInProjectile implements FishHook {
        public StandInFishHook(ProjectileSource shooter, Location location) {
            super(shooter, location);
        }
    }
}
