// Stand-in for the Paper server API (not the real one): the base of a plug-in loaded from a jar. Its data
// folder is plugins/<name>; its config.yml is copied there out of the jar and read from there.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the stand-in server's loader before onEnable. */
    public final void init(Server server, String name, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        logger = new Logger(name, null) {
            @Override
            public void log(LogRecord r) {
                String line = "[" + name + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + r.getMessage();
                if (r.getThrown() != null) server.report(line, r.getThrown()); else server.print(line);
            }
        };
    }

    public Server getServer() { return server; }
    @Override public String getName() { return name; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }

    /** The command of this plug-in by its plugin.yml name; null when plugin.yml does not declare it. */
    public PluginCommand getCommand(String commandName) {
        PluginCommand cmd = server.getPluginCommand(commandName);
        return cmd != null && cmd.getPlugin() == this ? cmd : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    /** Copies config.yml out of the jar unless the data folder has one. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
