/*
 * Builds and tracks the plugin's abilities. It creates one instance of each ability class when
 * constructed, choosing ghost and fake-logger variants from the server version text. It reads and
 * writes each ability's item settings in the abilities config and turns them into an ItemStack. It
 * also sends the configured chat messages for giving, cooldowns and blocked use, and keeps
 * per-player edit state. Every config path, placeholder and message key comes from the static
 * lookupStrings table, which the static initializer fills before any instance exists.
 */
package dev.panda.ability.abilities;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import dev.panda.ability.PandaAbility;
import dev.panda.ability.abilities.impl.AntiFall;
import dev.panda.ability.abilities.impl.AntiTrapper;
import dev.panda.ability.abilities.impl.BowTeleport;
import dev.panda.ability.abilities.impl.Cocaine;
import dev.panda.ability.abilities.impl.Combo;
import dev.panda.ability.abilities.impl.FakePearl;
import dev.panda.ability.abilities.impl.FastPearl;
import dev.panda.ability.abilities.impl.FreezeGun;
import dev.panda.ability.abilities.impl.Grappling;
import dev.panda.ability.abilities.impl.GuardianAngel;
import dev.panda.ability.abilities.impl.Hook;
import dev.panda.ability.abilities.impl.Invisibility;
import dev.panda.ability.abilities.impl.Mixer;
import dev.panda.ability.abilities.impl.Neutraliser;
import dev.panda.ability.abilities.impl.NinjaShear;
import dev.panda.ability.abilities.impl.NorthStar;
import dev.panda.ability.abilities.impl.PoisonGas;
import dev.panda.ability.abilities.impl.PotCounter;
import dev.panda.ability.abilities.impl.Refill;
import dev.panda.ability.abilities.impl.Resistance;
import dev.panda.ability.abilities.impl.Rocket;
import dev.panda.ability.abilities.impl.SnowBall;
import dev.panda.ability.abilities.impl.Strength;
import dev.panda.ability.abilities.impl.SwapperAxe;
import dev.panda.ability.abilities.impl.SwitchStick;
import dev.panda.ability.abilities.impl.Switcher;
import dev.panda.ability.abilities.impl.TimeWarp;
import dev.panda.ability.abilities.impl.Vampire;
import dev.panda.ability.abilities.impl.Waypoint;
import dev.panda.ability.abilities.impl.pocketbard.PocketBard;
import dev.panda.ability.abilities.nms.fakelogger.FakeLogger;
import dev.panda.ability.abilities.nms.fakelogger.impl.FakeLogger_v1_7;
import dev.panda.ability.abilities.nms.fakelogger.impl.FakeLogger_v1_8;
import dev.panda.ability.abilities.nms.ghost.Ghost;
import dev.panda.ability.abilities.nms.ghost.impl.Ghost_v1_7;
import dev.panda.ability.abilities.nms.ghost.impl.Ghost_v1_8;
import dev.panda.chat.ChatUtil;
import dev.panda.file.FileConfig;
import dev.panda.item.ItemBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Every instance builds its own ability objects in the constructor, so creating a second manager
 * also creates a second set of abilities.
 */
public class AbilityManager {

    /**
     * Both configs are fetched from the plugin singleton when this object is constructed, so the
     * plugin must have loaded them first. If the plugin later swaps in other config objects, this
     * manager keeps the ones it fetched here.
     */
    private final FileConfig mainConfig       = PandaAbility.get().getMainConfig();
    private final FileConfig abilitiesConfig  = PandaAbility.get().getAbilitiesConfig();
    /**
     * Ability names in the order they were first seen. loadAbilities only appends names that are
     * not already present, so a name removed from the file stays in this list.
     */
    private List<String> abilities            = Lists.newArrayList();

    /**
     * Per-player edit state keyed by UUID: the map pairs a player with an ability name, and the
     * four sets flag players. This class only stores them and hands out the live collections, so
     * callers change them directly.
     */
    private Map<UUID, String> editAbility     = Maps.newHashMap();
    private Set<UUID> editAbilityName         = Sets.newHashSet();
    private Set<UUID> editAbilityLore         = Sets.newHashSet();
    private Set<UUID> editAbilityCooldown     = Sets.newHashSet();
    private Set<UUID> editAbilityUses         = Sets.newHashSet();

    // abilities
    private AntiTrapper antiTrapper;
    private Cocaine cocaine;
    private Strength strength;
    private PocketBard pocketBard;
    private Invisibility invisibility;
    private SwapperAxe swapperAxe;
    private Switcher switcher;
    private Waypoint waypoint;
    private FastPearl fastPearl;
    private FakePearl fakePearl;
    private Rocket rocket;
    private AntiFall antiFall;
    private FreezeGun freezeGun;
    private NinjaShear ninjaShear;
    private PotCounter potCounter;
    private Refill refill;
    private Resistance resistance;
    private SnowBall snowBall;
    private SwitchStick switchStick;
    private Grappling grappling;
    private Hook hook;
    private Mixer mixer;
    private BowTeleport bowTeleport;
    private Combo combo;
    private Vampire vampire;
    private GuardianAngel guardianAngel;
    private Neutraliser neutraliser;
    private NorthStar northStar;
    private PoisonGas poisonGas;
    private TimeWarp timeWarp;
    /**
     * Only these two fields depend on the server version; register may leave them null.
     */
    private Ghost ghost;
    private FakeLogger fakeLogger;

