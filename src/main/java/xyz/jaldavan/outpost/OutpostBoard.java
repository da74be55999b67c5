/*
 * Builds each online player's own scoreboard about once a second: a sidebar of money, job, bounty,
 * gang, bank, printer and combat stats, health objectives in the tab list and under names,
 * per-player teams that colour and order tab names, a rotating tab header and footer, and particle
 * effects. start() schedules the repeating task that bumps the shared tick counter and calls
 * refresh for every online player. show() forces an immediate refresh, and hide() drops the cached
 * board. The tick picks the rotating title and header and limits the sidebar and particles to even
 * ticks.
 */
package xyz.jaldavan.outpost;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class OutpostBoard {

    /**
     * Sidebar titles rotate by tick. The sidebar is rebuilt only on even ticks, so ticks 0, 2, 4,
     * 6 and 8 pick indexes 0, 2, 4, 1 and 3, and every title still shows in turn.
     */
    private static final String[] TITLES = {
            "§6§l✦ OUTPOST ✦",
            "§c§l✦ ANARCHY ✦",
            "§e§l✦ OUTPOST ✦",
            "§d§l✦ RAID READY ✦",
            "§b§l✦ OUTPOST ✦"
    };

    /**
     * Two-line tab headers, chosen by tick modulo five each second. The newline splits each one
     * into two header rows.
     */
    private static final String[] HEADS = {
            "§6§l✦ §e§lOUTPOST §6§l✦\n§c§lANARCHY  §8·  §fhold TAB",
            "§e§l◆ §6§lOUTPOST §e§l◆\n§4§lNO CLAIMS  §8·  §cPvP ON",
            "§c§l★ §6§lOUTPOST §c§l★\n§eRAID  §8·  §6PRINT  §8·  §cRUN",
            "§b§l◇ §6§lOUTPOST §b§l◇\n§dTags · titles · gangs live here",
            "§6§l✦ §f§lOUTPOST §6§l✦\n§bHosted by Outpost"
    };

    private final OutpostPlugin plugin;
    /**
     * One scoreboard per player UUID, created lazily in refresh and reused until hide removes it,
     * so objectives and teams carry over between passes.
     */
    private final Map<UUID, Scoreboard> boards = new HashMap<>();
    /**
     * Counts timer runs. It is only ever incremented and is read modulo 2 and modulo the array
     * lengths.
     */
    private int tick;

    public OutpostBoard(OutpostPlugin plugin) { this.plugin = plugin; }

    public void start() {
        // Runs after a 20-tick delay and then every 20 ticks, about once per second.
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() { public void run() {
            tick++;
            for (Player online : Bukkit.getOnlinePlayers()) refresh(online);
        }}, 20L, 20L);
    }

    public void show(Player player) { refresh(player); }
    public void hide(Player player) { boards.remove(player.getUniqueId()); }

    /**
     * Strips the colour codes from the prefix, so an admin shows as "[STAFF] Name". A player with
     * no tag, title or gang gets only the name, because the bare "§7" prefix strips to nothing.
     */
    public String tabLabel(Player player) {
        return colorStrip(prefixOf(player)) + player.getName();
    }

    private void refresh(Player player) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        // With no manager there is nothing to build, so the whole pass is skipped.
        if (manager == null) return;
        Scoreboard board = boards.get(player.getUniqueId());
        if (board == null) { board = manager.getNewScoreboard(); boards.put(player.getUniqueId(), board); }

        // The sidebar and particles change every two seconds, while hearts, teams and the header
        // update every second.
        if (tick % 2 == 0) sidebar(player, board);
        hearts(board);
        teams(board, player);
        header(player);
        if (tick % 2 == 0) cosmetics(player);

        // Assigned on every pass so the player keeps seeing this cached board.
        player.setScoreboard(board);
    }

    private void sidebar(Player player, Scoreboard board) {
        // The objective is unregistered and registered fresh on each rebuild, which clears the
        // last pass's lines. Every line text is its own score entry, so a changed value would
        // otherwise leave its old line behind.
        Objective old = board.getObjective("outpost");
        if (old != null) old.unregister();
        Objective o = board.registerNewObjective("outpost", "dummy");
        o.setDisplaySlot(DisplaySlot.SIDEBAR);
        o.setDisplayName(TITLES[tick % TITLES.length]);

        OutpostStore.PlayerData data = plugin.store().data(player);
        // Shows "$0" when the economy is not ready, without asking for a balance.
        String money = plugin.economy().ready() ? plugin.economy().format(plugin.economy().balance(player)) : "$0";
        String bounty = plugin.economy().format(plugin.store().bounty(player.getUniqueId()));
        String bank = plugin.economy().format(data.bank);
        int printerCount = plugin.printers().count(player.getUniqueId());
        double printStored = plugin.printers().stored(player.getUniqueId());
        String gang = (data.gang == null || data.gang.isEmpty()) ? "none" : data.gang;
        // The tag is the custom tag, then the title, then "Anarchist". Net worth then overrides
        // it: 1,000,000 or more gives MILLIONAIRE, and 10,000,000 or more gives OLIGARCH.
        String tag = (data.customTag != null && !data.customTag.isEmpty()) ? data.customTag
                : (data.title != null && !data.title.isEmpty()) ? data.title : "Anarchist";
        double net = plugin.economy().netWorth(player);
        if (net >= 10_000_000) tag = "OLIGARCH";
        else if (net >= 1_000_000) tag = "MILLIONAIRE";
        String job = OutpostStore.jobLabel(data.job);
        int jobLv = plugin.store().jobLevel(player);
        String tps = plugin.guard() == null ? "20" : plugin.guard().tpsLabel();

        // The two separator lines differ so each stays a distinct score entry
        int l = 14;
        set(o, "§8§m───────" + "───────", l--);
        set(o, "§e§l $ §f" + clip(money, 12), l--);
        set(o, "§a§l JOB §f" + clip(job, 8) + " §7Lv" + jobLv, l--);
        set(o, "§c§l HIT §f" + clip(bounty, 10), l--);
        set(o, "§4§l WANTED §c" + stars(data.wanted), l--);
        set(o, "§5§l GANG §f" + clip(gang, 10), l--);
        set(o, "§d§l BANK §f" + clip(bank, 10), l--);
        set(o, "§6§l PRINT §f" + printerCount + " §7" + clip(plugin.economy().format(printStored), 8), l--);
        set(o, "§b§l K/D §f" + data.kills + "§8/§f" + data.deaths, l--);
        set(o, "§e§l STREAK §f" + data.streak, l--);
        set(o, "§8§m──────" + "───────" + "§8", l--);
        set(o, "§6" + clip(tag, 16), l--);
        set(o, "§7TPS §f" + tps + " §8· §eTAB", l--);
        set(o, "§bHosted by Outpost", l--);
    }

    /**
     * Each health objective is registered only when it is missing, because a name that already
     * exists cannot be registered again. Repeat calls therefore change nothing.
     */
    private void hearts(Scoreboard board) {
        if (board.getObjective("tabhp") == null) {
            Objective h = board.registerNewObjective("tabhp", "health");
            h.setDisplaySlot(DisplaySlot.PLAYER_LIST);
            h.setDisplayName("§c❤");
        }
        if (board.getObjective("namehp") == null) {
            Objective h = board.registerNewObjective("namehp", "health");
            h.setDisplaySlot(DisplaySlot.BELOW_NAME);
            h.setDisplayName("§c❤");
        }
    }

    /**
     * Gives every visible online player a team on the viewer's board, whose name sets the tab
     * order and whose prefix and suffix decorate the name. Teams left with no online member are
     * then removed.
     */
    private void teams(Scoreboard board, Player viewer) {
        for (Player target : Bukkit.getOnlinePlayers()) {
            // Vanished players are left off a non-admin viewer's board.
            if (plugin.admin().vanished(target) && !OutpostAdmin.isAdmin(viewer)) continue;
            String teamName = teamId(target);
            // When a player's rank changes, teamId gives a new team name, so the player is first
            // pulled out of any other team. The loop walks a copy of the team set.
            for (Team t : new ArrayList<Team>(board.getTeams())) {
                if (t.hasEntry(target.getName()) && !t.getName().equals(teamName)) {
                    t.removeEntry(target.getName());
                }
            }
            Team team = board.getTeam(teamName);
            if (team == null) team = board.registerNewTeam(teamName);
            if (!team.hasEntry(target.getName())) team.addEntry(target.getName());

            String pre = prefixOf(target);
            String suf = suffixOf(target);
            // Prefix and suffix are written only when they differ, which avoids needless team
            // updates each second.
            if (!pre.equals(team.getPrefix())) team.setPrefix(pre);
            if (!suf.equals(team.getSuffix())) team.setSuffix(suf);
        }
        for (Team t : new ArrayList<Team>(board.getTeams())) {
            // Cleanup only touches names of two or more characters that start with a digit, the
            // shape teamId produces. Other teams on the board are left alone.
            if (t.getName().length() < 2 || t.getName().charAt(0) < '0' || t.getName().charAt(0) > '9') continue;
            boolean live = false;
            for (String entry : t.getEntries()) {
                Player p = Bukkit.getPlayerExact(entry);
                if (p != null && p.isOnline()) { live = true; break; }
            }
            // A digit team with no online entry, for example after all its members logged out, is
            // unregistered.
            if (!live) t.unregister();
        }
    }

    private void header(Player player) {
        OutpostStore.PlayerData data = plugin.store().data(player);
        String tag = (data.customTag != null && !data.customTag.isEmpty()) ? data.customTag
                : (data.title != null && !data.title.isEmpty()) ? data.title : "Anarchist";
        String money = plugin.economy().ready() ? plugin.economy().format(plugin.economy().balance(player)) : "$0";
        int online = 0;
        // Vanished players count toward the online figure only when the viewer is an admin.
        for (Player p : Bukkit.getOnlinePlayers()) { if (!plugin.admin().vanished(p) || OutpostAdmin.isAdmin(player)) online++; }
        String tps = plugin.guard() == null ? "20.0" : plugin.guard().tpsLabel();
        String head = HEADS[tick % HEADS.length];
        String foot = "§7Online §f" + online + " §8| §7TPS §a" + tps + "\n"
                + "§e" + money + "  §8|  §6[" + clip(tag, 12) + "]  §8|  §c" + stars(data.wanted) + "\n"
                + "§e/menu §7 /shop §7 /base §7 /online\n"
                + "§bHosted by Outpost";
        sendTab(player, head, foot);
    }

    /**
     * Sets the tab header and footer through reflection, so the code runs whichever of the two
     * methods the server provides.
     */
    private static void sendTab(Player player, String header, String footer) {
        try {
            // First tries a setPlayerListHeaderFooter that takes two Strings on the player's
            // runtime class. On success it returns early.
            Method m = player.getClass().getMethod("setPlayerListHeaderFooter", String.class, String.class);
            m.invoke(player, header, footer);
            return;
        } catch (Exception ignored) { }
        try {
            // The fallback turns colour-coded text into chat component arrays with fromLegacyText
            // and passes them to the array version on spigot(). The empty arrays only supply the
            // BaseComponent[] parameter type for the lookup. Any failure is swallowed and the
            // header stays as it was.
            Object spigot = player.getClass().getMethod("spigot").invoke(player);
            Class<?> base = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Class<?> text = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Method leg = text.getMethod("fromLegacyText", String.class);
            Object h = leg.invoke(null, header);
            Object f = leg.invoke(null, footer);
            spigot.getClass().getMethod("setPlayerListHeaderFooter", Array.newInstance(base, 0).getClass(),
                    Array.newInstance(base, 0).getClass()).invoke(spigot, h, f);
        } catch (Exception ignored) { }
    }

    /**
     * Draws status particles around the player: wanted level, wealth tier, combat, and a marker
     * near the world spawn.
     */
    private void cosmetics(Player player) {
        if (!player.isOnline()) return;
        OutpostStore.PlayerData data = plugin.store().data(player);
        // One block above the feet, so the particles appear around the body.
        Location at = player.getLocation().add(0, 1, 0);
        if (data.wanted >= 3) {
            if (!player.hasPotionEffect(PotionEffectType.GLOWING)) {
                // Glowing lasts 40 ticks (2 seconds), is ambient and shows no particles. It is
                // added only when no glowing effect is active.
                player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 40, 0, true, false), true);
            }
            player.getWorld().spawnParticle(Particle.REDSTONE, at, 4, 0.25, 0.35, 0.25, 0);
        }
        double net = plugin.economy().netWorth(player);
        // The wealth tiers exclude each other, so only the higher one's particle is drawn.
        if (net >= 10_000_000) {
            player.getWorld().spawnParticle(Particle.DRAGON_BREATH, at, 2, 0.3, 0.4, 0.3, 0);
        } else if (net >= 1_000_000) {
            player.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, at, 2, 0.3, 0.4, 0.3, 0);
        }
        if (plugin.store().inCombat(player)) {
            player.getWorld().spawnParticle(Particle.CRIT, at, 3, 0.2, 0.3, 0.2, 0.01);
        }
        Location spawn = plugin.extra().spawnOf(player.getWorld());
        // The same-world check comes before distanceSquared. A limit of 64 squared means within 8
        // blocks. The marker sits at the block centre, 1.2 blocks up.
        if (spawn != null && spawn.getWorld() == player.getWorld()
                && spawn.distanceSquared(player.getLocation()) < 64) {
            player.getWorld().spawnParticle(Particle.END_ROD, spawn.clone().add(0.5, 1.2, 0.5), 2, 0.4, 0.6, 0.4, 0);
        }
    }

    /**
     * The first match wins: owner, staff, oligarch, millionaire, custom tag, title, gang. Tags are
     * cut to 8 characters, so "§6[" plus 8 plus "] " is 13, under the 16 cap.
     */
    private String prefixOf(Player player) {
        if (OutpostAdmin.isOwner(player)) return fit("§6§l[OWN] ", 16);
        if (OutpostAdmin.isAdmin(player)) return fit("§c[STAFF] ", 16);
        if (plugin.economy().netWorth(player) >= 10_000_000) return fit("§5[OLI] ", 16);
        if (plugin.economy().netWorth(player) >= 1_000_000) return fit("§6[MIL] ", 16);
        OutpostStore.PlayerData data = plugin.store().data(player);
        if (data.customTag != null && !data.customTag.isEmpty()) return fit("§6[" + clip(data.customTag, 8) + "] ", 16);
        if (data.title != null && !data.title.isEmpty()) return fit("§e[" + clip(data.title, 8) + "] ", 16);
        if (data.gang != null && !data.gang.isEmpty()) return fit("§d[" + clip(data.gang, 8) + "] ", 16);
        return "§7";
    }

    /**
     * Example: a player in combat, wanted 5, streak 4 gives " §c⚔ §4★★★ §e4", which is 14
     * characters. The stars stop at three and the streak shows only from 3.
     */
    private String suffixOf(Player player) {
        OutpostStore.PlayerData data = plugin.store().data(player);
        StringBuilder sb = new StringBuilder();
        if (plugin.store().inCombat(player)) sb.append(" §c⚔");
        if (data.wanted > 0) {
            sb.append(" §4");
            for (int i = 0; i < Math.min(3, data.wanted); i++) sb.append("★");
        }
        if (data.streak >= 3) sb.append(" §e").append(data.streak);
        return fit(sb.toString(), 16);
    }

    /**
     * Team name that orders the tab list by rank, made unique per player by part of the UUID.
     */
    private String teamId(Player player) {
        int rank = 54;
        if (OutpostAdmin.isOwner(player)) rank = 48;
        else if (OutpostAdmin.isAdmin(player)) rank = 49;
        else if (plugin.economy().netWorth(player) >= 10_000_000) rank = 50;
        else if (plugin.economy().netWorth(player) >= 1_000_000) rank = 51;
        else if (plugin.store().data(player).customTag != null && !plugin.store().data(player).customTag.isEmpty()) rank = 52;
        else if (plugin.store().data(player).wanted >= 3) rank = 53;
        // (char) 48 to 54 is '0' to '6', followed by 8 UUID characters, so the name is 9
        // characters long. Sorted by name, owners come first, then staff, oligarchs, millionaires,
        // tagged and wanted players, and everyone else last with '6'.
        String id = ((char) rank) + player.getUniqueId().toString().substring(0, 8);
        return id.length() <= 16 ? id : id.substring(0, 16);
    }

    private static void set(Objective o, String text, int score) {
        // Identical text maps to the same entry, so two lines with the same text would collapse
        // into one.
        o.getScore(text).setScore(score);
    }

    /**
     * Cuts to at most max characters, and null gives "". For example, clip("Millionaire", 8) is
     * "Milliona".
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Same result as clip: null gives "", and longer strings are cut to max.
     */
    private static String fit(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, max);
    }

    private static String colorStrip(String s) {
        if (s == null) return "";
        // Removes each § and the character after it, so "§6§l[OWN] " becomes "[OWN] ".
        return s.replaceAll("§.", "");
    }

    private static String stars(int wanted) {
        // The level is held to 0..5. For example, wanted 2 gives two red filled stars and three
        // grey hollow ones, and wanted 9 gives five filled.
        int lvl = Math.max(0, Math.min(5, wanted));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(i < lvl ? "§c★" : "§8☆");
        return sb.toString();
    }
}
