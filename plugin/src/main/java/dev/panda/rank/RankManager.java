/*
 * Picks one Rank backend at startup by probing which rank or permission plugin is installed,
 * falling back to a default. Class loading first builds an identity index table, then reads thirty
 * pieces embedded in this class's source file name and turns each pair into one of fifteen lookup
 * strings using AES, Blowfish, DES or a Base64 XOR. Those strings give the plugin names probed,
 * the labels stored in rankSystem and the substring tested against the Chat service name. The
 * constructor publishes the instance statically, and loadRank must be called afterwards because
 * rank stays null until then.
 */
package dev.panda.rank;

import dev.panda.rank.impl.AquaCore;
import dev.panda.rank.impl.Default;
import dev.panda.rank.impl.HestiaCore;
import dev.panda.rank.impl.LuckPerms;
import dev.panda.rank.impl.PermissionsEx;
import dev.panda.rank.impl.Zoom;
import dev.panda.rank.impl.mCore;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Base64.Decoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;
import lombok.Setter;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

@Getter
@Setter
public class RankManager {

    /**
     * Fifteen decrypted strings: indices 0, 2, 4, 6, 8 and 10 are the plugin names probed in
     * loadRank, indices 1, 3, 5, 7, 9, 11, 13 and 14 are the labels stored in rankSystem, and
     * index 12 is matched against the Chat provider name.
     */
    private static final String[] decoded;
    /**
     * Thirty raw pieces, read in pairs of ciphertext then key; set to null once decodeAllStrings
     * finishes, so it holds data only during class initialisation.
     */
    private static String[] encoded;
    /**
     * Identity table where index i holds i, used in place of literal indices and sizes throughout
     * the class.
     */
    private static int[] intValues;

    /**
     * Holds the most recently constructed manager; it is assigned in the constructor, not created
     * lazily.
     */
    @Getter private static RankManager instance;

    private Plugin plugin;

    private String rankSystem;

    /**
     * Stays null until loadRank picks a backend.
     */
    private Rank rank;
    /**
     * Set only when loadRank reaches the Vault branch and a Chat provider is registered.
     */
    private Chat chat;

    static {
        // The order matters: both later steps index through intValues, and decodeAllStrings reads
        // the encoded array filled by the step before it.
        initIntValues();
        encoded = initEncodedArray();
        decoded = decodeAllStrings();
    }

    public RankManager(final Plugin plugin){
        instance = this;
        this.plugin = plugin;
    }

    /**
     * Checks installed plugins in a fixed priority order, and the first match wins, so a server
     * with several of them gets the earliest one in this chain.
     */
    public void loadRank(){
        if (isNotNull(Bukkit.getPluginManager().getPlugin(decoded[intValues[0]]))) {
            this.setRank(new AquaCore());
            this.setRankSystem(decoded[intValues[1]]);
        } else if (isNotNull(Bukkit.getPluginManager().getPlugin(decoded[intValues[2]]))) {
            this.setRank(new HestiaCore());
            this.setRankSystem(decoded[intValues[3]]);
        } else if (isNotNull(Bukkit.getPluginManager().getPlugin(decoded[intValues[4]]))) {
            this.setRank(new mCore());
            this.setRankSystem(decoded[intValues[5]]);
        } else if (isNotNull(Bukkit.getPluginManager().getPlugin(decoded[intValues[6]]))) {
            this.setRank(new LuckPerms());
            this.setRankSystem(decoded[intValues[7]]);
        } else if (isNotNull(Bukkit.getPluginManager().getPlugin(decoded[intValues[8]]))) {
            this.setRank(new Zoom());
            this.setRankSystem(decoded[intValues[9]]);
        } else if (isNotNull(Bukkit.getPluginManager().getPlugin(decoded[intValues[10]]))) {
            // Must run before getChat is read, since chat is filled only here.
            loadVault();

            if (isNull(getChat())){
                this.setRank(new Default());
                this.setRankSystem(decoded[intValues[11]]);
            } else {
                // If the provider name lacks this substring, neither rank nor rankSystem is
                // assigned in this branch.
                if (getChat().getName().contains(decoded[intValues[12]])){
                    this.setRank(new PermissionsEx());
                    this.setRankSystem(decoded[intValues[13]]);
                }
            }
        } else {
            this.setRank(new Default());
            this.setRankSystem(decoded[intValues[14]]);
        }
    }

