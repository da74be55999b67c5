/*
 * Provides the server's quality-of-life commands: spawn and named warps, a single home, paid and
 * free kits with cooldowns, nicknames, mail, ignore lists, reports, staff chat, mutes with a
 * slur-strike counter, last-seen times and a rotating tip broadcast. Spawn, warps, nicknames and
 * last-seen times live in maps here and are written in full to extra.yml by save, which runs after
 * each change to them; load reads them back once. Ignores, mail, mutes and strikes are held only
 * in memory, so a restart empties them. Homes and kit cooldowns sit in the plugin store's
 * per-player data and are saved through that store.
 */
package xyz.jaldavan.outpost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** QoL: spawn, warps, home, kits, mail, nicknames, ignore, reports, staff chat, tips, rules, mute. */
public final class OutpostExtra {
    private final OutpostPlugin plugin;
    /**
     * Keys are lower-cased on both load and set, so warp lookups ignore case.
     */
    private final Map<String, Location> warps = new HashMap<>();
    /**
     * Maps a viewer to the players whose chat they hide; sets are created on first use and not
     * removed when they become empty.
     */
    private final Map<UUID, Set<UUID>> ignores = new HashMap<>();
    /**
     * Each recipient's inbox is a list of "sender: text" lines with no size limit.
     */
    private final Map<UUID, List<String>> mail = new HashMap<>();
    private final Map<UUID, String> nicks = new HashMap<>();
    /**
     * Values are the epoch millisecond at which the mute ends.
     */
    private final Map<UUID, Long> muted = new ConcurrentHashMap<>(); // strike() runs on async chat threads
    /**
     * Counts blocked messages per player; only unmute resets a count.
     */
    private final Map<UUID, Integer> strikes = new ConcurrentHashMap<>();
    /**
     * Keyed by lower-cased player name rather than UUID, so /seen can look up offline players by
     * name; values are epoch milliseconds.
     */
    private final Map<String, Long> lastSeen = new HashMap<>();
    /**
     * Null means no custom spawn, in which case callers fall back to the world's own spawn.
     */
    private Location spawn;
    /**
     * Grows by one per broadcast; the modulo in start turns it into the next index.
     */
    private int tip;

    private static final String[] TIPS = {
            "§eHold TAB §7— animated list. Your /tag, title, and gang show there.",
            "§eJava Edition §7joins the same world: Multiplayer → Direct Connection → host:port (no ws://).",
            "§e/register <pass> <pass> §7locks your name. Same password on Java and Eagler.",
            "§e/warp spawn §7or §e/spawn §7if you get lost. §e/wild §7dumps you in the map. §e/back §7returns.",
            "§cCash is fragile. Shops cost more. Sells pay half. Don't die with a fat wallet.",
            "§e/report <name> <reason> §7alerts staff. §e/ignore <name> §7hides their chat.",
            "§e/mail send <name> <text> §7leaves a note. §e/nick §7costs $200.",
            "§6Hosted by Outpost"
    };

