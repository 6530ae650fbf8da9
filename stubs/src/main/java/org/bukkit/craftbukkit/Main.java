// Stand-in for the server's main: starts a CraftServer, loads and enables the plug-in whose plugin.yml is on the
// classpath, then runs each line of standard input as a console command ("/" optional) and ticks the scheduler
// once after it. "stop" or the end of input disables the plug-in and ends the program.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        }
        CraftServer server = new CraftServer();
        Bukkit.setServer(server);
        System.out.println("[Server] Starting stand-in server, " + server.getVersion());
        JavaPlugin plugin = null;
        try {
            plugin = server.loadPlugin(Main.class.getClassLoader());
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Could not load the plug-in of plugin.yml", throwable);
        }
        if (plugin != null) {
            server.enablePlugin(plugin);
        }
        System.out.println("[Server] Done. Type a command, or \"stop\"");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            if (line.isEmpty()) {
                continue;
            }
            if (line.equalsIgnoreCase("stop")) {
                break;
            }
            server.dispatchCommand(server.getConsoleSender(), line);
            server.getScheduler().tick();
        }
        System.out.println("[Server] Stopping the server");
        if (plugin != null) {
            server.getPluginManager().disablePlugin(plugin);
        }
    }
}