    /**
     * The static initializer has already filled lookupStrings before this constructor runs, so
     * register can read it.
     */
    public AbilityManager(){
        register();
    }

    /**
     * Creates each ability in a fixed order, so any side effects of those constructors happen in
     * that order. ghost and fakeLogger get the first implementation whose lookup string appears in
     * the server version text. If neither string matches, both fields stay null, so getGhost and
     * getFakeLogger return null.
     */
    private void register(){
        antiTrapper     = new AntiTrapper();
        cocaine         = new Cocaine();
        strength        = new Strength();
        pocketBard      = new PocketBard();
        invisibility    = new Invisibility();
        swapperAxe      = new SwapperAxe();
        switcher        = new Switcher();
        waypoint        = new Waypoint();
        fastPearl       = new FastPearl();
        fakePearl       = new FakePearl();
        rocket          = new Rocket();
        antiFall        = new AntiFall();
        freezeGun       = new FreezeGun();
        ninjaShear      = new NinjaShear();
        potCounter      = new PotCounter();
        refill          = new Refill();
        resistance      = new Resistance();
        snowBall        = new SnowBall();
        switchStick     = new SwitchStick();
        grappling       = new Grappling();
        hook            = new Hook();
        mixer           = new Mixer();
        bowTeleport     = new BowTeleport();
        combo           = new Combo();
        vampire         = new Vampire();
        guardianAngel   = new GuardianAngel();
        neutraliser     = new Neutraliser();
        northStar       = new NorthStar();
        poisonGas       = new PoisonGas();
        timeWarp        = new TimeWarp();

        if(Bukkit.getVersion().contains(lookupStrings[0])){
            ghost = new Ghost_v1_7();
            fakeLogger = new FakeLogger_v1_7();
        }else if(Bukkit.getVersion().contains(lookupStrings[1])){
            ghost = new Ghost_v1_8();
            fakeLogger = new FakeLogger_v1_8();
        }
    }

    /**
     * Builds the item from config: material, the given stack size and the data value form the
     * base, then name, lore and glow are added. When uses are enabled, the lore comes from
     * getLoreUses with the initial use count as text. For example, initial uses 3 puts "3" in
     * place of every uses placeholder; otherwise the plain lore list is used.
     */
    public ItemStack getAbility(String ability, int amount){
        ItemBuilder builder = new ItemBuilder(getMaterial(ability), amount, getData(ability));
        builder.name(getName(ability));
        if(isUses(ability))
            builder.lore(getLoreUses(ability, String.valueOf(getInitialUses(ability))));
        else
            builder.lore(getLore(ability));
        // The glow flag is handed to the builder together with DURABILITY level 5; what happens
        // when the flag is false is decided inside ItemBuilder.
        builder.enchant(isGlow(ability), Enchantment.DURABILITY, 5);
        return builder.build();
    }

    /**
     * Same steps as the two-argument overload, but it uses the ItemBuilder constructor without an
     * amount, so that constructor decides the stack size.
     */
    public ItemStack getAbility(String ability){
        ItemBuilder builder = new ItemBuilder(getMaterial(ability), getData(ability));
        builder.name(getName(ability));
        if(isUses(ability))
            builder.lore(getLoreUses(ability, String.valueOf(getInitialUses(ability))));
        else
            builder.lore(getLore(ability));
        builder.enchant(isGlow(ability), Enchantment.DURABILITY, 5);
        return builder.build();
    }

    /**
     * Reads only the direct child keys of one section of the abilities config (getKeys(false)), so
     * nested keys are not treated as abilities. The section must exist, because Bukkit's
     * getConfigurationSection returns null for a missing path and the call chain would throw.
     */
    public void loadAbilities(){
        abilitiesConfig.getConfiguration().getConfigurationSection(lookupStrings[2]).getKeys(false).forEach(ability -> {
            if(!abilities.contains(ability))
                abilities.add(ability);
        });

        // Runs after the name list is filled, so any register code that reads getAbilities or
        // isEnable sees the current names.
        Ability.getAbilities().forEach(Ability::register);
        // The enabled count is computed twice, each time by a fresh stream over the names. It also
        // picks the suffix: 0 or 1 enabled uses lookupStrings[5], and 2 or more uses
        // lookupStrings[6].
        ChatUtil.log(new StringBuilder().append(lookupStrings[3]).append(getActiveAbilities()).append(lookupStrings[4])
                .append(getActiveAbilities() <= 1 ? lookupStrings[5] : lookupStrings[6]).toString());
    }

    /**
     * Each config getter and setter builds its path as a fixed prefix, then the ability name, then
     * a fixed suffix. Every method uses its own index pair in lookupStrings, so a getter and its
     * setter read separate entries.
     */
    public boolean isEnable(String abilityName){
        return abilitiesConfig.getBoolean(new StringBuilder().append(lookupStrings[7]).append(abilityName)
                .append(lookupStrings[8]).toString());
    }

    /**
     * Every setter writes the value and saves the file at once. Each change is therefore persisted
     * immediately, and a series of edits costs one save per call.
     */
    public void setEnable(String name, boolean enabled){
        abilitiesConfig.getConfiguration().set(new StringBuilder().append(lookupStrings[9]).append(name)
                .append(lookupStrings[10]).toString(), enabled);
        abilitiesConfig.save();
    }

    /**
     * getAbility uses this value as the item's display name.
     */
    public String getName(String ability){
        return abilitiesConfig.getString(new StringBuilder().append(lookupStrings[11]).append(ability)
                .append(lookupStrings[12]).toString());
    }

