/*
 * Tests safes planted from the shop item. The safe menu banks cash in steps of 100 and opens a
 * stash inventory, and both survive a restart. The tests also cover each player's separate stash,
 * which safe the menu acts on, refusal without an economy, the cap and owner rules, lockpicking
 * and breaking. safe plants a safe at x, 2 and returns its block at 65; stash fills it with 100
 * cash and five diamonds for the raid tests.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostSafesTest extends PlayFixture {

    /** Places a Safe from the shop on the ground at x, 2 and returns its block. */
    Block safe(Player p, int x) {
        hold(p, "safe", 1);
        use(p, x, 2);
        return at(x, 65, 2);
    }

    /** Opens the safe, deposits $100 and stashes a stack of diamonds from the hotbar. */
    void stash(Player p, Block safe) {
        use(p, safe);
        // Menu slot 11 deposits 100 and slot 4 opens the stash; raw slot 54 holds the diamonds put
        // in hotbar slot 0, and the shift-click moves them into the stash.
        click(p, 11);
        p.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
        click(p, 4);
        Host.click(p, 54, true, false);
        p.closeInventory();
    }

    @Test
    void safeMenuBanksCashAndTheStashKeepsItems() throws Exception {
        Block s = safe(a, 1);
        assertTrue(last(a).contains("Safe planted."));
        assertEquals(Material.IRON_BLOCK, s.getType());
        use(a, s);
        assertEquals(OutpostSafes.MENU, title(a));
        // Two deposits of 100 and one withdrawal leave the wallet at 800 − 200 + 100 = 700, with
        // 100 left in the safe.
        assertTrue(joined(click(a, 11)).contains("Deposited $100."));
        assertTrue(joined(click(a, 11)).contains("Deposited $100."));
        assertTrue(joined(click(a, 15)).contains("Withdrew $100.00."));
        assertEquals(700D, money(a));
        a.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
        click(a, 4);
        assertEquals(OutpostSafes.STASH, title(a));
        Host.click(a, 54, true, false);
        a.closeInventory();
        // The shift-click moved the diamonds out of the hotbar.
        assertEquals(null, a.getInventory().getItem(0));
        // After the reboot the iron block is put back; the safe still shows 100, and the stash
        // still holds the five diamonds in its slot 0.
        reboot();
        s = at(1, 65, 2);
        s.setType(Material.IRON_BLOCK);
        use(a, s);
        assertTrue(a.getOpenInventory().getTopInventory().getItem(13).getItemMeta().getDisplayName().contains("$100.00"));
        click(a, 4);
        assertEquals(new ItemStack(Material.DIAMOND, 5), a.getOpenInventory().getTopInventory().getItem(0));
    }

    @Test
    void eachPlayersStashIsSavedWhenThatPlayerClosesIt() {
        // The second player opens their stash first, then the first player opens and closes
        // theirs; the apples must still be saved when the second player closes, so one player's
        // close does not overwrite another's stash.
        Block mine = safe(a, 1), his = safe(b, 5);
        use(b, his);
        click(b, 4);
        use(a, mine);
        click(a, 4);
        a.closeInventory();
        b.getInventory().setItem(0, new ItemStack(Material.APPLE, 4));
        Host.click(b, 54, true, false);
        b.closeInventory();
        use(b, his);
        click(b, 4);
        assertEquals(new ItemStack(Material.APPLE, 4), b.getOpenInventory().getTopInventory().getItem(0));
    }

    @Test
    void theMenuActsOnTheSafeThatWasRightClicked() {
        // Two safes with one owner: 200 goes into the first, the second starts empty and takes
        // 100, and reopening the first still shows 200.
        Block full = safe(a, 0), empty = safe(a, 4);
        use(a, full);
        click(a, 11);
        click(a, 11);
        use(a, empty);
        assertTrue(joined(click(a, 15)).contains("Empty."));
        click(a, 11);
        assertTrue(a.getOpenInventory().getTopInventory().getItem(13).getItemMeta().getDisplayName().endsWith("$100.00"));
        use(a, full);
        assertTrue(a.getOpenInventory().getTopInventory().getItem(13).getItemMeta().getDisplayName().endsWith("$200.00"));
    }

    @Test
    void withoutAnEconomyTheCashStaysInTheSafe() throws Exception {
        // Without the economy the withdrawal is refused, and once it is back the same 100 can
        // still be withdrawn.
        stash(a, safe(a, 1));
        rebootWithoutVault();
        at(1, 65, 2).setType(Material.IRON_BLOCK);
        use(a, at(1, 65, 2));
        assertTrue(joined(click(a, 15)).contains("Economy is not ready."));
        reboot();
        at(1, 65, 2).setType(Material.IRON_BLOCK);
        use(a, at(1, 65, 2));
        assertTrue(joined(click(a, 15)).contains("Withdrew $100.00."));
    }

    @Test
    void safeRules() {
        // Three safes are the cap; the fourth, at x 3, is refused and leaves air.
        Block s = safe(a, 0);
        safe(a, 1);
        safe(a, 2);
        safe(a, 3);
        assertTrue(last(a).contains("Max 3 safes."));
        assertEquals(Material.AIR, at(3, 65, 2).getType());
        assertTrue(joined(use(b, s)).contains("Not your safe."));
        use(a, s);
        assertTrue(joined(click(a, 15)).contains("Empty."));
        // With the wallet emptied, a deposit is refused.
        vault.withdrawPlayer(a, money(a));
        assertTrue(joined(click(a, 11)).contains("Need $100 in your wallet."));
    }

    @Test
    void lockpicksCrackAStrangersSafe() {
        Block s = safe(a, 1);
        stash(a, s);
        hold(b, "lockpick", 64);
        // The stranger keeps using a pick on the safe, for up to 60 tries, until the block is no
        // longer iron.
        for (int i = 0; i < 60 && s.getType() == Material.IRON_BLOCK; i++) use(b, s);
        assertTrue(joined(b.shown()).contains("Pick took. §e1/3"));
        assertTrue(last(b).contains("Safe cracked. Loot taken."));
        assertTrue(joined(a.shown()).contains("Bob §7cracked §fAlice§7's safe."));
        // Cracking pays the robber the stored 100, from 800 to 900.
        assertEquals(900D, money(b));
        assertEquals(Material.AIR, s.getType());
        // The stash's five diamonds drop as an item entity.
        assertEquals(new ItemStack(Material.DIAMOND, 5), server.getWorlds().get(0).getEntitiesByClass(Item.class).iterator().next().getItemStack());
        // Picking goes on, replanting the safe whenever it breaks, until a failed pick raises the
        // SAFE RAID alarm for the owner.
        for (int i = 0; i < 60 && !joined(a.shown()).contains("SAFE RAID"); i++) {
            if (s.getType() == Material.AIR) safe(a, 1);
            use(b, s);
        }
        assertTrue(joined(b.shown()).contains("Pick failed. The owner knows."));
        assertTrue(joined(a.shown()).contains("ALARM §7Alice's safe is being cracked."));
    }

    @Test
    void breakingASafePaysTheBreakerAndDropsTheStash() {
        Block s = safe(a, 1);
        stash(a, s);
        // A plain break pays the safe's 100 to the breaker and drops the stash as a single item.
        hit(b, s);
        assertTrue(last(a).contains("Bob §7stole §e$100.00 §7from §fAlice§7's safe."));
        assertEquals(900D, money(b));
        assertEquals(Material.AIR, s.getType());
        List<Item> items = new ArrayList<Item>(server.getWorlds().get(0).getEntitiesByClass(Item.class));
        assertEquals(1, items.size());
        assertEquals(new ItemStack(Material.DIAMOND, 5), items.get(0).getItemStack());
        // The owner has the stash open when the safe is broken; the owner's later shift-click on
        // stash slot 0 gets no diamonds, and two item entities are now in the world.
        s = safe(a, 1);
        stash(a, s);
        use(a, s);
        click(a, 4);
        hit(b, s);
        Host.click(a, 0, true, false);
        assertEquals(0, count(a, new ItemStack(Material.DIAMOND)));
        assertEquals(2, server.getWorlds().get(0).getEntitiesByClass(Item.class).size());
    }
}
