// Stand-in for the server's player: a working Player for the stand-in server and for tests. It extends the
// 1.8 (v1_8_R3) CraftPlayer, as a 1.8.8 server's players do, so the version-bound code can cast it.
package org.bukkit.craftbukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.craftbukkit.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class StandInPlayer extends CraftPlayer {

    private static int nextEntityId = 1;

    private final String name;
    private final UUID uniqueId;
    private final int entityId = nextEntityId();
    private final CraftInventoryPlayer inventory = new CraftInventoryPlayer(this);
    private final Set<String> permissions = new HashSet<String>();
    private final List<String> messages = new ArrayList<String>();
    private final List<Sound> sounds = new ArrayList<Sound>();
    private final Map<PotionEffectType, PotionEffect> potionEffects = new LinkedHashMap<PotionEffectType, PotionEffect>();
    private final Map<String, MetadataValue> metadata = new HashMap<String, MetadataValue>();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private float fallDistance;
    private double health = 20.0D;
    private boolean op;
    private ItemStack itemOnCursor;
    private Inventory openInventory;

    // The UUID is the one an offline-mode server gives this name.
    public StandInPlayer(String name, Location location) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location.clone();
    }

    static synchronized int nextEntityId() {
        return nextEntityId++;
    }

    // The online players other than the entity itself, in its world and within x, y and z of it on each axis.
    static List<Entity> nearbyPlayers(Entity entity, double x, double y, double z) {
        List<Entity> nearby = new ArrayList<Entity>();
        Location center = entity.getLocation();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location at = player.getLocation();
            if (player != entity && at.getWorld() == center.getWorld() && Math.abs(at.getX() - center.getX()) <= x
                    && Math.abs(at.getY() - center.getY()) <= y && Math.abs(at.getZ() - center.getZ()) <= z) {
                nearby.add(player);
            }
        }
        return nearby;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public UUID getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public int getEntityId() {
        return this.entityId;
    }

    @Override
    public void sendMessage(String message) {
        this.messages.add(message);
    }

    @Override
    public void sendMessage(String[] messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    public List<String> getMessages() {
        return this.messages;
    }

    // As on a server without a permissions plug-in: a permission given to the player, or any permission for an op.
    @Override
    public boolean hasPermission(String name) {
        return this.op || this.permissions.contains(name.toLowerCase());
    }

    public void addPermission(String name) {
        this.permissions.add(name.toLowerCase());
    }

    public void removePermission(String name) {
        this.permissions.remove(name.toLowerCase());
    }

    @Override
    public boolean isOp() {
        return this.op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatchCommand(this, command);
    }

    // A line starting with '/' is a command; other text fires AsyncPlayerChatEvent and, unless it is cancelled,
    // goes to every online player and the console as "<name> message".
    public AsyncPlayerChatEvent chat(String message) {
        if (message.startsWith("/")) {
            performCommand(message.substring(1));
            return null;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, message);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            String line = "<" + this.name + "> " + message;
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendMessage(line);
            }
            Bukkit.getConsoleSender().sendMessage(line);
        }
        return event;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        this.sounds.add(sound);
    }

    public List<Sound> getSounds() {
        return this.sounds;
    }

    // There is no client to resend the inventory to.
    @Override
    public void updateInventory() {
    }

    @Override
    public Location getLocation() {
        return this.location.clone();
    }

    @Override
    public World getWorld() {
        return this.location.getWorld();
    }

    // Fires PlayerTeleportEvent (cause PLUGIN) first; a cancelled teleport leaves the player where it is.
    @Override
    public boolean teleport(Location location) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), location.clone(),
                PlayerTeleportEvent.TeleportCause.PLUGIN);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        this.location = event.getTo().clone();
        return true;
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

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
        return nearbyPlayers(this, x, y, z);
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        this.metadata.put(metadataKey, newMetadataValue);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return this.metadata.containsKey(metadataKey);
    }

    @Override
    public double getHealth() {
        return this.health;
    }

    @Override
    public void setHealth(double health) {
        this.health = health;
    }

    // As on a 1.8 server: an effect of a type the player already has is not added.
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        if (this.potionEffects.containsKey(effect.getType())) {
            return false;
        }
        this.potionEffects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return this.potionEffects.containsKey(type);
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        this.potionEffects.remove(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<PotionEffect>(this.potionEffects.values());
    }

    // The projectile starts at the player's location and fires ProjectileLaunchEvent; it is returned even if cancelled.
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile) {
        Projectile launched = StandInProjectile.create(projectile, this, this.location);
        Bukkit.getPluginManager().callEvent(new ProjectileLaunchEvent(launched));
        return (T) launched;
    }

    @Override
    public PlayerInventory getInventory() {
        return this.inventory;
    }

    @Override
    public ItemStack getItemInHand() {
        return this.inventory.getItemInHand();
    }

    @Override
    public void setItemInHand(ItemStack item) {
        this.inventory.setItemInHand(item);
    }

    // Never null: an empty cursor gives a stack of air.
    @Override
    public ItemStack getItemOnCursor() {
        return this.itemOnCursor == null ? new ItemStack(Material.AIR) : this.itemOnCursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        this.itemOnCursor = item;
    }

    // An inventory already open is closed first, firing InventoryCloseEvent.
    @Override
    public void openInventory(Inventory inventory) {
        closeInventory();
        this.openInventory = inventory;
    }

    // Fires InventoryCloseEvent for the open inventory, if one is open.
    @Override
    public void closeInventory() {
        Inventory closing = this.openInventory;
        if (closing != null) {
            this.openInventory = null;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, closing));
        }
    }

    public Inventory getOpenInventory() {
        return this.openInventory;
    }

    // Clicks a raw slot of the open inventory's view: its own slots first, then the player's 27 storage slots
    // (inventory slots 9 to 35) and the hotbar (0 to 8). Only fires the event; no item is moved.
    public InventoryClickEvent click(int rawSlot, ClickType click, int hotbarButton) {
        int topSize = this.openInventory.getSize();
        Inventory clicked = rawSlot < topSize ? this.openInventory : this.inventory;
        int slot = rawSlot < topSize ? rawSlot : rawSlot - topSize < 27 ? rawSlot - topSize + 9 : rawSlot - topSize - 27;
        InventoryClickEvent event = new InventoryClickEvent(this, this.openInventory, clicked, rawSlot, slot, click,
                hotbarButton);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + this.name + "}";
    }
}
