/*
 * Tests the tutorial window. page() reads the first lore line of slot 13, which shows "Page n/9".
 * Slot 15 goes forward, 11 goes back, 18 returns to the main menu and 22 ends the tutorial. The
 * window should open, along with a written book and a title, 15 ticks after a first /register, and
 * not after a later /login.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostTutorialTest extends LifeSteps {

    String page(Player p) {
        return p.getOpenInventory().getTopInventory().getItem(13).getItemMeta().getLore().get(0);
    }

    @Test
    void pagesNextBackHubAndSkip() {
        Player a = player("Alice");
        type(a, "/tutorial");
        assertEquals(OutpostTutorial.TITLE, menu(a));
        assertEquals("§7Page 1/9", page(a));
        Host.click(a, 15);
        assertEquals("§7Page 2/9", page(a));
        // Two Back clicks from page 2 end on page 1, so Back stops at the first page.
        Host.click(a, 11);
        Host.click(a, 11);
        assertEquals("§7Page 1/9", page(a));
        Host.click(a, 18);
        assertEquals(OutpostMenus.MENU, menu(a));
        type(a, "/tutorial");
        Host.click(a, 22);
        assertEquals("§aTutorial done. §e/menu §7  §e/shop §7  §e/base §7  §e/wild", last(a));
        assertFalse(OutpostTutorial.TITLE.equals(menu(a)));
    }

    @Test
    void opensWithTheBookAfterAFirstRegisterOnly() {
        Player n = join("Newbie");
        type(n, "/register secret1 secret1");
        server.tick(14);
        assertFalse(OutpostTutorial.TITLE.equals(menu(n)));
        // Nothing is open after 14 ticks, and the window comes on the 15th.
        server.tick(1);
        assertEquals(OutpostTutorial.TITLE, menu(n));
        assertTrue(n.getInventory().contains(Material.WRITTEN_BOOK));
        assertTrue(n.shown().contains("[title] §6§lOUTPOST | §eTutorial — click Next"));
        for (int i = 0; i < 9; i++) Host.click(n, 15);
        assertTrue(last(n).startsWith("§aTutorial done."));
        server.quit(n);
        n = join("Newbie");
        type(n, "/login secret1");
        // 20 ticks is past the 15 that register took, so the window would be open by now if login
        // opened it.
        server.tick(20);
        assertFalse(OutpostTutorial.TITLE.equals(menu(n)));
    }
}
