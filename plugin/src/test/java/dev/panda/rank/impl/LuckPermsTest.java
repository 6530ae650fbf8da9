/*
 * Checks that the LuckPerms rank source reads a player's group name, prefix, suffix and weight
 * from the LuckPerms API, found through the server's services manager. Each API object is a
 * dynamic proxy that answers by method name, and the group and user managers look up their first
 * argument in a map. Steve's primary group, admin, has weight 90 and prefix and suffix metadata.
 * Alex's group, member, has an empty weight that must come back as 0.
 */
package dev.panda.rank.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.panda.rank.Rank;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LuckPermsTest {

    /** An object of the LuckPerms API that answers each named method with the value after it. */
    private static <T> T answering(Class<T> type, Object... namesAndValues) {
        // Arguments alternate name and value; an odd count would throw at namesAndValues[i + 1].
        Map<String, Object> answers = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            answers.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        // Every call returns the value stored under the method's name, whatever its arguments, or
        // null for a name not listed; a method with a primitive return type and no answer would
        // throw NullPointerException on unboxing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName())));
    }

    @Test
    void takesTheRankFromThePlayersPrimaryGroup(@TempDir File folder) throws Exception {
        CachedMetaData meta = answering(CachedMetaData.class, "getPrefix", "&c[Admin] ", "getSuffix", "!");
        Group admin = answering(Group.class, "getName", "admin", "getWeight", OptionalInt.of(90),
                "getCachedData", answering(CachedDataManager.class, "getMetaData", meta));
        // member has no weight and no cached data, so the only thing asked of alex below is the
        // weight.
        Group member = answering(Group.class, "getName", "member", "getWeight", OptionalInt.empty());
        Map<String, Group> groups = new HashMap<>();
        groups.put("admin", admin);
        groups.put("member", member);
        UUID steve = UUID.randomUUID();
        UUID alex = UUID.randomUUID();
        Map<UUID, User> users = new HashMap<>();
        users.put(steve, answering(User.class, "getPrimaryGroup", "admin"));
        users.put(alex, answering(User.class, "getPrimaryGroup", "member"));
        // Each manager method looks its first argument up in a map, so a group is found by its
        // name and a user by its UUID; a manager method with no arguments would fail on args[0],
        // which is null then.
        net.luckperms.api.LuckPerms api = answering(net.luckperms.api.LuckPerms.class,
                "getGroupManager", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GroupManager.class},
                        (proxy, method, args) -> groups.get(args[0])),
                "getUserManager", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UserManager.class},
                        (proxy, method, args) -> users.get(args[0])));

        CraftServer server = new CraftServer();
        Bukkit.setServer(server);
        server.setPluginsFolder(folder);
        // The API is registered before the rank source is built, so a lookup made in its
        // constructor would already find it.
        server.getServicesManager().register(net.luckperms.api.LuckPerms.class, api,
                server.loadPlugin(getClass().getClassLoader()), ServicePriority.Normal);

        Rank rank = new LuckPerms();

        assertEquals("admin", rank.getName(steve));
        assertEquals("&c[Admin] ", rank.getPrefix(steve));
        assertEquals("!", rank.getSuffix(steve));
        assertEquals(90, rank.getWeight(steve));
        // member's OptionalInt.empty() is reported as weight 0.
        assertEquals(0, rank.getWeight(alex));
    }
}
