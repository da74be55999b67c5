/*
 * Checks the per-player scoreboards: the sidebar of stat lines, tab-list name prefixes, health
 * objectives, and their cleanup when a player quits. sidebar returns the entry names of the
 * sidebar objective, so each line is matched as exact text, colour codes included. The tick calls
 * give the timed redraw a chance to run before the boards are read.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;

class OutpostBoardTest extends LifeSteps {

    Set<String> sidebar(Player p) {
        return p.getScoreboard().getObjective(DisplaySlot.SIDEBAR).scores().keySet();
    }

    @Test
    void sidebarOnJoinAndOnTheTimer() {
        Player a = player("Alice"), b = player("Bob");
        // The balance line already shows zero before the welcome money is paid.
        assertTrue(sidebar(a).contains("§e§l $ §f$0.00"), "drawn on join, before the welcome cash");
        type(a, "/gang create Crew");
        type(a, "/bank deposit 100");
        // Killing Bob adds a kill and a wanted star, and the ticks let the timer redraw the
        // sidebar.
        b.damage(100, a);
        server.tick(40);
        Set<String> lines = sidebar(a);
        for (String line : new String[] {"§e§l $ §f$878.00", "§a§l JOB §fnone §7Lv1", "§c§l HIT §f$0.00",
                "§4§l WANTED §c§c★§c★§8☆§8☆§8☆", "§5§l GANG §fCrew", "§d§l BANK §f$92.00",
                "§6§l PRINT §f0 §7$0.00", "§b§l K/D §f1§8/§f0"}) {
            assertTrue(lines.contains(line), line + " in " + lines);
        }
        assertTrue(a.getPlayerListFooter().contains("§e$878.00"));
    }

    @Test
    void tabPrefixesHealthAndQuit() {
        Player a = player("Alice"), b = player("Bob");
        op("Admin");
        type(a, "/gang create Crew");
        server.tick(20);
        Scoreboard seen = b.getScoreboard();
        // Prefixes are read from Bob's board: the gang tag for Alice, the owner tag for the op,
        // and plain grey for Bob.
        assertEquals("§d[Crew] ", seen.getEntryTeam("Alice").getPrefix());
        assertEquals("§6§l[OWN] ", seen.getEntryTeam("Admin").getPrefix());
        assertEquals("§7", seen.getEntryTeam("Bob").getPrefix());
        assertEquals("health", seen.getObjective(DisplaySlot.BELOW_NAME).getCriteria());
        assertEquals("health", seen.getObjective(DisplaySlot.PLAYER_LIST).getCriteria());
        Scoreboard own = a.getScoreboard();
        server.quit(a);
        server.tick(20);
        // Once Alice quits, her team entry is removed from other players' boards, and when she
        // joins again she gets a new board object.
        assertNull(seen.getEntryTeam("Alice"));
        assertNotSame(own, join("Alice").getScoreboard());
    }
}
