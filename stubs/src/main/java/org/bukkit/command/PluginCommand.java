// Stand-in for the Paper server API (not the real one): a command that a plug-in declares in plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, Plugin plugin) {
        super(name, usage);
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /** Runs the executor; without one, or when it returns false, the sender gets the usage. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor != null && executor.onCommand(sender, this, label, args)) return true;
        if (!getUsage().isEmpty()) sender.sendMessage(getUsage().replace("<command>", label));
        return false;
    }
}
