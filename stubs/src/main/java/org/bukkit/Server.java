// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
// Beside the API, it holds the small server behind it: plug-in loading, players, commands, chat and ticks.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * Imitates the Bukkit server and also drives it. Plug-ins are loaded from their plugin.yml and
 * enabled. Players join through the login and join events, and typed lines become commands or
 * chat. tick advances the scheduler, world time and players. All of this state lives in these
 * maps, which World reaches through getServer, and the constructor registers the server with
 * Bukkit.setServer.
 */
public class Server {
    private final File pluginsFolder;
    private final PrintStream out;
    private final List<World> worlds = new ArrayList<World>();
    private final Map<UUID, Player> online = new LinkedHashMap<UUID, Player>();
    private final Map<UUID, Player> known = new LinkedHashMap<UUID, Player>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager services = new ServicesManager();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<String, PluginCommand>();
    private final Map<String, Object> permissionDefaults = new LinkedHashMap<String, Object>();
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private boolean running = true;

    /** A server with one flat world, "world"; plug-in data folders go under pluginsFolder; what players are shown is echoed to out (may be null). */
    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        Bukkit.setServer(this);
        worlds.add(new World(this, "world"));
    }

    // ---- The API the plug-in calls ----

    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableCollection(new ArrayList<Player>(online.values())); }
    public Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    /** The exact name, else the only online name starting with it. */
    public Player getPlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        Player found = null;
        for (Player o : online.values()) {
            if (o.getName().toLowerCase(Locale.US).startsWith(name.toLowerCase(Locale.US))) {
                // Two or more online names that share the prefix give null here, unlike
                // CraftBukkit, which picks the one whose length is closest.
                if (found != null) return null;
                found = o;
            }
        }
        return found;
    }
    public Player getPlayer(UUID id) { return online.get(id); }
    public OfflinePlayer getOfflinePlayer(final UUID id) {
        Player p = known.get(id);
        if (p != null) return p;
        return new OfflinePlayer() {
            public String getName() { return null; }
            public UUID getUniqueId() { return id; }
            public boolean isOnline() { return false; }
        };
    }
    public org.bukkit.entity.Entity getEntity(UUID id) {
        for (World w : worlds) for (org.bukkit.entity.Entity e : w.getEntitiesAndPlayers()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }
    public List<World> getWorlds() { return new ArrayList<World>(worlds); }
    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }
    public int broadcastMessage(String message) {
        if (out != null) out.println("[broadcast] " + message);
        // Every online player gets the line with no permission check, whereas Bukkit sends it only
        // to holders of bukkit.broadcast.user.
        for (Player p : online.values()) p.shown().add(message);
        return online.size();
    }
    public int broadcast(String message, String permission) {
        int n = 0;
        for (Player p : online.values()) if (p.hasPermission(permission)) { p.sendMessage(message); n++; }
        return n;
    }
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0 || size <= 0 || size > 54) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        if (title.length() > 32) throw new IllegalArgumentException("Title must be at most 32 characters: " + title);
        return new Inventory(owner, size, title);
    }
    public Inventory createInventory(InventoryHolder owner, org.bukkit.event.inventory.InventoryType type, String title) {
        return new Inventory(owner, type, type.getDefaultSize(), title);
    }
    public BossBar createBossBar(String title, BarColor color, BarStyle style) { return new BossBar(title, color, style); }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return services; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.US)); }

    /** The tick rate the plug-in reads by reflection. */
    public Spigot spigot() { return new Spigot(); }
    public static class Spigot {
        /**
         * Always reports 20 for all three averages, however the ticks actually run.
         */
        public double[] getTPS() { return new double[] {20D, 20D, 20D}; }
    }

    /** Disables every plug-in, kicks everyone and stops ticking. */
    public void shutdown() {
        if (!running) return;
        running = false;
        for (int i = plugins.size() - 1; i >= 0; i--) plugins.get(i).setEnabled(false);
        for (Player p : new ArrayList<Player>(online.values())) kick(p, "Server closed");
        if (out != null) out.println("[server] stopped");
    }

    // ---- The host ----

    public boolean isRunning() { return running; }

    public Logger loggerFor(String name) {
        Logger l = Logger.getLogger("standin." + name);
        if (l.getHandlers().length == 0) {
            final PrintStream to = out == null ? System.err : out;
            ConsoleHandler h = new ConsoleHandler() {
                { setOutputStream(to); }
            };
            h.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord r) {
                    String t = r.getThrown() == null ? "" : " " + r.getThrown();
                    return "[" + r.getLevel() + "] [" + name + "] " + formatMessage(r) + t + System.lineSeparator();
                }
            });
            l.setUseParentHandlers(false);
            l.addHandler(h);
            l.setLevel(Level.INFO);
        }
        return l;
    }

    /** A line a player is shown, echoed to the console. */
    public void echo(String name, String line) { if (out != null) out.println("[" + name + "] " + line); }

    /** Permissions from plugin.yml: true, false, op or "not op"; an undeclared one is for operators. */
    public boolean hasPermission(Player p, String perm) {
        Object d = permissionDefaults.containsKey(perm) ? permissionDefaults.get(perm) : "op";
        if (d instanceof Boolean) return (Boolean) d;
        String s = String.valueOf(d).toLowerCase(Locale.US);
        if (s.equals("true")) return true;
        if (s.equals("false")) return false;
        if (s.equals("not op") || s.equals("notop") || s.equals("!op")) return !p.isOp();
        return p.isOp();
    }

    /** Registers a plug-in that is built in (the Vault stand-in) and enables it. */
    public void addPlugin(JavaPlugin plugin, String name, String version) {
        plugin.init(this, name, version, new File(pluginsFolder, name));
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        plugin.setEnabled(true);
    }

    /** Loads the plug-in whose plugin.yml the class loader holds: its commands and permissions, then onEnable. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> desc;
        InputStream in = loader.getResourceAsStream("plugin.yml");
        if (in == null) throw new IllegalArgumentException("No plugin.yml");
        try {
            desc = (Map<String, Object>) new Yaml().load(new java.io.InputStreamReader(in, Charset.forName("UTF-8")));
        } finally {
            in.close();
        }
        String name = String.valueOf(desc.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(desc.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, name, String.valueOf(desc.get("version")), new File(pluginsFolder, name));
        Map<String, Object> cmds = (Map<String, Object>) desc.get("commands");
        if (cmds != null) {
            for (Map.Entry<String, Object> e : cmds.entrySet()) {
                Map<String, Object> c = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : new LinkedHashMap<String, Object>();
                List<String> aliases = new ArrayList<String>();
                Object a = c.get("aliases");
                if (a instanceof List) for (Object x : (List<?>) a) aliases.add(String.valueOf(x));
                else if (a != null) aliases.add(String.valueOf(a));
                String usage = c.get("usage") == null ? "" : String.valueOf(c.get("usage"));
                PluginCommand pc = new PluginCommand(e.getKey(), usage, aliases, plugin);
                String key = e.getKey().toLowerCase(Locale.US);
                commands.put(key, pc);
                commands.put(name.toLowerCase(Locale.US) + ":" + key, pc);
                for (String al : aliases) {
                    if (!commands.containsKey(al.toLowerCase(Locale.US))) commands.put(al.toLowerCase(Locale.US), pc);
                    commands.put(name.toLowerCase(Locale.US) + ":" + al.toLowerCase(Locale.US), pc);
                }
            }
        }
        Map<String, Object> perms = (Map<String, Object>) desc.get("permissions");
        if (perms != null) {
            for (Map.Entry<String, Object> e : perms.entrySet()) {
                Object d = e.getValue() instanceof Map ? ((Map<String, Object>) e.getValue()).get("default") : null;
                permissionDefaults.put(e.getKey(), d == null ? "op" : d);
            }
        }
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    private Player player(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(Charset.forName("UTF-8")));
        Player p = known.get(id);
        return p != null ? p : new Player(worlds.get(0).getSpawnLocation(), name, id);
    }

    /** A player connects: the login event may refuse them (they are kicked and never join); otherwise they join. */
    public Player join(String name) {
        Player p = player(name);
        PlayerLoginEvent login;
        try {
            login = new PlayerLoginEvent(p, InetAddress.getByName("127.0.0.1"));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            echo(name, "kicked at login: " + login.getKickMessage());
            return null;
        }
        return enter(p);
    }

    /** Puts a player online past the login event, firing PlayerJoinEvent. */
    public Player admit(String name) { return enter(player(name)); }

    private Player enter(Player p) {
        String name = p.getName();
        online.put(p.getUniqueId(), p);
        known.put(p.getUniqueId(), p);
        p.setOnline(true);
        PlayerJoinEvent ev = new PlayerJoinEvent(p, "§e" + name + " joined the game");
        pluginManager.callEvent(ev);
        if (ev.getJoinMessage() != null && !ev.getJoinMessage().isEmpty()) broadcastMessage(ev.getJoinMessage());
        return p;
    }

    /** A player leaves: the quit event, their open view closes, and they are gone from the online list. */
    public void quit(Player p) {
        if (!online.containsKey(p.getUniqueId())) return;
        PlayerQuitEvent ev = new PlayerQuitEvent(p, "§e" + p.getName() + " left the game");
        pluginManager.callEvent(ev);
        p.closeInventory();
        online.remove(p.getUniqueId());
        p.setOnline(false);
        p.setPlayedBefore(true);
        if (ev.getQuitMessage() != null && !ev.getQuitMessage().isEmpty()) broadcastMessage(ev.getQuitMessage());
    }

    public void kick(Player p, String message) {
        p.show("kicked: " + message);
        quit(p);
    }

    /** A typed line: "/..." fires PlayerCommandPreprocessEvent and, unless cancelled, runs the command; anything else is chat. */
    public void type(Player p, String line) {
        if (line.startsWith("/")) {
            PlayerCommandPreprocessEvent ev = new PlayerCommandPreprocessEvent(p, line);
            pluginManager.callEvent(ev);
            if (!ev.isCancelled()) dispatch(p, ev.getMessage().substring(1));
            return;
        }
        AsyncPlayerChatEvent ev = new AsyncPlayerChatEvent(true, p, line, new HashSet<Player>(online.values()));
        // The chat event is fired on the calling thread even though it is marked asynchronous,
        // whereas a real server fires player chat off the main thread.
        pluginManager.callEvent(ev);
        if (ev.isCancelled()) return;
        String text = String.format(ev.getFormat(), p.getDisplayName(), ev.getMessage());
        if (out != null) out.println("[chat] " + text);
        for (Player r : ev.getRecipients()) r.shown().add(text);
    }

    /** Runs a command line (without its slash) by name or alias; an executor returning false sends the usage. */
    public boolean dispatch(Player p, String line) {
        String[] parts = line.trim().split(" +");
        String label = parts[0].toLowerCase(Locale.US);
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        PluginCommand cmd = commands.get(label);
        // A command with no executor, or whose plug-in is disabled, counts as unknown here. In
        // Bukkit a PluginCommand falls back to its plug-in as executor, and a disabled owner makes
        // it throw. No command permission from plugin.yml is checked either.
        if (cmd == null || cmd.getExecutor() == null || !cmd.getPlugin().isEnabled()) {
            p.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        boolean ok;
        try {
            ok = cmd.getExecutor().onCommand(p, cmd, label, args);
        } catch (RuntimeException e) {
            loggerFor(cmd.getPlugin().getName()).log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", e);
            if (Boolean.getBoolean("standin.strict")) throw e;
            p.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
        if (!ok && !cmd.getUsage().isEmpty()) {
            for (String u : cmd.getUsage().replace("<command>", label).split("\n")) p.sendMessage(u);
        }
        return ok;
    }

    /** Ticks the server: scheduled tasks, effects running down, the dead coming back at their spawn. */
    public void tick(int n) {
        for (int i = 0; i < n && running; i++) {
            scheduler.tick();
            for (World w : worlds) w.setTime(w.getTime() + 1);
            for (Player p : new ArrayList<Player>(online.values())) {
                p.tick();
                // The dead come back on the very next tick, without waiting for the client's
                // respawn request as a real server does.
                if (p.isDead() && running) respawn(p);
            }
        }
    }

    private void respawn(Player p) {
        Location at = p.getBedSpawnLocation() != null ? p.getBedSpawnLocation() : worlds.get(0).getSpawnLocation();
        PlayerRespawnEvent ev = new PlayerRespawnEvent(p, at);
        pluginManager.callEvent(ev);
        p.revive(ev.getRespawnLocation());
    }
}
