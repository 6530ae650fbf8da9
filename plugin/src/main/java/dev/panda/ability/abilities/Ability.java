/*
 * Base for item abilities: each constructed instance adds itself to a shared static list, can
 * register itself as a Bukkit listener, and recognises its item by matching display name and lore
 * against text from the ability manager. Per-player cooldown expiry times are kept in a table
 * keyed by ability name and player UUID.
 */
package dev.panda.ability.abilities;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import dev.panda.ability.PandaAbility;
import dev.panda.chat.ChatUtil;
import dev.panda.utilities.JavaUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

@Getter
public abstract class Ability implements Listener {

  /**
   * Each constructed instance is appended here, even if another has the same name; getAbilities
   * returns this list itself.
   */
  private static final List<Ability> abilities = new ArrayList<>();
  /**
   * Values are absolute expiry times in epoch milliseconds, with one row per ability name and one
   * column per player UUID.
   */
  @Setter private Table<String, UUID, Long> cooldown = HashBasedTable.create();
  private final String ability;

  public Ability(String ability) {
    this.ability = ability;
    abilities.add(this);
  }

  public void register() {
    Bukkit.getPluginManager().registerEvents(this, PandaAbility.get());
  }

  public boolean isAbility(ItemStack i) {
    // With uses enabled, the expected lore is built from the item's current use count, so the item
    // matches only while its lore shows that count.
    if (PandaAbility.get().getAbilityManager().isUses(ability)) {
      return i != null
          && i.getType() != Material.AIR
          && i.hasItemMeta()
          && i.getItemMeta().getDisplayName() != null
          && i.getItemMeta().getLore() != null
          && i.getItemMeta()
              .getDisplayName()
              .equals(
                  ChatUtil.translate(PandaAbility.get().getAbilityManager().getName(ability)))
          && i.getItemMeta()
              .getLore()
              .equals(
                  ChatUtil.translate(
                      PandaAbility.get()
                          .getAbilityManager()
                          .getLoreUses(
                              ability,
                              String.valueOf(PandaAbility.get().getUsesManager().getUses(i)))));
    }
    // Without uses, the name and lore must equal the translated configured text exactly; a null,
    // air or meta-less item never matches.
    return i != null
        && i.getType() != Material.AIR
        && i.hasItemMeta()
        && i.getItemMeta().getDisplayName() != null
        && i.getItemMeta().getLore() != null
        && i.getItemMeta().getDisplayName().equals(ChatUtil.translate(PandaAbility.get().getAbilityManager().getName(ability)))
        && i.getItemMeta().getLore().equals(ChatUtil.translate(PandaAbility.get().getAbilityManager().getLore(ability)));
  }

  public String getName() {
    return PandaAbility.get().getAbilityManager().getName(this.getAbility());
  }

  public boolean hasCooldown(Player player) {
    // An expired entry stays in the table but no longer counts as a cooldown.
    return cooldown.contains(this.getAbility(), player.getUniqueId())
        && cooldown.get(this.getAbility(), player.getUniqueId()) > System.currentTimeMillis();
  }

  public void setCooldown(Player player, long millis) {
    if (millis == 0) {
      cooldown.remove(this.getAbility(), player.getUniqueId());
    }
    // Zero or negative durations clear the entry; for example, 5000 at time T stores T+5000.
    if (millis <= 0) {
      cooldown.remove(this.getAbility(), player.getUniqueId());
      return;
    } else
      cooldown.put(
          this.getAbility(), player.getUniqueId(), System.currentTimeMillis() + millis);
  }

  public String getCooldown(Player player) {
    // Requires an existing entry, so check hasCooldown first; a missing entry returns null, and
    // unboxing it throws.
    return JavaUtil.formatLongMin(
        cooldown.get(this.getAbility(), player.getUniqueId()) - System.currentTimeMillis());
  }

  public static List<Ability> getAbilities() {
    return abilities;
  }
}
