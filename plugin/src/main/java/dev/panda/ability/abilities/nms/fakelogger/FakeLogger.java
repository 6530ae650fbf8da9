/*
 * Abstract base for an ability whose subclasses decide how armor is hidden and shown. A
 * right-click with the ability item is cancelled and then checked in order: enabled, global
 * cooldown, then per-ability cooldown. Only after all three pass is a use consumed, hideArmor
 * called, the cooldown started and the player's UUID stored in the instance's hidden set. onQuit
 * and onDamage remove UUIDs from that set, and only undo the effect for players who were in it.
 * The name passed to the Ability constructor is XOR-decoded into a static table when the class
 * loads.
 */
package dev.panda.ability.abilities.nms.fakelogger;

import com.google.common.collect.Sets;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Base ability whose subclasses supply hideArmor and showArmor. The ability name passed to super
 * is decoded when the class loads. Right-clicking the ability item hides the player's armor from
 * the other players and makes the player invisible; taking damage or quitting ends this.
 */
public abstract class FakeLogger extends Ability {

    private final PandaAbility plugin = PandaAbility.get();

    /**
     * Only onInteract adds to this set; a UUID stays in it until the player takes damage or quits.
     */
    private final Set<UUID> hidden = Sets.newHashSet();

    public FakeLogger() {
        // The static initializer has already run before any constructor, so the decoded name is
        // present here.
        super(decryptedStrings[constants[0]]);
    }

    // Public, so that the server finds these handlers on the version subclasses too.
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        final Player player = event.getPlayer();

        // The item check comes first, so interactions with other items are left uncancelled.
        if (!isAbility(player.getItemInHand())) return;

        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        // Cancelled before the checks, so even a refused use does not also perform the normal
        // right-click action.
        event.setCancelled(true);

        if (!plugin.getAbilityManager().isEnable(getAbility())) {
            plugin.getAbilityManager().disable(player, getName());
            return;
        }

        if (plugin.getGlobalCooldownManager().hasGlobalCooldown(player)) {
            plugin.getAbilityManager().stillGlobalCooldown(player);
            // Resyncs the client's inventory after the cancelled interaction.
            player.updateInventory();
            return;
        }

        if (hasCooldown(player)) {
            plugin.getAbilityManager().stillCooldown(player, getName(), getCooldown(player));
            player.updateInventory();
            return;
        }

        // Either a use is counted against the held item or one item is taken from the stack, never
        // both.
        if (plugin.getAbilityManager().isUses(getAbility())) {
            plugin.getUsesManager().checkUses(getAbility(), player, player.getItemInHand());
        } else {
            PlayerUtil.decrement(player, event.getItem(), false, false);
        }

        hideArmor(player);

        // The manager's cooldown is in seconds; for example, 30 becomes 30000 ms.
        setCooldown(player, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(getAbility())));
        // Added after hideArmor; a repeat use while the player is already hidden leaves a single
        // entry, because the set ignores duplicates.
        hidden.add(player.getUniqueId());

        plugin.getAbilityManager().cooldownExpired(player, getName(), getAbility());
        plugin.getAbilityManager().playerMessage(player, getAbility());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // remove returns true only if the UUID was present, so only players hidden by this ability
        // lose invisibility; showArmor is not called on quit.
        if (hidden.remove(event.getPlayer().getUniqueId())) {
            event.getPlayer().removePotionEffect(PotionEffectType.INVISIBILITY);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Any damage ends the hidden state; damage by an entity reaches this handler too.
        if (event.getEntity() instanceof Player && hidden.remove(event.getEntity().getUniqueId())) {
            showArmor((Player) event.getEntity());
        }
    }

    public abstract void hideArmor(Player player);

    public abstract void showArmor(Player player);


    private static String[] decryptedStrings;
    private static String[] encodedStrings;
    private static int[] constants;

    static {
        initConstants();
        initEncodedStrings();
        initDecryptedStrings();
    }

    private static void initDecryptedStrings() {
        // Sized from constants[1]; the one slot holds the ability name.
        decryptedStrings = new String[constants[1]];
        decryptedStrings[constants[0]] = decodeXor(encodedStrings[constants[0]], encodedStrings[constants[1]]);
        encodedStrings = null;
    }

    // The encoded strings are stored in the source file name attribute of this class
    private static void initEncodedStrings() {
        String className = new Exception().getStackTrace()[constants[0]].getFileName();
        // The marker search is offset by constants[1] here; the resulting parts are used as the
        // data and key passed to decodeXor.
        encodedStrings = className.substring(className.indexOf("ä") + constants[1], className.lastIndexOf("ü")).split("ö");
    }

    /**
     * Base64-decodes the input to UTF-8 text, then XORs each char with the key char at the same
     * index modulo the key length. For example, with a 3-char key, index 4 uses keyArray[1]. An
     * empty key makes the modulo throw.
     */
    private static String decodeXor(String str, String key) {
        str = new String(Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] keyArray = key.toCharArray();
        int n = constants[0];
        char[] charArray;
        int n2 = (charArray = str.toCharArray()).length;
        int n3 = constants[0];
        while (isBefore(n3, n2)) {
            char c = charArray[n3];
            stringBuilder.append((char) (c ^ keyArray[n++ % keyArray.length]));
            ++n3;
        }
        return String.valueOf(stringBuilder);
    }

    private static void initConstants() {
        // Two entries: one serves as the start index and slot, the other as the table size and
        // marker offset.
        constants = new int[2];
        constants[0] = (0xa1 ^ 0xb0) << " ".length() & ~((0xa6 ^ 0xb7) << " ".length());
        constants[1] = " ".length();
    }

    private static boolean isBefore(int a, int b) {
        return a < b;
    }
}
