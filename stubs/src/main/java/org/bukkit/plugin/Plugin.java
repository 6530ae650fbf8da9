// Stand-in for the Bukkit API: only the members this plug-in and the stand-in server call.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    Server getServer();

    boolean isEnabled();
}
