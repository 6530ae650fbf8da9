/*
 * Base for item-triggered abilities: each instance adds itself to a static list when it is built,
 * can be hooked into Bukkit events through register, and tracks per-player cooldowns. Cooldowns
 * live in a table keyed by the ability's resolved name and the player's UUID, holding expiry times
 * in epoch milliseconds. An item counts as this ability when its display name and lore equal
 * translated config values found under keys built around the ability id. The static initializer
 * fills the index constants first, then the key fragments, because decoding those fragments reads
 * the constants.
 */
package dev.panda.ability.abilities;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import dev.panda.ability.PandaAbility;
import dev.panda.chat.ChatUtil;
import dev.panda.utilities.JavaUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public abstract class AbilityType implements Listener {

    private static String[] strings;
    private static int[] constants;
    /**
     * Filled by the constructor; getAbilities hands out this same list, so callers see every
     * instance created so far.
     */
    private static final List<AbilityType> abilities;
    private final String ability;
    /**
     * Row is the name from the ability manager, column the player's UUID, value the absolute
     * expiry time in milliseconds.
     */
    private Table<String, UUID, Long> cooldown = HashBasedTable.create();

    public AbilityType(final String ability) {
        this.ability = ability;
        // Runs before any subclass constructor body, so the list can hold an instance that is not
        // yet fully built.
        AbilityType.abilities.add(this);
    }

    public String getAbility() {
        return this.ability;
    }

    /**
     * Replaces the whole table; later reads and writes go to the given one.
     */
    public void setCooldown(final Table<String, UUID, Long> cooldown) {
        this.cooldown = cooldown;
    }

    /**
     * A duration below 1 clears the entry; otherwise the current time plus the duration is stored,
     * e.g. 30000 at time T stores T+30000.
     */
    public void setCooldown(final Player player, final long millis) {
        if (millis < 1L) {
            this.cooldown.remove(PandaAbility.get().getAbilityManager().getName(this.getAbility()), player.getUniqueId());
        } else {
            this.cooldown.put(PandaAbility.get().getAbilityManager().getName(this.getAbility()), player.getUniqueId(), System.currentTimeMillis() + millis);
        }
    }

    public boolean hasCooldown(final Player player) {
        // True only while an entry exists and its expiry is still in the future; expired entries
        // stay in the table until overwritten or cleared.
        return this.cooldown.contains(PandaAbility.get().getAbilityManager().getName(this.getAbility()), player.getUniqueId()) && this.cooldown.get(PandaAbility.get().getAbilityManager().getName(this.getAbility()), player.getUniqueId()) > System.currentTimeMillis();
    }

    public boolean isAbility(final ItemStack itemStack) {
        if (itemStack == null || itemStack.getType() == Material.AIR || !itemStack.hasItemMeta()) {
            // constants[0] is 0, so this is always false for null, air or meta-less items.
            return AbilityType.constants[0] != 0;
        }
        // Display name and lore must both be non-null and match exactly after colour translation;
        // each config path is the ability id wrapped by two decoded fragments.
        return (itemStack.getItemMeta().getDisplayName() != null && itemStack.getItemMeta().getLore() != null && itemStack.getItemMeta().getDisplayName().equals(ChatUtil.translate(PandaAbility.get().getAbilitiesConfig().getString(AbilityType.strings[AbilityType.constants[0]] + this.ability + AbilityType.strings[AbilityType.constants[1]])))) && itemStack.getItemMeta().getLore().equals(ChatUtil.translate(PandaAbility.get().getAbilitiesConfig().getStringList(AbilityType.strings[AbilityType.constants[2]] + this.ability + AbilityType.strings[AbilityType.constants[3]])));
    }

    public static List<AbilityType> getAbilities() {
        return AbilityType.abilities;
    }

    public String getCooldown(final Player player) {
        // Needs an existing entry, since unboxing a missing value throws; check hasCooldown first.
        return JavaUtil.formatLongMin(this.cooldown.get(PandaAbility.get().getAbilityManager().getName(this.getAbility()), player.getUniqueId()) - System.currentTimeMillis());
    }

    public String getName() {
        return PandaAbility.get().getAbilityManager().getName(this.getAbility());
    }

    public void register() {
        // Lets this instance's event handlers receive events on behalf of the plugin.
        Bukkit.getPluginManager().registerEvents(this, PandaAbility.get());
    }

    public Table<String, UUID, Long> getCooldown() {
        return this.cooldown;
    }

    static {
        // initStrings sizes and indexes its array from constants, and both decoders read
        // constants, so this order is required.
        initConstants();
        initStrings();
        abilities = new ArrayList<AbilityType>();
    }

    // Decodes a Base64 string and XORs its characters with the key
    private static String xorDecrypt(String encoded, final String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        final char[] charArray = key.toCharArray();
        // The key position advances with the text and wraps by modulo, so with a 3-character key
        // the fifth character uses key index 1.
        int n = AbilityType.constants[0];
        final char[] charArray2 = encoded.toCharArray();
        for (int length = charArray2.length, i = AbilityType.constants[0]; i < length; ++i) {
            final char c = charArray2[i];
            sb.append((char)(c ^ charArray[n % charArray.length]));
            ++n;
        }
        return String.valueOf(sb);
    }

    // Decrypts a Base64 string with a key taken from the digest of the given key
    private static String cipherDecrypt(final String encrypted, final String key) {
        try {
            final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher instance = Cipher.getInstance("");
            // constants[2] is 2, the value of Cipher.DECRYPT_MODE.
            instance.init(AbilityType.constants[2], secretKeySpec);
            return new String(instance.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            // Any failure is only printed and yields null, which is then stored into strings.
            ex.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        (constants = new int[5])[0] = 0;
        AbilityType.constants[1] = " ".length();
        AbilityType.constants[2] = "  ".length();
        AbilityType.constants[3] = "   ".length();
        AbilityType.constants[4] = 4;
    }

    private static void initStrings() {
        strings = new String[AbilityType.constants[4]];
        AbilityType.strings[AbilityType.constants[0]] = cipherDecrypt("", "");
        AbilityType.strings[AbilityType.constants[1]] = cipherDecrypt("", "");
        AbilityType.strings[AbilityType.constants[2]] = xorDecrypt("", "");
        AbilityType.strings[AbilityType.constants[3]] = cipherDecrypt("", "");
    }
}
