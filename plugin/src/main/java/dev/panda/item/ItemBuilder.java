/*
 * Wraps one Bukkit ItemStack and edits it through chained calls, each of which reads the item's
 * meta, changes it, writes it back and returns the same builder, while build hands out the stack.
 * Constructors make a stack of one item or copy a given stack. The texts that owner and armorColor
 * report are prepared once at class load: a static block fills an int table, cuts encoded parts
 * out of the class's recorded source file name and XOR-decodes them into the messages array. Each
 * of those steps reads what the step before it produced.
 */
package dev.panda.item;

import dev.panda.chat.ChatUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemBuilder {

    private final ItemStack itemStack;

    public ItemBuilder(Material material) {
        this.itemStack = new ItemStack(material, constants[0]);
    }

    public ItemBuilder(String materialName) {
        this.itemStack = new ItemStack(Material.valueOf(materialName), constants[0]);
    }

    public ItemBuilder(int id) {
        this.itemStack = new ItemStack(id, constants[0]);
    }

    /**
     * Cloning means later builder edits never reach the caller's stack.
     */
    public ItemBuilder(ItemStack itemStack) {
        this.itemStack = itemStack.clone();
    }

    public ItemBuilder(Material material, int data) {
        this.itemStack = new ItemStack(material, constants[0], (short) data);
    }

    public ItemBuilder(Material material, int amount, int data) {
        this.itemStack = new ItemStack(material, amount, (short) data);
    }

    /**
     * A null name leaves any existing display name in place.
     */
    public ItemBuilder name(String name) {
        if (isNotNull(name)) {
            name = ChatUtil.translate(name);
            ItemMeta itemMeta = this.itemStack.getItemMeta();
            itemMeta.setDisplayName(name);
            this.itemStack.setItemMeta(itemMeta);
        }
        return this;
    }

    /**
     * Replaces the whole lore rather than appending to it, and a null list leaves it as it was.
     */
    public ItemBuilder lore(List<String> lore) {
        if (isNotNull(lore)) {
            ItemMeta itemMeta = this.itemStack.getItemMeta();
            itemMeta.setLore(ChatUtil.translate((lore)));
            this.itemStack.setItemMeta(itemMeta);
        }
        return this;
    }

    /**
     * Called with no arguments, the array is empty rather than null, so an empty list is passed
     * on.
     */
    public ItemBuilder lore(String... lore) {
        if (isNotNull(lore)) {
            ItemMeta itemMeta = this.itemStack.getItemMeta();
            itemMeta.setLore(ChatUtil.translate(Arrays.asList(lore)));
            this.itemStack.setItemMeta(itemMeta);
        }
        return this;
    }

    public ItemBuilder amount(int amount) {
        this.itemStack.setAmount(amount);
        return this;
    }

    public ItemBuilder enchant(boolean fakeEnchant) {
        // The flag maps to 1 or 0 before the check, so the enchantment is added only when
        // fakeEnchant is true; false returns the builder untouched.
        if (isNonZero(fakeEnchant ? constants[0] : constants[1])) {
            ItemMeta itemMeta = this.itemStack.getItemMeta();
            // Adds Unbreaking at level 1, and the third argument evaluates to true, so level
            // limits are ignored.
            itemMeta.addEnchant(Enchantment.DURABILITY, constants[0], constants[0] != 0);
            this.itemStack.setItemMeta(itemMeta);
        }
        return this;
    }

    public ItemBuilder enchant(boolean fakeEnchant, int level) {
        if (isNonZero(fakeEnchant ? constants[0] : constants[1])) {
            ItemMeta itemMeta = this.itemStack.getItemMeta();
            // Because level restrictions are ignored, a level above the enchantment's normal
            // maximum is accepted.
            itemMeta.addEnchant(Enchantment.DURABILITY, level, constants[0] != 0);
            this.itemStack.setItemMeta(itemMeta);
        }
        return this;
    }

    public ItemBuilder enchant(boolean fakeEnchant, Enchantment enchantment, int level) {
        if (isNonZero(fakeEnchant ? constants[0] : constants[1])) {
            ItemMeta itemMeta = this.itemStack.getItemMeta();
            itemMeta.addEnchant(enchantment, level, constants[0] != 0);
            this.itemStack.setItemMeta(itemMeta);
        }
        return this;
    }

    public ItemBuilder data(int data) {
        // The cast to short wraps values out of range, for example 32768 becomes -32768.
        this.itemStack.setDurability((short) data);
        return this;
    }

    public ItemBuilder owner(String name) {
        // Enum constants are compared by identity; any type other than a skull throws with
        // messages[0] and the name is not applied.
        if (isSameObject(this.itemStack.getType(), Material.SKULL_ITEM)) {
            SkullMeta skullMeta = (SkullMeta) this.itemStack.getItemMeta();
            skullMeta.setOwner(name);
            this.itemStack.setItemMeta(skullMeta);
        } else
            throw new IllegalArgumentException(messages[constants[1]]);

        return this;
    }

    public ItemBuilder armorColor(Color color) {
        try {
            // The cast fails when the item's meta isn't leather armor meta; the exception is
            // caught, messages[1] goes to the console and the item is left unchanged.
            LeatherArmorMeta leatherArmorMeta = (LeatherArmorMeta) this.itemStack.getItemMeta();
            leatherArmorMeta.setColor(color);
            this.itemStack.setItemMeta(leatherArmorMeta);
        } catch (Exception e) {
            Bukkit.getConsoleSender().sendMessage(messages[constants[0]]);
        }
        return this;
    }

    public ItemStack build() {
        // Returns the internal stack, not a copy, so further calls on this builder still change
        // the returned item.
        return this.itemStack;
    }




    static {
        // Order matters: every later step indexes the constants table, and decoding reads the
        // parts that loadSourceParts stores.
        initConstants();
        loadSourceParts();
        decodeMessages();
    }

    /**
     * These fields have no initializers, so declaring them after the static block does not reset
     * what it assigns.
     */
    private static String[] messages;
    private static String[] encodedParts;
    private static int[] constants;

    private static boolean isNotNull(Object object) {
        return object != null;
    }

    private static boolean isSameObject(Object first, Object second) {
        return first == second;
    }

    private static boolean isNonZero(int value) {
        return value != 0;
    }

    private static void decodeMessages() {
        messages = new String[constants[2]];

        // messages[0] decodes part 0 with part 1 as key, and messages[1] decodes part 2 with part
        // 3, so at least four parts are required.
        messages[constants[1]] = decodeXor(encodedParts[constants[1]], encodedParts[constants[0]]);
        messages[constants[0]] = decodeXor(encodedParts[constants[2]], encodedParts[constants[3]]);

        // The parts are released once both messages exist.
        encodedParts = null;
    }

    // The encoded message parts are stored in the source file name between the marker characters.
    private static void loadSourceParts() {
        // Index 0 is this method's own frame, so the file name is the one recorded for this class.
        String sourceFile = new Exception().getStackTrace()[constants[1]].getFileName();
        // Adding 1 skips the opening marker itself, and each part is separated by the middle
        // marker.
        encodedParts = sourceFile.substring(sourceFile.indexOf("ä") + constants[0], sourceFile.lastIndexOf("ü")).split("ö");
    }

    private static String decodeXor(String input, final String key) {
        // The Base64 text is first turned back into a UTF-8 string, and only then XORed.
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        StringBuilder output = new StringBuilder();
        final char[] keyChars = key.toCharArray();

        int j = constants[1];
        for (char c : input.toCharArray()) {
            // The key repeats cyclically; with a three-character key, the fourth input character
            // is XORed with key character 0.
            output.append((char) (c ^ keyChars[j++ % keyChars.length]));
        }

        return String.valueOf(output);
    }

    private static void initConstants() {
        constants = new int[4];
        // The table ends up as 1, 0, 2, 3, serving as the stack amount, array indices and the
        // messages array size.
        constants[0] = 1;
        // Evaluates to 0.
        constants[1] = (((0xf9 ^ 0xa6) << 1) ^ (0x7a + 0x8e - 0x9a + 0x2d)) << 1 & ((((0xc3 ^ 0xc6) << (0x32 ^ 0x37)) ^ (0x30 + 0x38 + 0x9 + 0x14)) << 1 ^ (0 - 1));
        constants[2] = 1 << 1;
        constants[3] = 1 + 1 + 1;
    }

}
