// Stand-in for the server's console: prints what it is sent to standard output, colour codes stripped as on a
// plain terminal, and holds every permission.
package org.bukkit.craftbukkit.command;

import org.bukkit.command.ConsoleCommandSender;

public class CraftConsoleCommandSender implements ConsoleCommandSender {

    @Override
    public void sendMessage(String message) {
        System.out.println(message == null ? null : message.replaceAll("(?i)\u00A7[0-9A-FK-OR]", ""));
    }

    @Override
    public void sendMessage(String[] messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
