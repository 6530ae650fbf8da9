package dev.panda.ability.abilities.nms.ghost.impl;

import dev.panda.ability.Ability;
import dev.panda.ability.abilities.AbilityType;
import dev.panda.ability.abilities.nms.ghost.Ghost;
import dev.panda.ability.utilities.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.v1_7_R4.PacketPlayOutEntityEquipment;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_7_R4.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Ghost_v1_7 extends AbilityType implements Ghost {
    private static final int ZERO = 0;
    private static final int ONE = 1;
    private static final int TWO = 2;
    private static final int THREE = 3;
    private static final int FOUR = 4;
    // 3 minutes at 20 ticks per second
    private static final int INVISIBILITY_TICKS = 3600;
    private static String[] stringConstants;
    private final Ability plugin = Ability.getInstance();
    
    public Ghost_v1_7() {
        super(Ghost_v1_7.stringConstants[Ghost_v1_7.ZERO]);
    }
    
    @EventHandler
    private void onInteract(final PlayerInteractEvent event) {
        final Player player = event.getPlayer();
        if (this.isZero(this.isAbility(player.getItemInHand()) ? 1 : 0)) {
            return;
        }
        // only right clicks trigger the ability
        if (this.isNotSame(event.getAction(), Action.RIGHT_CLICK_AIR) && !this.isSame(event.getAction(), Action.RIGHT_CLICK_BLOCK)) {
            return;
        }
        event.setCancelled(Ghost_v1_7.ONE != 0);
        if (this.isZero(this.plugin.getAbilityManager().isEnable(this.getAbility()) ? 1 : 0)) {
            this.plugin.getAbilityManager().abilityDisableMessage(player, this.plugin.getAbilityManager().getName(this.getAbility()));
            return;
        }
        if (this.isNonZero(this.hasCooldown(player) ? 1 : 0)) {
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
            if (this.isNotSame(online.getUniqueId(), player.getUniqueId())) {
                try {
                    final CraftPlayer craftPlayer = (CraftPlayer)online;
                    final PacketPlayOutEntityEquipment emptyItemInHand = new PacketPlayOutEntityEquipment(player.getEntityId(), Ghost_v1_7.ZERO, null);
                    final PacketPlayOutEntityEquipment emptyHelmet = new PacketPlayOutEntityEquipment(player.getEntityId(), Ghost_v1_7.FOUR, null);
                    final PacketPlayOutEntityEquipment emptyChest = new PacketPlayOutEntityEquipment(player.getEntityId(), Ghost_v1_7.THREE, null);
                    final PacketPlayOutEntityEquipment emptyLegs = new PacketPlayOutEntityEquipment(player.getEntityId(), Ghost_v1_7.TWO, null);
                    final PacketPlayOutEntityEquipment emptyBoots = new PacketPlayOutEntityEquipment(player.getEntityId(), Ghost_v1_7.ONE, null);
                    craftPlayer.getHandle().playerConnection.sendPacket(emptyItemInHand);
                    craftPlayer.getHandle().playerConnection.sendPacket(emptyHelmet);
                    craftPlayer.getHandle().playerConnection.sendPacket(emptyChest);
                    craftPlayer.getHandle().playerConnection.sendPacket(emptyLegs);
                    craftPlayer.getHandle().playerConnection.sendPacket(emptyBoots);
                    player.removePotionEffect(PotionEffectType.INVISIBILITY);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Ghost_v1_7.INVISIBILITY_TICKS, Ghost_v1_7.ONE));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }
    
    private static boolean isZero(final int n) {
        return n == 0;
    }
    
    private static boolean isSame(final Object o, final Object o2) {
        return o == o2;
    }
    
    private static boolean isNonZero(final int n) {
        return n != 0;
    }
    
    private static boolean isNotSame(final Object o, final Object o2) {
        return o != o2;
    }
    
    private static void initStringConstants() {
        (Ghost_v1_7.stringConstants = new String[Ghost_v1_7.ONE])[Ghost_v1_7.ZERO] = decodeString("", "");
    }
    
    private static boolean isLessThan(final int n, final int n2) {
        return n < n2;
    }
    
    // Base64-decodes the input and XORs it with the key characters
    private static String decodeString(String s, final String key) {
        s = new String(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder builder = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int keyIndex = Ghost_v1_7.ZERO;
        final char[] chars = s.toCharArray();
        final int length = chars.length;
        int i = Ghost_v1_7.ZERO;
        while (isLessThan(i, length)) {
            final char c = chars[i];
            builder.append((char)(c ^ keyChars[keyIndex++ % keyChars.length]));
            i += Ghost_v1_7.ONE;
        }
        return String.valueOf(builder);
    }
    
    static {
        initStringConstants();
    }
}