    public void setName(String ability, String name){
        abilitiesConfig.getConfiguration().set(new StringBuilder().append(lookupStrings[13]).append(ability)
                .append(lookupStrings[14]).toString(), name);
        abilitiesConfig.save();
    }

    /**
     * getAbility passes this flag to the builder's enchant call.
     */
    public boolean isGlow(String ability){
        return abilitiesConfig.getBoolean(new StringBuilder().append(lookupStrings[15]).append(ability)
                .append(lookupStrings[16]).toString());
    }

    public void setGlow(String ability, boolean glow){
        abilitiesConfig.getConfiguration().set(new StringBuilder().append(lookupStrings[17]).append(ability)
                .append(lookupStrings[18]).toString(), glow);
        abilitiesConfig.save();
    }

    /**
     * Material.valueOf needs the exact enum constant name. A value that matches no constant throws
     * IllegalArgumentException, and a null value throws NullPointerException; both reach the
     * caller, for example getAbility.
     */
    public Material getMaterial(String ability){
        return Material.valueOf(abilitiesConfig.getString(new StringBuilder().append(lookupStrings[19])
                .append(ability).append(lookupStrings[20]).toString()));
    }

    /**
     * The material is stored as plain text and not checked against Material here, so a bad name
     * only fails later in getMaterial.
     */
    public void setMaterial(String ability, String material){
        abilitiesConfig.getConfiguration().set(new StringBuilder().append(lookupStrings[21])
                .append(ability).append(lookupStrings[22]).toString(), material);
        abilitiesConfig.save();
    }

    /**
     * Both getAbility overloads pass this value as the data value to the ItemBuilder constructor.
     */
    public int getData(String ability){
        return abilitiesConfig.getInt(new StringBuilder().append(lookupStrings[23])
                .append(ability).append(lookupStrings[24]).toString());
    }

    public void setData(String ability, int data){
        abilitiesConfig.getConfiguration().set(new StringBuilder().append(lookupStrings[25])
                .append(ability).append(lookupStrings[26]).toString(), data);
        abilitiesConfig.save();
    }

    /**
     * Returns a new list in which every occurrence of the lookupStrings[79] placeholder in each
     * lore line is replaced by uses. Lines without the placeholder are kept unchanged.
     */
    public List<String> getLoreUses(String ability, String uses){
        return abilitiesConfig.getStringList(new StringBuilder().append(lookupStrings[27])
                .append(ability).append(lookupStrings[28]).toString()).stream().map(line -> line.replace(lookupStrings[79], uses)).collect(Collectors.toList());
    }

    /**
     * Returns the lines exactly as read; unlike getLoreUses, no placeholder is replaced.
     */
    public List<String> getLore(String ability){
        return abilitiesConfig.getStringList(new StringBuilder().append(lookupStrings[29])
                .append(ability).append(lookupStrings[30]).toString());
    }

    /**
     * Overwrites the whole lore list at that path with the given list, then saves.
     */
    public void updateLore(String ability, List<String> lore){
        abilitiesConfig.getConfiguration().set(new StringBuilder().append(lookupStrings[31])
                .append(ability).append(lookupStrings[32]).toString(), lore);
        abilitiesConfig.save();
    }

    /**
     * A whole number that cooldownExpired treats as seconds, multiplying it by 20 ticks.
     */
    public int getCooldown(String ability){
        return abilitiesConfig.getInt(new StringBuilder().append(lookupStrings[33])
                .append(ability).append(lookupStrings[34]).toString());
    }

    public void setCooldown(String ability, int cooldown){
        abilitiesConfig.getConfiguration().set(new StringBuilder().append(lookupStrings[35])
                .append(ability).append(lookupStrings[36]).toString(), cooldown);
        abilitiesConfig.save();
    }

    /**
     * Decides whether getAbility builds the uses lore or the plain lore.
     */
    public boolean isUses(String ability){
        return abilitiesConfig.getBoolean(new StringBuilder().append(lookupStrings[37])
                .append(ability).append(lookupStrings[38]).toString());
    }

    public void setUses(String ability, boolean uses){
        abilitiesConfig.getConfiguration().set(new StringBuilder().append(lookupStrings[39])
                .append(ability).append(lookupStrings[40]).toString(), uses);
        abilitiesConfig.save();
    }

    /**
     * When uses are enabled, this count is turned into text and placed in the lore of every newly
     * built item.
     */
    public int getInitialUses(String ability){
        return abilitiesConfig.getInt(new StringBuilder().append(lookupStrings[41])
                .append(ability).append(lookupStrings[42]).toString());
    }

    public void setInitialUses(String ability, int initialUses){
        abilitiesConfig.getConfiguration().set(new StringBuilder().append(lookupStrings[43])
                .append(ability).append(lookupStrings[44]).toString(), initialUses);
        abilitiesConfig.save();
    }

    /**
     * Returns the live list, so callers can change the names that getActiveAbilities counts.
     */
    public List<String> getAbilities() {
        return abilities;
    }

    /**
     * Counts the names whose enable flag is true. For example, names A, B and C with only B
     * enabled gives 1; the long count from the stream is cast to int.
     */
    public int getActiveAbilities(){
        return (int) getAbilities().stream().filter(this::isEnable).count();
    }

