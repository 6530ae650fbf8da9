/*
 * Implements a combat item ability. Once a player holding the item has landed enough hits on
 * another player, it spends a use, starts cooldowns and puts a timed restriction on the victim
 * through CooldownUtil. While that restriction lasts, the block place, block break and right-click
 * handlers cancel those actions and send configured messages showing the time left. All keys,
 * config path parts and placeholders come from static arrays that the static initializer fills in
 * a fixed order, because each step indexes into what the step before it built. Hit counts for each
 * victim live in the HITS map, which only the damage handler changes.
 */
package dev.panda.ability.abilities.impl;

import com.google.common.collect.Maps;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.Ability;
import dev.panda.chat.ChatUtil;
import dev.panda.file.FileConfig;
import dev.panda.utilities.CooldownUtil;
import dev.panda.utilities.PlayerUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * The name, isAbility, hasCooldown, getCooldown and setCooldown helpers used by the handlers are
 * inherited from Ability.
 */
public class AntiTrapper extends Ability {

    private final PandaAbility plugin = PandaAbility.get();
    private final FileConfig abilitiesConfig = PandaAbility.get().getAbilitiesConfig();

    /**
     * Keyed by victim UUID only, so hits from different holders of this ability on the same victim
     * add into one count. An entry is removed only when it reaches the trigger count.
     */
    private Map<UUID, Integer> HITS = Maps.newHashMap();

    /**
     * Filled once during class loading and read by index through constants, both by the
     * constructor and by every handler.
     */
    private static String[] decodedStrings;  
    /**
     * Only needed while decoding, and set to null as soon as initDecodedStrings finishes.
     */
    private static String[] encodedParts;
    private static int[] constants;  
  
    /**
     * initConstants must run first because both later steps index through constants.
     * loadEncodedParts must run before initDecodedStrings, which reads the parts. An exception
     * escaping here fails class loading.
     */
    static
    {
        initConstants();
        loadEncodedParts();
        initDecodedStrings();
    }
    
    public AntiTrapper() {
        // The ability name is a decoded string, which exists by now because the static initializer
        // runs before any instance is built.
        super(decodedStrings[constants[0]]);
    }

    @EventHandler
    private void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        if (!(event.getDamager() instanceof Player)) {
            return;
        }

        Player damager = (Player) event.getDamager();

        // Damage from players not holding this ability's item leaves the hit count untouched.
        if(!isAbility(damager.getItemInHand())) {
            return;
        }

        // Gate checks run before the hit is counted, so hits landed while the ability is disabled
        // or on cooldown never build toward the trigger.
        if (!plugin.getAbilityManager().isEnable(this.getAbility())) {
            plugin.getAbilityManager().disable(damager, this.getName());
            return;
        }

        if(plugin.getGlobalCooldownManager().hasGlobalCooldown(damager)) {
            plugin.getAbilityManager().stillGlobalCooldown(damager);
            return;
        }

        if (this.hasCooldown(damager)) {
            plugin.getAbilityManager().stillCooldown(damager, this.getName(), this.getCooldown(damager));
            return;
        }

        Player victim = (Player) event.getEntity();

        // A victim's first counted hit seeds the entry before the increment below.
        if(!HITS.containsKey(victim.getUniqueId())) {
            HITS.put(victim.getUniqueId(), constants[0]);
        }

        HITS.put(victim.getUniqueId(), HITS.get(victim.getUniqueId()) + constants[1]);

        // The effect fires only when the count equals the threshold exactly. Any other count
        // returns with the hit kept in the map.
        if(HITS.get(victim.getUniqueId()) != constants[2]) {
            return;
        }

        // Abilities tracked by uses let the uses manager handle the held item; otherwise
        // PlayerUtil.decrement takes it from the damager's hand.
        if(plugin.getAbilityManager().isUses(this.getAbility())) {
            plugin.getUsesManager().checkUses(this.getAbility(), damager, damager.getItemInHand());
        } else {
            PlayerUtil.decrement(damager, damager.getItemInHand(), constants[0] != 0, constants[0] != 0);
        }

