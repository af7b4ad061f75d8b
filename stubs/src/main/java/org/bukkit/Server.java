// Stand-in for the Paper server (not the real one): the server core that the stand-in console and the
// tests drive. It holds the worlds, the online players, the plug-ins and their commands.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** online players keyed by lowercased name */
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** plug-in commands keyed by name and by each alias */
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print("[console] " + plain(message)); }
        public String getName() { return "CONSOLE"; }
    };

    /** Starts a server in that folder (the world container) with the main world "world". */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        new WorldCreator("world").createWorld();
    }

    public void print(String line) { out.println(line); }

    public void report(String what, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        print(what + "\n" + trace);
    }

    /** Text without its colour codes, as a player reads it. */
    public static String plain(String s) { return s.replaceAll("§.", ""); }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public CommandSender getConsoleSender() { return console; }
    public File getWorldContainer() { return folder; }
    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public List<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase()); }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public World createWorld(WorldCreator creator) {
        World w = worlds.get(creator.name());
        if (w != null) return w;
        File dir = new File(folder, creator.name());
        boolean fresh = !dir.exists();
        dir.mkdirs();
        w = new World(creator, dir);
        worlds.put(w.getName(), w);
        print("World " + w.getName() + (fresh ? " created" : " loaded"));
        return w;
    }

    /** Refuses the main world and a world that still has players. */
    public boolean unloadWorld(World world, boolean save) {
        if (world == getWorlds().get(0) || worlds.get(world.getName()) != world || !world.getPlayers().isEmpty())
            return false;
        if (save) world.save();
        worlds.remove(world.getName());
        print("World " + world.getName() + " unloaded");
        return true;
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, title);
    }

    public int broadcast(Component message) {
        String text = LegacyComponentSerializer.legacySection().serialize(message);
        List<Player> online = getOnlinePlayers();
        online.forEach(p -> p.sendMessage(text));
        console.sendMessage(text);
        return online.size() + 1;
    }

    /** Loads every jar in plugins/ by its plugin.yml and enables it. */
    public void loadPlugins() throws Exception {
        File[] jars = new File(folder, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars)
            loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader()));
    }

    /** Loads the plug-in that the plugin.yml served by this class loader names, then enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { yml = new Yaml().load(in); }
        String name = (String) yml.get("name");
        JavaPlugin plugin = Class.forName((String) yml.get("main"), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader);
        Map<String, Map<String, Object>> declared =
                (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        declared.forEach((cmd, opts) -> {
            Map<String, Object> o = opts == null ? Map.of() : opts;
            List<String> aliases = (List<String>) o.getOrDefault("aliases", List.of());
            PluginCommand pc = new PluginCommand(cmd, (String) o.getOrDefault("usage", ""), plugin);
            commands.put(cmd.toLowerCase(), pc);
            aliases.forEach(a -> commands.putIfAbsent(a.toLowerCase(), pc));
        });
        plugins.add(plugin);
        print("Enabling " + name + " v" + yml.get("version"));
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Runs a command line ("/name args" or "name args") for that sender. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand cmd = getPluginCommand(words[0]);
        if (cmd == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        return cmd.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public Player join(String name) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        Player p = new Player(name, getWorlds().get(0).getSpawnLocation());
        players.put(name.toLowerCase(), p);
        print(name + " joined the game");
        return p;
    }

    /** The quit event fires while the player still counts in its world. */
    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getName().toLowerCase());
        print(p.getName() + " left the game");
    }

    /** Disables the plug-ins while players are still online, then saves every loaded world. */
    public void stop() {
        print("Stopping server");
        for (int i = plugins.size() - 1; i >= 0; i--) pluginManager.disablePlugin(plugins.get(i));
        players.clear();
        worlds.values().forEach(World::save);
    }
}
