/*
 * Converts a Bukkit ItemStack to a single-line string and back. serializeItemStack writes the type
 * id, then durability, amount, enchantments, display name and lore, each behind a marker, and
 * deserializeItemStack splits the string and applies each property to a new stack. Every marker
 * and separator is a slot of decodedStrings, found through the index table in constants. The
 * static initializer fills constants, then encodedStrings, then decodedStrings. Each step reads
 * the array built before it, so that order must be kept.
 */
package dev.panda.item;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemSerialize {

    /**
     * decodedStrings gets 25 slots, filled once during class initialization. encodedStrings only
     * lives until those slots are decoded and is then set to null.
     */
    private static String[] decodedStrings, encodedStrings;
    /**
     * An index table: entries 0 to 10 hold their own index, entries 12 to 48 (except 23) hold
     * their index minus one, entry 11 holds -1 and entry 23 holds 32.
     */
    private static int[] constants;

    static {
        // initEncodedStrings and initDecodedStrings both index through constants, and
        // initDecodedStrings reads encodedStrings, so these three calls cannot be reordered.
        initConstants();
        initEncodedStrings();
        initDecodedStrings();
    }

    /**
     * Builds the string in a fixed order, with the type first. deserializeItemStack depends on
     * that, because it drops every property it sees before a type.
     */
    @SuppressWarnings("deprecation")
    public static String serializeItemStack(ItemStack item) {
        StringBuilder itemStackString = new StringBuilder();
        if (isNull(item)) {
            // A null item gets a fixed marker string with no properties after it.
            return decodedStrings[constants[0]];
        }
        // Uses the numeric material id, a deprecated call, which is why the method suppresses
        // deprecation warnings.
        String itemTypeId = String.valueOf(item.getType().getId());
        itemStackString.append(decodedStrings[constants[1]]).append(itemTypeId);
        // Zero durability is left out, so the stack rebuilt from the string keeps its default
        // durability.
        if (isNonZero(item.getDurability())) {
            String itemDurability = String.valueOf(item.getDurability());
            itemStackString.append(decodedStrings[constants[2]]).append(itemDurability);
        }
        // constants[1] is 1, so a single item writes no amount and a stack of 16 writes the amount
        // marker followed by 16.
        if (notEquals(item.getAmount(), constants[1])) {
            String itemAmount = String.valueOf(item.getAmount());
            itemStackString.append(decodedStrings[constants[3]]).append(itemAmount);
        }
        Map<Enchantment, Integer> enchantments = item.getEnchantments();
        if (isPositive(enchantments.size())) {
            for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
                // Each enchantment becomes its own property holding an id and a level.
                // deserializeItemStack reads these back as propertyInfo[1] and propertyInfo[2].
                itemStackString.append(decodedStrings[constants[4]]).append(entry.getKey().getId()).append(decodedStrings[constants[5]]).append(entry.getValue());
            }
        }
        if (isNonZero(item.hasItemMeta() ? 1 : 0)) {
            ItemMeta meta = item.getItemMeta();
            if (isNonZero(meta.hasDisplayName() ? 1 : 0)) {
                itemStackString.append(decodedStrings[constants[6]]).append(meta.getDisplayName());
            }
            if (isNonZero(meta.hasLore() ? 1 : 0)) {
                // The lore list is appended through its toString form, which deserializeItemStack
                // parses back. Percent signs, commas and brackets in a line are written as %25,
                // %2C, %5B and %5D, so that form keeps each line whole.
                List<String> lore = new ArrayList<>();
                for (String line : meta.getLore()) {
                    lore.add(line.replace("%", "%25").replace(",", "%2C").replace("[", "%5B").replace("]", "%5D"));
                }
                itemStackString.append(decodedStrings[constants[7]]).append(lore);
            }
        }
        return String.valueOf(itemStackString);
    }

    /**
     * Rebuilds a stack by applying each property in the order it appears. Amount, enchantment and
     * durability are dropped while no type has been read, and the result is null if the string
     * holds no type at all.
     */
    @SuppressWarnings("deprecation")
    public static ItemStack deserializeItemStack(String itemStackString) {
        ItemStack item = null;
        ItemMeta meta = null;
        // A null argument throws NullPointerException here. The matching marker string returns a
        // plain AIR stack without parsing.
        if (isNonZero(itemStackString.equals(decodedStrings[constants[8]]) ? 1 : 0)) {
            return new ItemStack(Material.AIR);
        } else {
            // Only lore escapes its list's commas and brackets, so a display name or lore line
            // containing a property separator is cut at that point. A value missing after a name
            // makes propertyInfo[1] throw.
            String[] properties = itemStackString.split(decodedStrings[constants[9]]);
            for (String property : properties) {
                // String.split reads its separator as a regular expression, both here and on the
                // outer split.
                String[] propertyInfo = property.split(decodedStrings[constants[10]]);
                String propertyName = propertyInfo[constants[0]];
                String protoPropertyName = propertyName;
                // Starting at -1 matches no case in the second switch, so a property with an
                // unknown name is skipped.
                int propertyIndex = constants[11];
                // The hash only narrows the choice, and the equals check in each case confirms the
                // name. Hash 116 maps to index 0 (type), 100 to 1 (durability), 97 to 2 (amount),
                // 101 to 3 (enchantment), 3210 to 4 (display name) and 108 to 5 (lore).
                switch (propertyName.hashCode()) {
                    case 97: {
                        if (isNonZero(protoPropertyName.equals(decodedStrings[constants[14]]) ? 1 : 0)) {
                            propertyIndex = constants[2];
                        }
                    }
                    break;
                    case 100: {
                        if (isNonZero(protoPropertyName.equals(decodedStrings[constants[13]]) ? 1 : 0)) {
                            propertyIndex = constants[1];
                        }
                    }
                    break;
                    case 101: {
                        if (isNonZero(protoPropertyName.equals(decodedStrings[constants[15]]) ? 1 : 0)) {
                            propertyIndex = constants[3];
                        }
                    }
                    break;
                    case 108: {
                        if (isNonZero(protoPropertyName.equals(decodedStrings[constants[17]]) ? 1 : 0)) {
                            propertyIndex = constants[5];
                        }
                    }
                    break;
                    case 116: {
                        if (isNonZero(protoPropertyName.equals(decodedStrings[constants[12]]) ? 1 : 0)) {
                            propertyIndex = constants[0];
                        }
                    }
                    break;
                    case 3210: {
                        if (isNonZero(protoPropertyName.equals(decodedStrings[constants[16]]) ? 1 : 0)) {
                            propertyIndex = constants[4];
                        }
                    }
                    break;
                }
                switch (propertyIndex) {
                    case 0: {
                        // Each type property starts a fresh stack and meta, so a second type in
                        // one string discards everything applied before it. A non-numeric id
                        // throws NumberFormatException.
                        item = new ItemStack(Material.getMaterial(Integer.parseInt(propertyInfo[constants[1]])));
                        meta = item.getItemMeta();
                    }
                    break;
                    case 2: {
                        if (isNotNull(item)) {
                            item.setAmount(Integer.parseInt(propertyInfo[constants[1]]));
                        }
                    }
                    break;
                    case 3: {
                        if (isNotNull(item)) {
                            // Bukkit's addEnchantment, unlike addUnsafeEnchantment, rejects a
                            // level or an item that the enchantment does not accept, so a bad pair
                            // ends the whole call with an exception.
                            item.addEnchantment(Enchantment.getById(Integer.parseInt(propertyInfo[constants[1]])), Integer.parseInt(propertyInfo[constants[2]]));
                        }
                    }
                    break;
                    case 1: {
                        if (isNotNull(item)) {
                            item.setDurability(Short.parseShort(propertyInfo[constants[1]]));
                        }
                    }
                    break;
                    case 4: {
                        if (isNotNull(meta)) {
                            meta.setDisplayName(propertyInfo[constants[1]]);
                        }
                    }
                    break;
                    case 5: {
                        // Lore is written by List.toString in serializeItemStack. These
                        // replacements and the split below take that form apart again, and the
                        // check for code 32 removes the space left before each later line. The
                        // escapes that serializeItemStack wrote are turned back last.
                        propertyInfo[constants[1]] = propertyInfo[constants[1]].replace(decodedStrings[constants[18]], decodedStrings[constants[19]]);
                        propertyInfo[constants[1]] = propertyInfo[constants[1]].replace(decodedStrings[constants[20]], decodedStrings[constants[21]]);
                        // Arrays.asList returns a fixed-size list backed by the split array. That
                        // is why the loop changes elements with set rather than removing empty
                        // ones.
                        List<String> propertyInfos = Arrays.asList(propertyInfo[constants[1]].split(decodedStrings[constants[22]]));
                        for (int iA = constants[0]; isLessThan(iA, propertyInfos.size()); iA++) {
                            String loreElement = propertyInfos.get(iA);
                            if (isNotNull(loreElement) && isNonZero(loreElement.toCharArray().length)) {
                                // strip a leading space from the lore line
                                if (isEqual(loreElement.charAt(constants[0]), constants[23])) {
                                    // replaceFirst reads its first argument as a regular
                                    // expression, unlike the plain replace calls around it.
                                    loreElement = loreElement.replaceFirst(decodedStrings[constants[24]], decodedStrings[constants[25]]);
                                }
                                propertyInfos.set(iA, loreElement.replace("%2C", ",").replace("%5B", "[").replace("%5D", "]").replace("%25", "%"));
                            }
                        }
                        if (isNotNull(meta)) {
                            meta.setLore(propertyInfos);
                        }
                    }
                    default:
                        break;
                }
            }
            if (isNotNull(meta)) {
                // Meta is written back only when it carries a name or lore; otherwise the stack
                // keeps its own meta. It was taken before the enchantments were added, so they are
                // copied into it first.
                if (!isZero(meta.hasDisplayName() ? 1 : 0) || isNonZero(meta.hasLore() ? 1 : 0)) {
                    for (Map.Entry<Enchantment, Integer> entry : item.getEnchantments().entrySet()) {
                        meta.addEnchant(entry.getKey(), entry.getValue(), true);
                    }
                    item.setItemMeta(meta);
                }
            }
            // This may be null when no type property was present.
            return item;
        }
    }

    /**
     * The constructor always throws, so the class can only be used through its static methods.
     */
    private ItemSerialize() {
        throw new UnsupportedOperationException(decodedStrings[constants[26]]);
    }

    private static void initDecodedStrings() {
        // constants[27] is 25, matching the slots 0 through 24 assigned below.
        decodedStrings = new String[constants[27]];

        // Each slot is decoded from a ciphertext and key pair taken from encodedStrings. Across
        // all calls, encoded indices 0 through 47 are each read once, so the split must produce at
        // least 48 pieces or class initialization fails.
        decodedStrings[constants[0]] = xorDecode(encodedStrings[constants[0]], encodedStrings[constants[1]]);
        decodedStrings[constants[1]] = decryptBlowfish(encodedStrings[constants[2]], encodedStrings[constants[3]]);
        decodedStrings[constants[2]] = decryptBlowfish(encodedStrings[constants[4]], encodedStrings[constants[5]]);
        decodedStrings[constants[3]] = decryptBlowfish(encodedStrings[constants[6]], encodedStrings[constants[7]]);
        decodedStrings[constants[4]] = decryptDes(encodedStrings[constants[8]], encodedStrings[constants[9]]);
        decodedStrings[constants[5]] = decryptDes(encodedStrings[constants[10]], encodedStrings[constants[12]]);
        decodedStrings[constants[6]] = decryptAes(encodedStrings[constants[13]], encodedStrings[constants[14]]);
        decodedStrings[constants[7]] = decryptBlowfish(encodedStrings[constants[15]], encodedStrings[constants[16]]);
        decodedStrings[constants[8]] = decryptAes(encodedStrings[constants[17]],encodedStrings[constants[18]]);
        decodedStrings[constants[9]] = xorDecode(encodedStrings[constants[19]],encodedStrings[constants[20]]);
        decodedStrings[constants[10]] = xorDecode(encodedStrings[constants[21]],encodedStrings[constants[22]]);
        decodedStrings[constants[12]] = decryptAes(encodedStrings[constants[24]],encodedStrings[constants[25]]);
        decodedStrings[constants[13]] = decryptDes(encodedStrings[constants[26]],encodedStrings[constants[27]]);
        decodedStrings[constants[14]] = decryptDes(encodedStrings[constants[28]], encodedStrings[constants[29]]);
        decodedStrings[constants[15]] = decryptBlowfish(encodedStrings[constants[30]], encodedStrings[constants[31]]);
        decodedStrings[constants[16]] = decryptAes(encodedStrings[constants[32]],encodedStrings[constants[33]]);
        decodedStrings[constants[17]] = xorDecode(encodedStrings[constants[23]],encodedStrings[constants[34]]);
        decodedStrings[constants[18]] = xorDecode(encodedStrings[constants[35]],encodedStrings[constants[36]]);
        decodedStrings[constants[19]] = decryptDes(encodedStrings[constants[37]], encodedStrings[constants[38]]);
        decodedStrings[constants[20]] = decryptBlowfish(encodedStrings[constants[39]], encodedStrings[constants[40]]);
        decodedStrings[constants[21]] = decryptAes(encodedStrings[constants[41]],encodedStrings[constants[42]]);
        decodedStrings[constants[22]] = xorDecode(encodedStrings[constants[43]],encodedStrings[constants[44]]);
        decodedStrings[constants[24]] = decryptAes(encodedStrings[constants[45]],encodedStrings[constants[46]]);
        decodedStrings[constants[25]] = decryptDes(encodedStrings[constants[47]],encodedStrings[constants[48]]);
        // The last slot, the constructor's exception message, decodes an inline ciphertext and key
        // instead of entries from encodedStrings.
        decodedStrings[constants[26]] = decryptBlowfish("A9MF1qOyHNvP9ghvR8Q+y6I0QqlrNzVRE+1oWNUmLgcifHkKrgy5PhpE/NQJ/Z6zIOtFI9HAZtM=","fslbg");

        // After this, any further call to initDecodedStrings would throw NullPointerException, so
        // it runs only once, from the static block.
        encodedStrings = null;
    }

    // The encoded strings are stored in the source file name, between the marker characters.
    private static void initEncodedStrings() {
        // Frame 0 of a freshly created exception is this method itself, so the file name is the
        // one recorded for this class.
        String stackTraceFileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // indexOf plus constants[1] (that is, 1) skips the opening marker. If either marker is
        // missing, substring gets a bad range and throws, which fails class initialization with
        // ExceptionInInitializerError.
        String encodedStringsString = stackTraceFileName.substring(stackTraceFileName.indexOf("ä") + constants[1],stackTraceFileName.lastIndexOf("ü"));
        encodedStrings = encodedStringsString.split("ö");
    }

    /**
     * The key is the 32-byte SHA-256 digest of keyString, and mode 2 is Cipher.DECRYPT_MODE. On
     * any failure it prints the stack trace and returns null, leaving that slot null for later
     * lookups.
     */
    private static String decryptAes(String messageString,String keyString) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyString.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[2],key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(messageString.getBytes(StandardCharsets.UTF_8))),StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }
    /**
     * Same flow as decryptAes, but the Blowfish key is the 16-byte MD5 digest of keyString.
     * Failures also return null.
     */
    private static String decryptBlowfish(String messageString,String keyString) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(keyString.getBytes(StandardCharsets.UTF_8)),"Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(constants[2],key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(messageString.getBytes(StandardCharsets.UTF_8))),StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * DES needs an 8-byte key, so the 16-byte MD5 digest is cut to its first constants[8] (that
     * is, 8) bytes. Failures return null.
     */
    private static String decryptDes(String messageString,String keyString) {
        try {
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(keyString.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[2],key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(messageString.getBytes(StandardCharsets.UTF_8))),StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Base64-decodes the text, then XORs each char with the key chars in turn, wrapping around.
     * With a 3-char key, the fourth char uses key char 0, because 3 % 3 is 0. An empty key makes
     * the modulo throw ArithmeticException once there is any text to decode.
     */
    private static String xorDecode(String decipher,String key) {
        decipher = new String(Base64.getDecoder().decode(decipher.getBytes(StandardCharsets.UTF_8)),StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        char[] keyCharArray = key.toCharArray();
        int keyStep = constants[0];
        for (char chars : decipher.toCharArray()) {
            stringBuilder.append((char) (chars ^ keyCharArray[keyStep % keyCharArray.length]));
            keyStep++;
        }
        return String.valueOf(stringBuilder);
    }

    private static void initConstants() {
        // The 49 entries match the largest index, 48, used by initDecodedStrings.
        constants = new int[49];

        constants[0] = 0;
        constants[1] = 1;
        constants[2] = 2;
        constants[3] = 3;
        constants[4] = 4;
        constants[5] = 5;
        constants[6] = 6;
        constants[7] = 7;
        constants[8] = 8;
        constants[9] = 9;
        constants[10] = 10;

        // The only negative entry. deserializeItemStack uses it as its index for an unknown
        // property.
        constants[11] = -1;

        constants[12] = 11;
        constants[13] = 12;
        constants[14] = 13;
        constants[15] = 14;
        constants[16] = 15;
        constants[17] = 16;
        constants[18] = 17;
        constants[19] = 18;
        constants[20] = 19;
        constants[21] = 20;
        constants[22] = 21;

        // The only entry used as a character code rather than an index, in the lore case of
        // deserializeItemStack.
        constants[23] = 32;

        constants[24] = 22;
        constants[25] = 23;
        constants[26] = 24;
        constants[27] = 25;
        constants[28] = 26;
        constants[29] = 27;
        constants[30] = 28;
        constants[31] = 29;
        constants[32] = 30;
        constants[33] = 31;
        constants[34] = 33;
        constants[35] = 34;
        constants[36] = 35;
        constants[37] = 36;
        constants[38] = 37;
        constants[39] = 38;
        constants[40] = 39;

        constants[41] = 40;
        constants[42] = 41;

        constants[43] = 42;
        constants[44] = 43;
        constants[45] = 44;
        constants[46] = 45;
        constants[47] = 46;
        constants[48] = 47;
    }

    /**
     * These helpers each wrap one comparison or null test. Boolean conditions above are passed to
     * them as 1 or 0.
     */
    private static boolean isEqual(int a, int b) {
        return a == b;
    }

    private static boolean isLessThan(int a, int b) {
        return a < b;
    }

    private static boolean isNotNull(Object object) {
        return object != null;
    }

    private static boolean isNull(Object object) {
        return object == null;
    }

    private static boolean isNonZero(int number) {
        return number != 0;
    }

    private static boolean isZero(int number) {
        return number == 0;
    }

    private static boolean isPositive(int number) {
        return number > 0;
    }

    private static boolean notEquals(int a, int b) {
        return a != b;
    }

}
