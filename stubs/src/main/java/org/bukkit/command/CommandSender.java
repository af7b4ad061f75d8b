// Stand-in for the Paper server API (not the real one): whoever types a command, a player or the console.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
}
