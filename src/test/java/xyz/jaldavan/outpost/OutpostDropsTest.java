/*
 * Tests the timed airdrop. After enough ticks a chest of loot appears, announced by a broadcast
 * that gives its coordinates, with a named armor stand floating above it. Later the chest and
 * marker are cleared, or the marker goes once the chest is broken.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostDropsTest extends PlayFixture {

    /** The chest the newest airdrop broadcast names. */
    Block drop(Player p) {
        String news = null;
        for (String s : p.shown()) if (s.startsWith("§6§lAIRDROP §e")) news = s;
        // Takes the text between the broadcast prefix and the first " §7" and splits it on spaces
        // into x, y and z. This fails with an exception if no airdrop broadcast has been shown.
        String[] xyz = news.substring("§6§lAIRDROP §e".length(), news.indexOf(" §7")).split(" ");
        return at(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
    }

    ArmorStand marker(Block chest) {
        for (ArmorStand s : server.getWorlds().get(0).getEntitiesByClass(ArmorStand.class)) {
            // The marker has to sit exactly 0.5, 1.2 and 0.5 above the chest's corner and carry
            // the airdrop name.
            if (s.getLocation().equals(chest.getLocation().add(0.5, 1.2, 0.5)) && "§6§lAIRDROP".equals(s.getCustomName())) return s;
        }
        return null;
    }

    @Test
    void timerDropsAMarkedChestAndClearsItLater() {
        // After 1800 ticks the first drop has happened, and its chest holds at least one lockpick.
        server.tick(1800);
        Block first = drop(a);
        assertEquals(Material.CHEST, first.getType());
        assertTrue(((Chest) first.getState()).getBlockInventory().containsAtLeast(OutpostGoods.get("lockpick", 1), 1));
        ArmorStand mark = marker(first);
        // After another 12000 ticks the first chest has turned to air, its marker is dead, and a
        // newer broadcast points to a second drop.
        server.tick(12000);
        assertEquals(Material.AIR, first.getType());
        assertTrue(mark.isDead());
        Block second = drop(a);
        assertFalse(marker(second).isDead());
        Host.breakBlock(a, second);
        // Within 40 ticks of the chest being broken, its marker is gone from the world.
        server.tick(40);
        assertEquals(null, marker(second));
    }
}
