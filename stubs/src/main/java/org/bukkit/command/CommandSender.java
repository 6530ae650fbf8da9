// Stand-in for the Bukkit API: only the members this plug-in and the stand-in server call.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    void sendMessage(String[] messages);

    boolean hasPermission(String name);

    boolean isOp();

    String getName();
}
