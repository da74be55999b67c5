/*
 * Runs the /admin and /oa staff commands for operators and holders of outpost.admin, sending each
 * sub-command to flight, game mode, money, vanish, freeze, god or report handlers. With no
 * arguments it opens a 36-slot staff desk instead. State lives in three concurrent UUID sets
 * (vanished, frozen, god) and a capped report list that addReport feeds. Other code reads that
 * state through vanished, frozen and god. On join, apply deals with the joiner's own vanish and
 * hideFrom hides vanished staff from a non-staff joiner. On quit, only god is cleared, so vanish
 * and freeze carry over to the next join.
 */
package xyz.jaldavan.outpost;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/** Staff: who is staff, /admin and /oa, the staff desk, vanish, freeze, god, reports. */
public final class OutpostAdmin {
    /** Permission that makes a player staff. Operators are staff (and owners) without it. */
    public static final String PERMISSION = "outpost.admin";
    /**
     * Cap on kept report lines: the 41st addReport call pushes the oldest line out.
     */
    private static final int MAX_REPORTS = 40;

    private final OutpostPlugin plugin;
    /**
     * Read from the async chat thread and the board task, so these are concurrent sets. Vanish and
     * freeze are kept across a relog (a vanished admin must not pop into view, a frozen player must
     * not walk off by rejoining); god ends with the session.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();
    private final Set<UUID> god = ConcurrentHashMap.newKeySet();
    /** Newest first, at most MAX_REPORTS lines. Guarded by itself. */
    private final LinkedList<String> reports = new LinkedList<String>();

