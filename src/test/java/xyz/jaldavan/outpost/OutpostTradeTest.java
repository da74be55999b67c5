/*
 * Tests the trade window from request to swap. openWithOffers gives the common start, with Alice's
 * 3 diamonds in slot 0 and Bob's 5 emeralds in slot 5, and each player's top inventory shows both
 * sides. Alice's confirm marker is slot 45 and Bob's is 53. Each marker is a redstone block until
 * that side confirms and an emerald block after.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostTradeTest extends LifeSteps {

    Player a, b;

    /** Alice holds 3 diamonds, Bob 5 emeralds; Alice asks, Bob accepts, and each puts his stack on his side. */
    void openWithOffers() {
        a = player("Alice");
        b = player("Bob");
        a.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        b.getInventory().addItem(new ItemStack(Material.EMERALD, 5));
        replies(a, "/trade Bob", "§aTrade sent to §fBob");
        assertEquals("§aAlice §7wants to trade. §e/trade accept", last(b));
        type(b, "/trade accept");
        assertEquals(OutpostTrade.TITLE, menu(a));
        assertEquals(OutpostTrade.TITLE, menu(b));
        offer(a, 0);
        offer(b, 5);
    }

    /** Picks up the first hotbar stack (raw slot 81 under a 54-slot chest) and puts it down at slot. */
    void offer(Player p, int slot) {
        // 81 is the 54 top slots plus the 27 main-inventory slots, which puts the first hotbar
        // slot right after them.
        Host.click(p, 81);
        Host.click(p, slot);
    }

    ItemStack top(Player p, int slot) {
        return p.getOpenInventory().getTopInventory().getItem(slot);
    }

    @Test
    void bothConfirmAndTheItemsSwap() {
        openWithOffers();
        assertEquals(Material.DIAMOND, top(b, 0).getType());
        assertEquals(Material.EMERALD, top(a, 5).getType());
        Host.click(a, 45);
        assertEquals(Material.EMERALD_BLOCK, top(b, 45).getType());
        Host.click(b, 53);
        assertEquals("§aTrade complete.", last(a));
        assertEquals("§aTrade complete.", last(b));
        assertTrue(a.getInventory().contains(Material.EMERALD, 5));
        assertTrue(b.getInventory().contains(Material.DIAMOND, 3));
        assertFalse(a.getInventory().contains(Material.DIAMOND));
        assertFalse(b.getInventory().contains(Material.EMERALD));
    }

    @Test
    void closingRefundsBoth() {
        openWithOffers();
        a.closeInventory();
        assertEquals("§cTrade cancelled.", last(a));
        assertEquals("§cTrade cancelled.", last(b));
        assertFalse(OutpostTrade.TITLE.equals(menu(b)));
        assertTrue(a.getInventory().contains(Material.DIAMOND, 3));
        assertTrue(b.getInventory().contains(Material.EMERALD, 5));
    }

    @Test
    void sidesAndConfirmationsAreGuarded() {
        openWithOffers();
        // Bob confirms first. Alice then clicks his button at 53 and slot 4, and her own marker at
        // 45 must stay red.
        Host.click(b, 53);
        Host.click(a, 53);
        Host.click(a, 4);
        assertEquals(Material.REDSTONE_BLOCK, top(a, 45).getType());
        // Clicking Bob's emeralds neither moves them nor fills her cursor.
        Host.click(a, 5);
        assertEquals(Material.EMERALD, top(a, 5).getType());
        assertEquals(null, a.getOpenInventory().getCursor());
        // Picking up her own diamonds leaves Bob's marker red after his confirm, so a change of
        // offer undoes the other side's confirm.
        Host.click(a, 0);
        assertEquals(Material.REDSTONE_BLOCK, top(a, 53).getType());
    }

    @Test
    void aShiftClickFromOnesOwnInventoryOffersNothing() {
        openWithOffers();
        b.getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        Host.click(b, 81, true, false);
        b.closeInventory();
        // Had the shift-click put Bob's new diamonds into the window, the refund on close could
        // hand them to Alice. Bob must keep all 5, and Alice must get back no more than her own 3.
        assertTrue(b.getInventory().contains(Material.DIAMOND, 5));
        assertFalse(a.getInventory().contains(Material.DIAMOND, 4));
    }

    @Test
    void aDoubleClickGathersNothingFromTheWindow() {
        openWithOffers();
        b.getInventory().addItem(new ItemStack(Material.DIAMOND, 1));
        Host.click(b, 81);
        // The double-click gathers matching items onto Bob's cursor, and Alice's 3 diamonds in the
        // window must not be among them.
        Host.doubleClick(b, 81);
        assertEquals(3, top(a, 0).getAmount());
    }

    @Test
    void whatAFullInventoryCannotTakeIsDroppedAtTheFeet() {
        openWithOffers();
        // 64 times 36 is 2304 dirt, enough to fill all 36 slots, so the 5 emeralds she receives
        // have nowhere to go but the ground.
        a.getInventory().addItem(new ItemStack(Material.DIRT, 64 * 36));
        Host.click(a, 45);
        Host.click(b, 53);
        assertTrue(a.getWorld().getEntitiesByClass(Item.class).stream()
                .anyMatch(i -> i.getItemStack().getType() == Material.EMERALD && i.getItemStack().getAmount() == 5));
    }

    @Test
    void requestErrorsAndDeny() {
        Player a = player("Alice"), b = player("Bob");
        String other = "§cName a different online player.", none = "§cNo trade request.";
        // The arguments come in pairs of command and expected reply. Naming oneself and naming no
        // one online get the same answer.
        replies(a, "/trade Alice", other, "/trade Zed", other);
        replies(b, "/trade accept", none);
        type(a, "/trade Bob");
        // After a deny, accept finds nothing, so the deny removed the request.
        replies(b, "/trade deny", "§7Trade cancelled.", "/trade accept", none);
    }
}
