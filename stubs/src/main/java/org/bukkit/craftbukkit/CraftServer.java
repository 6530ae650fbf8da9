// Stand-in for the server: holds the online players, worlds, plug-ins, commands, scheduler and services, and
// loads and enables the plug-in named by a plugin.yml on the classpath.
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.entity.StandInPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class CraftServer implements Server {

    private final Logger logger = Logger.getLogger("Server");
    private final String minecraftVersion = System.getProperty("stub.version", "1.8.8");
    private final SimplePluginManager pluginManager = new SimplePluginManager(this);
    private final CraftScheduler scheduler = new CraftScheduler(this.logger);
    private final SimpleServicesManager servicesManager = new SimpleServicesManager();
    private final ConsoleCommandSender consoleSender = new CraftConsoleCommandSender();
    private final List<Player> players = new ArrayList<Player>();
    private final Map<String, World> worlds = new LinkedHashMap<String, World>();
    private final Map<String, PluginCommand> knownCommands = new HashMap<String, PluginCommand>();
    private File pluginsFolder = new File("plugins");

    @Override
    public String getVersion() {
        return "git-Spigot-stand-in (MC: " + this.minecraftVersion + ")";
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public SimplePluginManager getPluginManager() {
        return this.pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return this.scheduler;
    }

    @Override
    public SimpleServicesManager getServicesManager() {
        return this.servicesManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this.consoleSender;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot, so players added or removed later do not show in it, unlike the
        // server's live view.
        return Collections.unmodifiableList(new ArrayList<Player>(this.players));
    }

    /**
     * No PlayerJoinEvent is fired, unlike a player joining a server, though removePlayer does fire
     * PlayerQuitEvent.
     */
    public void addPlayer(StandInPlayer player) {
        this.players.add(player);
    }

    // As on a disconnect: the open inventory is closed, PlayerQuitEvent fired, then the player is gone.
    public void removePlayer(Player player) {
        player.closeInventory();
        this.pluginManager.callEvent(new PlayerQuitEvent(player));
        this.players.remove(player);
    }

    // As on the server: the exact name ignoring case, else the online name starting with it that is closest in length.
    @Override
    public Player getPlayer(String name) {
        String lowerName = name.toLowerCase();
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : this.players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            if (player.getName().toLowerCase().startsWith(lowerName)) {
                int currentDelta = player.getName().length() - lowerName.length();
                if (currentDelta < delta) {
                    found = player;
                    delta = currentDelta;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player player : this.players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public World getWorld(String name) {
        return this.worlds.get(name.toLowerCase());
    }

    public void addWorld(World world) {
        this.worlds.put(world.getName().toLowerCase(), world);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new CraftInventory(owner, size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return this.knownCommands.get(name.toLowerCase());
    }

    // The label is looked up by command name or alias ignoring case; no permission is checked here. An exception
    // from the executor is logged and the sender told, as the server does.
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        String label = args[0].toLowerCase();
        PluginCommand command = this.knownCommands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (Throwable throwable) {
            this.logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command, throwable);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    public void setPluginsFolder(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    // Reads plugin.yml from the class loader, creates its main class, gives it plugins/<name> as data folder and
    // calls onLoad. Commands are registered when the plug-in is enabled.
    public JavaPlugin loadPlugin(ClassLoader classLoader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        InputStream stream = classLoader.getResource("plugin.yml").openStream();
        try {
            description = new PluginDescriptionFile(stream);
        } finally {
            stream.close();
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, classLoader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(this.pluginsFolder, description.getName()));
        this.pluginManager.addPlugin(plugin);
        try {
            plugin.onLoad();
        } catch (Throwable throwable) {
            this.logger.log(Level.SEVERE, "Error initializing " + description.getFullName() + " (Is it up to date?)", throwable);
        }
        return plugin;
    }

    /**
     * Commands are registered before onEnable runs, as on the server, but the permissions declared
     * in plugin.yml are not registered here, unlike the server.
     */
    public void enablePlugin(Plugin plugin) {
        registerCommands(plugin);
        this.pluginManager.enablePlugin(plugin);
    }

    @SuppressWarnings("unchecked")
    private void registerCommands(Plugin plugin) {
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> values = entry.getValue();
            List<String> aliases = new ArrayList<String>();
            if (values.get("aliases") instanceof List) {
                for (Object alias : (List<Object>) values.get("aliases")) {
                    aliases.add(String.valueOf(alias));
                }
            } else if (values.get("aliases") != null) {
                aliases.add(String.valueOf(values.get("aliases")));
            }
            // The server reads the permission and permission-message keys, but they are ignored
            // here, so a command's plugin.yml permission is never checked.
            PluginCommand command = new PluginCommand(entry.getKey(),
                    values.get("description") == null ? null : String.valueOf(values.get("description")),
                    values.get("usage") == null ? null : String.valueOf(values.get("usage")), aliases, plugin);
            // No "plugin:command" fallback label is registered, unlike the server. A command name
            // replaces an earlier entry, while an alias never does.
            this.knownCommands.put(entry.getKey().toLowerCase(), command);
            for (String alias : aliases) {
                if (!this.knownCommands.containsKey(alias.toLowerCase())) {
                    this.knownCommands.put(alias.toLowerCase(), command);
                }
            }
        }
    }
}
