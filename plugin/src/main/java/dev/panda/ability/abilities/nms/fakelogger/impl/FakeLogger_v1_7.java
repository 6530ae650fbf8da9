/*
 * Supplies the packet work behind the inherited hideArmor and showArmor for servers on the v1_7_R4
 * internals. The base class calls hideArmor on a right-click with the ability item and showArmor
 * on the first later damage. hideArmor sends each other online player empty equipment for this
 * player's hand and four armor slots, then adds invisibility. showArmor sends copies of the
 * current items and removes the invisibility.
 */
package dev.panda.ability.abilities.nms.fakelogger.impl;

import dev.panda.ability.abilities.nms.fakelogger.FakeLogger;

import net.minecraft.server.v1_7_R4.PacketPlayOutEntityEquipment;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_7_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_7_R4.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Hides and shows a player's armor with the 1.7 equipment packets.
 */
public class FakeLogger_v1_7 extends FakeLogger {

    // Equipment slots of the 1.7 protocol.
    private static final int HAND = 0;
    private static final int BOOTS = 1;
    private static final int LEGGINGS = 2;
    private static final int CHESTPLATE = 3;
    /**
     * With HAND at 0, these five ids give five packets per viewer.
     */
    private static final int HELMET = 4;

    // 180 seconds at 20 ticks per second.
    private static final int INVISIBILITY_TICKS = 3600;

    /**
     * Only what other clients are told changes; the player's real inventory stays as it is.
     */
    @Override
    public void hideArmor(Player player) {
        // The online list is read at call time, so players who join afterwards get none of these
        // packets.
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
                    // The try sits inside the lambda, so a failed cast or send for one viewer is
                    // printed and the loop goes on with the next.
                    e.printStackTrace();
                }
            }
        });

        // Removing first lets the new effect replace an existing one.
        player.removePotionEffect(PotionEffectType.INVISIBILITY);
        // Amplifier 1 is level II. The effect lasts INVISIBILITY_TICKS unless showArmor or the
        // quit handler removes it sooner.
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, INVISIBILITY_TICKS, 1));
    }

    @Override
    public void showArmor(Player player) {
        Bukkit.getOnlinePlayers().forEach(online -> {
            // The same self-skip as in hideArmor, so the player is never sent packets about
            // themselves.
            if (!online.getUniqueId().equals(player.getUniqueId())) {
                try {
                    final CraftPlayer craftPlayer = (CraftPlayer) online;

                    // Items are read now, so armor changed while hidden is what viewers receive.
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

        // Together with the packets above, this undoes both halves of hideArmor.
        player.removePotionEffect(PotionEffectType.INVISIBILITY);
    }
}