    public OutpostExtra(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Entries are added to the current maps without clearing them. With no file, everything keeps
     * its empty or null state.
     */
    public void load() {
        File f = file();
        if (!f.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        // loc returns null if the saved world is not loaded, leaving spawn unset.
        spawn = loc(y, "spawn");
        if (y.isConfigurationSection("warps")) {
            for (String n : y.getConfigurationSection("warps").getKeys(false)) {
                Location l = loc(y, "warps." + n);
                // Warps whose world cannot be found are skipped instead of loading with a null
                // world.
                if (l != null) warps.put(n.toLowerCase(Locale.US), l);
            }
        }
        if (y.isConfigurationSection("nicks")) {
            for (String k : y.getConfigurationSection("nicks").getKeys(false)) {
                // Keys that are not valid UUIDs are dropped silently.
                try { nicks.put(UUID.fromString(k), y.getString("nicks." + k)); } catch (IllegalArgumentException e) {}
            }
        }
        if (y.isConfigurationSection("seen")) {
            for (String k : y.getConfigurationSection("seen").getKeys(false)) {
                lastSeen.put(k.toLowerCase(Locale.US), y.getLong("seen." + k));
            }
        }
    }

    /**
     * Builds a fresh document from memory each time, so anything removed from the maps disappears
     * from the file. Mail, ignores and mutes are never written.
     */
    public void save() {
        YamlConfiguration y = new YamlConfiguration();
        // put writes nothing when spawn or its world is null, so an unset spawn leaves no section.
        put(y, "spawn", spawn);
        for (Map.Entry<String, Location> e : warps.entrySet()) put(y, "warps." + e.getKey(), e.getValue());
        for (Map.Entry<UUID, String> e : nicks.entrySet()) y.set("nicks." + e.getKey(), e.getValue());
        for (Map.Entry<String, Long> e : lastSeen.entrySet()) y.set("seen." + e.getKey(), e.getValue());
        // A failed write is only logged; in-memory state stays as it was.
        try { y.save(file()); } catch (IOException e) { plugin.getLogger().warning("Could not save extra.yml: " + e.getMessage()); }
    }

    public void start() {
        // Broadcasts the next tip in rotation; delay and period are in ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                // With eight tips, broadcasts cycle through indexes 0 to 7 and then start again at
                // 0. At the usual 20 ticks per second the first tip appears after 90 seconds and
                // then every 3 minutes.
                Bukkit.broadcastMessage(TIPS[tip++ % TIPS.length]);
            }
        }, 1800L, 3600L);
    }

    public void seen(Player p) {
        // Stores the current time under the lower-cased name and then rewrites the whole file.
        lastSeen.put(p.getName().toLowerCase(Locale.US), System.currentTimeMillis());
        save();
    }

    // ---- spawn / warps ----

    public boolean spawn(Player p) {
        // Returns true even when refused, so the command is treated as handled and no usage text
        // appears.
        if (plugin.store().inCombat(p)) { p.sendMessage("§cYou are in combat."); return true; }
        Location dest = spawn != null ? spawn : p.getWorld().getSpawnLocation();
        // Runs while the player still stands at the old position, before the teleport moves them;
        // the message points to /back.
        plugin.remember(p);
        p.teleport(dest);
        p.sendMessage("§aSpawn. §e/back §7to return.");
        return true;
    }

    public Location spawnOf(World w) {
        // A stored spawn whose world has gone falls through to the given world's spawn, or null
        // when no world is passed.
        if (spawn != null && spawn.getWorld() != null) return spawn;
        return w == null ? null : w.getSpawnLocation();
    }

    public boolean setSpawn(Player p) {
        if (!OutpostAdmin.isAdmin(p)) { p.sendMessage("§cAdmin only."); return true; }
        spawn = p.getLocation();
        // The world spawn takes only block coordinates, while the stored spawn keeps the exact
        // position, yaw and pitch.
        p.getWorld().setSpawnLocation(spawn.getBlockX(), spawn.getBlockY(), spawn.getBlockZ());
        save();
        p.sendMessage("§aSpawn set.");
        return true;
    }

    public boolean warp(Player p, String[] args) {
        if (args.length == 0) {
            // With no argument the command lists warps instead of teleporting, and the combat
            // check is skipped.
            if (warps.isEmpty()) { p.sendMessage("§7No warps. Admin: §e/setwarp <name>"); return true; }
            p.sendMessage("§bWarps: §f" + join(warps.keySet()));
            return true;
        }
        if (plugin.store().inCombat(p)) { p.sendMessage("§cYou are in combat."); return true; }
        // The lookup is lower-cased, but the reply below echoes the name exactly as typed.
        Location w = warps.get(args[0].toLowerCase(Locale.US));
        if (w == null) { p.sendMessage("§cUnknown warp. §e/warps"); return true; }
        plugin.remember(p);
        p.teleport(w);
        p.sendMessage("§aWarped to §e" + args[0] + "§a. §e/back §7to return.");
        return true;
    }

    public boolean setWarp(Player p, String[] args) {
        if (!OutpostAdmin.isAdmin(p)) { p.sendMessage("§cAdmin only."); return true; }
        // A dot would split the name into nested YAML sections that load cannot read back.
        if (args.length == 0 || args[0].contains(".")) { p.sendMessage("§e/setwarp <name>"); return true; }
        // An existing warp with the same name is overwritten without warning.
        warps.put(args[0].toLowerCase(Locale.US), p.getLocation());
        save();
        p.sendMessage("§aWarp §e" + args[0] + " §aset.");
        return true;
    }

    public boolean delWarp(Player p, String[] args) {
        if (!OutpostAdmin.isAdmin(p)) { p.sendMessage("§cAdmin only."); return true; }
        if (args.length == 0) { p.sendMessage("§e/delwarp <name>"); return true; }
        // Removing an unknown name still saves and reports success.
        warps.remove(args[0].toLowerCase(Locale.US));
        save();
        p.sendMessage("§7Warp removed.");
        return true;
    }

    // ---- social ----

    public boolean report(Player p, String[] args) {
        if (args.length < 2) { p.sendMessage("§e/report <player> <reason>"); return true; }
        StringBuilder r = new StringBuilder();
        // Words after the target name are joined with single spaces; for example "grief took my
        // chest" becomes the reason.
        for (int i = 1; i < args.length; i++) { if (i > 1) r.append(' '); r.append(args[i]); }
        // Only players holding the outpost.admin permission see this broadcast. The target is not
        // checked, so offline or misspelled names are accepted.
        Bukkit.broadcast("§cREPORT §f" + p.getName() + " §7→ §f" + args[0] + " §8— §e" + r, "outpost.admin");
        plugin.admin().addReport(p.getName() + " → " + args[0] + " — " + r);
        plugin.getLogger().info(p.getName() + " reported " + args[0] + ": " + r);
        p.sendMessage("§aReport sent to staff.");
        return true;
    }

    public boolean ignore(Player p, String[] args) {
        if (args.length == 0) { p.sendMessage("§e/ignore <player>"); return true; }
        Player t = Bukkit.getPlayerExact(args[0]);
        // Only online players can be ignored, because the UUID comes from the live player object.
        if (t == null) { p.sendMessage("§cThey are not online."); return true; }
        Set<UUID> set = ignores.get(p.getUniqueId());
        if (set == null) { set = new HashSet<>(); ignores.put(p.getUniqueId(), set); }
        // Acts as a toggle: if the target was already in the set it is removed and the method
        // stops there.
        if (set.remove(t.getUniqueId())) { p.sendMessage("§aNo longer ignoring §f" + t.getName()); return true; }
        set.add(t.getUniqueId());
        p.sendMessage("§7Ignoring §f" + t.getName());
        return true;
    }

    public boolean hidden(Player viewer, Player sender) {
        Set<UUID> set = ignores.get(viewer.getUniqueId());
        // True only when the viewer has chosen to ignore the sender; it does not check the reverse
        // direction.
        return set != null && set.contains(sender.getUniqueId());
    }

    public boolean nick(Player p, String[] args) {
        // Clearing is free and resets the display name to the account name.
        if (args.length == 0) { nicks.remove(p.getUniqueId()); p.setDisplayName(p.getName()); save(); p.sendMessage("§7Nickname cleared."); return true; }
        String n = args[0];
        // The filter and the 16-character limit are checked before the $200 withdrawal, so a
        // rejected name costs nothing.
        if (OutpostFilter.isBlocked(n) || n.length() > 16) { p.sendMessage("§cThat nickname is not allowed."); return true; }
        if (!plugin.economy().withdraw(p, 200)) { p.sendMessage("§c/nick costs $200."); return true; }
        nicks.put(p.getUniqueId(), n);
        // The display name gets a yellow colour prefix; the stored nickname has none, which is
        // what nickOf returns.
        p.setDisplayName("§e" + n);
        save();
        p.sendMessage("§aNickname set to §e" + n);
        return true;
    }

    public String nickOf(Player p) {
        String n = nicks.get(p.getUniqueId());
        // Falls back to the account name when no nickname is stored.
        return n == null ? p.getName() : n;
    }

    public void applyNick(Player p) {
        String n = nicks.get(p.getUniqueId());
        // Without a stored nickname the display name is left as it is.
        if (n != null) p.setDisplayName("§e" + n);
    }

    public boolean mail(Player p, String[] args) {
        // No argument is treated the same as "read".
        if (args.length == 0 || args[0].equalsIgnoreCase("read")) {
            List<String> box = mail.get(p.getUniqueId());
            if (box == null || box.isEmpty()) { p.sendMessage("§7No mail. §e/mail send <name> <text>"); return true; }
            p.sendMessage("§bMail");
            // Messages are numbered from 1 in the order they arrived.
            for (int i = 0; i < box.size(); i++) p.sendMessage("§e" + (i + 1) + ". §f" + box.get(i));
            return true;
        }
        if (args[0].equalsIgnoreCase("clear")) { mail.remove(p.getUniqueId()); p.sendMessage("§7Inbox cleared."); return true; }
        // "send" needs at least a name and one word of text, which is three arguments.
        if (!args[0].equalsIgnoreCase("send") || args.length < 3) {
            p.sendMessage("§e/mail read §7  §e/mail send <name> <text> §7  §e/mail clear");
            return true;
        }
        Player t = Bukkit.getPlayerExact(args[1]);
        // The recipient must be online so that its UUID can be found; mail cannot reach offline
        // players.
        if (t == null) { p.sendMessage("§cThey must be online to receive mail."); return true; }
        StringBuilder m = new StringBuilder();
        for (int i = 2; i < args.length; i++) { if (i > 2) m.append(' '); m.append(args[i]); }
        if (OutpostFilter.isBlocked(m.toString())) { p.sendMessage("§cThat message is not allowed."); return true; }
        List<String> box = mail.get(t.getUniqueId());
        if (box == null) { box = new ArrayList<>(); mail.put(t.getUniqueId(), box); }
        // The sender's account name is stored, not their nickname.
        box.add(p.getName() + ": " + m);
        t.sendMessage("§bMail from §f" + p.getName() + "§b. §e/mail read");
        p.sendMessage("§aSent.");
        return true;
    }

    public boolean staffChat(Player p, String[] args) {
        if (!OutpostAdmin.isAdmin(p)) { p.sendMessage("§cStaff only."); return true; }
        if (args.length == 0) { p.sendMessage("§e/sc <message>"); return true; }
        StringBuilder m = new StringBuilder();
        for (int i = 0; i < args.length; i++) { if (i > 0) m.append(' '); m.append(args[i]); }
        String line = "§8[§cSC§8] §6" + p.getName() + "§8: §f" + m;
        // Delivery goes to every online player that isAdmin accepts, the sender included.
        for (Player online : Bukkit.getOnlinePlayers()) if (OutpostAdmin.isAdmin(online)) online.sendMessage(line);
        return true;
    }

    // ---- home / kits ----

    public boolean sethome(Player p) {
        Location l = p.getLocation();
        OutpostStore.PlayerData d = plugin.store().data(p);
        d.homeWorld = l.getWorld().getName();
        // The location is split into plain fields on the player data so that the store can persist
        // it with the rest of that data.
        d.homeX = l.getX(); d.homeY = l.getY(); d.homeZ = l.getZ();
        d.homeYaw = l.getYaw(); d.homePitch = l.getPitch();
        plugin.store().savePlayer(p);
        p.sendMessage("§aHome set. §e/home §7to return. Not a claim — anyone can raid it.");
        return true;
    }

    public boolean home(Player p) {
        if (plugin.store().inCombat(p)) { p.sendMessage("§cYou are in combat."); return true; }
        OutpostStore.PlayerData d = plugin.store().data(p);
        // delhome sets an empty world name instead of null, so both count as having no home.
        if (d.homeWorld == null || d.homeWorld.isEmpty()) { p.sendMessage("§cNo home. §e/sethome §7first."); return true; }
        World w = Bukkit.getWorld(d.homeWorld);
        // The home is kept but unusable while its world is not loaded.
        if (w == null) { p.sendMessage("§cThat world is gone."); return true; }
        plugin.remember(p);
        p.teleport(new Location(w, d.homeX, d.homeY, d.homeZ, d.homeYaw, d.homePitch));
        p.sendMessage("§aHome. §e/back §7to return.");
        return true;
    }

    public boolean delhome(Player p) {
        OutpostStore.PlayerData d = plugin.store().data(p);
        d.homeWorld = "";
        plugin.store().savePlayer(p);
        p.sendMessage("§7Home cleared.");
        return true;
    }

    public boolean kit(Player p, String[] args) {
        // No argument means the starter kit. Any name not matched below also falls through to the
        // starter kit, not an error.
        String which = args.length == 0 ? "starter" : args[0].toLowerCase(Locale.US);
        if (which.equals("list")) {
            p.sendMessage("§eKits: §fstarter §7(24h)  §fraider §7($180, 12h)  §fmedic §7($120, 12h)  §fbuilder §7($140, 12h)  §fsiege §7($400, 12h)");
            return true;
        }
        if (which.equals("raider")) return kitRaider(p);
        if (which.equals("medic")) return kitMedic(p);
        if (which.equals("builder")) return kitBuilder(p);
        if (which.equals("siege")) return kitSiege(p);
        return kitStarter(p);
    }

    private boolean kitStarter(Player p) {
        OutpostStore.PlayerData d = plugin.store().data(p);
        // A zero timestamp means the kit has never been claimed; 86400000 ms is 24 hours.
        if (d.kitStarterAt > 0 && System.currentTimeMillis() - d.kitStarterAt < 86400000L) {
            p.sendMessage("§cStarter kit is on a 24h cooldown."); return true;
        }
        // The cooldown starts before the items are handed out and is saved together with the
        // deposit below.
        d.kitStarterAt = System.currentTimeMillis();
        p.getInventory().addItem(new ItemStack(Material.IRON_SWORD));
        p.getInventory().addItem(new ItemStack(Material.IRON_PICKAXE));
        p.getInventory().addItem(new ItemStack(Material.IRON_AXE));
        p.getInventory().addItem(new ItemStack(Material.COOKED_BEEF, 16));
        p.getInventory().addItem(new ItemStack(Material.COBBLESTONE, 64));
        p.getInventory().addItem(new ItemStack(Material.TORCH, 16));
        // Custom goods are added only when their key is defined, so a missing definition shrinks
        // the kit rather than failing.
        if (OutpostGoods.byKey("bandage") != null) p.getInventory().addItem(OutpostGoods.create(OutpostGoods.byKey("bandage")));
        // The $150 bonus is paid only when the economy is ready; the kit is still given and the
        // cooldown still starts without it.
        if (plugin.economy().ready()) plugin.economy().deposit(p, 150);
        plugin.store().savePlayer(p);
        p.sendMessage("§aStarter kit. Hide, /sethome, then /shop.");
        return true;
    }

    private boolean kitRaider(Player p) {
        OutpostStore.PlayerData d = plugin.store().data(p);
        // 43200000 ms is 12 hours; the cooldown is checked before any money is taken.
        if (d.kitRaiderAt > 0 && System.currentTimeMillis() - d.kitRaiderAt < 43200000L) {
            p.sendMessage("§cRaider kit is on a 12h cooldown."); return true;
        }
        if (!plugin.economy().withdraw(p, 180)) { p.sendMessage("§cRaider kit costs $180."); return true; }
        // The timestamp is set only after payment succeeds, so a player who cannot pay keeps their
        // cooldown free.
        d.kitRaiderAt = System.currentTimeMillis();
        p.getInventory().addItem(new ItemStack(Material.TNT, 4));
        p.getInventory().addItem(new ItemStack(Material.FLINT_AND_STEEL));
        p.getInventory().addItem(new ItemStack(Material.ENDER_PEARL, 2));
        p.getInventory().addItem(new ItemStack(Material.LADDER, 16));
        if (OutpostGoods.byKey("lockpick") != null) p.getInventory().addItem(OutpostGoods.create(OutpostGoods.byKey("lockpick")));
        if (OutpostGoods.byKey("raid-ram") != null) p.getInventory().addItem(OutpostGoods.create(OutpostGoods.byKey("raid-ram")));
        plugin.store().savePlayer(p);
        p.sendMessage("§aRaider kit.");
        return true;
    }

    private boolean kitMedic(Player p) {
        OutpostStore.PlayerData d = plugin.store().data(p);
        if (d.kitMedicAt > 0 && System.currentTimeMillis() - d.kitMedicAt < 43200000L) {
            p.sendMessage("§cMedic kit is on a 12h cooldown."); return true;
        }
        if (!plugin.economy().withdraw(p, 120)) { p.sendMessage("§cMedic kit costs $120."); return true; }
        d.kitMedicAt = System.currentTimeMillis();
        p.getInventory().addItem(new ItemStack(Material.GOLDEN_APPLE, 4));
        if (OutpostGoods.byKey("medkit") != null) p.getInventory().addItem(OutpostGoods.create(OutpostGoods.byKey("medkit")));
        // The one key check covers both bandages given here.
        if (OutpostGoods.byKey("bandage") != null) {
            p.getInventory().addItem(OutpostGoods.create(OutpostGoods.byKey("bandage")));
            p.getInventory().addItem(OutpostGoods.create(OutpostGoods.byKey("bandage")));
        }
        if (OutpostGoods.byKey("stim") != null) p.getInventory().addItem(OutpostGoods.create(OutpostGoods.byKey("stim")));
        plugin.store().savePlayer(p);
        p.sendMessage("§aMedic kit.");
        return true;
    }

    private boolean kitBuilder(Player p) {
        OutpostStore.PlayerData d = plugin.store().data(p);
        if (d.kitBuilderAt > 0 && System.currentTimeMillis() - d.kitBuilderAt < 43200000L) {
            p.sendMessage("§cBuilder kit is on a 12h cooldown."); return true;
        }
        // Same order as the other paid kits: cooldown, then payment, then timestamp, then items.
        if (!plugin.economy().withdraw(p, 140)) { p.sendMessage("§cBuilder kit costs $140."); return true; }
        d.kitBuilderAt = System.currentTimeMillis();
        p.getInventory().addItem(new ItemStack(Material.COBBLESTONE, 64));
        p.getInventory().addItem(new ItemStack(Material.WOOD, 64));
        p.getInventory().addItem(new ItemStack(Material.TORCH, 32));
        p.getInventory().addItem(new ItemStack(Material.IRON_PICKAXE));
        if (OutpostGoods.byKey("base-wood") != null) p.getInventory().addItem(OutpostGoods.create(OutpostGoods.byKey("base-wood")));
        if (OutpostGoods.byKey("base-patch") != null) p.getInventory().addItem(OutpostGoods.create(OutpostGoods.byKey("base-patch")));
        plugin.store().savePlayer(p);
        p.sendMessage("§aBuilder kit. Walls are HP-based. This is not a claim.");
        return true;
    }

    private boolean kitSiege(Player p) {
        OutpostStore.PlayerData d = plugin.store().data(p);
        if (d.kitSiegeAt > 0 && System.currentTimeMillis() - d.kitSiegeAt < 43200000L) {
            p.sendMessage("§cSiege kit is on a 12h cooldown."); return true;
        }
        if (!plugin.economy().withdraw(p, 400)) { p.sendMessage("§cSiege kit costs $400."); return true; }
        d.kitSiegeAt = System.currentTimeMillis();
        // Both siege items are custom goods; if neither key is defined the player pays $400 for
        // the beef alone.
        if (OutpostGoods.byKey("raid-kit") != null) p.getInventory().addItem(OutpostGoods.create(OutpostGoods.byKey("raid-kit")));
        if (OutpostGoods.byKey("raid-ladder") != null) p.getInventory().addItem(OutpostGoods.create(OutpostGoods.byKey("raid-ladder")));
        p.getInventory().addItem(new ItemStack(Material.COOKED_BEEF, 8));
        plugin.store().savePlayer(p);
        p.sendMessage("§aSiege kit. Right-click the raid crate to unpack.");
        return true;
    }

    public boolean rules(Player p) {
        p.sendMessage("§6§lOUTPOST RULES");
        p.sendMessage("§7• Hold TAB: tags, titles, gangs, hearts. Wanted players glow.");
        p.sendMessage("§7• Anarchy: no claims. Raid, print, steal. Walls have HP.");
        p.sendMessage("§7• Keep inventory is OFF. You drop your stuff. Death takes 24% wallet.");
        p.sendMessage("§7• No slurs in names or chat.");
        p.sendMessage("§7• Register a password. Java and Eagler share the world.");
        p.sendMessage("§7• Combat log kills you. Printers are stealable. Code doors can be blown.");
        p.sendMessage("§7• Shops markup. Sells pay half. Bank deposits take 8%.");
        p.sendMessage("§7• Hosted by Outpost.");
        return true;
    }

    public boolean mute(Player p, String[] args, boolean on) {
        if (!OutpostAdmin.isAdmin(p)) { p.sendMessage("§cAdmin only."); return true; }
        if (args.length == 0) { p.sendMessage(on ? "§e/mute <player>" : "§e/unmute <player>"); return true; }
        Player t = Bukkit.getPlayerExact(args[0]);
        if (t == null) { p.sendMessage("§cNot online."); return true; }
        if (on) {
            // 1800000 ms is 30 minutes from now; a second mute replaces the end time instead of
            // adding to it.
            muted.put(t.getUniqueId(), System.currentTimeMillis() + 1800000L);
            t.sendMessage("§cYou are muted for 30 minutes.");
            p.sendMessage("§aMuted §f" + t.getName());
        } else {
            muted.remove(t.getUniqueId());
            // Unmuting also clears strikes, so the player starts again from zero toward the
            // automatic mute.
            strikes.remove(t.getUniqueId());
            t.sendMessage("§aYou can talk again.");
            p.sendMessage("§aUnmuted §f" + t.getName());
        }
        return true;
    }

    public boolean isMuted(Player p) {
        Long until = muted.get(p.getUniqueId());
        // Expiry is checked here on each call; ended mutes stay in the map until unmute removes
        // them.
        return until != null && until > System.currentTimeMillis();
    }

    public boolean strike(Player p) {
        Integer s = strikes.get(p.getUniqueId());
        // For example, a first offence stores 1, a second stores 2, and a third reaches the limit.
        int next = s == null ? 1 : s + 1;
        strikes.put(p.getUniqueId(), next);
        // Any count of 3 or more mutes again, so every offence after the third renews a fresh
        // 15-minute mute.
        if (next >= 3) {
            // 15 * 60 * 1000 is 900000 ms. The true result tells the caller that this strike ended
            // in a mute.
            muted.put(p.getUniqueId(), System.currentTimeMillis() + 15 * 60L * 1000L);
            p.sendMessage("§cMuted 15 minutes for slurs.");
            return true;
        }
        p.sendMessage("§cThat language is blocked. Strike §e" + next + "§c/3.");
        return false;
    }

    public boolean seen(Player p, String[] args) {
        if (args.length == 0) { p.sendMessage("§e/seen <player>"); return true; }
        Player t = Bukkit.getPlayerExact(args[0]);
        // An online match by exact name answers before the stored time is looked up.
        if (t != null) { p.sendMessage("§a" + args[0] + " is online now."); return true; }
        // Names are lower-cased to match how seen(Player) stores them.
        Long at = lastSeen.get(args[0].toLowerCase(Locale.US));
        if (at == null) { p.sendMessage("§cNever seen."); return true; }
        // The elapsed time is now minus the stored moment, formatted by the commands class.
        p.sendMessage("§7Last seen §e" + OutpostCommands.formatDuration(System.currentTimeMillis() - at) + " §7ago.");
        return true;
    }

    // ---- persistence ----

    private File file() {
        return new File(plugin.getDataFolder(), "extra.yml");
    }

    private static Location loc(YamlConfiguration y, String p) {
        // A missing world key means the section is absent, so null is returned.
        String w = y.getString(p + ".world");
        if (w == null) return null;
        World world = Bukkit.getWorld(w);
        // A world name that is saved but not currently loaded also yields null.
        if (world == null) return null;
        // Yaw and pitch are stored as YAML numbers and narrowed back to float.
        return new Location(world, y.getDouble(p + ".x"), y.getDouble(p + ".y"), y.getDouble(p + ".z"),
                (float) y.getDouble(p + ".yaw"), (float) y.getDouble(p + ".pitch"));
    }

    private static void put(YamlConfiguration y, String p, Location l) {
        // Null locations or ones with no world are skipped, so the YAML never holds a half-written
        // section.
        if (l == null || l.getWorld() == null) return;
        y.set(p + ".world", l.getWorld().getName());
        y.set(p + ".x", l.getX()); y.set(p + ".y", l.getY()); y.set(p + ".z", l.getZ());
        y.set(p + ".yaw", l.getYaw()); y.set(p + ".pitch", l.getPitch());
    }

    private static String join(Iterable<String> s) {
        StringBuilder b = new StringBuilder();
        // Separators are grey commas with names in white. Order follows the map's iteration, not
        // alphabetical order.
        for (String x : s) { if (b.length() > 0) b.append("§7, §f"); b.append(x); }
        return b.toString();
    }
}
