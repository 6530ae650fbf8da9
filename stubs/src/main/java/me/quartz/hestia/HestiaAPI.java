// Stand-in for the Hestia plug-in's API, written from this plug-in's callers: only the members it calls.
package me.quartz.hestia;

import java.util.UUID;

/**
 * The running Hestia provides the implementation and sets instance to it.
 */
public abstract class HestiaAPI {

    public static HestiaAPI instance;

    public abstract String getRank(UUID uuid);

    public abstract String getRankPrefix(UUID uuid);

    public abstract String getRankSuffix(UUID uuid);
}
