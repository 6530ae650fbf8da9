package dev.panda.ability;

import dev.panda.ability.commands.AbilityCommand;
import dev.panda.ability.listeners.AbilityListener;
import dev.panda.ability.managers.AbilityManager;
import dev.panda.ability.utilities.CC;
import dev.panda.ability.utilities.Description;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class PandaAbility extends JavaPlugin {

    private static String[] strings;
    private static int[] constants;
    private static PandaAbility instance;
    private AbilityManager abilityManager;

    @Override
    public void onEnable() {
        PandaAbility.instance = this;
        this.loadManagers();
        this.loadListeners();
        this.loadCommands();
        Bukkit.getConsoleSender().sendMessage(CC.translate(strings[PandaAbility.constants[0]]));
        Bukkit.getConsoleSender().sendMessage(CC.LINE);
        Bukkit.getConsoleSender().sendMessage(CC.translate(strings[PandaAbility.constants[1]]));
        Bukkit.getConsoleSender().sendMessage(CC.translate(PandaAbility.strings[PandaAbility.constants[2]] + Description.getName()));
        Bukkit.getConsoleSender().sendMessage(CC.translate(strings[PandaAbility.constants[3]]));
        Bukkit.getConsoleSender().sendMessage(CC.translate(PandaAbility.strings[PandaAbility.constants[4]] + Description.getAuthor()));
        Bukkit.getConsoleSender().sendMessage(CC.translate(PandaAbility.strings[PandaAbility.constants[5]] + Description.getVersion()));
        Bukkit.getConsoleSender().sendMessage(CC.translate(strings[PandaAbility.constants[6]]));
        this.getAbilityManager().loadAbilities();
        Bukkit.getConsoleSender().sendMessage(CC.LINE);
    }

    @Override
    public void onDisable() {
        PandaAbility.instance = null;
    }

    public static PandaAbility get() {
        return PandaAbility.instance;
    }

    public AbilityManager getAbilityManager() {
        return this.abilityManager;
    }

    public void setAbilityManager(final AbilityManager abilityManager) {
        this.abilityManager = abilityManager;
    }

    private void loadManagers() {
        this.abilityManager = new AbilityManager();
    }

    private void loadListeners() {
        final AbilityListener abilityListener = new AbilityListener();
    }

    private void loadCommands() {
        final AbilityCommand abilityCommand = new AbilityCommand();
    }

    static {
        initConstants();
        initStrings();
    }

    // Decodes a Base64 string and XORs its characters with the key
    private static String xorDecrypt(String encoded, final String key) {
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
            final SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), PandaAbility.constants[8]), "DES");
            final Cipher instance = Cipher.getInstance("DES");
            instance.init(PandaAbility.constants[2], secretKeySpec);
            return new String(instance.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        (constants = new int[9])[0] = 0;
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