        if(plugin.getGlobalCooldownManager().isGlobalCooldown()) {
            plugin.getGlobalCooldownManager().setGlobalCooldown(damager);
        }

        // The configured cooldown is in seconds and is converted to milliseconds for setCooldown.
        this.setCooldown(damager, TimeUnit.SECONDS.toMillis(plugin.getAbilityManager().getCooldown(this.getAbility())));
        // Clearing the entry means the next trigger needs a full new run of hits.
        HITS.remove(victim.getUniqueId());

        // The victim restriction lasts 15 seconds, stored under a decoded CooldownUtil key, and is
        // the state the block handlers below look up.
        CooldownUtil.setCooldown(decodedStrings[constants[1]], victim, TimeUnit.SECONDS.toMillis(15L));

        plugin.getAbilityManager().cooldownExpired(damager, this.getName(), this.getAbility());
        plugin.getAbilityManager().playerMessage(damager, this.getAbility());
        plugin.getAbilityManager().targetMessage(victim, damager, this.getAbility());
    }


    @EventHandler
    private void onInteract(PlayerInteractEvent event) {
        // Events whose item is not this ability are ignored, so a plain left click with other
        // items is never blocked.
        if (!isAbility(event.getItem())) {
            return;
        }

        // Only left clicks are checked here; right clicks with the item pass through.
        if (event.getAction().equals(Action.LEFT_CLICK_AIR) || event.getAction().equals(Action.LEFT_CLICK_BLOCK)) {
            Player player = event.getPlayer();

            // A global cooldown sends the message and resyncs the inventory but does not cancel
            // the event, unlike the personal cooldown below.
            if (plugin.getGlobalCooldownManager().hasGlobalCooldown(player)) {
                plugin.getAbilityManager().stillGlobalCooldown(player);
                player.updateInventory();
                return;
            }

            if (this.hasCooldown(player)) {
                event.setCancelled(constants[1] != 0);
                plugin.getAbilityManager().stillCooldown(player, this.getName(), this.getCooldown(player));
                player.updateInventory();
            }
        }
    }

    @EventHandler
    private void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();

        // The message list path is a prefix, the ability name and a suffix. In each line a
        // placeholder is replaced with the remaining restriction time.
        if (CooldownUtil.hasCooldown(decodedStrings[constants[3]], player)) {
            event.setCancelled(constants[1] != 0);
            String cooldown = CooldownUtil.getCooldown(decodedStrings[constants[2]], player);
            abilitiesConfig.getStringList(new StringBuilder().append(decodedStrings[constants[4]]).append(this.getAbility()).append(decodedStrings[constants[5]]).toString()).forEach(message -> {
                ChatUtil.message(player, message.replace(decodedStrings[constants[18]], cooldown));
            });
        }
    }

    @EventHandler
    private void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();

        // Same pattern as block placing, with its own key indices and its own placeholder index.
        if (CooldownUtil.hasCooldown(decodedStrings[constants[6]], player)) {
            event.setCancelled(constants[1] != 0);
            String cooldown = CooldownUtil.getCooldown(decodedStrings[constants[7]], player);
            abilitiesConfig.getStringList(new StringBuilder().append(decodedStrings[constants[8]]).append(this.getAbility()).append(decodedStrings[constants[9]]).toString()).forEach(message -> {
                ChatUtil.message(player, message.replace(decodedStrings[constants[17]], cooldown));
            });
        }
    }

    /**
     * Runs for every interact event, separately from onInteract, and checks the victim restriction
     * rather than the held item.
     */
    @EventHandler
    private void onBlockInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        // The cooldown text is read once and shared by every message sent for this click.
        if (CooldownUtil.hasCooldown(decodedStrings[constants[10]], player)) {
            Block clickedBlock = event.getClickedBlock();
            String cooldown = CooldownUtil.getCooldown(decodedStrings[constants[11]], player);
            abilitiesConfig.getStringList(new StringBuilder().append(decodedStrings[constants[12]]).append(this.getAbility()).append(decodedStrings[constants[13]]).toString()).forEach(blockName -> {
            // Each configured entry must be an exact Material constant name, because
            // Material.valueOf throws IllegalArgumentException for any other text.
            Material material = Material.valueOf(blockName);

            // The action test comes first so getClickedBlock, which can be null for clicks in air,
            // is dereferenced only for block clicks. Only blocks on the configured list are
            // cancelled.
            if (event.getAction().equals(Action.RIGHT_CLICK_BLOCK) && clickedBlock.getType().equals(material)) {
                event.setCancelled(constants[1] != 0);
                abilitiesConfig.getStringList(new StringBuilder().append(decodedStrings[constants[14]]).append(this.getAbility()).append(decodedStrings[constants[15]]).toString()).forEach(message -> {
                    ChatUtil.message(player, message.replace(decodedStrings[constants[16]], cooldown));
                });
            }
            });
        }
    }

    public PandaAbility getPlugin() {
        return this.plugin;
    }

    public FileConfig getAbilitiesConfig() {
        return this.abilitiesConfig;
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect hit counting.
     */
    public Map<UUID, Integer> getHITS() {
        return this.HITS;
    }

    /**
     * Replacing the map drops every hit count in progress.
     */
    public void setHITS(Map<UUID, Integer> HITS) {
        this.HITS = HITS;
    }

    private static void initDecodedStrings()
	{
        // The array length comes from constants, and every index written below must be smaller
        // than it.
        decodedStrings = new String[constants[19]];
        
        decodedStrings[constants[0]] = decryptAes(encodedParts[constants[0]], encodedParts[constants[1]]);
        decodedStrings[constants[1]] = decryptAes(encodedParts[constants[3]], encodedParts[constants[2]]);
        decodedStrings[constants[3]] = decryptXor(encodedParts[constants[4]], encodedParts[constants[5]]);
        decodedStrings[constants[2]] = decryptAes(encodedParts[constants[6]], encodedParts[constants[7]]);
        decodedStrings[constants[4]] = decryptDes(encodedParts[constants[8]], encodedParts[constants[9]]);
        decodedStrings[constants[5]] = decryptXor(encodedParts[constants[10]], encodedParts[constants[11]]);
        decodedStrings[constants[6]] = decryptXor(encodedParts[constants[12]], encodedParts[constants[13]]);
        decodedStrings[constants[7]] = decryptBlowfish(encodedParts[constants[14]], encodedParts[constants[15]]);
        decodedStrings[constants[8]] = decryptAes(encodedParts[constants[16]], encodedParts[constants[17]]);
        decodedStrings[constants[9]] = decryptBlowfish(encodedParts[constants[18]], encodedParts[constants[19]]);
        decodedStrings[constants[10]] = decryptDes(encodedParts[constants[20]], encodedParts[constants[21]]);
        decodedStrings[constants[11]] = decryptXor(encodedParts[constants[22]], encodedParts[constants[23]]);
        decodedStrings[constants[12]] = decryptAes(encodedParts[constants[24]], encodedParts[constants[25]]);
        decodedStrings[constants[13]] = decryptDes(encodedParts[constants[26]], encodedParts[constants[27]]);
        decodedStrings[constants[14]] = decryptDes(encodedParts[constants[28]], encodedParts[constants[29]]);
        // From here on, string literals take the place of some encoded parts as input or key.
        decodedStrings[constants[15]] = decryptAes(encodedParts[constants[30]], "KzVzp");
        decodedStrings[constants[16]] = decryptAes("GdCuGzwci2jm19qLRiP0MQ==", "BQBcJ");
        decodedStrings[constants[17]] = decryptDes("tYkOGK2zlasF9GJk4fxIzg==", "qDTJo");
        decodedStrings[constants[18]] = decryptDes("gfKYYhyY1tz6A7ZA8QF3fQ==", "NoLqZ");

        // The parts are not needed after decoding, so the reference is dropped.
        encodedParts = null;
	}

    // The encoded parts are stored in the source file name between the marker characters.
    private static void loadEncodedParts() {
        Exception exception = new Exception();
        // The file name is read from a stack frame of a new exception. If the frame has no file
        // name, getFileName returns null and the substring call throws, which fails class loading.
        String className = exception.getStackTrace()[constants[0]].getFileName();
        // Keeps the text after the first opening marker and before the last closing marker, then
        // splits it on the separator marker.
        encodedParts = className.substring(className.indexOf("\u00e4") + constants[1], className.lastIndexOf("\u00fc")).split("\u00f6");
    }

    private static String decryptDes(String input, String key) {
        try {
            // The MD5 digest of the key text is cut or padded by Arrays.copyOf to constants[8]
            // bytes. The cipher uses the provider's default mode and padding for plain "DES".
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // The mode is passed as the int constants[3], which must match one of Cipher's mode
            // constants.
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as bad Base64, bad padding or an unknown algorithm, is printed,
            // and null is returned instead of a string.
            e.printStackTrace();
        }

        return null;
    }

    private static String decryptBlowfish(String input, String key) {
        try {
            // Unlike the DES path, the full 16-byte MD5 digest is used as the Blowfish key.
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch ( Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String decryptAes(String input, String key) {
        try {
            // A SHA-256 digest gives a 32-byte key, so this needs a runtime that allows 256-bit
            // AES keys. Otherwise init throws and the method returns null.
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[3], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike the cipher helpers, this has no try block, so bad Base64 or an empty key with
     * non-empty input throws straight into the static initializer.
     */
    private static String decryptXor(String input, String key) {
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder result = new StringBuilder();
        char[] keyChars = key.toCharArray();
        int keyIndex = constants[0];
        for (char inputChar : input.toCharArray()) {
            // The key repeats by index modulo its length. For a three-character key, input
            // characters 0, 3, 6 and so on use key character 0.
            result.append((char) (inputChar ^ keyChars[keyIndex % keyChars.length]));
            keyIndex++;
        }
        return String.valueOf(result);
    }
    
    private static void initConstants()
    {
    	// Each entry comes from string lengths, shifts and XORs of literals, so the values are
    	// fixed when the class loads. Entries 0 through 30 are all read by initDecodedStrings.
    	constants = new int[31];
    	constants[0] = (0xde ^ 0xc1) << " ".length() & ~((0x9a ^ 0x85) << " ".length());
    	constants[1] = " ".length();
    	constants[2] = "   ".length();
    	constants[3] = " ".length() << " ".length();
        constants[4] = " ".length() << (" ".length() << " ".length());
        constants[5] = "   ".length() << (" ".length() << " ".length())
                ^ (0xbc ^ 0xb5);
        constants[6] = "   ".length() << " ".length();
        constants[7] = (0x1f ^ 0x38) << (" ".length() << " ".length()) ^ 110 + 29 - 29 + 45;
        constants[8] = " ".length() << "   ".length();
        constants[9] = 0x5c ^ 0x55;
        constants[10] = (0x81 ^ 0x84) << " ".length();
        constants[11] = 0x89 ^ 0x82;
        constants[12] = "   ".length() << (" ".length() << " ".length());
        constants[13] = (0xad ^ 0xa6) << " ".length() ^ 0x4a ^ 0x51;
        constants[14] = (0x5d ^ 0x5a) << " ".length();
        constants[15] = 0xa1 ^ 0xae;
        constants[16] = " ".length() << (" ".length() << (" ".length() << " ".length()));
        constants[17] = 0x79 ^ 0x68;
        constants[18] = (0xb2 ^ 0xbb) << " ".length();
        constants[19] = "   ".length() << "   ".length() ^ 0x73 ^ 0x78;
        constants[20] = (0x6b ^ 0x6e) << (" ".length() << " ".length());
        constants[21] = 0xc ^ 0x19;
        constants[22] = (0x14 ^ 0x1f) << " ".length();
        constants[23] = 0x74 ^ 0x63;
        constants[24] = "   ".length() << "   ".length();
        constants[25] = 0x7e ^ 0x67;
        constants[26] = (0xa ^ 0x7) << " ".length();
        constants[27] = 0x9a ^ 0x81;
        constants[28] = (0xa6 ^ 0xa1) << (" ".length() << " ".length());
        constants[29] = 0x9a ^ 0x87;
        constants[30] = (0x11 ^ 0x1e) << " ".length();
    }

}
