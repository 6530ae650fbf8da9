/*
 * Lets a player right-click a held ability item to turn invisible and have their hand and armor
 * slots blanked on other clients until they take damage. onInteract runs the enable check, the
 * global cooldown check and the per-player cooldown check. It then spends a use or the item, calls
 * hideArmor, starts the cooldown and records the player's UUID in the ghost set. The damage
 * handlers take the player out of that set and call showArmor, which resends the real equipment
 * and removes invisibility. onQuit only drops the UUID and the potion effect. equipmentSlots is
 * filled once in the static block and supplies the packet slot ids, the effect length and several
 * constant flags.
 */
package dev.panda.ability.abilities.nms.ghost.impl;

import com.google.common.collect.Sets;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.nms.ghost.Ghost;
import dev.panda.utilities.PlayerUtil;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.v1_8_R3.PacketPlayOutEntityEquipment;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Ghost_v1_8 extends Ghost {

    private final PandaAbility plugin = PandaAbility.get();

    /**
     * UUIDs of players currently hidden. onInteract adds them and the damage and quit handlers
     * remove them; a set means repeated activation leaves one entry.
     */
    private final Set<UUID> ghost = Sets.newHashSet();


    @EventHandler
    private void onInteract(final PlayerInteractEvent event) {
        final Player player = event.getPlayer();

        // Stops unless the held item is this ability's item. isZero(x ? 1 : 0) is true
        // exactly when x is false.
        if (isZero(isAbility(player.getItemInHand()) ? 1 : 0)) return;

        // Only right-clicks, in the air or on a block, go further; left-clicks and physical
        // actions return here.
        if (isNotSame(event.getAction(), Action.RIGHT_CLICK_AIR) && !isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) return;

        // equipmentSlots[0] is 1, so the interaction is always cancelled once the held item is the
        // ability and the click is a right-click.
        event.setCancelled(equipmentSlots[0] != 0);

        // A disabled ability only sends the disable notice, so nothing is consumed and no cooldown
        // starts.
        if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
            plugin.getAbilityManager().disable(player, getName());
            return;
        }

        // The global cooldown is checked before the ability's own cooldown. updateInventory
        // resends the inventory so the client shows the held item correctly after the cancelled
        // click.
        if (isNonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
            plugin.getAbilityManager().stillGlobalCooldown(player);
            player.updateInventory();
            return;
        }

        if (isNonZero(hasCooldown(player) ? 1 : 0)) {
            plugin.getAbilityManager().stillCooldown(player, this.getName(), this.getCooldown(player));
            player.updateInventory();
            return;
        }

        // When uses are configured, the uses manager handles the held item. Otherwise
        // PlayerUtil.decrement takes the item, and both of its flag arguments are false because
        // equipmentSlots[1] is 0.
        if (isNonZero(plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0)) {
            plugin.getUsesManager().checkUses(this.getAbility(), player, player.getItemInHand());
        } else {
            PlayerUtil.decrement(player, event.getItem(), equipmentSlots[1] != 0, equipmentSlots[1] != 0);
        }

        hideArmor(player);

        // The configured cooldown is in seconds and is stored in milliseconds; for example, 60
        // becomes 60000.
        this.setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(this.getAbility())));

        // The player is added after hideArmor so the damage handlers can find the hidden state and
        // undo it.
        ghost.add(player.getUniqueId());

        plugin.getAbilityManager().cooldownExpired(player, this.getName(), this.getAbility());
        plugin.getAbilityManager().playerMessage(player, this.getAbility());
    }

    @EventHandler
    private void onQuit(final PlayerQuitEvent event) {
        // Quitting only clears the set entry and the effect; no showArmor packets are sent.
        if (isNonZero(ghost.contains(event.getPlayer().getUniqueId()) ? 1 : 0)) {
            ghost.remove(event.getPlayer().getUniqueId());

            if (isNonZero(event.getPlayer().hasPotionEffect(PotionEffectType.INVISIBILITY) ? 1 : 0)) {
                event.getPlayer().removePotionEffect(PotionEffectType.INVISIBILITY);
            }
        }
    }

    @EventHandler
    private void onDamage(final EntityDamageEvent event) {
        // Damage from any cause ends the effect. The UUID is removed before showArmor, so a second
        // damage event finds nothing to undo.
        if (isNonZero(event.getEntity() instanceof Player ? 1 : 0)) {
            if (isNonZero(ghost.contains(event.getEntity().getUniqueId()) ? 1 : 0)) {
                ghost.remove(event.getEntity().getUniqueId());

                showArmor((Player) event.getEntity());
            }
        }
    }

    @EventHandler
    private void onDamage(final EntityDamageByEntityEvent event) {
        // Acts only when both the victim and the damager are players, then does the same removal
        // and reveal as the general handler.
        if (isNonZero(event.getEntity() instanceof Player ? 1 : 0) && isNonZero(event.getDamager() instanceof Player ? 1 : 0)) {
            if (isNonZero(ghost.contains(event.getEntity().getUniqueId()) ? 1 : 0)) {
                ghost.remove(event.getEntity().getUniqueId());

                showArmor((Player) event.getEntity());
            }
        }
    }

    @Override
    public void hideArmor(Player player) {
        // Each online player that passes the isNotSame check gets five equipment packets with a
        // null item. On that client these blank the target's hand, helmet, chestplate, leggings
        // and boots, while the real inventory stays as it is.
        Bukkit.getOnlinePlayers().forEach(online -> {
            if (isNotSame(online.getUniqueId(), player.getUniqueId())) {
                try {
                    final CraftPlayer craftPlayer = (CraftPlayer) online;

                    final PacketPlayOutEntityEquipment packetOne = new PacketPlayOutEntityEquipment(player.getEntityId(), equipmentSlots[1], null);
                    final PacketPlayOutEntityEquipment packetTwo = new PacketPlayOutEntityEquipment(player.getEntityId(), equipmentSlots[2], null);
                    final PacketPlayOutEntityEquipment packetThree = new PacketPlayOutEntityEquipment(player.getEntityId(), equipmentSlots[3], null);
                    final PacketPlayOutEntityEquipment packetFour = new PacketPlayOutEntityEquipment(player.getEntityId(), equipmentSlots[4], null);
                    final PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(player.getEntityId(), equipmentSlots[0], null);

                    craftPlayer.getHandle().playerConnection.sendPacket(packetOne);
                    craftPlayer.getHandle().playerConnection.sendPacket(packetTwo);
                    craftPlayer.getHandle().playerConnection.sendPacket(packetThree);
                    craftPlayer.getHandle().playerConnection.sendPacket(packetFour);
                    craftPlayer.getHandle().playerConnection.sendPacket(packet);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The old effect is removed first so the new one replaces it. It lasts equipmentSlots[5],
        // 3600 ticks, at amplifier equipmentSlots[0], 1, which is level II.
        player.removePotionEffect(PotionEffectType.INVISIBILITY);
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, equipmentSlots[5], equipmentSlots[0]));
    }

    @Override
    public void showArmor(Player player) {
        Bukkit.getOnlinePlayers().forEach(online -> {
            if (isNotSame(online.getUniqueId(), player.getUniqueId())) {
                try {
                    final CraftPlayer craftPlayer = (CraftPlayer) online;

                    // Each slot id gets the same item that hideArmor blanked: 0 is the hand, 4 the
                    // helmet, 3 the chestplate, 2 the leggings and 1 the boots. Each is filled
                    // with a copy of the player's current item.
                    final PacketPlayOutEntityEquipment packetOne = new PacketPlayOutEntityEquipment(player.getEntityId(), equipmentSlots[1], CraftItemStack.asNMSCopy(player.getItemInHand()));
                    final PacketPlayOutEntityEquipment packetTwo = new PacketPlayOutEntityEquipment(player.getEntityId(), equipmentSlots[2], CraftItemStack.asNMSCopy(player.getInventory().getHelmet()));
                    final PacketPlayOutEntityEquipment packetThree = new PacketPlayOutEntityEquipment(player.getEntityId(), equipmentSlots[3], CraftItemStack.asNMSCopy(player.getInventory().getChestplate()));
                    final PacketPlayOutEntityEquipment packetFour = new PacketPlayOutEntityEquipment(player.getEntityId(), equipmentSlots[4], CraftItemStack.asNMSCopy(player.getInventory().getLeggings()));
                    final PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(player.getEntityId(), equipmentSlots[0], CraftItemStack.asNMSCopy(player.getInventory().getBoots()));

                    craftPlayer.getHandle().playerConnection.sendPacket(packetOne);
                    craftPlayer.getHandle().playerConnection.sendPacket(packetTwo);
                    craftPlayer.getHandle().playerConnection.sendPacket(packetThree);
                    craftPlayer.getHandle().playerConnection.sendPacket(packetFour);
                    craftPlayer.getHandle().playerConnection.sendPacket(packet);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // A revealed player loses the whole invisibility effect at once instead of waiting out its
        // remaining ticks.
        if (isNonZero(player.hasPotionEffect(PotionEffectType.INVISIBILITY) ? 1 : 0)) {
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
        }
    }

    /**
     * Table shared by every handler. The static initializer sets it once, before any instance
     * exists.
     */
    private static int[] equipmentSlots;


    static {
        initConstants2();
    }

    // Equipment slot ids for the packets, plus the invisibility duration in ticks at index 5
    private static void initConstants2() {
        // Indexes 0 to 4 are slot ids and index 5 is a tick count. Index 0 also serves as the
        // amplifier and as the true flag in onInteract, and index 1 as the false flag.
        equipmentSlots = new int[6];
        equipmentSlots[0] = 1;
        equipmentSlots[1] = 0;
        equipmentSlots[2] = 4;
        equipmentSlots[3] = 3;
        equipmentSlots[4] = 2;
        equipmentSlots[5] = 3600;
    }

    /**
     * Uses reference comparison with != and never calls equals; isSame does the same with ==.
     */
    private static boolean isNotSame(Object a, Object b) {
        return a != b;
    }

    private static boolean isSame(Object a, Object b) {
        return a == b;
    }

    /**
     * isNonZero and isZero receive booleans that the callers' ternaries turn into 1 or 0.
     */
    private static boolean isNonZero(int value) {
        return value != 0;
    }

    private static boolean isZero(int value) {
        return value == 0;
    }

}
