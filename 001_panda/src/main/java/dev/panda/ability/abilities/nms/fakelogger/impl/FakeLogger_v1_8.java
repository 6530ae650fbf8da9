package dev.panda.ability.abilities.nms.fakelogger.impl;

import com.google.common.collect.Sets;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.nms.fakelogger.FakeLogger;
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
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Right-clicking the ability item makes the player invisible and sends every other online player
 * empty equipment slots for them. Taking damage or quitting ends this.
 */
public class FakeLogger_v1_8 extends FakeLogger {

    // Equipment slots of the 1.8 protocol.
    private static final int HAND = 0;
    private static final int BOOTS = 1;
    private static final int LEGGINGS = 2;
    private static final int CHESTPLATE = 3;
    private static final int HELMET = 4;

    // 180 seconds at 20 ticks per second.
    private static final int INVISIBILITY_TICKS = 3600;

    private final PandaAbility plugin = PandaAbility.get();

    /**
     * Players currently hidden. Entries leave only on quit or on damage.
     */
    private final Set<UUID> hidden = Sets.newHashSet();

    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        final Player player = event.getPlayer();

        if (!isAbility(player.getItemInHand())) return;

        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        event.setCancelled(true);

        if (!plugin.getAbilityManager().isEnable(getAbility())) {
            plugin.getAbilityManager().disable(player, getName());
            return;
        }

        if (plugin.getGlobalCooldownManager().hasGlobalCooldown(player)) {
            plugin.getAbilityManager().stillGlobalCooldown(player);
            player.updateInventory();
            return;
        }

        if (hasCooldown(player)) {
            plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
            player.updateInventory();
            return;
        }

        if (plugin.getAbilityManager().isUses(getAbility())) {
            plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
        } else {
            PlayerUtil.decrement(player, event.getItem(), false, false);
        }

        hideArmor(player);

        setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
        hidden.add(player.getUniqueId());

        plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
        plugin.getAbilityManager().playerMessage(player, getAbility());
    }

    @EventHandler
    private void onQuit(PlayerQuitEvent event) {
        if (hidden.remove(event.getPlayer().getUniqueId())) {
            event.getPlayer().removePotionEffect(PotionEffectType.INVISIBILITY);
        }
    }

    @EventHandler
    private void onDamage(EntityDamageEvent event) {
        // Any damage ends the hidden state; damage by an entity reaches this handler too.
        if (event.getEntity() instanceof Player && hidden.remove(event.getEntity().getUniqueId())) {
            showArmor((Player) event.getEntity());
        }
    }

    @Override
    public void hideArmor(Player player) {
        Bukkit.getOnlinePlayers().forEach(online -> {
            // The hidden player still sees their own armor.
            if (!online.getUniqueId().equals(player.getUniqueId())) {
                try {
                    final CraftPlayer craftPlayer = (CraftPlayer) online;

                    // A null item clears that slot on the viewer's client only.
                    craftPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityEquipment(player.getEntityId(), HAND, null));
                    craftPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityEquipment(player.getEntityId(), HELMET, null));
                    craftPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityEquipment(player.getEntityId(), CHESTPLATE, null));
                    craftPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityEquipment(player.getEntityId(), LEGGINGS, null));
                    craftPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityEquipment(player.getEntityId(), BOOTS, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Removing first lets the new effect replace an existing one.
        player.removePotionEffect(PotionEffectType.INVISIBILITY);
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, INVISIBILITY_TICKS, 1));
    }

    @Override
    public void showArmor(Player player) {
        Bukkit.getOnlinePlayers().forEach(online -> {
            if (!online.getUniqueId().equals(player.getUniqueId())) {
                try {
                    final CraftPlayer craftPlayer = (CraftPlayer) online;

                    craftPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityEquipment(player.getEntityId(), HAND, CraftItemStack.asNMSCopy(player.getItemInHand())));
                    craftPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityEquipment(player.getEntityId(), HELMET, CraftItemStack.asNMSCopy(player.getInventory().getHelmet())));
                    craftPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityEquipment(player.getEntityId(), CHESTPLATE, CraftItemStack.asNMSCopy(player.getInventory().getChestplate())));
                    craftPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityEquipment(player.getEntityId(), LEGGINGS, CraftItemStack.asNMSCopy(player.getInventory().getLeggings())));
                    craftPlayer.getHandle().playerConnection.sendPacket(new PacketPlayOutEntityEquipment(player.getEntityId(), BOOTS, CraftItemStack.asNMSCopy(player.getInventory().getBoots())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        player.removePotionEffect(PotionEffectType.INVISIBILITY);
    }
}