    /**
     * Adds the built stack to the player's inventory, then sends messages. sender == player
     * compares references, so it is true when a player gives to themselves, and only one message
     * goes out. Otherwise the receiver gets one message, and the sender gets a second one that
     * also names the receiver.
     */
    public void giveAbility(CommandSender sender, Player player, String ability, String abilityName, int amount){
        player.getInventory().addItem(getAbility(ability, amount));

        if(sender == player){
            ChatUtil.message(player, mainConfig.getString(lookupStrings[45])
                    .replace(lookupStrings[46], String.valueOf(amount))
                    .replace(lookupStrings[47], abilityName));
        }else{
            ChatUtil.message(player, mainConfig.getString(lookupStrings[48])
                    .replace(lookupStrings[49], String.valueOf(amount))
                    .replace(lookupStrings[50], abilityName));
            ChatUtil.sender(sender, mainConfig.getString(lookupStrings[51]).replace(lookupStrings[52], String.valueOf(amount))
                    .replace(lookupStrings[53], abilityName).replace(lookupStrings[54], player.getName()));
        }
    }

    /**
     * Reads two text values for the ability once, before the loop. It then sends each configured
     * line to the player with placeholders lookupStrings[77] and [78] replaced by those values.
     */
    public void playerMessage(Player player, String ability){
        String vertical = abilitiesConfig.getString(new StringBuilder()
                .append(lookupStrings[55]).append(ability).append(lookupStrings[56]).toString());
        String horizontal = abilitiesConfig.getString(new StringBuilder()
                .append(lookupStrings[57]).append(ability).append(lookupStrings[58]).toString());

        abilitiesConfig.getStringList(new StringBuilder().append(lookupStrings[59]).append(ability)
                .append(lookupStrings[60]).toString()).forEach(line ->
                ChatUtil.message(player, line.replace(lookupStrings[77], vertical).replace(lookupStrings[78], horizontal)));
    }

    /**
     * Every line goes to player, not to target. target only supplies its name for placeholder
     * [75], and the vertical value fills [76].
     */
    public void targetMessage(Player player, Player target, String ability){
        String vertical = abilitiesConfig.getString(new StringBuilder()
                .append(lookupStrings[61]).append(ability).append(lookupStrings[62]).toString());

        abilitiesConfig.getStringList(new StringBuilder().append(lookupStrings[63]).append(ability)
                .append(lookupStrings[64]).toString()).forEach(line ->
                ChatUtil.message(player, line.replace(lookupStrings[75], target.getName()).replace(lookupStrings[76], vertical)));
    }

    /**
     * Tells the player that the named ability is disabled, then resends the player's inventory to
     * the client with updateInventory.
     */
    public void disable(Player player, String name){
        ChatUtil.message(player, mainConfig.getString(lookupStrings[65]).replace(lookupStrings[66], name));
        player.updateInventory();
    }

    /**
     * cooldown arrives already formatted as text; this method only fills it into the message.
     */
    public void stillCooldown(Player player, String ability, String cooldown){
        ChatUtil.message(player, mainConfig.getString(lookupStrings[67]).replace(lookupStrings[68], ability).replace(lookupStrings[69], cooldown));
    }

    /**
     * The name and remaining time are taken from the global cooldown manager at the moment of the
     * call.
     */
    public void stillGlobalCooldown(Player player){
        String name = PandaAbility.get().getGlobalCooldownManager().getGlobalCooldownName();
        String time = PandaAbility.get().getGlobalCooldownManager().getGlobalCooldown(player);

        ChatUtil.message(player, mainConfig.getString(lookupStrings[70]).replace(lookupStrings[71], name).replace(lookupStrings[72], time));
    }

    /**
     * Schedules the message through the task manager's async delay. The delay is the cooldown in
     * seconds times 20 ticks; a 15 second cooldown gives 300 ticks, and the L suffix makes the
     * product a long. The cooldown is read when the task is scheduled, so a later config change
     * does not move a message that is already scheduled.
     */
    public void cooldownExpired(Player player, String name, String ability) {
        PandaAbility.get().getTaskManager().runLaterAsync(() ->
                ChatUtil.message(player, mainConfig.getString(lookupStrings[73]).replace(lookupStrings[74], name)), getCooldown(ability) * 20L);
    }

    public FileConfig getMainConfig() {
        return mainConfig;
    }

    public FileConfig getAbilitiesConfig() {
        return abilitiesConfig;
    }

    /**
     * These getters return the live collections, not copies.
     */
    public Map<UUID, String> getEditAbility() {
        return editAbility;
    }

    public Set<UUID> getEditAbilityName() {
        return editAbilityName;
    }

    public Set<UUID> getEditAbilityLore() {
        return editAbilityLore;
    }

    public Set<UUID> getEditAbilityCooldown() {
        return editAbilityCooldown;
    }

    public Set<UUID> getEditAbilityUses() {
        return editAbilityUses;
    }

    /**
     * The ability getters return the instances made in register. The matching setters below
     * replace them with no other bookkeeping.
     */
    public AntiTrapper getAntiTrapper() {
        return antiTrapper;
    }

    public Cocaine getCocaine() {
        return cocaine;
    }

    public Strength getStrength() {
        return strength;
    }

    public PocketBard getPocketBard() {
        return pocketBard;
    }

    public Invisibility getInvisibility() {
        return invisibility;
    }

    public SwapperAxe getSwapperAxe() {
        return swapperAxe;
    }

    public Switcher getSwitcher() {
        return switcher;
    }

    public Waypoint getWaypoint() {
        return waypoint;
    }

    public FastPearl getFastPearl() {
        return fastPearl;
    }

    public FakePearl getFakePearl() {
        return fakePearl;
    }

