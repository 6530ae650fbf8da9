/*
 * Runs the Ghost ability on v1_7_R4 servers. A right-click with the ability item goes through
 * enable, cooldown and use checks, then makes the player invisible and sends the other online
 * players equipment packets with empty hand and armor slots. The ghost set records who is hidden.
 * Any damage removes a player from the set and resends their real items. Quitting only drops the
 * entry and strips invisibility. constants2 is filled once when the class loads and supplies the
 * slot numbers, the invisibility length and the flags passed to setCancelled and decrement.
 */
package dev.panda.ability.abilities.nms.ghost.impl;

import com.google.common.collect.Sets;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.nms.ghost.Ghost;
import dev.panda.utilities.PlayerUtil;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.v1_7_R4.PacketPlayOutEntityEquipment;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_7_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_7_R4.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Ghost_v1_7 extends Ghost {

    private final PandaAbility plugin = PandaAbility.get();
    /**
     * Holds the UUIDs of hidden players: added after hideArmor on use, removed on damage or quit.
     * It is kept in memory only, so it starts empty for each instance.
     */
    private final Set<UUID> ghost = Sets.newHashSet();

    /**
     * Filled by initPacketConstants when the class loads, before any instance or handler can read
     * it.
     */
    private static int[] constants2;

    static {
        initPacketConstants();
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        final Player player = event.getPlayer();

        // Vérification si l'objet en main est une habilité.
        if (isZero(isAbility(player.getItemInHand()) ? 1 : 0)) return;

        // Vérification si le joueur peut activé son éxécution.
        if (isNotSame(event.getAction(), Action.RIGHT_CLICK_AIR) && !isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) return;

        // constants2[0] is 1, so any right-click with the ability item is cancelled here, even
        // when a later check returns early.
        event.setCancelled(constants2[0] != 0);

        // Vérification si l'habilité est désenregister.
        if (isZero(plugin.getAbilityManager().isEnable(getAbility()) ? 1 : 0)) {
            // A disabled ability spends no cooldown or use; the player is only told through
            // disable.
            plugin.getAbilityManager().disable(player, getName());
            return;
        }

        // Vérification du temps du cooldown globale.
        if (isNonZero(plugin.getGlobalCooldownManager().hasGlobalCooldown(player) ? 1 : 0)) {
            plugin.getAbilityManager().stillGlobalCooldown(player);
            // Resends the inventory to the client after the cancelled click.
            player.updateInventory();
            return;
        }

        // Vérification du temps du cooldown de l'habilité.
        if (isNonZero(hasCooldown(player) ? 1 : 0)) {
            plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
            // Same early exit as the global cooldown, but reports the time left on this ability's
            // own cooldown.
            player.updateInventory();
            return;
        }

        // Vérification et ajout de l'utilisation à l'habilité.
        if (isNonZero(plugin.getAbilityManager().isUses(getAbility()) ? 1 : 0)) plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand()); else PlayerUtil.decrement(player, event.getItem(), constants2[1] != 0, constants2[1] != 0);

        // hideArmor also applies the invisibility effect, so the player is hidden before the
        // cooldown and ghost entry are recorded.
        hideArmor(player);

        // The configured cooldown is in seconds; a value of 30 becomes 30000 ms.
        setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
        // Without this entry, the damage handlers would never reveal the player early.
        ghost.add(player.getUniqueId());

        plugin.getAbilityManager().cooldownExpired(player,
                getName(),
                getAbility());
        plugin.getAbilityManager().playerMessage(player, getAbility());
    }

    @EventHandler
    private void onQuit(PlayerQuitEvent quitEvent) {
        // Sends no equipment packets, only clears the set entry and any invisibility.
        if (isNonZero(ghost.contains(quitEvent.getPlayer().getUniqueId()) ? 1 : 0)) {
            ghost.remove(quitEvent.getPlayer().getUniqueId());

            if (isNonZero(quitEvent.getPlayer().hasPotionEffect(PotionEffectType.INVISIBILITY) ? 1 : 0)) {
                quitEvent.getPlayer().removePotionEffect(PotionEffectType.INVISIBILITY);
            }
        }
    }

    /**
     * Any damage to a ghost, from any cause, ends the effect.
     */
    @EventHandler
    private void onDamage(EntityDamageEvent damageEvent) {
        if (isNonZero(damageEvent.getEntity() instanceof Player ? 1 : 0)) if (isNonZero(ghost.contains(damageEvent.getEntity().getUniqueId()) ? 1 : 0)) {
            // Removing the entry before showArmor means a later damage event for the same player
            // finds nothing and does nothing.
            ghost.remove(damageEvent.getEntity().getUniqueId());
            showArmor((Player) damageEvent.getEntity());
        }
    }

    /**
     * Acts only when both the victim and the damager are players.
     */
    @EventHandler
    private void onDamage(EntityDamageByEntityEvent damageByEntityEvent) {
        if (isNonZero(damageByEntityEvent.getEntity() instanceof Player ? 1 : 0)) if (isNonZero(damageByEntityEvent.getDamager() instanceof Player ? 1 : 0)) if (isNonZero(ghost.contains(damageByEntityEvent.getEntity().getUniqueId()) ? 1 : 0)) {
            ghost.remove((damageByEntityEvent.getEntity().getUniqueId()));
            showArmor((Player) damageByEntityEvent.getEntity());
        }
    }

    @Override
    public void hideArmor(Player player) {
        Bukkit.getOnlinePlayers().forEach(players -> {
            if (isNotSame(players.getUniqueId(), player.getUniqueId())) {
                try {
                    // The cast reaches the raw connection. If any step fails, the error is printed
                    // and the loop moves on to the next player.
                    final CraftPlayer craftPlayer = (CraftPlayer) players;

                    PacketPlayOutEntityEquipment itemSlot = new PacketPlayOutEntityEquipment(
                            player.getEntityId(), constants2[1], null);
                    PacketPlayOutEntityEquipment helmetSlot = new PacketPlayOutEntityEquipment(
                            player.getEntityId(), constants2[2], null);
                    PacketPlayOutEntityEquipment chestplateSlot = new PacketPlayOutEntityEquipment(
                            player.getEntityId(), constants2[3], null);
                    PacketPlayOutEntityEquipment leggingSlot = new PacketPlayOutEntityEquipment(
                            player.getEntityId(), constants2[4], null);
                    PacketPlayOutEntityEquipment bootsSlot = new PacketPlayOutEntityEquipment(
                            player.getEntityId(), constants2[0], null);

                    craftPlayer.getHandle().playerConnection.sendPacket(itemSlot);
                    craftPlayer.getHandle().playerConnection.sendPacket(helmetSlot);
                    craftPlayer.getHandle().playerConnection.sendPacket(chestplateSlot);
                    craftPlayer.getHandle().playerConnection.sendPacket(leggingSlot);
                    craftPlayer.getHandle().playerConnection.sendPacket(bootsSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // This runs once, even with nobody else online. Removing first lets the new effect replace
        // an existing one.
        player.removePotionEffect(PotionEffectType.INVISIBILITY);
        // The amplifier is constants2[0] = 1, which is level II; 3600 ticks is three minutes at 20
        // ticks per second.
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, constants2[5], constants2[0]));
    }

    @Override
    public void showArmor(Player player) {
        Bukkit.getOnlinePlayers().forEach(players -> {
            if (isNotSame(players.getUniqueId(), player.getUniqueId())) {
                try {
                    final CraftPlayer craftPlayer = (CraftPlayer) players;

                    PacketPlayOutEntityEquipment itemSlot = new PacketPlayOutEntityEquipment(
                            player.getEntityId(), constants2[1], CraftItemStack.asNMSCopy(player.getItemInHand()));
                    PacketPlayOutEntityEquipment helmetSlot = new PacketPlayOutEntityEquipment(
                            player.getEntityId(), constants2[2], CraftItemStack.asNMSCopy(player.getInventory().getHelmet()));
                    PacketPlayOutEntityEquipment chestplateSlot = new PacketPlayOutEntityEquipment(
                            player.getEntityId(), constants2[3], CraftItemStack.asNMSCopy(player.getInventory().getChestplate()));
                    PacketPlayOutEntityEquipment leggingSlot = new PacketPlayOutEntityEquipment(
                            player.getEntityId(), constants2[4], CraftItemStack.asNMSCopy(player.getInventory().getLeggings()));
                    PacketPlayOutEntityEquipment bootsSlot = new PacketPlayOutEntityEquipment(
                            player.getEntityId(), constants2[0], CraftItemStack.asNMSCopy(player.getInventory().getBoots()));

                    craftPlayer.getHandle().playerConnection.sendPacket(itemSlot);
                    craftPlayer.getHandle().playerConnection.sendPacket(helmetSlot);
                    craftPlayer.getHandle().playerConnection.sendPacket(chestplateSlot);
                    craftPlayer.getHandle().playerConnection.sendPacket(leggingSlot);
                    craftPlayer.getHandle().playerConnection.sendPacket(bootsSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Ends invisibility before the 3600 ticks run out, whoever else is online.
        if (isNonZero(player.hasPotionEffect(PotionEffectType.INVISIBILITY) ? 1 : 0)) player.removePotionEffect(PotionEffectType.INVISIBILITY);
    }

    // Equipment slots (0 hand, 1 boots, 2 leggings, 3 chestplate, 4 helmet) and the invisibility duration in ticks
    private static void initPacketConstants() {
        constants2 = new int[6];
        constants2[0] = 1;
        // Worked out: 75 ^ 78 is 5, shifted to 10; 169 ^ 182 is 31, shifted to 62; 10 & ~62 is 0,
        // the hand slot.
        constants2[1] = (75 ^ 78) << 1 & ~((169 ^ 182) << 1);
        // 1 << 2 gives 4, the helmet slot.
        constants2[2] = 1 << (1 << 1);
        constants2[3] = 1 + 2;
        // 4 >> 1 gives 2, the leggings slot.
        constants2[4] = 1 << 2 >> 1;
        constants2[5] = 3600;
    }

    private static boolean isNotSame(Object first, Object second) {
        return first != second;
    }

    private static boolean isSame(Object first, Object second) {
        return first == second;
    }

    /**
     * Callers turn a boolean into 1 or 0 with a ternary, so isNonZero returns that boolean
     * unchanged and isZero acts as a logical not.
     */
    private static boolean isNonZero(int value) {
        return value != 0;
    }

    private static boolean isZero(int value) {
        return value == 0;
    }

}
