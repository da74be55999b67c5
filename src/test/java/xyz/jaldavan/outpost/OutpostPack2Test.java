/*
 * Exercises contracts, slots, KOTH, cash notes and EMP through typed commands and Host-driven
 * clicks, hits and block uses, asserting on chat lines and on money moved through the economy.
 * take and progress both open /contracts: take clicks a contract's slot, and progress reads the
 * progress line from the first gold ingot in the open menu. printer places a gold printer for a
 * player and waits twenty ticks so it has printed once before being used, robbed or jammed.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostPack2Test extends Fixture {

    /** Opens /contracts and clicks the contract in that slot (print 10, rob 11, kill 12, mine 13, sell 14, play 15). */
    void take(Player p, int slot) {
        type(p, "/contracts");
        Host.click(p, slot);
    }

    String progress(Player p) {
        type(p, "/contracts");
        for (ItemStack i : p.getOpenInventory().getTopInventory().getContents()) {
            // Only the first gold ingot found is read, and lore index 2 holds its progress line;
            // with no ingot in the menu, null is returned.
            if (i != null && i.getType() == Material.GOLD_INGOT) return i.getItemMeta().getLore().get(2);
        }
        return null;
    }

    /** A gold printer placed by p at (x, 65, 0), printed once. */
    Block printer(Player p, int x) {
        // The player holds a gold-tier printer item and right-clicks the top face of the ground
        // block at height 64, so the printer stands at 65.
        p.getInventory().setItemInMainHand(OutpostPrinters.item(OutpostPrinters.tier("gold")));
        Block ground = server.getWorld("world").getBlockAt(x, 64, 0);
        Host.rightClick(p, ground, BlockFace.UP);
        server.tick(20);
        return ground.getRelative(BlockFace.UP);
    }

    @Test
    void takingTheSellContractAndSellingPaysItOnce() {
        Player a = player("Alice");
        take(a, 14);
        assertTrue(last(a).contains("Contract: §eFence it"));
        ItemStack gems = new ItemStack(Material.DIAMOND, 64);
        // The stack's price is read before selling, so the contract reward can be told apart from
        // the sale value.
        double sale = plugin.economy().priceOf(gems);
        double start = money(a);
        a.getInventory().setItemInMainHand(gems);
        assertTrue(joined(type(a, "/sell hand")).contains("Contract complete. §e+$280.00"));
        // The wallet rises by the stack's price plus 280, so the reward is paid on top of the
        // sale, not in place of it.
        assertEquals(start + sale + 280, money(a), 1e-6);
        // A second full stack sold the same way pays no reward, as the contract ended with the
        // first sale.
        a.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 64));
        assertFalse(joined(type(a, "/sell hand")).contains("Contract complete"));
    }

    @Test
    void killsAndRobbingCompleteTheirContracts() {
        Player a = player("Alice");
        Player b = player("Bob");
        // Selling diamonds while holding the kill contract must leave its progress at 0 of 3, so a
        // sale does not count as a kill.
        take(a, 12);
        a.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 64));
        type(a, "/sell hand");
        assertEquals("§aProgress §f0§7/§f3", progress(a));
        for (int i = 0; i < 3; i++) {
            // Three lethal hits from the contract holder, one tick apart, fill the 0 of 3 kill
            // count and pay 900.
            b.damage(1000, a);
            server.tick(1);
        }
        assertTrue(joined(a.shown()).contains("Contract complete. §e+$900.00"));
        take(a, 11);
        // The rob contract is met by breaking another player's printer, placed three blocks along
        // x.
        Block machine = printer(b, 3);
        Host.breakBlock(a, machine);
        assertTrue(joined(a.shown()).contains("Contract complete. §e+$420.00"));
    }

    @Test
    void miningPrintingAndPlaytimeAdvanceTheirContracts() {
        Player a = player("Alice");
        type(a, "/jobs join miner");
        take(a, 13);
        Block ore = server.getWorld("world").getBlockAt(8, 65, 0);
        ore.setType(Material.COAL_ORE);
        Host.breakBlock(a, ore);
        assertEquals("§aProgress §f1§7/§f64", progress(a));
        take(a, 10);
        // One collect from the player's own printer moves print progress from 0 to 42 of 500, so
        // it advances by more than one per click.
        Host.rightClick(a, printer(a, 3), BlockFace.UP);
        assertEquals("§aProgress §f42§7/§f500", progress(a));
        take(a, 15);
        // 1200 ticks is one minute at 20 ticks a second, and it moves the playtime contract one
        // step of twenty.
        server.tick(1200);
        assertEquals("§aProgress §f1§7/§f20", progress(a));
    }

    /** The money moved by a spin is a loss of the bet or a gross win of 2, 3 or 16 times it. */
    void assertSpun(Player p, double before, double bet) {
        assertTrue(joined(p.shown()).contains("§dSLOTS"));
        // Gain is the net change in bet units: -1 for a loss, and net 1, 2 or 15 for the gross
        // wins of 2, 3 or 16 times the bet once the stake is taken out.
        double gain = (money(p) - before) / bet;
        assertTrue(Arrays.asList(-1.0, 1.0, 2.0, 15.0).contains(gain), "gain " + gain);
    }

    @Test
    void slotsSpinFromTheMenuOrATypedBetAndRefuseABetTheyCannotCover() {
        Player a = player("Alice");
        double before = money(a);
        type(a, "/slots");
        // Slot 11 of the /slots menu spins with a 25 bet, which assertSpun checks against the
        // money moved.
        Host.click(a, 11);
        assertSpun(a, before, 25);
        before = money(a);
        type(a, "/slots 100");
        assertSpun(a, before, 100);
        // Both a word and a negative number are answered with the usage line listing the 25, 100
        // and 250 bets.
        assertEquals(Arrays.asList("§e/slots [25|100|250]"), type(a, "/slots lots"));
        assertEquals(Arrays.asList("§e/slots [25|100|250]"), type(a, "/slots -5"));
        // The wallet is cut to 10, below the 25 bet, and the refused spin must leave it at exactly
        // 10.
        vault.withdrawPlayer(a, money(a) - 10);
        assertEquals(Arrays.asList("§cNeed $25.00."), type(a, "/slots 25"));
        assertEquals(10, money(a), 1e-9);
    }

    @Test
    void kothStartsForAdminsOnlyAndHoldingTheHillPays() {
        Player a = player("Alice");
        Player admin = op("Admin");
        // A player without admin rights who types start only gets the status line, and no hill
        // begins.
        assertEquals(Arrays.asList("§7No KOTH right now. Next hill soon."), type(a, "/koth start"));
        type(admin, "/koth start");
        assertTrue(joined(a.shown()).contains("§c§lKOTH §7at §f0 65 0"));
        // The admin moves 30 blocks away, so only the first player is left standing on the hill at
        // 0 65 0.
        admin.teleport(admin.getLocation().add(30, 0, 0));
        assertTrue(joined(type(a, "/koth")).contains("KOTH §7at §f0 65 0 §7— stand on it."));
        double start = money(a);
        // After 600 ticks, thirty seconds, the hill pays its holder 1500.
        server.tick(600);
        assertTrue(joined(a.shown()).contains("Alice §7held the hill"));
        assertEquals(start + 1500, money(a), 1e-9);
    }

    @Test
    void aKilledPlayerDropsACashNoteThatCashesOnRightClick() {
        Player a = player("Alice");
        Player b = player("Bob");
        // The second player kills the first, which leaves a paper note among the world's entities;
        // the loop keeps the last paper item it finds.
        a.damage(1000, b);
        Item note = null;
        for (Entity e : server.getWorld("world").getEntities()) {
            if (e instanceof Item && ((Item) e).getItemStack().getType() == Material.PAPER) note = (Item) e;
        }
        b.getInventory().setItemInMainHand(note.getItemStack());
        double start = money(b);
        // Right-clicking in the air with the note pays its 50 and uses it up, leaving an empty
        // main hand.
        Host.rightClickAir(b);
        assertEquals("§aCashed §e$50§a.", last(b));
        assertEquals(start + 50, money(b), 1e-9);
        assertEquals(Material.AIR, b.getInventory().getItemInMainHand().getType());
    }

    @Test
    void empJamsPrintersNearby() {
        Player a = player("Alice");
        Player b = player("Bob");
        Block machine = printer(a, 3);
        // The EMP is used in the air near the printer three blocks away; afterwards even the
        // owner's own use of the printer is refused as jammed.
        b.getInventory().setItemInMainHand(OutpostGoods.get("emp", 1));
        Host.rightClickAir(b);
        assertEquals("§cPrinters nearby jammed.", last(b));
        Host.rightClick(a, machine, BlockFace.UP);
        assertEquals("§cJammed. Feed Paper Ink or wait it out.", last(a));
    }
}
