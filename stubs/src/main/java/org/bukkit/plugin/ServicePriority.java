// Stand-in for the Bukkit API: the rank of a registered service; the highest is served first.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
