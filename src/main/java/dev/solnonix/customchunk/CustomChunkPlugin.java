/*
 * Gives each player a personal world named "chunk_" plus their lowercased name, bounded by a world
 * border whose size comes from a configured upgrade tier, and keeps one YAML record per owner
 * UUID. Commands enter through onCommand and fan out to the cmd* handlers, which read and change
 * the shared maps: chunkDataMap (owner records), loadedWorlds (worlds currently held), visitorMap
 * (who is visiting whom) and unloadTasks (pending unloads). Worlds load lazily in teleportToChunk
 * and unload after a delay once empty, driven by the world-change and quit listeners. Inventory
 * GUIs carry their actions as hidden lore tags that onInvClick parses. onEnable must set the
 * instance, prefix and data folder before loadAllData runs, and the Vault economy is hooked one
 * tick later, so eco may be null.
 */
package dev.solnonix.customchunk;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Personal chunk worlds with tier-based upgrades.
 *
 * Commands:
 *   /chunk            — teleport to your chunk world
 *   /chunk create     — create your chunk world
 *   /upgrade          — open upgrade GUI (shop button)
 *   /visit <p>        — visit a player's chunk world
 *   /trust <p>        — allow a player to build on your chunk
 *   /untrust <p>      — remove trust
 *   /ckick <p>        — kick a visitor from your chunk
 *   /cban <p>         — ban & kick a player from your chunk
 *   /cunban <p>       — unban a player from your chunk
 *   /cleave           — leave any chunk world, return to main world
 *   /chunkinfo        — info GUI
 *
 * Config:
 *   main-world: world
 *   upgrade-tiers: list of tier definitions (tier, name, chunks, price)
 *   auto-message-interval: seconds
 *   auto-messages: list of broadcast messages
 *   unload-delay: ticks to wait before unloading empty chunk world
 *   prefix: message prefix
 */
public final class CustomChunkPlugin extends JavaPlugin implements Listener, CommandExecutor {

    // ─── Singleton ──────────────────────────────────────────────────────────
    private static CustomChunkPlugin inst;
    /**
     * Returns the instance stored by onEnable, so it is null before the plugin is enabled.
     */
    public static CustomChunkPlugin get() { return inst; }

    // ─── Vault ──────────────────────────────────────────────────────────────
    private Economy eco;

    // ─── State ───────────────────────────────────────────────────────────────
    /** chunk data keyed by owner UUID string */
    private final Map<String, ChunkData> chunkDataMap    = new ConcurrentHashMap<>();
    /** loaded chunk worlds keyed by owner UUID string */
    private final Map<String, World>     loadedWorlds    = new ConcurrentHashMap<>();
    /** players currently visiting another chunk world: player UUID → owner UUID */
    private final Map<UUID, UUID>        visitorMap      = new ConcurrentHashMap<>();
    /** scheduled unload tasks: owner UUID → BukkitTask */
    private final Map<String, BukkitTask> unloadTasks    = new ConcurrentHashMap<>();

    /**
     * Folder "playerdata" inside the plugin folder, holding one "<ownerUUID>.yml" per chunk
     * record; created in onEnable before any load or save.
     */
    private File dataDir;
    /**
     * Repeating broadcast timer; startAutoMessages cancels any previous one before scheduling, so
     * a reload never leaves two running.
     */
    private BukkitTask autoMsgTask;
    /**
     * Position in the auto-messages list; the timer wraps it with a modulo on each run, so it
     * stays valid when the list shrinks.
     */
    private int autoMsgIdx = 0;
    /**
     * Prefix with '&' already turned into '§', prepended by msg and by the direct sendMessage
     * calls in cmdHelp; set in onEnable and again on admin reload.
     */
    private String PRE;

    // ─── GUI titles ──────────────────────────────────────────────────────────
    private static final String T_UPGRADE = "§a§l[SOLNONIX] Chunk Upgrade";
    /**
     * onInvClick recognises its GUIs only by an exact match on these view titles, so any inventory
     * opened with one of them has its clicks cancelled.
     */
    private static final String T_INFO    = "§a§l[SOLNONIX] Chunk Info";
    private static final String T_OPTIONS = "§a§l[SOLNONIX] Chunk Options";

    // ─── Global admins ───────────────────────────────────────────────────────
    private static final String OWNER  = "exampleadmin";
    /**
     * contains() is checked against the lowercased player name, so entries here only match if
     * written in lowercase; OWNER is compared ignoring case.
     */
    private static final List<String> ADMINS = List.of("exampleadmin");

    // ─── Data model ──────────────────────────────────────────────────────────
    static class ChunkData {
        /**
         * Key of chunkDataMap and base name of the record file.
         */
        String ownerUUID;
        /**
         * Lowercased, this forms the world name "chunk_<name>", and every world-to-owner lookup
         * (canBuild, findUidForWorld, findDataByName, onPvP) matches a world back to its record
         * through it; it is set only at construction and load.
         */
        String ownerName;
        /**
         * Looked up against the "tier" key of the upgrade-tiers entries; new records start at 1.
         */
        int    tier       = 1;
        /**
         * Holds UUID strings; banned uses the same form, and a UUID is never left in both because
         * cmdBan removes trust.
         */
        List<String> trusted = new ArrayList<>();
        List<String> banned  = new ArrayList<>();
        /**
         * When true, cmdVisit refuses anyone who is neither trusted nor a global admin; it has no
         * effect on players already inside.
         */
        boolean locked     = false;
        /** PvP toggle per chunk */
        boolean pvp        = false;
        /** visitor fly toggle per chunk */
        boolean flyAllowed = false;
        /**
         * Creation time in milliseconds; loadData overwrites it with the stored value.
         */
        long    created    = System.currentTimeMillis();
        /**
         * Incremented and saved on every successful /visit check, before the teleport has
         * happened.
         */
        long    visits     = 0;

        /**
         * Every other field keeps its default, giving tier 1, empty lists and all toggles off.
         */
        ChunkData(String u, String n) { ownerUUID = u; ownerName = n; }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Lifecycle
    // ════════════════════════════════════════════════════════════════════════
    @Override
    public void onEnable() {
        // Set first so get() works for anything that runs during the rest of enabling.
        inst = this;
        // Writes the bundled config.yml only if none exists yet, so the getConfig reads below have
        // the defaults to fall back on.
        saveDefaultConfig();
        PRE = color(getConfig().getString("prefix", "&a&l[SOLNONIX] &r"));
        // The folder must exist before loadAllData lists it and before the first saveData writes
        // into it.
        dataDir = new File(getDataFolder(), "playerdata");
        dataDir.mkdirs();

        getLogger().info("+----------------------------------+");
        getLogger().info("|  CustomChunkPlugin v1.2  SOLNONIX  |");
        getLogger().info("+----------------------------------+");

        // The economy lookup is deferred until after the first server tick, so eco stays null
        // until then and every economy path checks for null.
        getServer().getScheduler().runTaskLater(this, () -> {
            try {
                RegisteredServiceProvider<Economy> rsp =
                        getServer().getServicesManager().getRegistration(Economy.class);
                // Without a provider eco stays null: balances show "N/A" and purchases answer
                // "Economy not available".
                if (rsp != null) { eco = rsp.getProvider(); getLogger().info("Vault hooked."); }
                else getLogger().warning("Vault not found — upgrades disabled.");
            } catch (Exception e) { getLogger().warning("Vault error: " + e.getMessage()); }
        }, 1L);

        // This class is both the listener and the command executor, so one instance handles
        // everything.
        getServer().getPluginManager().registerEvents(this, this);
        // Only these ten command names get this executor; a name missing from the plugin
        // description returns null and is skipped.
        for (String cmd : new String[]{"chunk","upgrade","visit","trust","untrust","ckick","cban","cunban","cleave","chunkinfo"}) {
            PluginCommand pc = getCommand(cmd);
            if (pc != null) pc.setExecutor(this);
        }

        // Records must be in memory before commands or listeners consult chunkDataMap.
        loadAllData();
        startAutoMessages();
        getLogger().info("CustomChunkPlugin enabled (pure vanilla mode).");
    }

