/*
 * Keeps the packages in a list and mirrors each change into the packages config, saving the file
 * after every write. loadPackage rebuilds the list from the PACKAGES section. createPackage,
 * deletePackage and the setters change a Package and its config path together, keyed by the
 * package's stored name. The edit fields hold per-player edit state that the menus read and clear.
 */
package dev.panda.ability.packages;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import dev.panda.ability.PandaAbility;
import dev.panda.file.FileConfig;
import dev.panda.item.ItemSerialize;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Holds every package and keeps packages.yml in step with it. Layout of packages.yml:
 * <pre>
 * PACKAGES:
 *   &lt;name&gt;:
 *     DISPLAY-NAME: '&lt;name&gt;'
 *     LORE: []
 *     MATERIAL: CHEST
 *     DATA: 0
 *     PRIZE-AMOUNT: 1
 *     LOOT: []          # items written by ItemSerialize.serializeItemStack
 * </pre>
 */
public class PackageManager {

    private final FileConfig packagesConfig = PandaAbility.get().getPackagesConfig();
    @Getter private final List<Package> packages = Lists.newArrayList();

    /**
     * Maps a player to the package that player is editing; the sets below mark which field of it
     * the player is editing.
     */
    @Getter private final Map<UUID, Package> editPackage = Maps.newHashMap();
    @Getter private final Set<UUID> editPackageName = Sets.newHashSet();
    @Getter private final Set<UUID> editPackageLore = Sets.newHashSet();
    @Getter private final Set<UUID> editPackageLoot = Sets.newHashSet();

    public void loadPackage() {
        // Cleared first so that a reload replaces the list instead of appending duplicates.
        packages.clear();

        // Read the configuration on every call: FileConfig.reload replaces it.
        FileConfiguration config = packagesConfig.getConfiguration();
        ConfigurationSection section = config.getConfigurationSection("PACKAGES");
        // A file without a PACKAGES section leaves the list empty.
        if (section == null) {
            return;
        }

        for (String name : section.getKeys(false)) {
            String path = "PACKAGES." + name;
            // Missing keys fall back to the name, CHEST, data 0 and a prize amount of 1. An
            // unknown MATERIAL makes Material.valueOf throw IllegalArgumentException, which ends
            // the load with only the earlier packages in the list.
            packages.add(new Package(
                    name,
                    config.getString(path + ".DISPLAY-NAME", name),
                    Lists.newArrayList(config.getStringList(path + ".LORE")),
                    Material.valueOf(config.getString(path + ".MATERIAL", "CHEST")),
                    config.getInt(path + ".DATA"),
                    config.getInt(path + ".PRIZE-AMOUNT", 1),
                    config.getStringList(path + ".LOOT").stream()
                            .map(ItemSerialize::deserializeItemStack)
                            .collect(Collectors.toList())));
        }
    }

    public void createPackage(String name) {
        // Defaults are the name as display name, a chest, data 0, one prize, and no lore or loot.
        // A repeated name adds a second list entry and rewrites the same config path.
        Package pack = new Package(name, name, Lists.newArrayList(), Material.CHEST, 0, 1, Lists.newArrayList());
        packages.add(pack);

        FileConfiguration config = packagesConfig.getConfiguration();
        String path = "PACKAGES." + name;
        config.set(path + ".DISPLAY-NAME", pack.getDisplayName());
        config.set(path + ".LORE", pack.getLore());
        config.set(path + ".MATERIAL", pack.getMaterial().name());
        config.set(path + ".DATA", pack.getData());
        config.set(path + ".PRIZE-AMOUNT", pack.getPrizeAmount());
        config.set(path + ".LOOT", Lists.newArrayList());
        packagesConfig.save();
    }

    public void deletePackage(String name) {
        Package pack = getPackageByName(name);
        packages.remove(pack);
        // Deletes by pack.getName() so the key is removed as stored, since the lookup ignored case
        // but config paths do not. An unknown name leaves pack null, so this line throws
        // NullPointerException.
        packagesConfig.getConfiguration().set("PACKAGES." + pack.getName(), null);
        packagesConfig.save();
    }

    public boolean isPackageExist(String name) {
        return getPackageByName(name) != null;
    }

    public Package getPackageByName(String name) {
        // Returns the first package whose name matches ignoring case, or null; e.g. 'Gold' finds a
        // package stored as 'GOLD'.
        return packages.stream().filter(pack -> pack.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Rows of 9 slots that PackageMenu needs to show every package, at least one.
     */
    public int getSpecialSize() {
        // Rounds up: 9 packages give (9 + 8) / 9 = 1 row, 10 give 2, and none gives 0, which is
        // raised to 1.
        return Math.max(1, (packages.size() + 8) / 9);
    }

    public void setDisplayName(Package pack, String displayName) {
        pack.setDisplayName(displayName);
        set(pack, "DISPLAY-NAME", displayName);
    }

    public void setLore(Package pack, List<String> lore) {
        pack.setLore(lore);
        set(pack, "LORE", lore);
    }

    public void setMaterial(Package pack, Material material) {
        pack.setMaterial(material);
        set(pack, "MATERIAL", material.name());
    }

    public void setData(Package pack, int data) {
        pack.setData(data);
        set(pack, "DATA", data);
    }

    public void setPrizeAmount(Package pack, int prizeAmount) {
        pack.setPrizeAmount(prizeAmount);
        set(pack, "PRIZE-AMOUNT", prizeAmount);
    }

    public void setLoot(Package pack, List<ItemStack> loot) {
        pack.setLoot(loot);
        set(pack, "LOOT", loot.stream().map(ItemSerialize::serializeItemStack).collect(Collectors.toList()));
    }

    private void set(Package pack, String key, Object value) {
        // Writes under the stored name and saves at once, so each setter call is one file save.
        packagesConfig.getConfiguration().set("PACKAGES." + pack.getName() + "." + key, value);
        packagesConfig.save();
    }
}
