// Stand-in for the Paper server API (not the real one): a command with its name and usage.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private final String usage;

    protected Command(String name, String usage) {
        this.name = name; this.usage = usage;
    }

    /** The declared name, also when an alias was typed. */
    public String getName() { return name; }
    public String getUsage() { return usage; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
