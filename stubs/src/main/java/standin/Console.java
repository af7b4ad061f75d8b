// Stand-in for a Paper server's console and its players (not the real server). Started in a folder, it
// makes the main world, loads and enables every jar in plugins/, registers the stand-in economy, then
// ticks 20 times a second while it runs console lines, until "stop" or the end of its input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class Console {
    private final Server server;
    private final long tickMillis;

    /** tickMillis: how long a tick lasts; 0 runs waited ticks at once. */
    public Console(Server server, long tickMillis) {
        this.server = server;
        this.tickMillis = tickMillis;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "."), System.out);
        new File(server.getWorldContainer(), "plugins").mkdirs();
        server.loadPlugins();
        server.getServicesManager().register(Economy.class, new Economy());
        Console console = new Console(server, 50);

        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (IOException e) {
                server.report("Console input failed", e);
            }
            lines.add(Optional.empty());
        }, "console reader");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            Optional<String> line = lines.poll();
            if (line == null) { console.waitTicks(1); continue; }
            if (line.isEmpty() || line.get().trim().equals("stop")) break;
            console.run(line.get());
        }
        server.stop();
    }

    public void waitTicks(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            if (tickMillis > 0) Thread.sleep(tickMillis);
            server.getScheduler().tick();
        }
    }

    /** Runs one console line; a line that can't be read is reported, not thrown. */
    public void run(String line) throws InterruptedException {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return;
        server.print("> " + line.trim());
        try {
            // A Paper console only dispatches commands, but here join, quit, wait, click, hit,
            // die, the block and item actions and eco give act out what connected players and
            // plug-ins would do, and only lines starting with a slash or a name and colon reach
            // the command dispatcher.
            switch (w[0]) {
                case "join" -> server.join(w[1]);
                case "quit" -> server.quit(player(w[1]));
                case "wait" -> waitTicks(Integer.parseInt(w[1]));
                case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
                case "break", "place", "interact", "drop", "pickup" -> act(w[0], player(w[1]));
                case "hit" -> hit(player(w[1]), player(w[2]));
                case "die" -> die(player(w[1]));
                case "eco" -> {
                    if (!w[1].equals("give")) throw new IllegalArgumentException("eco give <name> <amount>");
                    economy().depositPlayer(player(w[2]), Double.parseDouble(w[3]));
                }
                default -> {
                    if (w[0].startsWith("/")) server.dispatch(server.getConsoleSender(), line);
                    else if (w[0].endsWith(":")) server.dispatch(player(w[0].substring(0, w[0].length() - 1)),
                            line.substring(line.indexOf(':') + 1));
                    else throw new IllegalArgumentException("unknown line");
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.print("Can't run \"" + line.trim() + "\": " + e.getMessage());
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private Economy economy() {
        var registration = server.getServicesManager().getRegistration(Economy.class);
        if (registration == null) throw new IllegalArgumentException("no economy");
        return registration.getProvider();
    }

    private String outcome(Event e) { return ((Cancellable) e).isCancelled() ? "cancelled" : "done"; }

    /** The player acts on the block it stands on (break, interact), at its feet (place) or with an item. */
    private void act(String kind, Player p) {
        Location l = p.getLocation();
        int x = (int) Math.floor(l.getX()), y = (int) Math.floor(l.getY()), z = (int) Math.floor(l.getZ());
        Block below = l.getWorld().getBlockAt(x, y - 1, z), feet = l.getWorld().getBlockAt(x, y, z);
        Event e = switch (kind) {
            case "break" -> new BlockBreakEvent(below, p);
            case "place" -> new BlockPlaceEvent(feet, p);
            case "interact" -> new PlayerInteractEvent(p, below);
            case "drop" -> new PlayerDropItemEvent(p);
            default -> new EntityPickupItemEvent(p);
        };
        server.getPluginManager().callEvent(e);
        if (!((Cancellable) e).isCancelled()) {
            if (kind.equals("break")) below.setType(Material.AIR);
            // An uncancelled place here always puts grass at the player's feet, whatever it holds,
            // and a break always turns the block beneath it to air, whereas on Paper the player
            // places its held block and breaks the block it aims at.
            if (kind.equals("place")) feet.setType(Material.GRASS_BLOCK);
        }
        server.print(p.getName() + " " + kind + " at " + l + ": " + outcome(e));
    }

    private void hit(Player attacker, Player victim) {
        EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(attacker, victim);
        server.getPluginManager().callEvent(e);
        server.print(attacker.getName() + " hit " + victim.getName() + ": " + outcome(e));
    }

    private void die(Player p) {
        PlayerDeathEvent e = new PlayerDeathEvent(p, Boolean.TRUE.equals(p.getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY)));
        server.getPluginManager().callEvent(e);
        server.print(p.getName() + " died, inventory " + (e.getKeepInventory() ? "kept" : "dropped"));
    }

    /** A click on a slot of the open view; an uncancelled click takes the item out. */
    private void click(Player p, int slot) {
        InventoryView view = p.getOpenInventory();
        if (view == null) throw new IllegalArgumentException(p.getName() + " has no open inventory");
        InventoryClickEvent e = new InventoryClickEvent(view, slot);
        server.getPluginManager().callEvent(e);
        ItemStack item = e.getCurrentItem();
        if (!e.isCancelled() && item != null) {
            // An uncancelled click here just empties the slot, whereas on Paper the item moves to
            // the player's cursor or, on a shift-click, into the other inventory.
            view.getTopInventory().setItem(slot, null);
            server.print("[" + p.getName() + "] took " + item.getType() + " from slot " + slot);
        }
    }
}