    @Override
    public void onDisable() {
        // Stops the broadcast timer so it does not fire while the plugin shuts down.
        if (autoMsgTask != null) autoMsgTask.cancel();
        // Records are written before the worlds unload; the key set is copied because
        // unloadChunkWorld removes entries from loadedWorlds while they are being iterated.
        chunkDataMap.values().forEach(this::saveData);
        // Save and unload every loaded chunk world
        new HashSet<>(loadedWorlds.keySet()).forEach(uid -> unloadChunkWorld(uid, true));
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Command dispatch
    // ════════════════════════════════════════════════════════════════════════
    @Override
    public boolean onCommand(CommandSender s, Command cmd, String lbl, String[] a) {
        // Console and command blocks get a reply and true, so Bukkit prints no usage text.
        if (!(s instanceof Player p)) { s.sendMessage("§cPlayers only."); return true; }
        try {
            // Dispatch uses the registered command name, not the alias typed; the default false
            // makes Bukkit print the command's usage.
            return switch (cmd.getName().toLowerCase()) {
                case "chunk", "mychunk", "island" -> cmdChunk(p, a);
                case "upgrade"    -> cmdUpgrade(p);
                case "visit"      -> cmdVisit(p, a);
                case "trust"      -> cmdTrust(p, a);
                case "untrust"    -> cmdUntrust(p, a);
                case "ckick"      -> cmdKick(p, a);
                case "cban"       -> cmdBan(p, a);
                case "cunban"     -> cmdUnban(p, a);
                case "cleave"     -> cmdLeave(p);
                case "chunkinfo"  -> cmdInfo(p);
                default -> false;
            };
        } catch (Exception e) {
            // Any exception from a handler is logged with its stack trace, and true is returned so
            // the player sees one generic error instead of usage text.
            getLogger().log(Level.SEVERE, "Command error: " + e.getMessage(), e);
            msg(p, "§cAn error occurred. Check console.");
            return true;
        }
    }

    // ─── /chunk ──────────────────────────────────────────────────────────────
    // All subcommands routed here so /chunk [create|info|options|stats|leave|help] works
    private boolean cmdChunk(Player p, String[] a) {
        // Any first argument is treated as a subcommand; only a bare /chunk teleports.
        if (a.length >= 1) {
            switch (a[0].toLowerCase()) {
                case "create"  -> { createChunk(p); return true; }
                case "info"    -> { return cmdInfo(p); }
                case "leave"   -> { return cmdLeave(p); }
                case "options", "settings" -> { return cmdOptions(p); }
                // stats and admin receive the full array because they read their own arguments
                // from a[1] onward.
                case "stats"   -> { return cmdStats(p, a); }
                case "help"    -> { return cmdHelp(p); }
                // shiftArgs drops the subcommand word, so "/chunk ban <name>" passes ["<name>"]
                // exactly as "/cban <name>" does.
                case "ban"     -> { return cmdBan(p, shiftArgs(a)); }
                case "unban"   -> { return cmdUnban(p, shiftArgs(a)); }
                case "kick"    -> { return cmdKick(p, shiftArgs(a)); }
                case "trust"   -> { return cmdTrust(p, shiftArgs(a)); }
                case "untrust" -> { return cmdUntrust(p, shiftArgs(a)); }
                case "admin"   -> { return cmdAdmin(p, a); }
                default        -> { msg(p, "§cUnknown sub-command. Try §f/chunk help"); return true; }
            }
        }
        // /chunk → teleport to own chunk world
        ChunkData data = chunkDataMap.get(p.getUniqueId().toString());
        // Without a record there is no world to load, so the player is pointed at creation
        // instead.
        if (data == null) { msg(p, "§cYou don't have a chunk yet! Use §f/chunk create"); return true; }
        // The player's own UUID is the owner key, and isOwner=true selects the owner greeting in
        // immediateTP.
        teleportToChunk(p, p.getUniqueId().toString(), true);
        return true;
    }

    // ─── /chunk help ─────────────────────────────────────────────────────────
    private boolean cmdHelp(Player p) {
        // These lines already use '§' codes and go out without msg, so no '&' translation is
        // applied.
        p.sendMessage(PRE + "§a§l--- Chunk Commands ---");
        p.sendMessage(PRE + "§f/chunk §7— Teleport to your chunk");
        p.sendMessage(PRE + "§f/chunk create §7— Create your personal chunk world");
        p.sendMessage(PRE + "§f/chunk info §7— View chunk info panel");
        p.sendMessage(PRE + "§f/chunk stats [player] §7— View chunk statistics");
        p.sendMessage(PRE + "§f/chunk options §7— Toggle lock, PvP, fly settings");
        p.sendMessage(PRE + "§f/chunk leave §7(or §f/cleave§7) — Return to main world");
        p.sendMessage(PRE + "§f/upgrade §7— Expand your chunk size");
        p.sendMessage(PRE + "§f/visit <player> §7— Visit another player's chunk");
        p.sendMessage(PRE + "§f/trust <player> §7— Allow someone to build on your chunk");
        p.sendMessage(PRE + "§f/untrust <player> §7— Remove build trust");
        p.sendMessage(PRE + "§f/chunk kick <player> §7(or §f/ckick§7) — Kick a visitor");
        p.sendMessage(PRE + "§f/chunk ban <player> §7(or §f/cban§7) — Ban from your chunk");
        p.sendMessage(PRE + "§f/chunk unban <player> §7(or §f/cunban§7) — Unban someone");
        // The admin line appears only to names accepted by isGlobalAdmin.
        if (isGlobalAdmin(p.getName()))
            p.sendMessage(PRE + "§f/chunk admin <delete|reset|reload> §c[ADMIN]");
        return true;
    }

    // ─── /chunk stats [player] ───────────────────────────────────────────────
    private boolean cmdStats(Player p, String[] a) {
        // a[0] is "stats", so a target name, if any, sits at a[1]; with no target the caller's own
        // record is shown.
        String targetName = a.length >= 2 ? a[1] : null;
        ChunkData data = null;
        if (targetName != null) {
            // A name lookup scans every record, compares ignoring case and takes the first match,
            // so the target need not be online.
            for (ChunkData cd : chunkDataMap.values())
                if (cd.ownerName.equalsIgnoreCase(targetName)) { data = cd; break; }
            if (data == null) { msg(p, "§cNo chunk data for §f" + targetName); return true; }
        } else {
            data = chunkDataMap.get(p.getUniqueId().toString());
            if (data == null) { msg(p, "§cYou don't have a chunk yet."); return true; }
        }
        // Block edge length is the tier's chunk count times 16, e.g. 3 chunks gives 48x48.
        int blocks = getTierBlocks(data.tier);
        p.sendMessage("§8§m------------------------------------------");
        p.sendMessage("  §a§lCHUNK STATS §8— §f" + (targetName!=null?targetName:p.getName()));
        p.sendMessage("§8§m------------------------------------------");
        p.sendMessage("  §7Tier    §f" + data.tier + " §8(§a" + getTierName(data.tier) + "§8)");
        p.sendMessage("  §7Size    §f" + blocks + "§8x§f" + blocks + " §7blocks");
        p.sendMessage("  §7Visits  §f" + data.visits);
        p.sendMessage("  §7Trusted §f" + data.trusted.size() + " §7player(s)");
        p.sendMessage("  §7Locked  " + (data.locked ? "§cYes" : "§aNo"));
        p.sendMessage("  §7PvP     " + (data.pvp ? "§cOn" : "§aOff"));
        p.sendMessage("  §7Fly     " + (data.flyAllowed ? "§aOn" : "§cOff"));
        // Balance is shown only for one's own stats and only once Vault is hooked, since eco is
        // queried for the caller.
        if (targetName == null && eco != null)
            p.sendMessage("  §7Balance §a$" + String.format("%,.0f", eco.getBalance(p)));
        p.sendMessage("§8§m------------------------------------------");
        return true;
    }

    // ─── /chunk admin <sub> (admin only) ────────────────────────────────────
    private boolean cmdAdmin(Player p, String[] a) {
        // Checked before argument parsing, so non-admins never learn the usage.
        if (!isGlobalAdmin(p.getName())) { msg(p, "§cNo permission."); return true; }
        if (a.length < 2) { msg(p, "§cUsage: §f/chunk admin <delete|reset|reload> [player]"); return true; }
        switch (a[1].toLowerCase()) {
            case "delete" -> {
                // The break leaves the switch early when the player name is missing, skipping the
                // action.
                if (a.length < 3) { msg(p, "§cUsage: §f/chunk admin delete <player>"); break; }
                adminDelete(p, a[2]);
            }
            case "reset" -> {
                if (a.length < 3) { msg(p, "§cUsage: §f/chunk admin reset <player>"); break; }
                adminReset(p, a[2]);
            }
            // Reload re-reads the prefix and restarts the timer, because both were captured from
            // the old config when they were set up.
            case "reload" -> {
                reloadConfig();
                PRE = color(getConfig().getString("prefix", "&a&l[SOLNONIX] &r"));
                startAutoMessages();
                msg(p, "§aReloaded.");
            }
            default -> msg(p, "§cUnknown admin sub-command.");
        }
        return true;
    }

    private void adminDelete(Player admin, String name) {
        // Finds the owner UUID by a case-insensitive name match over all records.
        String uid = null;
        for (ChunkData cd : chunkDataMap.values())
            if (cd.ownerName.equalsIgnoreCase(name)) { uid = cd.ownerUUID; break; }
        if (uid == null) { msg(admin, "§cNo chunk for §f" + name); return; }
        // Players are sent out before the world is unloaded, because Bukkit does not unload a
        // world that still has players; unloading here skips saving since the world is about to be
        // deleted.
        World w = loadedWorlds.get(uid);
        if (w != null) {
            new ArrayList<>(w.getPlayers()).forEach(this::returnToMainWorld);
            unloadChunkWorld(uid, false);
        }
        // Delete world folder
        String wName = "chunk_" + name.toLowerCase();
        File wf = new File(Bukkit.getWorldContainer(), wName);
        // Recursive folder deletion runs off the main thread, and only when the folder exists.
        if (wf.exists()) getServer().getScheduler().runTaskAsynchronously(this, () -> deleteWorldFolder(wf));
        // Removing the file and the map entry lets the player run /chunk create again.
        new File(dataDir, uid + ".yml").delete();
        chunkDataMap.remove(uid);
        msg(admin, "§aDeleted §f" + name + "§a's chunk and all data.");
    }

    private void adminReset(Player admin, String name) {
        String uid = null;
        for (ChunkData cd : chunkDataMap.values())
            if (cd.ownerName.equalsIgnoreCase(name)) { uid = cd.ownerUUID; break; }
        if (uid == null) { msg(admin, "§cNo chunk data for §f" + name); return; }
        // A fresh record resets tier, trust, bans, toggles, visits and the creation time; the
        // world itself and its terrain stay as they are.
        ChunkData fresh = new ChunkData(uid, name);
        chunkDataMap.put(uid, fresh);
        saveData(fresh);
        World w = loadedWorlds.get(uid);
        // If the world is loaded, its border shrinks at once to the tier-1 size.
        if (w != null) applyBorder(w, fresh);
        msg(admin, "§aReset §f" + name + "§a's chunk data.");
    }

    // ─── /upgrade ────────────────────────────────────────────────────────────
    private boolean cmdUpgrade(Player p) {
        ChunkData data = chunkDataMap.get(p.getUniqueId().toString());
        if (data == null) { msg(p, "§cYou don't have a chunk yet! Use §f/chunk create"); return true; }
        openUpgradeGUI(p, data);
        return true;
    }

    // ─── /visit <player> ─────────────────────────────────────────────────────
    private boolean cmdVisit(Player p, String[] a) {
        if (a.length < 1) { msg(p, "§cUsage: §f/visit <player>"); return true; }
        // The owner must be online, since the lookup only finds online players by exact name.
        Player t = Bukkit.getPlayerExact(a[0]);
        if (t == null) { msg(p, "§c" + a[0] + " is not online."); return true; }
        if (t.equals(p)) { msg(p, "§cThat's your chunk. Use §f/chunk"); return true; }

        String tuid = t.getUniqueId().toString();
        ChunkData data = chunkDataMap.get(tuid);
        if (data == null) { msg(p, "§c" + t.getName() + " doesn't have a chunk."); return true; }
        // The ban check runs before the lock check; global admins bypass both.
        if (data.banned.contains(p.getUniqueId().toString()) && !isGlobalAdmin(p.getName())) {
            msg(p, "§cYou're banned from that chunk."); return true;
        }
        // Trusted players pass a locked chunk; everyone else except admins is refused.
        if (data.locked && !data.trusted.contains(p.getUniqueId().toString()) && !isGlobalAdmin(p.getName())) {
            msg(p, "§c" + t.getName() + "§c's chunk is locked."); return true;
        }
        // The visit is recorded before the teleport, so onWorldChange and cmdKick can attribute
        // this player to the host.
        visitorMap.put(p.getUniqueId(), t.getUniqueId());
        data.visits++;
        saveData(data);
        teleportToChunk(p, tuid, false);
        msg(t, "§a" + p.getName() + " §avisited your chunk!");
        return true;
    }

    // ─── /trust /untrust ─────────────────────────────────────────────────────
    private boolean cmdTrust(Player p, String[] a) {
        if (a.length < 1) { msg(p, "§cUsage: §f/trust <player>"); return true; }
        ChunkData d = chunkDataMap.get(p.getUniqueId().toString());
        if (d == null) { msg(p, "§cNo chunk."); return true; }
        // Trust is stored by UUID, so the target has to be online to resolve it.
        Player t = Bukkit.getPlayerExact(a[0]);
        if (t == null) { msg(p, "§c" + a[0] + " not online."); return true; }
        String tu = t.getUniqueId().toString();
        // Prevents the same UUID appearing twice in the list.
        if (d.trusted.contains(tu)) { msg(p, "§aAlready trusted."); return true; }
        d.trusted.add(tu); saveData(d);
        msg(p, "§aTrusted §f" + t.getName() + "§a.");
        msg(t, "§aYou've been trusted on §f" + p.getName() + "§a's chunk!");
        return true;
    }

    private boolean cmdUntrust(Player p, String[] a) {
        if (a.length < 1) { msg(p, "§cUsage: §f/untrust <player>"); return true; }
        ChunkData d = chunkDataMap.get(p.getUniqueId().toString());
        if (d == null) { msg(p, "§cNo chunk."); return true; }
        Player t = Bukkit.getPlayerExact(a[0]);
        if (t == null) { msg(p, "§c" + a[0] + " not online."); return true; }
        // Removing an absent UUID changes nothing, but the record is still saved and both messages
        // are still sent.
        d.trusted.remove(t.getUniqueId().toString()); saveData(d);
        msg(p, "§aRemoved trust for §f" + t.getName() + "§a.");
        msg(t, "§cYour trust on §f" + p.getName() + "§c's chunk was removed.");
        return true;
    }

    // ─── /ckick ──────────────────────────────────────────────────────────────
    private boolean cmdKick(Player p, String[] a) {
        if (a.length < 1) { msg(p, "§cUsage: §f/ckick <player>"); return true; }
        ChunkData d = chunkDataMap.get(p.getUniqueId().toString());
        if (d == null) { msg(p, "§cNo chunk."); return true; }
        Player t = Bukkit.getPlayerExact(a[0]);
        if (t == null) { msg(p, "§c" + a[0] + " not online."); return true; }

        // A kick applies only when visitorMap names this owner as the player's host, so trusted
        // players who arrived some other way are not affected.
        if (visitorMap.containsKey(t.getUniqueId()) &&
            visitorMap.get(t.getUniqueId()).equals(p.getUniqueId())) {
            returnToMainWorld(t);
            msg(p, "§aKicked §f" + t.getName());
            msg(t, "§cYou were kicked from §f" + p.getName() + "§c's chunk.");
        } else {
            msg(p, "§f" + t.getName() + " §ais not on your chunk.");
        }
        return true;
    }

    // ─── /cban ───────────────────────────────────────────────────────────────
    private boolean cmdBan(Player p, String[] a) {
        if (a.length < 1) { msg(p, "§cUsage: §f/cban <player>"); return true; }
        ChunkData d = chunkDataMap.get(p.getUniqueId().toString());
        if (d == null) { msg(p, "§cNo chunk."); return true; }
        Player t = Bukkit.getPlayerExact(a[0]);
        if (t == null) { msg(p, "§c" + a[0] + " not online."); return true; }
        String tu = t.getUniqueId().toString();
        // Guarded add keeps the ban list free of duplicates.
        if (!d.banned.contains(tu)) d.banned.add(tu);
        // Banning also revokes trust, so a later unban does not silently restore building rights.
        d.trusted.remove(tu);
        saveData(d);
        // The target is sent home only if currently visiting this owner; elsewhere the ban just
        // blocks future visits.
        if (visitorMap.containsKey(t.getUniqueId()) &&
            visitorMap.get(t.getUniqueId()).equals(p.getUniqueId()))
            returnToMainWorld(t);
        msg(p, "§aBanned §f" + t.getName());
        msg(t, "§cYou've been banned from §f" + p.getName() + "§c's chunk.");
        return true;
    }

    // ─── /cunban ────────────────────────────────────────────────────────────
    private boolean cmdUnban(Player p, String[] a) {
        if (a.length < 1) { msg(p, "§cUsage: §f/cunban <player>"); return true; }
        ChunkData d = chunkDataMap.get(p.getUniqueId().toString());
        if (d == null) { msg(p, "§cNo chunk."); return true; }
        Player t = Bukkit.getPlayerExact(a[0]);
        if (t == null) { msg(p, "§c" + a[0] + " not online."); return true; }
        // Only the ban entry is removed; trust revoked by the ban is not restored, and the target
        // gets no message.
        d.banned.remove(t.getUniqueId().toString()); saveData(d);
        msg(p, "§aUnbanned §f" + t.getName());
        return true;
    }

    // ─── /cleave — leave chunk world back to main world ──────────────────────
    private boolean cmdLeave(Player p) {
        // Either being in a "chunk_" world or having a recorded visit is enough to be sent home.
        if (!isOnChunkWorld(p) && !visitorMap.containsKey(p.getUniqueId())) {
            msg(p, "§cYou're not on a chunk world.");
            return true;
        }
        returnToMainWorld(p);
        msg(p, "§aReturned to the main world.");
        return true;
    }

    // ─── /chunkinfo ──────────────────────────────────────────────────────────
    private boolean cmdInfo(Player p) {
        ChunkData d = chunkDataMap.get(p.getUniqueId().toString());
        if (d == null) { msg(p, "§cYou don't have a chunk. Use §f/chunk create"); return true; }
        openInfoGUI(p, d);
        return true;
    }

    // ─── /chunk options — options GUI ────────────────────────────────────────
    private boolean cmdOptions(Player p) {
        ChunkData d = chunkDataMap.get(p.getUniqueId().toString());
        if (d == null) { msg(p, "§cYou don't have a chunk. Use §f/chunk create"); return true; }
        openOptionsGUI(p, d);
        return true;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Chunk world creation
    // ════════════════════════════════════════════════════════════════════════
    private static String[] shiftArgs(String[] a) {
        // With zero or one argument nothing follows the subcommand, so an empty array is returned.
        if (a.length <= 1) return new String[0];
        return Arrays.copyOfRange(a, 1, a.length);
    }

    /**
     * Creates the record, generates the world, registers it in loadedWorlds, applies gamerules and
     * border, then teleports the owner; a record already present for the UUID blocks a second
     * chunk.
     */
    private void createChunk(Player p) {
        String uid = p.getUniqueId().toString();
        if (chunkDataMap.containsKey(uid)) { msg(p, "§cYou already have a chunk! Use §f/chunk"); return; }

        ChunkData data = new ChunkData(uid, p.getName());
        // The record is stored and saved before the world exists; if creation fails it is removed
        // from the map so the player can retry.
        chunkDataMap.put(uid, data);
        saveData(data);

        // Uses the player's current name lowercased, the same form later lookups derive from
        // ownerName.
        String worldName = "chunk_" + p.getName().toLowerCase();
        WorldCreator wc  = new WorldCreator(worldName);
        wc.environment(World.Environment.NORMAL);
        wc.generateStructures(true);
        // The seed is derived from the UUID string's hash, and teleportToChunk uses the same
        // formula, so a reloaded world keeps generating matching terrain.
        wc.seed(uid.hashCode() * -7046029254386353131L);

        World w = wc.createWorld();
        if (w == null) {
            chunkDataMap.remove(uid);
            msg(p, "§cFailed to create world. Contact an admin.");
            return;
        }

        // Spawn chunks are not kept loaded, so an idle chunk world holds no chunks in memory.
        w.setKeepSpawnInMemory(false);
        // Registering here lets teleportToChunk take its fast path instead of loading the world
        // again.
        loadedWorlds.put(uid, w);
        configureWorld(w);
        applyBorder(w, data);
        immediateTP(p, w, true);

        // The legacy '§' string is converted to an Adventure component for the broadcast.
        Bukkit.broadcast(LegacyComponentSerializer.legacySection().deserialize(PRE + "§f" + p.getName() + " §acreated their chunk!"));
    }

    private void configureWorld(World w) {
        // The spawn point only sets where the world reports its spawn; arrivals are placed by
        // immediateTP at x 8.5, z 8.5 instead.
        w.setSpawnLocation(0, 64, 0);
        w.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        w.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        w.setGameRule(GameRule.DO_MOB_SPAWNING, true);
        w.setGameRule(GameRule.KEEP_INVENTORY, false);
        w.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
        w.setGameRule(GameRule.DO_FIRE_TICK, false);
        // Arrivals drop from Y=320 (see immediateTP), a fall that would otherwise kill.
        w.setGameRule(GameRule.FALL_DAMAGE, false);
    }

    /**
     * Centres the border at 0,0 with an edge of chunks times 16 blocks; a tier with 3 chunks gives
     * 48, spanning -24 to 24 on both axes, and a tier missing from config falls back to 1 chunk,
     * 16 blocks.
     */
    private void applyBorder(World w, ChunkData data) {
        int blocks = getTierBlocks(data.tier);
        WorldBorder b = w.getWorldBorder();
        b.setCenter(0, 0);
        b.setSize(blocks);
        // Players are warned within 5 blocks of the edge, or 5 seconds before a moving border
        // reaches them.
        b.setWarningDistance(5);
        b.setWarningTime(5);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Teleport & world management
    // ════════════════════════════════════════════════════════════════════════
    private void teleportToChunk(Player p, String ownerUid, boolean isOwner) {
        // A pending unload is cancelled first so the world is not unloaded right after someone
        // arrives.
        BukkitTask ut = unloadTasks.remove(ownerUid);
        if (ut != null) ut.cancel();

        // Fast path: the world is already held, so only the chunk load and teleport remain.
        World w = loadedWorlds.get(ownerUid);
        if (w != null) { immediateTP(p, w, isOwner); return; }

        msg(p, "§aLoading chunk world...");
        // The load is deferred one tick; the owner record is read again inside the task, since it
        // could be deleted in the meantime.
        getServer().getScheduler().runTaskLater(this, () -> {
            ChunkData cd = chunkDataMap.get(ownerUid);
            if (cd == null) { msg(p, "§cChunk data not found."); return; }
            String wName = "chunk_" + cd.ownerName.toLowerCase();
            // A world can be loaded on the server without an entry in loadedWorlds; reusing it
            // avoids a second load.
            World existing = Bukkit.getWorld(wName);
            if (existing != null) {
                loadedWorlds.put(ownerUid, existing);
                immediateTP(p, existing, isOwner);
                return;
            }
            WorldCreator wc = new WorldCreator(wName);
            wc.seed(ownerUid.hashCode() * -7046029254386353131L);
            // createWorld on an existing folder loads it from disk, and only generates chunks that
            // have never been generated.
            World loaded = wc.createWorld();
            if (loaded == null) { msg(p, "§cFailed to load chunk world."); return; }
            loaded.setKeepSpawnInMemory(false);
            loadedWorlds.put(ownerUid, loaded);
            configureWorld(loaded);
            applyBorder(loaded, cd);
            immediateTP(p, loaded, isOwner);
        }, 1L);
    }

    /**
     * Loads chunk (0,0) asynchronously, then teleports the player high above it
     * (Y=320) so they fall down onto the terrain below.
     */
    private void immediateTP(Player p, World w, boolean isOwner) {
        // getChunkAtAsync requests chunk generation without blocking the server tick
        w.getChunkAtAsync(0, 0).thenRun(() -> {
            getServer().getScheduler().runTask(this, () -> {
                // Always teleport high — never sink anyone into terrain
                p.teleport(new Location(w, 8.5, 320, 8.5));
                // Reset accumulated fall distance
                p.setFallDistance(0f);
                if (isOwner) {
                    msg(p, "§aWelcome to your chunk! §7(You're falling — terrain is generating below you)");
                    msg(p, "§b/chunk options §7— settings  §b/upgrade §7— expand  §b/chunk info §7— stats");
                } else {
                    // The owner is recovered by stripping "chunk_" from the world name and
                    // matching it against lowercased owner names.
                    String ownerName = w.getName().replaceFirst("^chunk_", "");
                    ChunkData cd = findDataByName(ownerName);
                    if (cd != null) msg(p, "§aVisiting §f" + cd.ownerName + "§a's chunk.");
                }
            });
        });
    }

    /** Scans down from Y=250 at (0,0) for the first solid non-liquid block */
    private Location findSafeSpawn(World w) {
        for (int y = 250; y > w.getMinHeight(); y--) {
            var m = w.getBlockAt(0, y, 0).getType();
            if (m.isSolid() && m != Material.WATER && m != Material.LAVA)
                return new Location(w, 0.5, y + 1, 0.5);
        }
        return new Location(w, 0.5, 64, 0.5);
    }

    private void unloadChunkWorld(String ownerUid, boolean save) {
        // The entry is removed first, so later lookups miss it and reload the world through
        // teleportToChunk.
        World w = loadedWorlds.remove(ownerUid);
        if (w == null) return;
        // The world is saved explicitly, then unloadWorld is called with the same save flag.
        if (save) w.save();
        Bukkit.unloadWorld(w, save);
    }

    /** Returns player to the main (overworld) world */
    private void returnToMainWorld(Player p) {
        // Any recorded visit ends whenever the player is sent home, whatever the reason.
        visitorMap.remove(p.getUniqueId());
        String mn = getConfig().getString("main-world", "world");
        World mw = Bukkit.getWorld(mn);
        // If the configured main world is not loaded, the first loaded world is used, which is the
        // server's default world.
        if (mw == null) mw = Bukkit.getWorlds().get(0);
        p.teleport(mw.getSpawnLocation());
    }

    private boolean isOnChunkWorld(Player p) {
        return p.getWorld().getName().startsWith("chunk_");
    }

    /** Schedule unloading of a chunk world after configured delay */
    private void scheduleUnload(String ownerUid) {
        // At most one pending unload exists per owner; later calls are ignored while one waits.
        if (unloadTasks.containsKey(ownerUid)) return;
        // The delay is in ticks; the default 6000 is 300 seconds at 20 ticks per second, five
        // minutes.
        int delay = getConfig().getInt("unload-delay", 6000); // ticks
        BukkitTask task = getServer().getScheduler().runTaskLater(this, () -> {
            unloadTasks.remove(ownerUid);
            // Emptiness is checked again when the task fires, because players may have arrived
            // during the delay.
            World w = loadedWorlds.get(ownerUid);
            if (w != null && w.getPlayers().isEmpty()) {
                unloadChunkWorld(ownerUid, true);
            }
        }, delay);
        // The task is stored after scheduling; it cannot fire before this put, since it runs on a
        // later main-thread tick.
        unloadTasks.put(ownerUid, task);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Event listeners — all chunk world interactions
    // ════════════════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // HIGH priority with ignoreCancelled means events already cancelled by earlier listeners
        // are skipped; worlds outside "chunk_" are never touched.
        if (!isChunkWorld(e.getBlock().getWorld())) return;
        // Owner, trusted players and global admins may break; everyone else is refused with a
        // message.
        if (!canBuild(e.getPlayer(), e.getBlock().getWorld())) {
            e.setCancelled(true);
            msg(e.getPlayer(), "§cYou are not trusted here.");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (!isChunkWorld(e.getBlock().getWorld())) return;
        if (!canBuild(e.getPlayer(), e.getBlock().getWorld())) {
            e.setCancelled(true);
            msg(e.getPlayer(), "§cYou are not trusted here.");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        // Clicks on air have no block and pass through untouched.
        if (e.getClickedBlock() == null) return;
        if (!isChunkWorld(e.getClickedBlock().getWorld())) return;
        // Interaction is blocked without a message, unlike breaking and placing.
        if (!canBuild(e.getPlayer(), e.getClickedBlock().getWorld()))
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        // Only players are checked; mobs picking up items are left alone.
        if (!(e.getEntity() instanceof Player p)) return;
        if (!isChunkWorld(p.getWorld())) return;
        if (!canBuild(p, p.getWorld())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        if (!isChunkWorld(e.getPlayer().getWorld())) return;
        if (!canBuild(e.getPlayer(), e.getPlayer().getWorld())) {
            e.setCancelled(true);
            msg(e.getPlayer(), "§cYou can't drop items here.");
        }
    }

    /** PvP toggle support */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPvP(EntityDamageByEntityEvent e) {
        // Only damage where both the victim and the damaging entity are players is handled here.
        if (!(e.getEntity() instanceof Player victim)) return;
        if (!(e.getDamager() instanceof Player attacker)) return;
        if (!isChunkWorld(victim.getWorld())) return;
        String ownerName = victim.getWorld().getName().replaceFirst("^chunk_", "");
        ChunkData cd = findDataByName(ownerName);
        // A world with no matching record is treated as PvP off.
        if (cd == null || !cd.pvp) {
            e.setCancelled(true);
            msg(attacker, "§cPvP is disabled on this chunk.");
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        World from = e.getFrom();
        World to   = p.getWorld();

        // Leaving any chunk world removes flight, whether the player is owner, trusted or visitor.
        if (isChunkWorld(from)) {
            p.setAllowFlight(false);
            p.setFlying(false);
            // Ends only the visit to the world left; a visit recorded for the world entered stays.
            UUID host = visitorMap.get(p.getUniqueId());
            // Compares the host UUID with the owner UUID of the world just left; findUidForWorld
            // yields the owner key, so a visit to a different world survives.
            if (host != null && host.toString().equals(findUidForWorld(from))) visitorMap.remove(p.getUniqueId());
            // By the time this event fires the player is no longer in the old world, so an empty
            // list means the last player has left.
            if (from.getPlayers().isEmpty())
                scheduleUnload(findUidForWorld(from));
        }

        // Entering a chunk world only ever removes flight: when flyAllowed is off, anyone except
        // the owner is grounded; trusted players are not exempt.
        if (isChunkWorld(to)) {
            // apply fly setting for visitors
            String uid = findUidForWorld(to);
            ChunkData cd = chunkDataMap.get(uid);
            if (cd != null && !cd.flyAllowed && !p.getUniqueId().toString().equals(uid)) {
                p.setAllowFlight(false);
                p.setFlying(false);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // A quit always ends any recorded visit.
        visitorMap.remove(e.getPlayer().getUniqueId());
        if (isChunkWorld(e.getPlayer().getWorld())) {
            World w = e.getPlayer().getWorld();
            // The quitting player is still counted in the world during this event, so at most one
            // player means it is about to be empty.
            if (w.getPlayers().size() <= 1) scheduleUnload(findUidForWorld(w));
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        if (!isChunkWorld(e.getEntity().getWorld())) return;
        // Keep-inventory is set on the event itself regardless of the world's gamerule.
        e.setKeepInventory(true);
        // The drops were gathered under that game rule; cleared so kept items are not also dropped.
        e.getDrops().clear();
        // Sending home is deferred one tick, and skipped if the player has gone offline meanwhile.
        getServer().getScheduler().runTaskLater(this, () -> {
            if (e.getEntity().isOnline()) {
                returnToMainWorld(e.getEntity());
                msg(e.getEntity(), "§cYou died and were sent home.");
            }
        }, 1L);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Upgrade GUI
    // ════════════════════════════════════════════════════════════════════════
    private void openUpgradeGUI(Player p, ChunkData data) { openUpgradeGUI(p, data, 0); }

    /**
     * Tiers are read from config on every open, so a reload shows up the next time the GUI opens.
     */
    private void openUpgradeGUI(Player p, ChunkData data, int page) {
        List<?> tiers = getConfig().getList("upgrade-tiers");
        if (tiers == null || tiers.isEmpty()) { msg(p, "§cNo tiers configured."); return; }

        // Each page shows 21 tiers, filling the first three of the four inner rows of a 6-row
        // inventory (7 columns each).
        final int PER = 21;
        // Pages are rounded up, e.g. 25 tiers gives ceil(25/21.0) = 2 pages.
        int totalPages = (int) Math.ceil(tiers.size() / (double) PER);
        Inventory inv  = Bukkit.createInventory(null, 54, T_UPGRADE);
        themeGUI(inv, 6);

        // Info header
        inv.setItem(4, gi(Material.NETHER_STAR, "§a§lChunk Upgrade", List.of(
            "§7Current tier: §a" + getTierName(data.tier),
            "§7Current size: §a" + getTierBlocks(data.tier) + "x" + getTierBlocks(data.tier) + " blocks",
            "§7Visits: §f" + data.visits,
            "§7Balance: §a$" + (eco != null ? String.format("%,.0f", eco.getBalance(p)) : "N/A"),
            "§7Page §f" + (page + 1) + "§7/§f" + totalPages
        )));

        // Page navigation
        if (page > 0) inv.setItem(45, gi(Material.ARROW, "§a<- Previous",
            List.of("§8_page:" + (page - 1))));
        // Arrows sit in the bottom corners, slots 45 and 53; each carries a hidden "§8_page:<n>"
        // tag naming the page it opens.
        if (page < totalPages - 1) inv.setItem(53, gi(Material.ARROW, "§aNext ->",
            List.of("§8_page:" + (page + 1))));

        List<Integer> slots = innerSlots(6);
        int si = 0;
        // Config entries start at page times 21, e.g. page 1 begins at entry 21.
        int start = page * PER;

        for (int ti = start; ti < tiers.size() && si < PER; ti++) {
            Object raw = tiers.get(ti);
            // A malformed entry still consumes a slot, which then keeps its background glass.
            if (!(raw instanceof Map<?, ?> t)) { si++; continue; }

            int    tn  = toInt(t.get("tier"));
            String tierName = toStr(t.get("name"));
            int    ch  = toInt(t.get("chunks"));
            long   pr  = toLng(t.get("price"));
            // Block edge is chunks times 16, matching applyBorder.
            int    bl  = ch * 16;

            // State comes from the configured tier number, not list position: current equals the
            // owner's tier, owned is below it, next is exactly one above, and anything higher is
            // locked.
            boolean owned   = data.tier >= tn;
            boolean current = data.tier == tn;
            boolean next    = tn == data.tier + 1;

            Material mat;
            String   lbl;
            List<String> lore = new ArrayList<>();

            if (current) {
                mat = Material.LIME_STAINED_GLASS;
                lbl = "§a§l✓ " + tierName + " §7(Current)";
                lore.add("§7Size: §a" + bl + "x" + bl + " blocks");
                lore.add("§aYou are here!");
            } else if (owned) {
                mat = Material.GREEN_STAINED_GLASS;
                lbl = "§2§l✓ " + tierName;
                lore.add("§7Size: §a" + bl + "x" + bl + " blocks");
                lore.add("§aAlready owned.");
            } else if (next) {
                mat = Material.YELLOW_STAINED_GLASS;
                lbl = "§e§l-> " + tierName + " §7(Next)";
                lore.add("§7Size: §a" + bl + "x" + bl + " blocks");
                lore.add("§7Cost: §a$" + fmtMoney(pr));
                boolean ca = eco != null && eco.getBalance(p) >= pr;
                lore.add(ca ? "§aClick to upgrade!" : "§cYou need §a$" + fmtMoney(pr) + " §cto unlock this.");
                // Only the next tier carries a purchase tag, e.g. "§8_tier:3:price:50000", which
                // onInvClick parses, so no other tile can be bought.
                lore.add("§8_tier:" + tn + ":price:" + pr);
            } else {
                mat = Material.RED_STAINED_GLASS;
                lbl = "§c§l✗ " + tierName + " §7(Locked)";
                lore.add("§7Size: §a" + bl + "x" + bl + " blocks");
                lore.add("§7Cost: §a$" + fmtMoney(pr));
                lore.add("§cUpgrade previous tiers first.");
            }
            inv.setItem(slots.get(si++), gi(mat, lbl, lore));
        }

        p.openInventory(inv);
    }

    @EventHandler
    public void onInvClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        String title = e.getView().getTitle();
        // Only the three plugin GUIs are handled, identified solely by title.
        if (!title.equals(T_UPGRADE) && !title.equals(T_INFO) && !title.equals(T_OPTIONS)) return;
        // Every click in these views is cancelled, including in the player's own inventory, so
        // items cannot be moved in or out.
        e.setCancelled(true);
        // Clicks outside any inventory window have nothing to act on.
        if (e.getClickedInventory() == null) return;
        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType() == Material.AIR) return;
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return;
        List<String> lore = meta.getLore();

        // ── Options GUI ───────────────────────────────────────────────────
        if (title.equals(T_OPTIONS) && lore != null) {
            // Options tiles are identified by their hidden "§8_opt:" lore line rather than by
            // material or name.
            String tag = lore.stream().filter(l -> l.startsWith("§8_opt:")).findFirst().orElse(null);
            if (tag == null) return;
            String opt = tag.replace("§8_opt:", "");
            ChunkData data = chunkDataMap.get(p.getUniqueId().toString());
            if (data == null) return;
            switch (opt) {
                // Each toggle flips, saves, then reopens the GUI so the tile labels show the new
                // state.
                case "lock"  -> { data.locked = !data.locked; saveData(data); openOptionsGUI(p, data); msg(p, "§aLock: " + (data.locked ? "§cON" : "§aOFF")); }
                case "pvp"   -> { data.pvp = !data.pvp; saveData(data); openOptionsGUI(p, data); msg(p, "§aPvP: " + (data.pvp ? "§cON" : "§aOFF")); }
                case "fly"   -> { data.flyAllowed = !data.flyAllowed; saveData(data); openOptionsGUI(p, data); msg(p, "§aVisitor fly: " + (data.flyAllowed ? "§aON" : "§cOFF")); }
                // An empty argument array makes cmdStats show the clicker's own record.
                case "stats" -> { p.closeInventory(); cmdStats(p, new String[]{}); }
            }
            return;
        }

        // ── Info GUI close ────────────────────────────────────────────────
        if (title.equals(T_INFO)) {
            // In the info view only the tile tagged "_opt:close" does anything.
            if (lore != null && lore.stream().anyMatch(l -> l.contains("_opt:close"))) p.closeInventory();
            return;
        }

        // ── Upgrade GUI ───────────────────────────────────────────────────
        if (lore == null) return;

        // Page arrows are handled before purchases; the tag holds the target page index.
        String pg = lore.stream().filter(l -> l.startsWith("§8_page:")).findFirst().orElse(null);
        if (pg != null) {
            int toP = Integer.parseInt(pg.replace("§8_page:", ""));
            ChunkData d = chunkDataMap.get(p.getUniqueId().toString());
            if (d != null) openUpgradeGUI(p, d, toP);
            return;
        }

        String tag = lore.stream().filter(l -> l.startsWith("§8_tier:")).findFirst().orElse(null);
        if (tag == null) return;
        // "3:price:50000" splits into ["3", "50000"]; a tag without the separator yields one part
        // and is ignored.
        String[] parts = tag.replace("§8_tier:", "").split(":price:");
        if (parts.length < 2) return;
        int  tn = Integer.parseInt(parts[0]);
        long pr = Long.parseLong(parts[1]);

        ChunkData data = chunkDataMap.get(p.getUniqueId().toString());
        if (data == null) return;
        // The tier is checked again against the current record, since the open GUI may be out of
        // date; the price is taken from the tag.
        if (tn != data.tier + 1) { msg(p, "§cUpgrade one tier at a time."); return; }
        if (eco == null) { msg(p, "§cEconomy not available."); return; }
        if (eco.getBalance(p) < pr) {
            // The balance is truncated to whole units for the shortfall, e.g. price 50000 and
            // balance 12345.67 gives 37655.
            msg(p, "§cYou need §a$" + fmtMoney(pr) + "§c — you're §a$" + fmtMoney(pr - (long) eco.getBalance(p)) + "§c short.");
            p.closeInventory(); return;
        }

        // Money is withdrawn before the tier is raised and saved.
        eco.withdrawPlayer(p, pr);
        data.tier = tn; saveData(data);

        String uid = p.getUniqueId().toString();
        // Finds the owner's world from loadedWorlds, else from the player's current world when it
        // is theirs, else by name; registering it means later unloads and border updates track it.
        World w = loadedWorlds.get(uid);
        if (w == null && isOnChunkWorld(p) && uid.equals(findUidForWorld(p.getWorld()))) w = p.getWorld();
        if (w == null) w = Bukkit.getWorld("chunk_" + data.ownerName.toLowerCase());
        if (w != null) { loadedWorlds.put(uid, w); applyBorder(w, data); }

        p.closeInventory();
        int nb = getTierBlocks(tn);
        msg(p, "§a§l✓ Upgraded to §f" + getTierName(tn) + "§a! New size: §f" + nb + "x" + nb + " blocks");
        p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        // Title timings in ticks: no fade-in, 60 shown, 20 fade-out.
        p.sendTitle("§a§lUpgraded!", "§f" + getTierName(tn) + " — " + nb + "x" + nb + " blocks", 0, 60, 20);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Info GUI — 36 slots, glass theme
    // ════════════════════════════════════════════════════════════════════════
    private void openInfoGUI(Player p, ChunkData data) {
        // 36 slots make four rows, styled here directly rather than through themeGUI.
        Inventory inv = Bukkit.createInventory(null, 36, T_INFO);

        ItemStack lime  = gi(Material.LIME_STAINED_GLASS_PANE, " ", null);
        ItemStack green = gi(Material.GREEN_STAINED_GLASS_PANE, " ", null);
        ItemStack black = gi(Material.BLACK_STAINED_GLASS_PANE, " ", null);

        for (int i = 0; i < 36; i++) {
            // Rows 0 and 3 get lime panes, columns 0 and 8 green, and the interior black; the info
            // tiles then overwrite interior slots.
            int r = i / 9, c = i % 9;
            if (r == 0 || r == 3)       inv.setItem(i, lime);
            else if (c == 0 || c == 8)  inv.setItem(i, green);
            else                        inv.setItem(i, black);
        }

        int bl = getTierBlocks(data.tier);
        // The highest tier is the number of configured entries, so this comparison only lines up
        // when tiers are numbered 1 to n.
        boolean cu = data.tier < getMaxTier();
        // Format pattern is short month name, day and year, in the server's default locale and
        // time zone.
        String created = new SimpleDateFormat("MMM d yyyy").format(new Date(data.created));
        String bal = eco != null ? "$" + String.format("%,.0f", eco.getBalance(p)) : "N/A";

        inv.setItem(10, gi(Material.GRASS_BLOCK, "§a§l" + p.getName() + "'s Chunk", List.of(
            "§8---",
            "§7 Tier  §f" + data.tier + " §8(§a" + getTierName(data.tier) + "§8)",
            "§7 Size  §f" + bl + "x" + bl + " §7blocks",
            "§7 Created §f" + created,
            "§7 Visits §f" + data.visits,
            "§8---"
        )));

        // The next price comes from getTierPrice, which returns Long.MAX_VALUE when the next tier
        // is not configured.
        inv.setItem(12, gi(Material.GOLD_INGOT, "§6§lEconomy", List.of(
            "§8---",
            "§7 Balance §a" + bal,
            cu ? "§7 Next §f$" + fmtMoney(getTierPrice(data.tier + 1)) : "§7 Status §6Max tier!",
            "§8---"
        )));

        // Settings panel showing current toggles
        inv.setItem(14, gi(Material.SHIELD, "§b§lSettings", List.of(
            "§8---",
            "§7 Locked " + (data.locked ? "§cYes" : "§aNo"),
            "§7 PvP " + (data.pvp ? "§cOn" : "§aOff"),
            "§7 Fly " + (data.flyAllowed ? "§aOn" : "§cOff"),
            "§8---",
            "§7Use §f/chunk options §7to change."
        )));

        inv.setItem(16, gi(Material.EMERALD, "§a§lMembership", List.of(
            "§8---",
            "§7 Trusted §f" + data.trusted.size() + " §7player(s)",
            "§7 Banned §f" + data.banned.size() + " §7player(s)",
            "§8---",
            "§7Use §f/trust §7& §f/chunk ban §7to manage."
        )));

        // The same upgrade-available flag chooses material, title and lore, so all three switch
        // together at the maximum tier.
        inv.setItem(19, gi(cu ? Material.EXPERIENCE_BOTTLE : Material.NETHER_STAR,
            cu ? "§e§lUpgrade Available!" : "§6§lMax Tier!",
            cu ? List.of("§8---",
                "§7 Next §a" + getTierName(data.tier + 1),
                "§7 Size §a" + getTierBlocks(data.tier + 1) + "x" + getTierBlocks(data.tier + 1) + " §7blocks",
                "§7 Cost §a$" + fmtMoney(getTierPrice(data.tier + 1)),
                "§8---",
                "§eRun §f/upgrade §eto open shop.")
            : List.of("§6§lSOLNONIX God §6achieved!", "§7Max size reached.")
        ));

        // Quick command reference panel
        inv.setItem(22, gi(Material.BOOK, "§f§lQuick Commands", List.of(
            "§8---",
            "§f/chunk          §7go to your world",
            "§f/upgrade        §7buy next tier",
            "§f/chunk options  §7lock, pvp, fly",
            "§f/chunk stats    §7view raw stats",
            "§f/trust <p>      §7add a builder",
            "§f/visit <p>      §7visit someone",
            "§f/chunk leave    §7go home",
            "§8---"
        )));

        // The hidden "_opt:close" line is what onInvClick looks for in the info view.
        inv.setItem(25, gi(Material.ARROW, "§c§lClose",
            List.of("§7Click to close.", "§8_opt:close")));

        p.openInventory(inv);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Options GUI — toggle settings
    // ════════════════════════════════════════════════════════════════════════
    private void openOptionsGUI(Player p, ChunkData data) {
        // Three rows give 27 slots; innerSlots(3) yields slots 10 to 16, and the toggles use 10,
        // 12, 14 and 16, leaving background glass between them.
        Inventory inv = Bukkit.createInventory(null, 27, T_OPTIONS);
        themeGUI(inv, 3);

        List<Integer> s = innerSlots(3);

        // Lock toggle
        inv.setItem(s.get(0), gi(
            Material.REDSTONE_TORCH,
            (data.locked ? "§c§lLocked" : "§7Unlocked") + " — Toggle Lock",
            List.of(
                "§7Only trusted players can enter when locked.",
                "§7Currently: " + (data.locked ? "§c🔒 Locked" : "§a🔓 Open"),
                "",
                "§eClick to toggle.",
                "§8_opt:lock"
            )
        ));

        // PvP toggle
        inv.setItem(s.get(2), gi(
            Material.IRON_SWORD,
            (data.pvp ? "§c§lPvP ON" : "§7PvP OFF") + " — Toggle PvP",
            List.of(
                "§7Allow combat on your chunk.",
                "§7Currently: " + (data.pvp ? "§cEnabled" : "§aDisabled"),
                "",
                "§eClick to toggle.",
                "§8_opt:pvp"
            )
        ));

        // Visitor fly toggle
        inv.setItem(s.get(4), gi(
            Material.FEATHER,
            (data.flyAllowed ? "§a§lFly ON" : "§7Fly OFF") + " — Visitor Flight",
            List.of(
                "§7Let visitors fly on your chunk.",
                "§7Currently: " + (data.flyAllowed ? "§aEnabled" : "§cDisabled"),
                "",
                "§eClick to toggle.",
                "§8_opt:fly"
            )
        ));

        // Stats info
        inv.setItem(s.get(6), gi(
            Material.BOOK,
            "§a§lChunk Stats",
            List.of(
                "§7View your chunk statistics.",
                "",
                "§eClick to view.",
                "§8_opt:stats"
            )
        ));

        // The inventory is opened fresh each call, which is how onInvClick refreshes the labels
        // after a toggle.
        p.openInventory(inv);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Helpers
    // ════════════════════════════════════════════════════════════════════════

    private boolean isChunkWorld(World w) { return w.getName().startsWith("chunk_"); }

    /**
     * A world name maps back to an owner by stripping "chunk_" and matching lowercased owner
     * names; the owner can build, otherwise only UUIDs in that record's trusted list can.
     */
    private boolean canBuild(Player p, World w) {
        // Global admins may build anywhere, before any lookup.
        if (isGlobalAdmin(p.getName())) return true;
        String on = w.getName().replaceFirst("^chunk_", "");
        for (Map.Entry<String, ChunkData> e : chunkDataMap.entrySet()) {
            if (e.getValue().ownerName.toLowerCase().equals(on)) {
                if (p.getUniqueId().toString().equals(e.getKey())) return true;
                return e.getValue().trusted.contains(p.getUniqueId().toString());
            }
        }
        // A chunk world with no matching record allows no one but admins.
        return false;
    }

    private boolean isGlobalAdmin(String name) {
        // Either the lowercased name is in ADMINS or it equals OWNER ignoring case.
        return ADMINS.contains(name.toLowerCase()) || name.equalsIgnoreCase(OWNER);
    }

    /**
     * Rewrites the owner's whole file on every call, on the calling thread; a write failure is
     * only logged and the in-memory record stays changed.
     */
    private void saveData(ChunkData d) {
        File f = new File(dataDir, d.ownerUUID + ".yml");
        YamlConfiguration c = new YamlConfiguration();
        c.set("ownerUUID", d.ownerUUID);
        c.set("ownerName", d.ownerName);
        c.set("tier",       d.tier);
        c.set("trusted",    d.trusted);
        c.set("banned",     d.banned);
        c.set("locked",     d.locked);
        c.set("pvp",        d.pvp);
        c.set("flyAllowed", d.flyAllowed);
        c.set("created",    d.created);
        c.set("visits",     d.visits);
        try { c.save(f); } catch (IOException e) { getLogger().warning("Failed to save " + f.getName()); }
    }

    /**
     * Missing keys fall back to the same defaults as a new record; a missing ownerUUID becomes an
     * empty string, which loadAllData skips.
     */
    private ChunkData loadData(File f) {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(f);
        ChunkData d  = new ChunkData(c.getString("ownerUUID", ""), c.getString("ownerName", ""));
        d.tier        = c.getInt("tier", 1);
        // Lists are copied into ArrayLists so later add and remove calls work on them.
        d.trusted     = new ArrayList<>(c.getStringList("trusted"));
        d.banned      = new ArrayList<>(c.getStringList("banned"));
        d.locked      = c.getBoolean("locked", false);
        d.pvp         = c.getBoolean("pvp", false);
        d.flyAllowed  = c.getBoolean("flyAllowed", false);
        d.created     = c.getLong("created", System.currentTimeMillis());
        d.visits      = c.getLong("visits", 0);
        return d;
    }

    private void loadAllData() {
        // Only files ending in ".yml" are read; listFiles returns null when the folder cannot be
        // listed.
        File[] files = dataDir.listFiles((dir, n) -> n.endsWith(".yml"));
        if (files == null) return;
        for (File f : files) {
            try {
                ChunkData d = loadData(f);
                // Records are keyed by the UUID stored inside the file, not by the file name; any
                // error skips that file and logging continues.
                if (!d.ownerUUID.isEmpty()) chunkDataMap.put(d.ownerUUID, d);
            } catch (Exception e) { getLogger().warning("Failed to load " + f.getName()); }
        }
        getLogger().info("Loaded " + chunkDataMap.size() + " chunk data files.");
    }

    /**
     * The interval is in seconds and converted to ticks for both the first delay and the period,
     * e.g. 240 seconds gives 4800 ticks.
     */
    private void startAutoMessages() {
        if (autoMsgTask != null) autoMsgTask.cancel();
        int iv = getConfig().getInt("auto-message-interval", 240);
        autoMsgTask = getServer().getScheduler().runTaskTimer(this, () -> {
            // The message list is re-read on every run, so config edits apply after a reload
            // without restarting the timer.
            List<String> msgs = getConfig().getStringList("auto-messages");
            if (msgs.isEmpty()) return;
            // The modulo keeps the index in range when the list shrinks, e.g. index 5 with 3
            // messages becomes 2.
            autoMsgIdx %= msgs.size();
            Bukkit.broadcast(LegacyComponentSerializer.legacySection().deserialize(color(msgs.get(autoMsgIdx++))));
        }, iv * 20L, iv * 20L);
    }

    /**
     * Returns the owner UUID whose lowercased name matches the world name after "chunk_"; with no
     * match it returns that stripped name, which then matches no UUID key in the maps.
     */
    private String findUidForWorld(World w) {
        String wn = w.getName().replaceFirst("^chunk_", "");
        for (Map.Entry<String, ChunkData> e : chunkDataMap.entrySet())
            if (e.getValue().ownerName.toLowerCase().equals(wn)) return e.getKey();
        return wn;
    }

    /**
     * Expects an already lowercased name and compares it exactly with each lowercased owner name;
     * returns the first match or null.
     */
    private ChunkData findDataByName(String name) {
        for (ChunkData cd : chunkDataMap.values())
            if (cd.ownerName.toLowerCase().equals(name)) return cd;
        return null;
    }

    /**
     * Deletes depth-first, emptying each subfolder before removing it; a failed delete is skipped
     * without a report.
     */
    private void deleteWorldFolder(File f) {
        if (!f.exists()) return;
        File[] files = f.listFiles();
        if (files != null) for (File c : files) { if (c.isDirectory()) deleteWorldFolder(c); else c.delete(); }
        f.delete();
    }

    /** Glass border: lime top/bottom rows, green side columns, gray inside */
    private void themeGUI(Inventory inv, int rows) {
        int size = rows * 9;
        ItemStack lime  = gi(Material.LIME_STAINED_GLASS_PANE, " ", null);
        ItemStack green = gi(Material.GREEN_STAINED_GLASS_PANE, " ", null);
        ItemStack gray  = gi(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Row 0 and the last row are lime, columns 0 and 8 green, the rest gray; callers then
        // overwrite chosen slots, such as the arrows in slots 45 and 53.
        for (int i = 0; i < size; i++) {
            int r = i / 9, c = i % 9;
            if (r == 0 || r == rows - 1)         inv.setItem(i, lime);
            else if (c == 0 || c == 8)           inv.setItem(i, green);
            else                                  inv.setItem(i, gray);
        }
    }

    /**
     * Lists slots of rows 1 to rows-2 and columns 1 to 7 in row-major order, e.g. rows=3 gives 10
     * to 16 and rows=6 gives 28 slots from 10 to 43.
     */
    private static List<Integer> innerSlots(int rows) {
        List<Integer> s = new ArrayList<>();
        for (int r = 1; r < rows - 1; r++) for (int c = 1; c <= 7; c++) s.add(r * 9 + c);
        return s;
    }

    /**
     * Name and each lore line pass through color, so '&' codes work; null lore leaves the item
     * without lore, and an item with no meta is returned bare.
     */
    private ItemStack gi(Material m, String name, List<String> lore) {
        ItemStack it = new ItemStack(m);
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return it;
        meta.setDisplayName(color(name));
        if (lore != null) meta.setLore(lore.stream().map(this::color).toList());
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Takes the first entry whose "tier" equals the argument; a missing list or tier falls back to
     * 1 chunk.
     */
    private int getTierChunks(int tier) {
        List<?> t = getConfig().getList("upgrade-tiers");
        if (t == null) return 1;
        for (Object o : t)
            if (o instanceof Map<?,?> m && toInt(m.get("tier")) == tier) return toInt(m.get("chunks"));
        return 1;
    }

    private int getTierBlocks(int tier) { return getTierChunks(tier) * 16; }

    /**
     * Falls back to "Tier <n>" when the list or the tier is missing.
     */
    private String getTierName(int tier) {
        List<?> t = getConfig().getList("upgrade-tiers");
        if (t == null) return "Tier " + tier;
        for (Object o : t)
            if (o instanceof Map<?,?> m && toInt(m.get("tier")) == tier) return toStr(m.get("name"));
        return "Tier " + tier;
    }

    /**
     * Long.MAX_VALUE is returned when the tier is not configured, so no balance can reach it.
     */
    private long getTierPrice(int tier) {
        List<?> t = getConfig().getList("upgrade-tiers");
        if (t == null) return Long.MAX_VALUE;
        for (Object o : t)
            if (o instanceof Map<?,?> m && toInt(m.get("tier")) == tier) return toLng(m.get("price"));
        return Long.MAX_VALUE;
    }

    /**
     * Counts entries rather than reading tier numbers, and returns 1 when the list is missing.
     */
    private int getMaxTier() {
        List<?> t = getConfig().getList("upgrade-tiers");
        return t == null ? 1 : t.size();
    }

    /**
     * The prefix goes in front of the colour-translated text.
     */
    private void msg(Player p, String s) { p.sendMessage(PRE + color(s)); }
    /**
     * Every '&' becomes '§', including ampersands meant as plain text; null becomes an empty
     * string.
     */
    private String color(String s)       { return s == null ? "" : s.replace("&", "§"); }
    /**
     * Non-numeric values, including quoted numbers that YAML reads as strings, become 0.
     */
    private static int    toInt(Object v) { return v instanceof Number n ? n.intValue()  : 0; }
    private static long   toLng(Object v) { return v instanceof Number n ? n.longValue() : 0L; }
    private static String toStr(Object v) { return v != null ? v.toString()             : ""; }

    /**
     * Picks the largest matching unit: 2,500,000 gives "2.5M", 1,500 gives "2K" because the K
     * format rounds to whole thousands, and values under 1,000 print as plain digits.
     */
    private static String fmtMoney(long v) {
        if (v >= 1_000_000_000_000L) return String.format("%.1fT", v / 1e12);
        if (v >= 1_000_000_000L)     return String.format("%.1fB", v / 1e9);
        if (v >= 1_000_000L)         return String.format("%.1fM", v / 1e6);
        if (v >= 1_000L)             return String.format("%.0fK", v / 1e3);
        return String.valueOf(v);
    }
}