    public OutpostAdmin(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    // ---- who is staff ----

    /** Owner = server operator. Cheap and safe off the main thread. */
    public static boolean isOwner(Player p) {
        // A null player is never owner, rather than throwing.
        return p != null && p.isOp();
    }

    /** Admin = owner, or holds outpost.admin. */
    public static boolean isAdmin(Player p) {
        if (p == null) return false;
        return p.isOp() || p.hasPermission(PERMISSION);
    }

    // ---- /admin, /oa ----

    public boolean handle(Player p, String[] args) {
        // Every path returns true, so the server never prints the command's usage text. Non-staff
        // stop here, before any sub-command runs.
        if (!isAdmin(p)) { p.sendMessage("§cAdmin only."); return true; }
        // A bare /oa opens the staff desk.
        if (args == null || args.length == 0) { staff(p); return true; }
        // Lowercasing under Locale.US keeps matching the same under locales such as Turkish, where
        // "I" lowercases differently.
        String sub = args[0].toLowerCase(Locale.US);
        if (sub.equals("help")) return help(p);
        if (sub.equals("fly")) return fly(p);
        if (sub.equals("gm")) return gamemode(p, args);
        if (sub.equals("money")) return money(p, args);
        // "v" is a short alias of vanish.
        if (sub.equals("vanish") || sub.equals("v")) { vanish(p); return true; }
        if (sub.equals("freeze")) return freeze(p, args);
        if (sub.equals("god")) return toggleGod(p);
        if (sub.equals("reports")) return reports(p);
        // Any other word lands here.
        p.sendMessage("§cUnknown sub-command. §e/oa help");
        return true;
    }

    private boolean help(Player p) {
        p.sendMessage("§4§lAdmin §7— §e/admin §7or §e/oa");
        p.sendMessage("§e/oa §7staff desk  §e/oa vanish §7hide from players");
        p.sendMessage("§e/oa fly §7toggle flight  §e/oa gm s|c|a|sp §7game mode");
        p.sendMessage("§e/oa money <player> <amount> §7give cash");
        p.sendMessage("§e/oa freeze <player> §7hold in place  §e/oa god §7no player damage");
        p.sendMessage("§e/oa reports §7recent /report lines, newest first");
        return true;
    }

    private boolean fly(Player p) {
        // The new state is the inverse of the current allowance, so each call flips flight.
        boolean on = !p.getAllowFlight();
        p.setAllowFlight(on);
        // When flight is turned off, the player stops flying and their fall distance is reset to
        // zero at that moment.
        if (!on) { p.setFlying(false); p.setFallDistance(0F); }
        p.sendMessage(on ? "§aFlight on." : "§7Flight off.");
        return true;
    }

    private boolean gamemode(Player p, String[] args) {
        // Without a mode argument, only the usage line is sent.
        if (args.length < 2) { p.sendMessage("§e/oa gm s|c|a|sp"); return true; }
        String m = args[1].toLowerCase(Locale.US);
        GameMode mode;
        // Each mode accepts a letter code, its number or its full name, so "sp", "3" and
        // "spectator" all choose spectator.
        if (m.equals("s") || m.equals("0") || m.equals("survival")) mode = GameMode.SURVIVAL;
        else if (m.equals("c") || m.equals("1") || m.equals("creative")) mode = GameMode.CREATIVE;
        else if (m.equals("a") || m.equals("2") || m.equals("adventure")) mode = GameMode.ADVENTURE;
        else if (m.equals("sp") || m.equals("3") || m.equals("spectator")) mode = GameMode.SPECTATOR;
        else { p.sendMessage("§cUnknown mode §f" + args[1] + "§c. §e/oa gm s|c|a|sp"); return true; }
        p.setGameMode(mode);
        // The enum name is shown lowercased, so SURVIVAL reads as "survival".
        p.sendMessage("§aGame mode: §e" + mode.name().toLowerCase(Locale.US) + "§a.");
        return true;
    }

    private boolean money(Player p, String[] args) {
        // Both a player name and an amount are needed.
        if (args.length < 3) { p.sendMessage("§e/oa money <player> <amount>"); return true; }
        // Only an online player whose name matches exactly is found.
        Player t = Bukkit.getPlayerExact(args[1]);
        if (t == null) { p.sendMessage("§cPlayer §f" + args[1] + " §cis not online."); return true; }
        double amount;
        // Text that doesn't parse becomes NaN, so the single check below rejects it with the same
        // message as any other bad amount.
        try { amount = Double.parseDouble(args[2]); } catch (NumberFormatException e) { amount = Double.NaN; }
        // Rejects NaN, infinity (for example "1e400" parses to Infinity), zero and negatives.
        if (Double.isNaN(amount) || Double.isInfinite(amount) || amount <= 0D) {
            p.sendMessage("§cBad amount §f" + args[2] + "§c. Use a positive number.");
            return true;
        }
        // Nothing is deposited unless the economy reports ready.
        if (!plugin.economy().ready()) { p.sendMessage("§cNo economy hooked."); return true; }
        if (!plugin.economy().deposit(t, amount)) { p.sendMessage("§cDeposit failed."); return true; }
        // Chat messages use the economy's formatting, while the log line below records the raw
        // double.
        String shown = plugin.economy().format(amount);
        p.sendMessage("§aGave §e" + shown + " §ato §f" + t.getName() + "§a.");
        // The target is told only when it is someone other than the giver.
        if (!t.equals(p)) t.sendMessage("§aStaff gave you §e" + shown + "§a.");
        plugin.getLogger().info(p.getName() + " gave " + t.getName() + " " + amount + " with /oa money");
        return true;
    }

    private boolean freeze(Player p, String[] args) {
        if (args.length < 2) { p.sendMessage("§e/oa freeze <player>"); return true; }
        Player t = Bukkit.getPlayerExact(args[1]);
        if (t == null) { p.sendMessage("§cPlayer §f" + args[1] + " §cis not online."); return true; }
        // Staff cannot freeze themselves.
        if (t.equals(p)) { p.sendMessage("§cYou can't freeze yourself."); return true; }
        // remove returns true only if the player was frozen, so this one call both tests and
        // releases. Otherwise the player is added, which makes the command a toggle.
        if (frozen.remove(t.getUniqueId())) {
            t.sendMessage("§aYou can move again.");
            p.sendMessage("§7Unfroze §f" + t.getName() + "§7.");
        } else {
            frozen.add(t.getUniqueId());
            t.sendMessage("§cYou are frozen by staff. Don't log out.");
            p.sendMessage("§aFroze §f" + t.getName() + "§a. §e/oa freeze " + t.getName() + " §7again to release.");
        }
        return true;
    }

    private boolean toggleGod(Player p) {
        // The same remove-or-add toggle applies, and it affects only the caller.
        if (god.remove(p.getUniqueId())) p.sendMessage("§7God mode off.");
        else { god.add(p.getUniqueId()); p.sendMessage("§aGod mode on. §7Players can't hurt you."); }
        return true;
    }

    private boolean reports(Player p) {
        List<String> copy;
        // The list is copied under its lock, so the messages go out without holding it, and
        // addReport on another thread cannot change the list during the loop.
        synchronized (reports) { copy = new ArrayList<String>(reports); }
        // An empty list gets a single line instead of a header.
        if (copy.isEmpty()) { p.sendMessage("§7No reports."); return true; }
        p.sendMessage("§cReports §7— last " + copy.size() + ", newest first:");
        for (String line : copy) p.sendMessage("§8- §7" + line);
        return true;
    }

    public void addReport(String line) {
        // Null lines are ignored.
        if (line == null) return;
        synchronized (reports) {
            // Adding at the head and trimming from the tail keeps the newest MAX_REPORTS lines in
            // newest-first order.
            reports.addFirst(line);
            while (reports.size() > MAX_REPORTS) reports.removeLast();
        }
    }

    // ---- staff desk ----

    public void staff(Player p) {
        // The staff check is repeated because this public method can be called directly, not only
        // through handle.
        if (!isAdmin(p)) { p.sendMessage("§cAdmin only."); return; }
        // The title OutpostMenus.ADMIN is what click uses to recognise this view.
        Inventory inv = Bukkit.createInventory(p, 36, OutpostMenus.ADMIN);
        OutpostMenus m = plugin.menus();
        // The vanish label shows the state at the moment the desk opens, and it is not refreshed
        // while the desk stays open.
        m.button(inv, 10, Material.GLASS, "§b§lVanish", "§7Now: " + (vanished(p) ? "§ahidden" : "§evisible") + "\n§7Toggle. Staff still see you.", "oa-vanish");
        m.button(inv, 11, Material.FEATHER, "§f§lFly", "§7Toggle flight.", "oa-fly");
        m.button(inv, 12, Material.GRASS, "§a§lSurvival", "§7Game mode survival.", "oa-gms");
        m.button(inv, 13, Material.DIAMOND_BLOCK, "§b§lCreative", "§7Game mode creative.", "oa-gmc");
        m.button(inv, 14, Material.GOLD_INGOT, "§6§l+$1,000", "§7Give yourself $1,000.", "oa-money");
        m.button(inv, 15, Material.GOLDEN_APPLE, "§c§lHeal", "§7Full HP.", "oa-heal");
        int count;
        // The size is read under the report lock, since addReport may run on another thread.
        synchronized (reports) { count = reports.size(); }
        // This button carries the "noop" action id and only shows the report count and command
        // hints.
        m.button(inv, 16, Material.PAPER, "§e§lCommands", "§7Reports kept: §f" + count
                + "\n§e/oa reports  /oa freeze <name>\n§e/oa god  /oa money <name> <amt>", "noop");
        m.chrome(inv);
        p.openInventory(inv);
    }

    /** The desk's buttons are run by OutpostMenus.click/run; only a non-admin's click is stopped here. */
    public boolean click(InventoryClickEvent e) {
        // Views with any other title are left alone, and false lets other handlers see the click.
        if (e.getView() == null || !OutpostMenus.ADMIN.equals(e.getView().getTitle())) return false;
        // A staff clicker is not cancelled here, and false passes the click on to the menu
        // handling that runs the buttons.
        if (e.getWhoClicked() instanceof Player && isAdmin((Player) e.getWhoClicked())) return false;
        // A non-staff or non-player clicker has the click cancelled and the view closed, and true
        // marks the click as handled.
        e.setCancelled(true);
        if (e.getWhoClicked() instanceof Player) ((Player) e.getWhoClicked()).closeInventory();
        return true;
    }

    // ---- vanish ----

    /** Toggles vanish. Called straight from the desk, so it checks staff itself. */
    public void vanish(Player p) {
        // Staff are checked again, because the desk calls this directly.
        if (!isAdmin(p)) { p.sendMessage("§cAdmin only."); return; }
        // If the player was vanished, they are removed from the set and shown to every other
        // online player.
        if (vanished.remove(p.getUniqueId())) {
            for (Player other : Bukkit.getOnlinePlayers()) if (!other.equals(p)) other.showPlayer(plugin, p);
            p.sendMessage("§eVanish off. §7Everyone can see you.");
        } else {
            vanished.add(p.getUniqueId());
            // Staff online at this moment are skipped, so they keep seeing the vanished player.
            // Anyone who joins later is handled by hideFrom.
            for (Player other : Bukkit.getOnlinePlayers()) if (!other.equals(p) && !isAdmin(other)) other.hidePlayer(plugin, p);
            p.sendMessage("§aVanished. §7Only staff can see you.");
        }
    }

    public boolean vanished(Player p) {
        // A null player is never vanished.
        return p != null && vanished.contains(p.getUniqueId());
    }

    /** On join: a vanished joiner stays hidden from non-staff; one who lost staff is shown again. */
    public void apply(Player p) {
        // A joiner who is not vanished needs nothing done.
        if (!vanished(p)) return;
        // A vanished player who is no longer staff loses vanish and is shown to everyone.
        if (!isAdmin(p)) {
            vanished.remove(p.getUniqueId());
            for (Player other : Bukkit.getOnlinePlayers()) if (!other.equals(p)) other.showPlayer(plugin, p);
            return;
        }
        // The joiner is hidden again from the non-staff players online now, because visibility
        // does not carry over from before the relog.
        for (Player other : Bukkit.getOnlinePlayers()) if (!other.equals(p) && !isAdmin(other)) other.hidePlayer(plugin, p);
        p.sendMessage("§aYou are still vanished. §e/oa vanish §7to show yourself.");
    }

    /** On join: a non-staff joiner does not see vanished staff. */
    public void hideFrom(Player p) {
        // Staff see vanished players, so they have nothing to hide.
        if (isAdmin(p)) return;
        // The joiner is hidden from each online player who is vanished.
        for (Player other : Bukkit.getOnlinePlayers()) if (!other.equals(p) && vanished(other)) p.hidePlayer(plugin, other);
    }

    /** On quit: god mode ends with the session; vanish and freeze are kept for the rejoin. */
    public void quit(Player p) {
        // Only god is cleared. The vanished and frozen sets keep the UUID for the rejoin.
        god.remove(p.getUniqueId());
    }

    // ---- states the plug-in reads ----

    public boolean frozen(Player p) {
        // A null player is never frozen.
        return p != null && frozen.contains(p.getUniqueId());
    }

    public boolean god(Player p) {
        // A null player never has god mode.
        return p != null && god.contains(p.getUniqueId());
    }
}