    public Rocket getRocket() {
        return rocket;
    }

    public AntiFall getAntiFall() {
        return antiFall;
    }

    public FreezeGun getFreezeGun() {
        return freezeGun;
    }

    public NinjaShear getNinjaShear() {
        return ninjaShear;
    }

    public PotCounter getPotCounter() {
        return potCounter;
    }

    public Refill getRefill() {
        return refill;
    }

    public Resistance getResistance() {
        return resistance;
    }

    public SnowBall getSnowBall() {
        return snowBall;
    }

    public SwitchStick getSwitchStick() {
        return switchStick;
    }

    public Grappling getGrappling() {
        return grappling;
    }

    public Hook getHook() {
        return hook;
    }

    public Mixer getMixer() {
        return mixer;
    }

    public BowTeleport getBowTeleport() {
        return bowTeleport;
    }

    public Combo getCombo() {
        return combo;
    }

    public Vampire getVampire() {
        return vampire;
    }

    public GuardianAngel getGuardianAngel() {
        return guardianAngel;
    }

    public Neutraliser getNeutraliser() {
        return neutraliser;
    }

    public NorthStar getNorthStar() {
        return northStar;
    }

    public PoisonGas getPoisonGas() {
        return poisonGas;
    }

    public TimeWarp getTimeWarp() {
        return timeWarp;
    }

    /**
     * Returns null when register found neither version string in the server version text.
     */
    public Ghost getGhost() {
        return ghost;
    }

    public FakeLogger getFakeLogger() {
        return fakeLogger;
    }

    /**
     * Replaces the list reference; code that kept the old list keeps reading the old list.
     */
    public void setAbilities(List<String> abilities) {
        this.abilities = abilities;
    }

    /**
     * As with the other collection setters, existing holders of the previous collection do not see
     * the new one.
     */
    public void setEditAbility(Map<UUID, String> editAbility) {
        this.editAbility = editAbility;
    }

    public void setEditAbilityName(Set<UUID> editAbilityName) {
        this.editAbilityName = editAbilityName;
    }

    public void setEditAbilityLore(Set<UUID> editAbilityLore) {
        this.editAbilityLore = editAbilityLore;
    }

    public void setEditAbilityCooldown(Set<UUID> editAbilityCooldown) {
        this.editAbilityCooldown = editAbilityCooldown;
    }

    public void setEditAbilityUses(Set<UUID> editAbilityUses) {
        this.editAbilityUses = editAbilityUses;
    }

    public void setAntiTrapper(AntiTrapper antiTrapper) {
        this.antiTrapper = antiTrapper;
    }

    public void setCocaine(Cocaine cocaine) {
        this.cocaine = cocaine;
    }

    public void setStrength(Strength strength) {
        this.strength = strength;
    }

    public void setPocketBard(PocketBard pocketBard) {
        this.pocketBard = pocketBard;
    }

    public void setInvisibility(Invisibility invisibility) {
        this.invisibility = invisibility;
    }

    public void setSwapperAxe(SwapperAxe swapperAxe) {
        this.swapperAxe = swapperAxe;
    }

    public void setSwitcher(Switcher switcher) {
        this.switcher = switcher;
    }

    public void setWaypoint(Waypoint waypoint) {
        this.waypoint = waypoint;
    }

    public void setFastPearl(FastPearl fastPearl) {
        this.fastPearl = fastPearl;
    }

    public void setFakePearl(FakePearl fakePearl) {
        this.fakePearl = fakePearl;
    }

    public void setRocket(Rocket rocket) {
        this.rocket = rocket;
    }

    public void setAntiFall(AntiFall antiFall) {
        this.antiFall = antiFall;
    }

    public void setFreezeGun(FreezeGun freezeGun) {
        this.freezeGun = freezeGun;
    }

    public void setNinjaShear(NinjaShear ninjaShear) {
        this.ninjaShear = ninjaShear;
    }

    public void setPotCounter(PotCounter potCounter) {
        this.potCounter = potCounter;
    }

    public void setRefill(Refill refill) {
        this.refill = refill;
    }

    public void setResistance(Resistance resistance) {
        this.resistance = resistance;
    }

    public void setSnowBall(SnowBall snowBall) {
        this.snowBall = snowBall;
    }

    public void setSwitchStick(SwitchStick switchStick) {
        this.switchStick = switchStick;
    }

    public void setGrappling(Grappling grappling) {
        this.grappling = grappling;
    }

    public void setHook(Hook hook) {
        this.hook = hook;
    }

    public void setMixer(Mixer mixer) {
        this.mixer = mixer;
    }

    public void setBowTeleport(BowTeleport bowTeleport) {
        this.bowTeleport = bowTeleport;
    }

    public void setCombo(Combo combo) {
        this.combo = combo;
    }

    public void setVampire(Vampire vampire) {
        this.vampire = vampire;
    }

    public void setGuardianAngel(GuardianAngel guardianAngel) {
        this.guardianAngel = guardianAngel;
    }

    public void setNeutraliser(Neutraliser neutraliser) {
        this.neutraliser = neutraliser;
    }

    public void setNorthStar(NorthStar northStar) {
        this.northStar = northStar;
    }

    public void setPoisonGas(PoisonGas poisonGas) {
        this.poisonGas = poisonGas;
    }

    public void setTimeWarp(TimeWarp timeWarp) {
        this.timeWarp = timeWarp;
    }

    public void setGhost(Ghost ghost) {
        this.ghost = ghost;
    }