    /**
     * Leaves chat unchanged when no Chat service is registered, which loadRank then treats as the
     * default case.
     */
    private void loadVault(){
        RegisteredServiceProvider<Chat> chatProvider =
                this.plugin.getServer().getServicesManager().getRegistration(Chat.class);

        if (isNotNull(chatProvider)) this.chat = chatProvider.getProvider();
    }

    private static void initIntValues() {
        intValues = new int[30];
        intValues[0] = 0;
        intValues[1] = 1;
        intValues[2] = 2;
        intValues[3] = 3;
        intValues[4] = 4;
        intValues[5] = 5;
        intValues[6] = 6;
        intValues[7] = 7;
        intValues[8] = 8;
        intValues[9] = 9;
        intValues[10] = 10;
        intValues[11] = 11;
        intValues[12] = 12;
        intValues[13] = 13;
        intValues[14] = 14;
        intValues[15] = 15;
        intValues[16] = 16;
        intValues[17] = 17;
        intValues[18] = 18;
        intValues[19] = 19;
        intValues[20] = 20;
        intValues[21] = 21;
        intValues[22] = 22;
        intValues[23] = 23;
        intValues[24] = 24;
        intValues[25] = 25;
        intValues[26] = 26;
        intValues[27] = 27;
        intValues[28] = 28;
        intValues[29] = 29;
    }

    /**
     * Each result i comes from pieces 2i and 2i+1, for example result 4 from pieces 8 and 9
     * through DES. The array size intValues[15] is 15.
     */
    private static String[] decodeAllStrings() {
        String[] ciphertexts = new String[intValues[15]];
        ciphertexts[intValues[0]] = aesDecrypt(encoded[intValues[0]], encoded[intValues[1]]);
        ciphertexts[intValues[1]] = xorWithBase64(encoded[intValues[2]], encoded[intValues[3]]);
        ciphertexts[intValues[2]] = blowfishDecrypt(encoded[intValues[4]], encoded[intValues[5]]);
        ciphertexts[intValues[3]] = aesDecrypt(encoded[intValues[6]], encoded[intValues[7]]);
        ciphertexts[intValues[4]] = desDecrypt(encoded[intValues[8]], encoded[intValues[9]]);
        ciphertexts[intValues[5]] = blowfishDecrypt(encoded[intValues[10]], encoded[intValues[11]]);
        ciphertexts[intValues[6]] = aesDecrypt(encoded[intValues[12]], encoded[intValues[13]]);
        ciphertexts[intValues[7]] = blowfishDecrypt(encoded[intValues[14]], encoded[intValues[15]]);
        ciphertexts[intValues[8]] = blowfishDecrypt(encoded[intValues[16]], encoded[intValues[17]]);
        ciphertexts[intValues[9]] = blowfishDecrypt(encoded[intValues[18]], encoded[intValues[19]]);
        ciphertexts[intValues[10]] = aesDecrypt(encoded[intValues[20]], encoded[intValues[21]]);
        ciphertexts[intValues[11]] = aesDecrypt(encoded[intValues[22]], encoded[intValues[23]]);
        ciphertexts[intValues[12]] = xorWithBase64(encoded[intValues[24]], encoded[intValues[25]]);
        ciphertexts[intValues[13]] = aesDecrypt(encoded[intValues[26]], encoded[intValues[27]]);
        ciphertexts[intValues[14]] = xorWithBase64(encoded[intValues[28]], encoded[intValues[29]]);

        // Drops the raw pieces once all fifteen strings exist, so later reads of encoded see null.
        encoded = null;

        return ciphertexts;
    }

