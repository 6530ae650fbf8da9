/*
 * Starts the plugin and exposes its shared services. onEnable publishes the static instance first,
 * then creates the three YAML configs, the managers, the listeners and the commands. It prints a
 * console banner built from the static strings table, and only then loads abilities and packages.
 * Other classes reach the configs and managers through get(), and ability classes such as AntiFall
 * read get() in their field initializers. The static block fills constants and then strings once,
 * at class initialization, before onEnable runs.
 */
package dev.panda.ability;

import dev.panda.ability.abilities.AbilityManager;
import dev.panda.ability.commands.ability.AbilityCommand;
import dev.panda.ability.commands.packages.PackageCommand;
import dev.panda.ability.listeners.AbilityListener;
import dev.panda.ability.managers.GlobalCooldownManager;
import dev.panda.ability.managers.UsesManager;
import dev.panda.ability.packages.PackageListener;
import dev.panda.ability.packages.PackageManager;
import dev.panda.ability.utilities.menu.MenuListener;
import dev.panda.chat.ChatUtil;
import dev.panda.file.FileConfig;
import dev.panda.task.TaskManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class PandaAbility extends JavaPlugin {

    /**
     * Banner texts for onEnable, filled by initStrings and always indexed through constants rather
     * than literal numbers.
     */
    private static String[] strings;
    /**
     * Nine ints where slot i holds the value i. The helpers also use them: constants[2] is the
     * cipher mode and constants[8] is the DES key length in bytes.
     */
    private static int[] constants;
    /**
     * Set only while the plugin is enabled; get() returns null before onEnable and after
     * onDisable.
     */
    private static PandaAbility instance;
    private FileConfig mainConfig;
    private FileConfig abilitiesConfig;
    private FileConfig packagesConfig;
    private TaskManager taskManager;
    private GlobalCooldownManager globalCooldownManager;
    private UsesManager usesManager;
    private AbilityManager abilityManager;
    private PackageManager packageManager;

    @Override
    public void onEnable() {
        // Must come first, because objects built later in onEnable may call PandaAbility.get()
        // while they are constructed, as AntiFall does for its plugin field.
        PandaAbility.instance = this;
        this.loadConfigs();
        this.loadManagers();
        this.loadListeners();
        this.loadCommands();
        // Banner lines use strings slots 0 to 6 in order; slots 2, 4 and 5 get the plugin name,
        // the comma-joined author list and the version appended.
        Bukkit.getConsoleSender().sendMessage(ChatUtil.translate(strings[PandaAbility.constants[0]]));
        Bukkit.getConsoleSender().sendMessage(ChatUtil.NORMAL_LINE);
        Bukkit.getConsoleSender().sendMessage(ChatUtil.translate(strings[PandaAbility.constants[1]]));
        Bukkit.getConsoleSender().sendMessage(ChatUtil.translate(PandaAbility.strings[PandaAbility.constants[2]] + this.getDescription().getName()));
        Bukkit.getConsoleSender().sendMessage(ChatUtil.translate(strings[PandaAbility.constants[3]]));
        Bukkit.getConsoleSender().sendMessage(ChatUtil.translate(PandaAbility.strings[PandaAbility.constants[4]] + String.join(", ", this.getDescription().getAuthors())));
        Bukkit.getConsoleSender().sendMessage(ChatUtil.translate(PandaAbility.strings[PandaAbility.constants[5]] + this.getDescription().getVersion()));
        Bukkit.getConsoleSender().sendMessage(ChatUtil.translate(strings[PandaAbility.constants[6]]));
        // Runs after the banner, when loadManagers has already created both managers, so these
        // getters are not null here.
        this.getAbilityManager().loadAbilities();
        this.getPackageManager().loadPackage();
        Bukkit.getConsoleSender().sendMessage(ChatUtil.NORMAL_LINE);
    }

    @Override
    public void onDisable() {
        // Later calls to get() return null, so code running after disable cannot reach the old
        // instance through it.
        PandaAbility.instance = null;
    }

    public static PandaAbility get() {
        return PandaAbility.instance;
    }

    public FileConfig getMainConfig() {
        return this.mainConfig;
    }

    public FileConfig getAbilitiesConfig() {
        return this.abilitiesConfig;
    }

    public FileConfig getPackagesConfig() {
        return this.packagesConfig;
    }

    public TaskManager getTaskManager() {
        return this.taskManager;
    }

    public GlobalCooldownManager getGlobalCooldownManager() {
        return this.globalCooldownManager;
    }

    public UsesManager getUsesManager() {
        return this.usesManager;
    }

    public AbilityManager getAbilityManager() {
        return this.abilityManager;
    }

    public void setAbilityManager(final AbilityManager abilityManager) {
        this.abilityManager = abilityManager;
    }

    public PackageManager getPackageManager() {
        return this.packageManager;
    }

    /**
     * Reads the global-cooldown-enabled key from config.yml each time it is called.
     */
    public boolean isGlobalCooldown() {
        return this.mainConfig.getBoolean("global-cooldown-enabled");
    }

    /**
     * Called first in onEnable, so the three configs exist before managers, listeners and commands
     * are created.
     */
    private void loadConfigs() {
        this.mainConfig = new FileConfig(this, "config.yml");
        this.abilitiesConfig = new FileConfig(this, "abilities.yml");
        this.packagesConfig = new FileConfig(this, "packages.yml");
    }

    /**
     * TaskManager is the only manager given the plugin reference directly.
     */
    private void loadManagers() {
        this.taskManager = new TaskManager(this);
        this.globalCooldownManager = new GlobalCooldownManager();
        this.usesManager = new UsesManager();
        this.abilityManager = new AbilityManager();
        this.packageManager = new PackageManager();
    }

    private void loadListeners() {
        // Unlike the two listeners below, AbilityListener is only constructed here and is not
        // passed to registerEvents.
        new AbilityListener();
        this.getServer().getPluginManager().registerEvents(new MenuListener(), this);
        this.getServer().getPluginManager().registerEvents(new PackageListener(), this);
    }

    private void loadCommands() {
        // Both commands are constructed and no reference is kept.
        new AbilityCommand();
        new PackageCommand();
    }

    static {
        // constants must be filled before initStrings, because initStrings and both decrypt
        // helpers index into it.
        initConstants();
        initStrings();
    }

    // Decodes a Base64 string and XORs its characters with the key
    private static String xorDecrypt(String encoded, final String key) {
        // Base64-decodes the input as UTF-8, then XORs each char with the key char at n modulo the
        // key length, repeating the key. With a 3-char key, the char at position 4 uses key char
        // 1.
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        final char[] charArray = key.toCharArray();
        int n = PandaAbility.constants[0];
        final char[] charArray2 = encoded.toCharArray();
        for (int length = charArray2.length, i = PandaAbility.constants[0]; i < length; ++i) {
            final char c = charArray2[i];
            sb.append((char)(c ^ charArray[n % charArray.length]));
            ++n;
        }
        return String.valueOf(sb);
    }

    // Decrypts a Base64 DES string with a key taken from the digest of the given key
    private static String desDecrypt(final String encrypted, final String key) {
        try {
            // The key is the first constants[8] (8) bytes of the digest of the UTF-8 key text.
            // Mode constants[2] is 2, which is Cipher.DECRYPT_MODE.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), PandaAbility.constants[8]), "DES");
            final Cipher instance = Cipher.getInstance("DES");
            instance.init(PandaAbility.constants[2], secretKeySpec);
            return new String(instance.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any failure leaves the matching strings slot null.
            return null;
        }
    }

    private static void initConstants() {
        (constants = new int[9])[0] = 0;
        // Values run 1, 2 and 3 from string lengths. Slot 4 is 0xA7 ^ 0xA3 = 4, and slots 5 to 8
        // are literal.
        PandaAbility.constants[1] = " ".length();
        PandaAbility.constants[2] = "  ".length();
        PandaAbility.constants[3] = "   ".length();
        PandaAbility.constants[4] = (0xA7 ^ 0xA3);
        PandaAbility.constants[5] = 5;
        PandaAbility.constants[6] = 6;
        PandaAbility.constants[7] = 7;
        PandaAbility.constants[8] = 8;
    }

    private static void initStrings() {
        // Seven slots (constants[7]), one per banner message, at indices 0 to 6.
        strings = new String[PandaAbility.constants[7]];
        PandaAbility.strings[PandaAbility.constants[0]] = xorDecrypt("", "");
        PandaAbility.strings[PandaAbility.constants[1]] = xorDecrypt("", "");
        PandaAbility.strings[PandaAbility.constants[2]] = xorDecrypt("", "");
        PandaAbility.strings[PandaAbility.constants[3]] = desDecrypt("", "");
        PandaAbility.strings[PandaAbility.constants[4]] = desDecrypt("", "");
        PandaAbility.strings[PandaAbility.constants[5]] = xorDecrypt("", "");
        PandaAbility.strings[PandaAbility.constants[6]] = desDecrypt("", "");
    }
}
