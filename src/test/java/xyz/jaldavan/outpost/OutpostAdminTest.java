/*
 * Drives the admin tools the way a player would, by typing commands and clicking menu slots
 * through Host, then checks the result in live state: flight, game mode, health, balances and who
 * can see whom. Each test builds its players with op or player, and that choice decides who may
 * use /oa and /admin. Refusals are checked by their text, since the text is their only visible
 * result.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostAdminTest extends Fixture {

    /**
     * Reads the title of the open inventory view, which is how these tests tell which menu a
     * command or click opened.
     */
    String title(Player p) {
        return p.getOpenInventory().getTitle();
    }

    @Test
    void opTypesAdminCommands() {
        Player a = op("Admin");
        type(a, "/admin");
        assertEquals(OutpostMenus.ADMIN, title(a));
        // Only checks that the help text includes the money subcommand with its arguments, so
        // other help lines can change freely.
        assertTrue(joined(type(a, "/oa help")).contains("/oa money <player> <amount>"));
        type(a, "/oa fly");
        assertTrue(a.getAllowFlight());
        type(a, "/oa gm c");
        assertEquals(GameMode.CREATIVE, a.getGameMode());
        Player bob = player("Bob");
        double before = money(bob);
        type(a, "/oa money Bob 250");
        // Balances are doubles, so they are compared with a tiny tolerance: Bob's old balance plus
        // 250.
        assertEquals(before + 250, money(bob), 1e-9);
    }

    @Test
    void refusals() {
        Player a = op("Admin"), bob = player("Bob");
        double before = money(bob);
        // A non-op gets exactly this refusal line, both for the subcommand and for the panel
        // command.
        assertEquals("§cAdmin only.", joined(type(bob, "/oa money Bob 500")));
        assertEquals("§cAdmin only.", joined(type(bob, "/admin")));
        assertTrue(joined(type(a, "/oa money Nobody 5")).contains("is not online"));
        assertTrue(joined(type(a, "/oa money Bob lots")).contains("Bad amount"));
        assertTrue(joined(type(a, "/oa money Bob -5")).contains("Bad amount"));
        // None of the refused or failed money commands, including the negative amount, may change
        // Bob's balance.
        assertEquals(before, money(bob), 1e-9);
    }

    @Test
    void menuButtonAndDeskClicks() {
        Player a = op("Admin"), alice = player("Alice");
        type(a, "/menu");
        // Slot 35 of the main menu opens the admin panel, and the clicks after it are buttons on
        // that panel.
        Host.click(a, 35);
        assertEquals(OutpostMenus.ADMIN, title(a));
        double before = money(a);
        Host.click(a, 14);
        assertEquals(before + 1000, money(a), 1e-9);
        Host.click(a, 10);
        // Slot 10 vanishes the admin, so Alice, a plain player, can no longer see them.
        assertFalse(alice.canSee(a));
        Host.click(a, 11);
        assertTrue(a.getAllowFlight());
        Host.click(a, 13);
        assertEquals(GameMode.CREATIVE, a.getGameMode());
        Host.click(a, 12);
        assertEquals(GameMode.SURVIVAL, a.getGameMode());
        // Health is lowered first so that slot 15 must restore the full 20.
        a.setHealth(5);
        Host.click(a, 15);
        assertEquals(20, a.getHealth(), 1e-9);
    }

    @Test
    void vanishHidesFromNonAdminsAndLaterJoiners() {
        Player a = op("Admin"), alice = player("Alice"), mod = op("Mod");
        type(a, "/oa vanish");
        assertFalse(alice.canSee(a));
        assertTrue(mod.canSee(a));
        Player bob = player("Bob");
        // Bob joins after the vanish and still cannot see the admin, so vanish also applies to
        // players who join later.
        assertFalse(bob.canSee(a));
        type(a, "/oa vanish");
        assertTrue(alice.canSee(a) && bob.canSee(a));
    }

    @Test
    void freezeHoldsAndGodCancelsPlayerDamage() {
        Player a = op("Admin"), alice = player("Alice");
        type(a, "/oa freeze Alice");
        Location at = alice.getLocation();
        // While Alice is frozen, a three-block move on x is undone, so her x stays the same.
        Host.move(alice, at.clone().add(3, 0, 0));
        assertEquals(at.getX(), alice.getLocation().getX(), 1e-9);
        type(a, "/oa freeze Alice");
        Host.move(alice, at.clone().add(3, 0, 0));
        assertEquals(at.getX() + 3, alice.getLocation().getX(), 1e-9);
        type(a, "/oa god");
        // With god mode on, Alice's hit leaves the admin at 20, while the admin's hit of 6 still
        // takes Alice from 20 to 14.
        a.damage(6, alice);
        assertEquals(20, a.getHealth(), 1e-9);
        alice.damage(6, a);
        assertEquals(14, alice.getHealth(), 1e-9);
    }

    @Test
    void reportsNewestFirst() {
        Player a = op("Admin"), alice = player("Alice");
        type(alice, "/report Bob xray");
        type(alice, "/report Carl fly hack");
        List<String> r = type(a, "/oa reports");
        // Index 0 is not checked; the newer report, Carl's, must come at index 1, before Bob's at
        // index 2.
        assertTrue(r.get(1).contains("Carl — fly hack"), joined(r));
        assertTrue(r.get(2).contains("Bob — xray"), joined(r));
    }
}
