// Stand-in for the Bukkit API: the base class of a plug-in's main class, only the members this plug-in and the
// stand-in server call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        // A plain logger named after the plug-in, unlike Bukkit, whose getLogger returns a
        // PluginLogger that prefixes each message with the plug-in's name.
        this.logger = Logger.getLogger(description.getName());
    }

    @Override
    public final String getName() {
        return this.description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return this.description;
    }

    @Override
    public final Server getServer() {
        return this.server;
    }

    public final Logger getLogger() {
        return this.logger;
    }

    public final File getDataFolder() {
        return this.dataFolder;
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    // The flag is set before onEnable runs and cleared before onDisable runs, as on the server.
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File outFile = new File(this.dataFolder, resourcePath);
        outFile.getParentFile().mkdirs();
        try {
            if (!outFile.exists() || replace) {
                OutputStream out = new FileOutputStream(outFile);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.close();
            } else {
                this.logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
            }
            in.close();
        } catch (IOException exception) {
            this.logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, exception);
        }
    }

    public PluginCommand getCommand(String name) {
        // Only the lowercased name is looked up; Bukkit's JavaPlugin also retries with the
        // plug-in-prefixed form "pluginname:command" before returning null, which this stub does
        // not.
        PluginCommand command = this.server.getPluginCommand(name.toLowerCase());
        return command != null && command.getPlugin() == this ? command : null;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String toString() {
        return this.description.getFullName();
    }
}
