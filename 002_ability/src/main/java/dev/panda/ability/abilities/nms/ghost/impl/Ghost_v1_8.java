package dev.panda.ability.abilities.nms.ghost.impl;

import dev.panda.ability.Ability;
import dev.panda.ability.abilities.AbilityType;
import dev.panda.ability.abilities.nms.ghost.Ghost;
import dev.panda.ability.utilities.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.v1_8_R3.PacketPlayOutEntityEquipment;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Ghost_v1_8 extends AbilityType implements Ghost {
    private static final int ZERO = 0;
    private static final int ONE = 1;
    private static final int TWO = 2;
    private static final int THREE = 3;
    private static final int FOUR = 4;
    // 3 minutes at 20 ticks per second
    private static final int INVISIBILITY_TICKS = 3600;
    private static String[] stringConstants;
    private final Ability plugin = Ability.getInstance();
    
    public Ghost_v1_8() {
        super(Ghost_v1_8.stringConstants[Ghost_v1_8.ZERO]);
    }
    
    @EventHandler
    private void onInteract(final PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        if (isZero(this.isAbility(player.getItemInHand()) ? 1 : 0)) {
            return;
        }
        // only right clicks trigger the ability
        if (isNotSame(event.getAction(), Action.RIGHT_CLICK_AIR) && !isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {
            return;
        }
        event.setCancelled(Ghost_v1_8.ONE != 0);
        if (isZero(this.plugin.getAbilityManager().isEnable(this.getAbility()) ? 1 : 0)) {
            this.plugin.getAbilityManager().abilityDisableMessage(player, this.plugin.getAbilityManager().getName(this.getAbility()));
            return;
        }
        if (isNonZero(this.hasCooldown(player) ? 1 : 0)) {
            this.plugin.getAbilityManager().stillOnCooldownMessage(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getCooldown(player));
            player.updateInventory();
            return;
        }
        Utils.decrementItem(player);
        this.hideArmor(player);
        this.setCooldown(player, TimeUnit.SECONDS.toMillis(this.plugin.getAbilityManager().getCooldown(this.getAbility())));
        this.plugin.getAbilityManager().cooldownExpired(player, this.plugin.getAbilityManager().getName(this.getAbility()), this.getAbility());
        this.plugin.getAbilityManager().sendPlayerMessage(player, this.getAbility());
    }
    
    // Sends empty equipment of the player to every other online player and makes the player invisible
    @Override
    public void hideArmor(final Player player) {
        Bukkit.getOnlinePlayers().forEach(online -> {
            if (isNotSame(online.getUniqueId(), player.getUniqueId())) {
                try {
                    final CraftPlayer craftPlayer = (CraftPlayer)online;
                    final PacketPlayOutEntityEquipment emptyItemInHand = new PacketPlayOutEntityEquipment(player.getEntityId(), Ghost_v1_8.ZERO, null);
                    final PacketPlayOutEntityEquipment emptyHelmet = new PacketPlayOutEntityEquipment(player.getEntityId(), Ghost_v1_8.FOUR, null);
                    final PacketPlayOutEntityEquipment emptyChest = new PacketPlayOutEntityEquipment(player.getEntityId(), Ghost_v1_8.THREE, null);
                    final PacketPlayOutEntityEquipment emptyLegs = new PacketPlayOutEntityEquipment(player.getEntityId(), Ghost_v1_8.TWO, null);
                    final PacketPlayOutEntityEquipment emptyBoots = new PacketPlayOutEntityEquipment(player.getEntityId(), Ghost_v1_8.ONE, null);
                    craftPlayer.getHandle().playerConnection.sendPacket(emptyItemInHand);
                    craftPlayer.getHandle().playerConnection.sendPacket(emptyHelmet);
                    craftPlayer.getHandle().playerConnection.sendPacket(emptyChest);
                    craftPlayer.getHandle().playerConnection.sendPacket(emptyLegs);
                    craftPlayer.getHandle().playerConnection.sendPacket(emptyBoots);
                    player.removePotionEffect(PotionEffectType.INVISIBILITY);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Ghost_v1_8.INVISIBILITY_TICKS, Ghost_v1_8.ONE));
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    return;
                }
            }
        });
    }
    
    private static boolean isSame(final Object o, final Object o2) {
        return o == o2;
    }
    
    private static boolean isZero(final int n) {
        return n == 0;
    }
    
    private static boolean isNotSame(final Object o, final Object o2) {
        return o != o2;
    }
    
    private static boolean isNonZero(final int n) {
        return n != 0;
    }
    
    // Base64-decodes the input and decrypts it with Blowfish, keyed by a digest of the key string
    private static String decryptString(final String s, final String s2) {
        try {
            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(s2.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Ghost_v1_8.TWO, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
    
    static {
        initStringConstants();
    }
    
    private static void initStringConstants() {
        (Ghost_v1_8.stringConstants = new String[Ghost_v1_8.ONE])[Ghost_v1_8.ZERO] = decryptString("", "");
    }
}
