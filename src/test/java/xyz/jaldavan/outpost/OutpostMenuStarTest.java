/*
 * Checks the menu star that sits in hotbar slot 8. It must arrive a few ticks after join and come
 * back after a respawn or on a timer. A right-click on it opens the outpost menu, and no sell path
 * will price it, though a plain nether star still sells. It must not leave the player by dropping,
 * hand swapping, being moved into the backpack or dying. starred joins a player through the
 * profile fixture and waits for the delivery, so each test starts with the star in place.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostMenuStarTest extends ProfileFixture {

    /** A joined player once the star has had its five ticks to arrive. */
    Player starred(String name) {
        Player p = player(name);
        // Slot 8 is still empty right after the join, so the star is given later, not during the
        // join itself.
        assertNull(p.getInventory().getItem(8));
        server.tick(5);
        assertTrue(OutpostMenuStar.isStar(p.getInventory().getItem(8)));
        return p;
    }

    boolean anyStar(Iterable<? extends ItemStack> items) {
        for (ItemStack i : items) if (OutpostMenuStar.isStar(i)) return true;
        return false;
    }

    @Test
    void starComesOnJoinRespawnAndTimer() {
        Player p = starred("Alice");
        // Zero health kills the player, which empties slot 8 at once; two ticks after the respawn
        // the star is back.
        p.setHealth(0);
        assertNull(p.getInventory().getItem(8));
        server.tick(2);
        assertTrue(OutpostMenuStar.isStar(p.getInventory().getItem(8)));
        // With slot 8 cleared by hand, only the repeating refill can restore it, and it does so
        // within 100 ticks.
        p.getInventory().setItem(8, null);
        server.tick(100);
        assertTrue(OutpostMenuStar.isStar(p.getInventory().getItem(8)));
    }

    @Test
    void rightClickOpensTheMenu() {
        Player p = starred("Alice");
        // Holding slot 8 makes the right-click in the air a use of the star.
        p.getInventory().setHeldItemSlot(8);
        // The interact event comes back cancelled, so the star's own item use does not go through,
        // and the menu opens instead.
        assertTrue(Host.rightClickAir(p).isCancelled());
        assertEquals(OutpostMenus.MENU, p.getOpenInventory().getTitle());
        p.closeInventory();
        // A click on this raw slot, with only the player's own inventory open after the close,
        // must open the same menu.
        Host.click(p, 5 + 35, false, true);
        assertEquals(OutpostMenus.MENU, p.getOpenInventory().getTitle());
    }

    @Test
    void theStarHasNoSellPriceButAPlainNetherStarSells() {
        Player p = starred("Alice");
        p.getInventory().setHeldItemSlot(8);
        // Each selling command treats the held star as if nothing sellable were held, and none of
        // them removes it from slot 8, as the check after the four commands shows.
        assertEquals("§cThat item has no sell price. Try §e/price§c.", joined(type(p, "/sell")));
        assertEquals("§cYou have no nether star to sell, or it has no price.", joined(type(p, "/sell nether_star")));
        assertEquals("§cNothing in your inventory has a sell price.", joined(type(p, "/sellall")));
        assertEquals("§cHold the item you want to sell.", joined(type(p, "/ah sell 10")));
        assertTrue(OutpostMenuStar.isStar(p.getInventory().getItem(8)));
        // A plain nether star in slot 0 does sell through /sellall, so the star is refused by what
        // it is, not by its material.
        p.getInventory().setItem(0, new ItemStack(org.bukkit.Material.NETHER_STAR));
        assertEquals("§aSold §f1 §aitem(s) for §e$320.00§a.", joined(type(p, "/sellall")));
    }

    @Test
    void starCannotBeDroppedMovedSwappedOrLeftBehind() throws Exception {
        // Graves are off for this test, so the death below is checked through loose item entities
        // in the world.
        setting("features.graves", false);
        Player p = starred("Alice");
        p.getInventory().setHeldItemSlot(8);
        assertTrue(Host.drop(p).isCancelled());
        assertTrue(Host.swapHands(p).isCancelled());
        type(p, "/backpack");
        assertEquals("Outpost Pack", p.getOpenInventory().getTitle());
        // Raw slot 27 + 35 = 62 is hotbar slot 8 under the 27-slot pack (27 pack slots, 27 main
        // slots, then hotbar 0 to 8); a plain click, a shift-click and a number-key press on it
        // are each cancelled.
        assertTrue(Host.click(p, 27 + 35).isCancelled());
        assertTrue(Host.click(p, 27 + 35, true, false).isCancelled());
        assertTrue(Host.numberKey(p, 0, 8).isCancelled());
        p.closeInventory();
        assertTrue(OutpostMenuStar.isStar(p.getInventory().getItem(8)));
        // The pack's saved contents in the store must hold no star after those attempts.
        assertFalse(anyStar(java.util.Arrays.asList(plugin.store().data(p).pack)));
        // Nor may the star be left on the cursor after the menu closes.
        assertNull(p.getOpenInventory().getCursor());
        p.getInventory().setItemInMainHand(new ItemStack(org.bukkit.Material.DIRT));
        p.setHealth(0);
        // Gathers the stacks of every loose item in the world after the death, to check what was
        // dropped.
        java.util.List<ItemStack> dropped = new java.util.ArrayList<ItemStack>();
        for (Item i : p.getWorld().getEntitiesByClass(Item.class)) dropped.add(i.getItemStack());
        assertFalse(anyStar(dropped));
        assertEquals(1, dropped.size());
    }
}
