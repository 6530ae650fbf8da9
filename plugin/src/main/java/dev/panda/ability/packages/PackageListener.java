/*
 * Handles chat input for package name and lore edits and opens packages on right click. A player
 * is in an edit when their UUID is in the manager's editPackageName or editPackageLore set, and
 * the package being edited must also sit in editPackage under the same UUID. A name edit ends
 * after one message, while a lore edit reads commands until the player types cancel. Opening
 * matches the held item against each package's item and hands out random loot.
 */
package dev.panda.ability.packages;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.packages.menu.PackageEditMenu;
import dev.panda.chat.ChatUtil;
import dev.panda.utilities.JavaUtil;
import dev.panda.utilities.PlayerUtil;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Reads the package chat edits that PackageNameButton and PackageLoreButton start, the same way
 * AbilityListener reads the ability edits, and opens packages on right click.
 */
public class PackageListener implements Listener {

    /**
     * Read once when the listener is built, so the package manager must already exist at that
     * point.
     */
    private final PackageManager packageManager = PandaAbility.get().getPackageManager();

    @EventHandler
    private void onPackageName(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (packageManager.getEditPackageName().contains(player.getUniqueId())) {
            // The message is cancelled, so edit input is never shown in public chat.
            event.setCancelled(true);
            Package pack = packageManager.getEditPackage().get(player.getUniqueId());
            String oldName = pack.getDisplayName();
            String newName = event.getMessage();
            // Any capitalisation of cancel ends the edit, so that word can never become a name.
            if (newName.equalsIgnoreCase("cancel")) {
                new PackageEditMenu(pack).openMenu(player);
                packageManager.getEditPackage().remove(player.getUniqueId());
                packageManager.getEditPackageName().remove(player.getUniqueId());
                player.playSound(player.getLocation(), Sound.VILLAGER_NO, 1F, 1F);
                ChatUtil.message(player, "&cPackage name editing cancelled.");
            } else {
                // The raw message is passed on; unlike lore lines, it is not run through
                // ChatUtil.translate here.
                packageManager.setDisplayName(pack, newName);
                // Both entries are removed, so the player's next chat message is treated as
                // ordinary chat.
                packageManager.getEditPackage().remove(player.getUniqueId());
                packageManager.getEditPackageName().remove(player.getUniqueId());
                new PackageEditMenu(pack).openMenu(player);
                player.playSound(player.getLocation(), Sound.VILLAGER_YES, 1F, 1F);
                ChatUtil.message(player, "&aPackage name changed from &r" + oldName + " &ato &r" + newName + "&a.");
            }
        }
    }

    @EventHandler
    private void onPackageLore(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (packageManager.getEditPackageLore().contains(player.getUniqueId())) {
            event.setCancelled(true);
            Package pack = packageManager.getEditPackage().get(player.getUniqueId());
            // For example, "add Rare loot" gives args add, Rare, loot, and the join below rebuilds
            // "Rare loot" from index 1 on.
            String[] args = event.getMessage().split(" ");
            if (args[0].equalsIgnoreCase("add")) {
                if (args.length < 2) {
                    ChatUtil.message(player, "&cUsage: add <text>");
                    return;
                }
                List<String> lore = pack.getLore();
                String line = StringUtils.join(args, ' ', 1, args.length);
                // The stored line is colour-translated, while the confirmation echoes the text as
                // typed.
                lore.add(ChatUtil.translate(line));
                packageManager.setLore(pack, lore);
                ChatUtil.message(player, "&aLine &r" + line + " &aadded.");
            } else if (args[0].equalsIgnoreCase("remove")) {
                if (args.length < 2) {
                    ChatUtil.message(player, "&cUsage: remove <line|all>");
                    return;
                }
                List<String> lore = pack.getLore();
                if (args[1].equalsIgnoreCase("all")) {
                    if (lore.isEmpty()) {
                        ChatUtil.message(player, "&cThis package has no lore.");
                        return;
                    }
                    lore.clear();
                    packageManager.setLore(pack, lore);
                    ChatUtil.message(player, "&aLore cleared.");
                    return;
                }
                Integer line = JavaUtil.tryParseInt(args[1]);
                // The null check comes first to avoid unboxing null; valid indexes run from 0 to
                // size minus 1, so with three lines, 3 and -1 are both refused.
                if (line == null || !(lore.size() > line) || line < 0) {
                    ChatUtil.message(player, "&cLine " + args[1] + " does not exist.");
                    return;
                }
                // The cast selects List.remove(int index); passing the Integer would call
                // remove(Object) and look for a matching element instead.
                lore.remove((int) line);
                packageManager.setLore(pack, lore);
                ChatUtil.message(player, "&aLine " + line + " removed.");
            } else if (args[0].equalsIgnoreCase("list")) {
                ChatUtil.message(player, ChatUtil.NORMAL_LINE);
                ChatUtil.message(player, "&6Lore of " + pack.getName());
                List<String> lore = pack.getLore();
                if (lore.isEmpty()) {
                    ChatUtil.message(player, "&cThis package has no lore.");
                } else {
                    // Counting starts at 0, matching the indexes that remove accepts; a mutable
                    // counter is needed because the lambda cannot change a local int.
                    AtomicInteger atomicInteger = new AtomicInteger();
                    lore.forEach(loreLine -> {
                        ChatUtil.message(player, "&7" + atomicInteger + ": &r" + loreLine);
                        atomicInteger.getAndIncrement();
                    });
                }
                ChatUtil.message(player, ChatUtil.NORMAL_LINE);
            } else if (args[0].equalsIgnoreCase("cancel")) {
                new PackageEditMenu(pack).openMenu(player);
                packageManager.getEditPackage().remove(player.getUniqueId());
                packageManager.getEditPackageLore().remove(player.getUniqueId());
                player.playSound(player.getLocation(), Sound.VILLAGER_NO, 1F, 1F);
                ChatUtil.message(player, "&cPackage lore editing ended.");
            } else {
                // An unknown word leaves the lore edit open.
                ChatUtil.message(player, "&cUse add <text>, remove <line|all>, list or cancel.");
            }
        }
    }

    @EventHandler
    private void onPackageOpen(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        ItemStack item = event.getItem();
        if (item == null) {
            return;
        }
        // isSimilar ignores stack size, so a stack of any amount matches the one-item build; if
        // two packages match, the first in the list wins.
        Package pack = packageManager.getPackages().stream()
                .filter(found -> item.isSimilar(found.getPackageItem(1)))
                .findFirst()
                .orElse(null);
        if (pack == null) {
            return;
        }

        event.setCancelled(true);
        Player player = event.getPlayer();
        // The package is used up before the loot check, so a package with empty loot is consumed
        // and gives nothing.
        PlayerUtil.decrement(player, item, false, false);

        List<ItemStack> loot = pack.getLoot();
        if (loot.isEmpty()) {
            return;
        }
        // Each draw is independent, so prizes can repeat; for example, prizeAmount 3 with two loot
        // items still gives three items, and a prizeAmount of 0 gives none.
        for (int i = 0; i < pack.getPrizeAmount(); i++) {
            // Each prize is a clone, so the package's stored stack itself never goes into a
            // player's inventory.
            player.getInventory().addItem(loot.get(ThreadLocalRandom.current().nextInt(loot.size())).clone());
        }
    }
}
