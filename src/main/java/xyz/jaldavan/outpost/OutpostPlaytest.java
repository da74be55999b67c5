/*
 * Enforces a hard end to the playtest: once the system clock reaches a fixed instant, logins are
 * refused and a scheduled check kicks every online player with one shared message, then stops the
 * server. start must be called with the owning plugin; the check then runs once on the next tick
 * and repeats on a timer, while deny is meant to be called for each login event.
 */
package xyz.jaldavan.outpost;

import java.util.Calendar;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Ends the playtest at a fixed date: denies logins, kicks everyone and shuts the server down.
 */
public final class OutpostPlaytest {

    private static final String KICK =
            "§cOutpost playtest ended August 31, 2026.\n§7Thanks for playing — outpost-playtest.example";

    private OutpostPlaytest() {
    }

    public static boolean ended() {
        Calendar cal = Calendar.getInstance();
        // Clearing first stops the current time of day from leaking into the cutoff, so it is
        // exactly midnight in the JVM's default time zone; hosts in different zones end at
        // different absolute moments.
        cal.clear();
        cal.set(2026, Calendar.SEPTEMBER, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return System.currentTimeMillis() >= cal.getTimeInMillis();
    }

    public static String kickMessage() {
        return KICK;
    }

    public static void deny(org.bukkit.event.player.PlayerLoginEvent event) {
        if (!ended()) {
            return;
        }
        // Logins are refused only after the cutoff, and they get the same text that kickAll uses.
        event.disallow(org.bukkit.event.player.PlayerLoginEvent.Result.KICK_OTHER, KICK);
    }

    public static void kickAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.kickPlayer(KICK);
        }
    }

    public static void start(final JavaPlugin plugin) {
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                enforce(plugin);
            }
        });
        // The first run comes after 20 ticks and then every 200 ticks, which is 10 seconds at the
        // normal 20 ticks per second.
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                enforce(plugin);
            }
        }, 20L, 200L);
    }

    private static void enforce(JavaPlugin plugin) {
        if (!ended()) {
            return;
        }
        plugin.getLogger().warning("Outpost playtest ended August 31, 2026. Kicking everyone.");
        kickAll();
        // Players are kicked before the shutdown so they see the playtest message rather than a
        // generic disconnect.
        Bukkit.shutdown();
    }
}
