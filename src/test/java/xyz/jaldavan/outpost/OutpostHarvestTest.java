/*
 * Tests vein mining and tree felling: breaking one block of a row of ore or logs breaks the
 * connected rest, and the miner or lumberjack job pays for each extra block. row lays n blocks
 * along x at z 3 and returns the first; left counts how many of them remain. paid, from Fixture,
 * gives the money earned by breaking one block.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostHarvestTest extends Fixture {

    /** A row of n blocks of a type along x at height y, z 3. */
    Block row(Material type, int n, int y) {
        for (int x = 0; x < n; x++) server.getWorld("world").getBlockAt(x, y, 3).setType(type);
        return server.getWorld("world").getBlockAt(0, y, 3);
    }

    int left(Material type, int n, int y) {
        int c = 0;
        for (int x = 0; x < n; x++) if (server.getWorld("world").getBlockAt(x, y, 3).getType() == type) c++;
        return c;
    }

    @Test
    void veinMiningBreaksTheVeinAndPaysMinersPerExtraOre() {
        Player a = player("Alice");
        type(a, "/jobs join miner");
        a.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
        row(Material.COAL_ORE, 5, 60);
        a.setSneaking(true);
        // Sneaking breaks just the clicked ore, leaving 4 of 5.
        double one = paid(a, server.getWorld("world").getBlockAt(4, 60, 3));
        assertEquals(4, left(Material.COAL_ORE, 5, 60));
        a.setSneaking(false);
        // Without sneaking the other 4 go: the clicked ore pays as before, plus 1.25 for each of
        // the 3 extra.
        assertEquals(one + 3 * 1.25, paid(a, server.getWorld("world").getBlockAt(0, 60, 3)), 1e-9);
        assertEquals(0, left(Material.COAL_ORE, 5, 60));
        assertEquals("§7Felled §e3 §7more vein block(s). Sneak to break one.", last(a));
    }

    @Test
    void fellingTakesTheTreeWithAnAxeAndPaysLumberjacks() {
        Player a = player("Alice");
        type(a, "/jobs join lumber");
        Block log = row(Material.LOG, 6, 70);
        a.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
        // A pickaxe on a log breaks only that one log.
        Host.breakBlock(a, log);
        assertEquals(5, left(Material.LOG, 6, 70));
        a.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE));
        double one = paid(a, server.getWorld("world").getBlockAt(5, 70, 3));
        assertEquals(0, left(Material.LOG, 6, 70));
        // The clicked log pays 0.9 scaled by jobMult, and the 4 extra logs pay 0.40 each.
        assertEquals(0.9 * plugin.store().jobMult(a) + 4 * 0.40, one, 1e-9);
    }

    @Test
    void aVeinStopsAtSixtyFourExtraOres() {
        Player a = player("Alice");
        a.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE));
        // With no job and no sneaking, the clicked ore and 64 extra break, leaving 5 of 70.
        Host.breakBlock(a, row(Material.IRON_ORE, 70, 60));
        assertEquals(5, left(Material.IRON_ORE, 70, 60));
    }
}
