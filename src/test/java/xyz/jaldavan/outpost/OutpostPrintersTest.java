/*
 * Tests printers from purchase to removal: the buy menu, placing, timed printing, collecting, the
 * cap and slot chips, heat, the manage menu, robbing, breaking, upgrade chips, EMP and restarts.
 * bronze places a Bronze printer by using its item at x, 3, so each printer block sits at x, 65,
 * 3. print forces every printer to print once, and holo reads the hologram name or returns null
 * when there is none. Most checks compare wallet amounts against the starting 800 and the 18 a
 * Bronze print makes.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostPrintersTest extends PlayFixture {

    /** Places a Bronze printer on the ground: its block is x, 65, 3. */
    void bronze(Player p, int x) {
        p.getInventory().setItemInMainHand(OutpostPrinters.item(OutpostPrinters.TIERS[0]));
        use(p, x, 3);
    }

    /** Lets each printer's interval pass, then runs one printer timer. */
    void print() {
        // Setting lastPrint to 1 puts each printer's last print far in the past, so the next timer
        // run prints at once.
        for (OutpostPrinters.Printer m : plugin.printers().all()) m.lastPrint = 1L;
        server.tick(20);
    }

    String holo() {
        // Holograms are armor stands tagged outpost-holo; the first one found is used, which suits
        // tests with a single printer.
        for (ArmorStand s : server.getWorlds().get(0).getEntitiesByClass(ArmorStand.class)) if (s.getScoreboardTags().contains("outpost-holo")) return s.getCustomName();
        return null;
    }

    @Test
    void buyPlacePrintAndCollect() {
        type(a, "/printers");
        assertEquals(OutpostPrinters.FARM, title(a));
        // Slot 11 is a tier priced at 1,600, which this wallet cannot pay, while buying Bronze in
        // slot 10 takes the whole 800 and leaves 0.
        assertTrue(joined(click(a, 11)).contains("Need $1,600.00."));
        assertTrue(joined(click(a, 10)).contains("Bought §eBronze Printer"));
        assertEquals(0D, money(a));
        a.closeInventory();
        // Using the item on the ground at x 2 places a furnace one block up, at 65.
        assertTrue(joined(use(a, 2, 3)).contains("Bronze Printer §7online"));
        assertEquals(Material.FURNACE, at(2, 65, 3).getType());
        // One timer run prints 18, which the hologram shows.
        server.tick(20);
        assertTrue(holo().contains("$18.00"));
        assertTrue(joined(use(a, at(2, 65, 3))).contains("Collected §e$18.00"));
        assertEquals(18D, money(a));
        // A second collect right after the first finds nothing.
        assertTrue(joined(use(a, at(2, 65, 3))).contains("Empty."));
    }

    @Test
    void capIsFourPlusSlotChipsAtMostSix() {
        // Four printers reach the base cap of 4; the fifth is refused and no block appears.
        for (int x = 0; x < 4; x++) bronze(a, x);
        bronze(a, 4);
        assertTrue(last(a).contains("Max 4 printers"));
        assertEquals(Material.AIR, at(4, 65, 3).getType());
        // Each slot chip raises the cap by one, to 5 and then 6, and each new cap lets one more
        // printer be placed.
        for (int chip = 5; chip <= 6; chip++) {
            hold(a, "slotchip", 1);
            Host.rightClickAir(a);
            assertTrue(last(a).contains("cap is now §e" + chip));
            bronze(a, chip - 1);
            assertEquals(Material.FURNACE, at(chip - 1, 65, 3).getType());
        }
        // A third chip is refused at the limit, and a seventh printer is refused at 6.
        hold(a, "slotchip", 1);
        Host.rightClickAir(a);
        assertTrue(last(a).contains("Max extra slots"));
        bronze(a, 6);
        assertTrue(last(a).contains("Max 6 printers"));
    }

    @Test
    void fullPrinterHeatsUpAndOverheats() {
        bronze(a, 2);
        // Ten prints of 18 store 10 × 18 = 180.
        for (int i = 0; i < 10; i++) print();
        assertTrue(holo().contains("$180.00"));
        // One more print adds heat rather than cash, as the 8% shown in the manage menu confirms.
        print();
        // Sneaking while using the printer opens the manage menu instead of collecting; slot 13's
        // first lore line shows the heat.
        a.setSneaking(true);
        use(a, at(2, 65, 3));
        assertEquals(OutpostPrinters.MANAGE, title(a));
        assertTrue(a.getOpenInventory().getTopInventory().getItem(13).getItemMeta().getLore().get(0).contains("heat §c8%"));
        a.closeInventory();
        // Eight more prints show HOT on the hologram, and four after that overheat it, which
        // removes the block, the hologram and the printer's record.
        for (int i = 0; i < 8; i++) print();
        assertTrue(holo().endsWith("§cHOT"));
        for (int i = 0; i < 4; i++) print();
        assertTrue(last(a).contains("OVERHEAT §7Alice's Bronze Printer"));
        assertEquals(Material.AIR, at(2, 65, 3).getType());
        assertEquals(null, holo());
        assertTrue(plugin.printers().all().isEmpty());
    }

    @Test
    void sneakManageMenuCollectsAndPicksUp() {
        bronze(a, 2);
        // After one print, manage slot 11 collects 18, taking the wallet from 800 to 818.
        server.tick(20);
        a.setSneaking(true);
        use(a, at(2, 65, 3));
        assertTrue(joined(click(a, 11)).contains("Collected §e$18.00"));
        assertEquals(818D, money(a));
        assertEquals(OutpostPrinters.MANAGE, title(a));
        // Slot 15 packs the printer up: the block goes and one Bronze printer item returns to the
        // inventory.
        assertTrue(joined(click(a, 15)).contains("Printer packed up."));
        assertEquals(Material.AIR, at(2, 65, 3).getType());
        assertEquals(1, count(a, OutpostPrinters.item(OutpostPrinters.TIERS[0])));
    }

    @Test
    void aPrinterTakenWhileItsMenuIsOpenIsNotPickedUpAgain() {
        // The manage menu is open when another player sneak-breaks the printer, so the later slot
        // 15 click must not hand out a second item.
        bronze(a, 2);
        a.setSneaking(true);
        use(a, at(2, 65, 3));
        b.setSneaking(true);
        hit(b, at(2, 65, 3));
        click(a, 15);
        assertEquals(0, count(a, OutpostPrinters.item(OutpostPrinters.TIERS[0])));
    }

    @Test
    void withoutAnEconomyCollectingLeavesTheCashOnThePrinter() throws Exception {
        // After a reboot without the economy, the furnace is put back so the use reaches the
        // printer, and collecting is refused.
        bronze(a, 2);
        server.tick(20);
        rebootWithoutVault();
        at(2, 65, 3).setType(Material.FURNACE);
        assertTrue(joined(use(a, at(2, 65, 3))).contains("Economy is not ready."));
        // The remote is refused in the same way.
        hold(a, "remote", 1);
        Host.rightClickAir(a);
        assertTrue(last(a).contains("Economy is not ready."));
        // Once the economy is back, the same 18 is still on the printer and can be collected.
        reboot();
        at(2, 65, 3).setType(Material.FURNACE);
        assertTrue(joined(use(a, at(2, 65, 3))).contains("Collected §e$18.00"));
    }

    @Test
    void strangerRobsAfterTheChannelUnlessTheyLeave() {
        bronze(a, 2);
        server.tick(20);
        // A stranger's use starts a 3-second rob channel.
        assertTrue(joined(use(b, at(2, 65, 3))).contains("stay on the printer for §e3s"));
        // Walking away before the 60 ticks (3 seconds) are up cancels the rob.
        Host.move(b, at(10, 65, 10).getLocation());
        server.tick(60);
        assertTrue(last(b).contains("Rob cancelled"));
        // Staying next to the printer through the channel takes the 18, so the robber goes from
        // 800 to 818.
        Host.move(b, at(1, 65, 2).getLocation());
        use(b, at(2, 65, 3));
        server.tick(60);
        assertTrue(last(a).contains("Bob §7robbed §fAlice§7's printer for §e$18.00"));
        assertEquals(818D, money(b));
    }

    @Test
    void breakingPaysTheBreakerAndSneakingTakesThePrinter() {
        for (int x = 0; x < 3; x++) bronze(a, x);
        server.tick(20);
        // A sneaking stranger who breaks the first printer gets both its 18 and the printer item.
        b.setSneaking(true);
        hit(b, at(0, 65, 3));
        assertTrue(last(a).contains("Bob §7yoinked §fAlice§7's Bronze Printer"));
        assertEquals(818D, money(b));
        assertEquals(1, count(b, OutpostPrinters.item(OutpostPrinters.TIERS[0])));
        // A plain break smashes the second printer: its 18 is paid (818 to 836) but no second item
        // is given.
        b.setSneaking(false);
        hit(b, at(1, 65, 3));
        assertTrue(last(a).contains("Bob §7smashed §fAlice§7's printer."));
        assertEquals(836D, money(b));
        assertEquals(1, count(b, OutpostPrinters.item(OutpostPrinters.TIERS[0])));
        // The owner's sneak-break picks up their own printer along with its 18, taking the wallet
        // from 800 to 818.
        a.setSneaking(true);
        assertTrue(joined(hit(a, at(2, 65, 3))).contains("Picked up your printer."));
        assertEquals(818D, money(a));
        assertEquals(1, count(a, OutpostPrinters.item(OutpostPrinters.TIERS[0])));
        for (int x = 0; x < 3; x++) assertEquals(Material.AIR, at(x, 65, 3).getType());
        assertTrue(plugin.printers().all().isEmpty());
    }

    @Test
    void chipsCapTankAndHoodInstallOncePerPrinterByTheOwner() {
        bronze(a, 2);
        // A stranger holding a chip is refused.
        hold(b, "speedchip", 1);
        assertTrue(joined(use(b, at(2, 65, 3))).contains("Only the owner"));
        for (String chip : new String[] {"speedchip", "captank"}) {
            // Holding two of each chip shows that an install uses one and a repeat install uses
            // none.
            hold(a, chip, 2);
            assertTrue(joined(use(a, at(2, 65, 3))).contains("Upgrade installed: §e" + chip));
            assertTrue(joined(use(a, at(2, 65, 3))).contains("already installed"));
            assertEquals(1, a.getInventory().getItemInMainHand().getAmount());
        }
        // Eleven prints of 18 reach 198, above the 180 a printer without a cap tank held.
        for (int i = 0; i < 11; i++) print();
        assertTrue(holo().contains("$198.00"));
        // The stealth chip removes the hologram, so holo returns null.
        hold(a, "stealthchip", 1);
        assertTrue(joined(use(a, at(2, 65, 3))).contains("The nametag is gone."));
        assertEquals(null, holo());
    }

    @Test
    void vacuumPaysAtNinetyFivePercentAndAlarmWarnsTheOwner() {
        bronze(a, 2);
        // The vacuum collects with no use by the owner, taking the wallet from 800 to 944.
        for (String chip : new String[] {"vacuum", "alarm"}) {
            hold(a, chip, 1);
            use(a, at(2, 65, 3));
        }
        for (int i = 0; i < 10; i++) print();
        assertTrue(joined(a.shown()).contains("Vacuum collected §e$144.00"));
        assertEquals(944D, money(a));
        // A stranger's use then sends the owner both the raid title and the alarm message.
        use(b, at(2, 65, 3));
        assertTrue(joined(a.shown()).contains("[title] §cPRINTER RAID | §fBob"));
        assertTrue(last(a).contains("ALARM §7Bob is on your printer."));
    }

    @Test
    void empJamsNearbyPrintersUntilPaperInk() {
        bronze(a, 2);
        server.tick(20);
        hold(b, "emp", 1);
        // The EMP used on the printer puts the JAM mark at the end of its hologram.
        assertTrue(joined(use(b, at(2, 65, 3))).contains("EMP"));
        assertTrue(holo().endsWith("§bJAM"));
        assertTrue(joined(use(a, at(2, 65, 3))).contains("Jammed."));
        // While the printer is jammed, the remote finds nothing to collect.
        hold(a, "remote", 1);
        Host.rightClickAir(a);
        assertTrue(last(a).contains("Nothing to collect."));
        // Paper ink clears the jam and is used up, leaving slot 0 empty.
        hold(a, "paperink", 1);
        assertTrue(joined(use(a, at(2, 65, 3))).contains("Cooled and unjammed."));
        assertEquals(null, a.getInventory().getItem(0));
        // After the jam is cleared, the stored 18 can be collected again.
        hold(a, "remote", 1);
        Host.rightClickAir(a);
        assertTrue(last(a).contains("Remote collected §e$18.00"));
    }

    @Test
    void printersSurviveARestart() throws Exception {
        bronze(a, 2);
        hold(a, "alarm", 1);
        use(a, at(2, 65, 3));
        server.tick(20);
        // After the reboot the alarm chip still works, and one more print adds 18 to the saved 18,
        // giving 36.
        reboot();
        at(2, 65, 3).setType(Material.FURNACE);
        use(b, at(2, 65, 3));
        assertTrue(last(a).contains("ALARM §7Bob is on your printer."));
        print();
        assertTrue(joined(use(a, at(2, 65, 3))).contains("Collected §e$36.00"));
    }
}