    // The encoded strings are stored in the source file name between the marker characters
    private static String[] initEncodedArray()  {
        // Frame 0 is this method itself, so getFileName gives the source file name recorded for
        // this class.
        final String stackTraceString = new Exception().getStackTrace()[intValues[0]].getFileName();

        // Starts one past the first ä and ends before the last ü, then splits on ö; a name such as
        // xäAöBüy yields A and B. decodeAllStrings needs at least thirty pieces here.
        return stackTraceString.substring(stackTraceString.indexOf("ä") + intValues[1], stackTraceString.lastIndexOf("ü")).split("ö");
    }

    /**
     * Derives a 16-byte key from the MD5 of the password. On any failure it prints the stack trace
     * and returns null, which then becomes an entry of decoded.
     */
    private static String blowfishDecrypt(String str, String password) {
        try {
            // Charset einmal initialisieren
            Charset utf8 = StandardCharsets.UTF_8;

            // MD5-Key
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] keyBytes = md5.digest(password.getBytes(utf8));
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "Blowfish");

            // Cipher: DECRYPT
            Cipher cipher = Cipher.getInstance("Blowfish");
            // intValues[2] is 2, the value of Cipher.DECRYPT_MODE, and the same holds in the DES
            // and AES methods.
            cipher.init(intValues[2], secretKeySpec);

            // Base64-Dekodierung
            Decoder decoder = Base64.getDecoder();
            byte[] encryptedBytes = decoder.decode(str.getBytes(utf8));

            // Entschlüsselung
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            return new String(decryptedBytes, utf8);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Uses the same flow as blowfishDecrypt and likewise returns null on failure.
     */
    private static String desDecrypt(String str, String password)  {
        try {
            Charset utf8 = StandardCharsets.UTF_8;

            // MD5-Key -> Cipher-Key
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] keyBytes = md5.digest(password.getBytes(utf8));
            // DES takes an 8-byte key, so the 16-byte MD5 digest is cut to its first intValues[8],
            // which is 8, bytes.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(keyBytes, intValues[8]), "DES");

            // Cipher: DECRYPT
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intValues[2], secretKeySpec);

            // Base64-Decoding + Entschlüsseln
            Decoder decoder = Base64.getDecoder();
            byte[] encryptedBytes = decoder.decode(str.getBytes(utf8));
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            return new String(decryptedBytes, utf8);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * SHA-256 yields 32 bytes, so the key is a 256-bit AES key. Failures print the stack trace and
     * return null.
     */
    private static String aesDecrypt(String str, String password) {
        try {
            Charset utf8 = StandardCharsets.UTF_8;

            // SHA-256-Key
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = sha.digest(password.getBytes(utf8));
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

            // Cipher: DECRYPT
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(intValues[2], secretKeySpec);

            // Base64-Decoding + Entschlüsseln
            Decoder decoder = Base64.getDecoder();
            byte[] encryptedBytes = decoder.decode(str.getBytes(utf8));
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            return new String(decryptedBytes, utf8);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Base64-decodes the input to text, then XORs each character with the key, repeating the key
     * when it is shorter than the text.
     */
    private static String xorWithBase64(String str, String key)  {
        final byte[] inputBytes = Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8));
        str = new String(inputBytes, StandardCharsets.UTF_8);

        final StringBuilder result = new StringBuilder();

        // j always equals i, so the modulo cycles the key: with a key of length 3, character 4
        // uses key character 1.
        for (int i = intValues[0], j = intValues[0]; isLessThan(i, str.toCharArray().length); i++, j++) {
            result.append((char) (str.toCharArray()[i] ^ key.toCharArray()[j % key.toCharArray().length]));
        }

        return String.valueOf(result);
    }

    /**
     * Small comparison helpers that loadRank, loadVault and xorWithBase64 call in place of writing
     * the operators directly.
     */
    private static boolean isNotNull(final Object o){
        return o != null;
    }

    private static boolean isLessThan(final int a, final int b){
        return a < b;
    }
    private static boolean isNull(final Object o){
        return o == null;
    }

}