    public void setFakeLogger(FakeLogger fakeLogger) {
        this.fakeLogger = fakeLogger;
    }

    /**
     * Static tables shared by all instances. lookupStrings supplies every path, placeholder and
     * message key used above. keySource is only an intermediate and is set to null once
     * lookupStrings is filled. constants supplies table indexes and cipher parameters.
     */
    private static String[] lookupStrings, keySource;
    private static int[] constants;

    static {
        // The order matters. The other two initializers index into constants, and
        // initLookupStrings reads keySource, so constants must be filled first and keySource
        // second.
        initConstants();
        initKeySource();
        initLookupStrings();
    }

    /**
     * Sizes the table from constants[80], then fills each slot by running one of four helpers on a
     * pair of inputs. Both the slot index and the keySource indexes come from constants. If a
     * helper returns null, that slot stays null, and any method above that uses it may fail.
     */
    private static void initLookupStrings() {
        lookupStrings = new String[constants[80]];

        lookupStrings[constants[0]] = decryptAes(keySource[constants[0]], keySource[ constants[1]]);
        lookupStrings[constants[1]] = decryptAes(keySource[constants[3]], keySource[constants[4]]);
        lookupStrings[constants[3]] = decryptDes(keySource[constants[5]], keySource[constants[2]]);
        lookupStrings[constants[4]] = decryptDes(keySource[constants[6]], keySource[constants[7]]);
        lookupStrings[constants[5]] = decryptDefault(keySource[constants[8]], keySource[constants[9]]);
        lookupStrings[constants[2]] = decryptDefault(keySource[constants[10]], keySource[constants[11]]);
        lookupStrings[constants[6]] = decryptDes(keySource[constants[12]], keySource[constants[13]]);
        lookupStrings[constants[7]] = decryptDefault(keySource[constants[14]], keySource[constants[15]]);
        lookupStrings[constants[8]] = decodeXor(keySource[constants[16]], keySource[constants[17]]);
        lookupStrings[constants[9]] = decryptDes(keySource[constants[18]], keySource[constants[19]]);
        lookupStrings[constants[10]] = decryptDes(keySource[constants[20]], keySource[constants[21]]);
        lookupStrings[constants[11]] = decryptDes(keySource[constants[22]], keySource[constants[23]]);
        lookupStrings[constants[12]] = decryptDes(keySource[constants[24]], keySource[constants[25]]);
        lookupStrings[constants[13]] = decodeXor(keySource[constants[26]], keySource[constants[27]]);
        lookupStrings[constants[14]] = decryptAes(keySource[constants[28]], keySource[constants[29]]);
        lookupStrings[constants[15]] = decodeXor(keySource[constants[30]], keySource[constants[31]]);
        lookupStrings[constants[16]] = decryptAes(keySource[constants[32]], keySource[constants[33]]);
        // From this slot on, the helpers receive literal arguments instead of keySource entries.
        lookupStrings[constants[17]] = decodeXor("", "");
        lookupStrings[constants[18]] = decryptAes("", "");
        lookupStrings[constants[19]] = decryptDes("", "");
        lookupStrings[constants[20]] = decryptAes("", "");
        lookupStrings[constants[21]] = decodeXor("", "");
        lookupStrings[constants[22]] = decryptDes("", "");
        lookupStrings[constants[23]] = decodeXor("", "");
        lookupStrings[constants[24]] = decryptDefault("", "");
        lookupStrings[constants[25]] = decryptAes("", "");
        lookupStrings[constants[26]] = decryptDes("", "");
        lookupStrings[constants[27]] = decryptDefault("", "");
        lookupStrings[constants[28]] = decryptDefault("", "");
        lookupStrings[constants[29]] = decryptDefault("", "");
        lookupStrings[constants[30]] = decryptDes("", "");
        lookupStrings[constants[31]] = decodeXor("", "");
        lookupStrings[constants[32]] = decryptAes("", "");
        lookupStrings[constants[33]] = decryptAes("", "");
        lookupStrings[constants[34]] = decryptDefault("", "");
        lookupStrings[constants[35]] = decryptDes("", "");
        lookupStrings[constants[36]] = decryptAes("", "");
        lookupStrings[constants[37]] = decodeXor("", "");
        lookupStrings[constants[38]] = decryptDefault("", "");
        lookupStrings[constants[39]] = decodeXor("", "");
        lookupStrings[constants[40]] = decryptDefault("", "");
        lookupStrings[constants[41]] = decryptDefault("", "");
        lookupStrings[constants[42]] = decodeXor("", "");
        lookupStrings[constants[43]] = decodeXor("", "");
        lookupStrings[constants[44]] = decryptDefault("", "");
        lookupStrings[constants[45]] = decryptDes("", "");
        lookupStrings[constants[46]] = decodeXor("", "");
        lookupStrings[constants[47]] = decodeXor("", "");
        lookupStrings[constants[48]] = decodeXor("", "");
        lookupStrings[constants[49]] = decodeXor("", "");
        lookupStrings[constants[50]] = decryptAes("", "");
        lookupStrings[constants[51]] = decodeXor("", "");
        lookupStrings[constants[52]] = decryptDes("", "");
        lookupStrings[constants[53]] = decryptAes("", "");
        lookupStrings[constants[54]] = decryptDes("", "");
        lookupStrings[constants[55]] = decryptDes("", "");
        lookupStrings[constants[56]] = decodeXor("", "");
        lookupStrings[constants[57]] = decryptDes("", "");
        lookupStrings[constants[58]] = decryptAes("", "");
        lookupStrings[constants[59]] = decryptAes("", "");
        lookupStrings[constants[60]] = decryptDefault("", "");
        lookupStrings[constants[61]] = decodeXor("", "");
        lookupStrings[constants[62]] = decodeXor("", "");
        lookupStrings[constants[63]] = decryptDes("", "");
        lookupStrings[constants[64]] = decryptAes("", "");
        lookupStrings[constants[65]] = decodeXor("", "");
        lookupStrings[constants[66]] = decryptDefault("", "");
        lookupStrings[constants[67]] = decodeXor("", "");
        lookupStrings[constants[68]] = decodeXor("", "");
        lookupStrings[constants[69]] = decryptDefault("", "");
        lookupStrings[constants[70]] = decryptDefault("", "");
        lookupStrings[constants[71]] = decryptDefault("", "");
        lookupStrings[constants[72]] = decryptDefault("", "");
        lookupStrings[constants[73]] = decryptDefault("", "");
        lookupStrings[constants[74]] = decryptAes("", "");
        lookupStrings[constants[75]] = decryptDes("", "");
        lookupStrings[constants[76]] = decryptAes("", "");
        lookupStrings[constants[77]] = decodeXor("", "");
        lookupStrings[constants[78]] = decryptDes("", "");
        lookupStrings[constants[79]] = decryptDefault("", "");

        keySource = null; // clear buffer
    }

