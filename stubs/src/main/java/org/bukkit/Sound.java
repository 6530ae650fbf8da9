// Stand-in for the Bukkit API: only the members this plug-in calls.
package org.bukkit;

public enum Sound {
    ANVIL_BREAK, CLICK, DRINK, NOTE_BASS, NOTE_PLING, VILLAGER_NO, VILLAGER_YES, ZOMBIE_INFECT
}