    /**
     * Creates an exception only to read its stack trace, and takes the file name the runtime
     * reports for the frame at index constants[0]. It then splits a substring of that name into
     * the keySource entries. getFileName returns null when no file name is recorded, in which case
     * substring throws inside the static initializer.
     */
    private static void initKeySource() {
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();

        keySource = fileName.substring(fileName.indexOf("") + constants[1], fileName.lastIndexOf("")).split("");
    }

    /**
     * Hashes the raw key with a MessageDigest and wraps the digest as a SecretKeySpec. It
     * initialises a Cipher with the mode held in constants[3], runs doFinal on the Base64-decoded
     * input and returns the result as UTF-8 text. Any exception is printed and becomes null.
     */
    private static String decryptDefault(final String input, final String keyRaw) {
        try {
            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(keyRaw.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher cipher = Cipher.getInstance("");
            cipher.init(constants[3], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Same steps as decryptDefault, but the algorithm name AES is used for both the key spec and
     * the cipher, and the whole digest becomes the key.
     */
    private static String decryptAes(final String input, final String keyRaw) {
        try {
            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(keyRaw.getBytes(StandardCharsets.UTF_8)), "AES");
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(constants[3], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Base64-decodes the input to UTF-8 text, then XORs each character with the key character at
     * keyIndex modulo the key length, so the key repeats. For example, keyIndex 4 with a
     * 3-character key uses key character 1. No exception is caught here, so invalid Base64 throws
     * out of the static initializer.
     */
    private static String decodeXor(String input, String key) {
        input = new String(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        final StringBuilder builder = new StringBuilder();
        final char[] keyChars = key.toCharArray();

        // i walks the decoded text and keyIndex advances with it on each step; both start at
        // constants[0].
        for(int keyIndex = constants[0], length = (input.toCharArray()).length, i = constants[0]; isLess(i, length); ++i) {
            final char c = (input.toCharArray())[i];
            builder.append((char)(c ^ keyChars[keyIndex % keyChars.length]));
            ++keyIndex;
        }

        return String.valueOf(builder);
    }

    /**
     * Same steps as decryptAes, but with DES. The digest is first cut to its first constants[8]
     * bytes with Arrays.copyOf before it becomes the key.
     */
    private static String decryptDes(String input, String keyRaw) {
        try {
            final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(keyRaw.getBytes(StandardCharsets.UTF_8)), constants[8]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(constants[3], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (final Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Fills a fixed array of 81 ints, each from a constant integer expression. initLookupStrings
     * takes its table size from constants[80] and uses the other entries as slot and argument
     * indexes. Changing any entry therefore changes which lookup string lands in which slot.
     */
    private static void initConstants() {
        constants = new int[81];
        constants[0] = (82 + 147 - 155 + 79 ^ (0x1d ^ 0x44) << 1) << 1 & ((32 + 105 - 128 + 128 ^ (0x77 ^ 0x26) << 1) << 1 ^ -1);
        constants[1] = 1;
        constants[2] = 0x48 ^ 0x4d;
        constants[3] = 1 << 1;
        constants[4] = 1 << 1 ^ 1;
        constants[5] = 1 << (1 << 1);
        constants[6] = 3 << 1;
        constants[7] = 0x8b ^ 0x8c;
        constants[8] = 1 << 3;
        constants[9] = (0x31 ^ 2) << (1 << 1) ^ 81 + 9 - 58 + 165;
        constants[10] = (0x25 ^ 0x20) << 1;
        constants[11] = 3 << (4 ^ 1) ^ (0xc8 ^ 0xa3);
        constants[12] = 3 << (1 << 1);
        constants[13] = 0x26 ^ 0x2b;
        constants[14] = (0x3f ^ 0x38) << 1;
        constants[15] = 0xcc ^ 0xc1 ^ 1 << 1;
        constants[16] = 1 << (1 << (1 << 1));
        constants[17] = 112 + 165 - 71 + 3 ^ 3 << (3 << 1);
        constants[18] = (3 ^ (0x91 ^ 0x94) << 1) << 1;
        constants[19] = (0x35 ^ 0x32) << (1 << 1) ^ (0x7d ^ 0x72);
        constants[20] = (8 ^ 0xd) << (1 << 1);
        constants[21] = 0x70 ^ 0x65;
        constants[22] = (0x17 ^ 0x2c ^ 3 << (1 << (1 << 1))) << 1;
        constants[23] = (0x86 ^ 0x8f) << (1 << 1) ^ (1 ^ 0x32);
        constants[24] = 3 << 3;
        constants[25] = (0x26 ^ 0x23) << (1 << 1) ^ (0xbf ^ 0xb2);
        constants[26] = ((0xd ^ 0x14) << (1 << 1) ^ (0x50 ^ 0x39)) << 1;
        constants[27] = 119 + 82 - 105 + 41 ^ (0x2c ^ 0x65) << 1;
        constants[28] = (1 ^ 6) << (1 << 1);
        constants[29] = 0x18 ^ 5;
        constants[30] = ((0x1f ^ 0xa) << (1 << 1) ^ (0x56 ^ 0xd)) << 1;
        constants[31] = 0xb0 ^ 0xaf;
        constants[32] = 1 << (0x31 ^ 0x34);
        constants[33] = (0xb8 ^ 0x83) << 1 ^ (0x69 ^ 0x3e);
        constants[34] = (0x17 ^ 6) << 1;
        constants[35] = 0x20 ^ 3;
        constants[36] = (0x21 ^ 0x28) << (1 << 1);
        constants[37] = 0x7a ^ 0x5f;
        constants[38] = (4 ^ 0x17) << 1;
        constants[39] = 3 ^ 0x22 ^ 3 << 1;
        constants[40] = (0x76 ^ 0x39 ^ (0x94 ^ 0xb1) << 1) << 3;
        constants[41] = 0x61 ^ 0x28 ^ 3 << (0x33 ^ 0x36);
        constants[42] = ((0xcb ^ 0xc6) << 3 ^ (0xbc ^ 0xc1)) << 1;
        constants[43] = (0x39 ^ 0x34) << 1 ^ (0x14 ^ 0x25);
        constants[44] = (0x7e ^ 0x1b ^ (0x67 ^ 0x50) << 1) << (1 << 1);
        constants[45] = 0x1f ^ 0x32;
        constants[46] = (3 + 51 - -102 + 13 ^ (0x9b ^ 0xc4) << 1) << 1;
        constants[47] = 0x95 ^ 0xba;
        constants[48] = 3 << (1 << (1 << 1));
        constants[49] = (0x5d ^ 0x18) << 1 ^ 58 + 144 - 149 + 134;
        constants[50] = (0xb9 ^ 0x96 ^ (0x57 ^ 0x4c) << 1) << 1;
        constants[51] = 0x78 ^ 0x4b;
        constants[52] = (0x30 ^ 0x3d) << (1 << 1);
        constants[53] = 0x7f ^ 0x4a;
        constants[54] = (0x2c ^ 0x37) << 1;
        constants[55] = 0xd ^ 0x3a;
        constants[56] = (0x28 ^ 0x71 ^ (0xeb ^ 0xc4) << 1) << 3;
        constants[57] = (0xa5 ^ 0xb2) << 3 ^ 12 + 81 - 6 + 42;
        constants[58] = (0x82 ^ 0x9f) << 1;
        constants[59] = 0x1e ^ 0x47 ^ (0x82 ^ 0xb3) << 1;
        constants[60] = (0xbd ^ 0xb2) << (1 << 1);
        constants[61] = 0x5f ^ 0x62;
        constants[62] = ((0x9d ^ 0x94) << 1 ^ (0x74 ^ 0x79)) << 1;
        constants[63] = 0xf1 ^ 0x84 ^ (0x61 ^ 0x44) << 1;
        constants[64] = 1 << (3 << 1);
        constants[65] = 1 ^ 0x6e ^ (0x1e ^ 0x9) << 1;
        constants[66] = (0x76 ^ 0x2f ^ (0x5a ^ 0x55) << 3) << 1;
        constants[67] = (0xb ^ 0x68) << 1 ^ 35 + 20 - -71 + 7;
        constants[68] = (136 + 115 - 234 + 122 ^ (0x4d ^ 0) << 1) << (1 << 1);
        constants[69] = 27 + 70 - 12 + 108 ^ (0x1f ^ 0x3e) << (1 << 1);
        constants[70] = (0x66 ^ 0x7f ^ (9 ^ 0x14) << 1) << 1;
        constants[71] = 0x21 ^ 0x66;
        constants[72] = (0x4f ^ 0x64 ^ (0x1f ^ 0xe) << 1) << 3;
        constants[73] = 0xe2 ^ 0xab;
        constants[74] = (166 + 112 - 132 + 33 ^ (0xa ^ 0x41) << 1) << 1;
        constants[75] = (0x20 ^ 0x23) << (0x63 ^ 0x66) ^ (0x45 ^ 0x6e);
        constants[76] = (0xb9 ^ 0xaa) << (1 << 1);
        constants[77] = 0x88 ^ 0xc5;
        constants[78] = (0x69 ^ 0x4e) << 1;
        constants[79] = 0xf7 ^ 0xb8;
        constants[80] = (0x96 ^ 0x93) << (1 << 1 << 1);
    }

    /**
     * A plain less-than comparison that decodeXor uses as its loop condition.
     */
    private static boolean isLess(int i, int limit) {
        return i < limit;
    }
}
