/*
 * Tests base building and raiding using PlayFixture's two players a and b and its helpers hold,
 * use, hit, at and click, which act on ground at y 65. Walls are placed from goods that carry hit
 * points, and b's hits, with or without raid tools, wear them down until the block breaks, while a
 * can patch its own walls or salvage them by sneaking. Per-player limits on base blocks and
 * prebuilt stamps are read back from the first line of /base. Explosions, reboots and the plugin's
 * data files show what survives and what is dropped.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostBasesTest extends PlayFixture {

    /** Places a wall good on the ground at x, 3 and returns its block. */
    Block wall(Player p, String good, int x) {
        hold(p, good, 1);
        use(p, x, 3);
        return at(x, 65, 3);
    }

    String saved(String file) throws Exception {
        return new String(Files.readAllBytes(new File(plugin.getDataFolder(), file).toPath()), "UTF-8");
    }

    String base(Player p) {
        // The first reply line is the quota summary; the same command also opens the shop on its
        // Bases page.
        return type(p, "/base").get(0);
    }

    @Test
    void baseOpensTheShopAndAStampedShackFacesTheWayThePlayerLooks() {
        assertTrue(base(a).contains("0/420 blocks   0/3 prebuilts"));
        assertEquals("§6Outpost Shop · Bases", title(a));
        // Slot 6 sells the shack for 780, which leaves 20 of the starting 800.
        assertTrue(joined(click(a, 6)).contains("Bought §eStarter Shack §afor §e$780.00"));
        assertEquals(20D, money(a));
        a.closeInventory();
        // A yaw of 90 faces negative x, so the shack is stamped on that side: its blocks sit at
        // negative x, and the sign's data value of 4 reflects that facing.
        a.teleport(new Location(a.getWorld(), 0.5, 65, 0.5, 90F, 0F));
        assertTrue(joined(use(a, -1, 0)).contains("Starter shack raised."));
        assertEquals(Material.AIR, at(0, 65, 0).getType());
        assertEquals(Material.WOOD, at(-5, 65, 4).getType());
        assertEquals(Material.CHEST, at(-4, 66, 2).getType());
        assertEquals(Material.WALL_SIGN, at(-1, 67, 2).getType());
        assertEquals(4, at(-1, 67, 2).getData());
        // One shack counts as 80 base blocks and one prebuilt.
        assertTrue(base(a).contains("80/420 blocks   1/3 prebuilts"));
    }

    @Test
    void raidToolsAndTheWarrantChipAWallUntilItIsBreached() {
        Block w = wall(a, "base-vault", 3);
        assertTrue(last(a).contains("Vault wall  96/96 HP"));
        String[] tools = {null, "raid-drill", "raid-ram", "raid-thermite", "raid-charge"};
        // Starting from 96, a bare hand and then each tool leave 95, 85, 79, 59 and 14, so they
        // deal 1, 10, 6, 20 and 45.
        int[] hp = {95, 85, 79, 59, 14};
        for (int i = 0; i < tools.length; i++) {
            if (tools[i] == null) b.getInventory().setItemInMainHand(null); else hold(b, tools[i], 1);
            hit(b, w);
            assertTrue(last(b).endsWith("HP  " + hp[i] + "/96  RAID"));
            if (i == 1) assertEquals(4, b.getInventory().getItemInMainHand().getDurability());
        }
        // The charge is used up by its hit, which leaves slot 0 empty.
        assertEquals(null, b.getInventory().getItem(0));
        b.getInventory().addItem(OutpostGoods.get("gear-warrant", 1));
        b.getInventory().setHeldItemSlot(1);
        hit(b, w);
        // The warrant takes the wall from 14 to 7, and the next hit breaches it.
        assertTrue(last(b).endsWith("HP  7/96  RAID"));
        hit(b, w);
        assertTrue(last(b).contains("Breached."));
        assertEquals(Material.AIR, w.getType());
        // Breaching drops an end stone item.
        assertEquals(Material.ENDER_STONE, server.getWorlds().get(0).getEntitiesByClass(Item.class).iterator().next().getItemStack().getType());
    }

    @Test
    void patchKitsRepairOwnWallsAndSneakBreakSalvages() {
        Block w = wall(a, "base-wood", 3);
        for (int i = 0; i < 3; i++) hit(b, w);
        // Three plain hits take a wood wall from 8 to 5.
        assertTrue(last(b).endsWith("HP  5/8  RAID"));
        hold(b, "base-patch", 1);
        assertTrue(joined(use(b, w)).contains("You can only patch your own walls."));
        hold(a, "base-patch", 4);
        // The block at 4, 3 was never placed as a base block, so it cannot be patched.
        assertTrue(joined(use(a, 4, 3)).contains("That is not a base block."));
        assertTrue(joined(use(a, w)).contains("Patched  8/8"));
        // One of the four patch kits is used up.
        assertEquals(3, a.getInventory().getItemInMainHand().getAmount());
        a.setSneaking(true);
        // When the owner breaks their own wall while sneaking, it is salvaged and returns one wood
        // item named as salvage.
        assertTrue(joined(hit(a, w)).contains("Salvaged."));
        assertEquals(Material.AIR, w.getType());
        assertEquals(1, count(a, OutpostGoods.named(Material.WOOD, 1, "§7Salvage")));
    }

    @Test
    void blockQuotaAndPrebuiltLimit() {
        // Two shacks use 160 of the 420 blocks, and 181 single walls bring the total to 341. That
        // leaves 79, one short of the 80 a third shack needs.
        for (int i = 0; i < 2; i++) shack(a, 10 * i);
        for (int x = 0; x < 181; x++) {
            hold(a, "base-wood", 1);
            Host.place(a, at(x, 80, 30), Material.WOOD);
            if (x % 16 == 15) server.tick(20); // the guard allows 16 places a second
        }
        shack(a, 20);
        assertTrue(last(a).contains("Not enough base-block quota (80 walls)."));
        a.setSneaking(true);
        // Salvaging one wall frees the 80th block, so the third shack fits and the total reaches
        // exactly 420.
        hit(a, at(0, 80, 30));
        shack(a, 20);
        assertTrue(last(a).contains("Starter shack raised."));
        shack(a, 30);
        assertTrue(last(a).contains("You already placed 3 prebuilts."));
        // The fourth stamp is refused by the limit of three prebuilts, and the shack good stays in
        // hand.
        assertEquals(1, a.getInventory().getItemInMainHand().getAmount());
        hold(a, "base-wood", 1);
        Host.place(a, at(0, 80, 30), Material.WOOD);
        assertTrue(last(a).contains("You already have 420 base blocks."));
        assertEquals(Material.AIR, at(0, 80, 30).getType());
        assertTrue(base(a).contains("420/420 blocks   3/3 prebuilts"));
    }

    @Test
    void explosionsChipWallsButBreakPrintersAndLockedDoors() throws Exception {
        Block w = wall(a, "base-stone", 0);
        a.getInventory().setItemInMainHand(OutpostPrinters.item(OutpostPrinters.TIERS[0]));
        use(a, 2, 3);
        a.getInventory().setItemInMainHand(new ItemStack(Material.WOOD_DOOR));
        use(a, 0, 2);
        type(a, "/lock 1234");
        World world = a.getWorld();
        // The blast reaches all three placed things. The stone wall only loses hit points, but the
        // printer and the locked door are destroyed and their saved entries removed.
        world.createExplosion(1.5, 65.5, 3.5, 2.8F, false, true);
        assertEquals(Material.SMOOTH_BRICK, w.getType());
        hit(b, w);
        // After the blast and one plain hit, the wall is left at 4 of 16.
        assertTrue(last(b).endsWith("HP  4/16  RAID"));
        assertEquals(Material.AIR, at(2, 65, 3).getType());
        assertEquals(Material.AIR, at(0, 65, 2).getType());
        assertTrue(!saved("printers.yml").contains("copper"));
        assertTrue(!saved("doors.yml").contains("1234"));
        world.createExplosion(1.5, 65.5, 3.5, 2.8F, false, true);
        assertEquals(Material.AIR, w.getType());
        // A second blast breaks the wall without dropping its block.
        for (Item i : world.getEntitiesByClass(Item.class)) assertTrue(i.getItemStack().getType() != Material.SMOOTH_BRICK);
    }

    @Test
    void farmPlotsStampWithoutTheLimitAndTheRaidKitUnpacks() {
        hold(a, "farm-wheat", 1);
        assertTrue(joined(use(a, 0, 3)).contains("Wheat plot raised."));
        assertEquals(Material.SOIL, at(0, 65, 3).getType());
        assertEquals(Material.CROPS, at(0, 66, 3).getType());
        assertEquals(Material.WATER, at(2, 65, 5).getType());
        // A farm plot is stamped as soil with crops and water, but it counts toward neither the
        // block quota nor the prebuilt limit.
        assertTrue(base(a).contains("0/420 blocks   0/3 prebuilts"));
        hold(a, "raid-charge", 1);
        use(a, 9, 9);
        assertEquals(Material.AIR, at(9, 65, 9).getType());
        // Using a charge on open ground places nothing and keeps the charge.
        assertEquals(1, a.getInventory().getItemInMainHand().getAmount());
        hold(a, "raid-kit", 1);
        Host.rightClickAir(a);
        assertTrue(last(a).contains("Raid kit unpacked."));
        assertEquals(1, count(a, OutpostGoods.get("raid-drill", 1)));
        assertEquals(2, count(a, OutpostGoods.get("raid-thermite", 1)));
        assertEquals(1, count(a, OutpostGoods.get("raid-charge", 1)));
        // Right-clicking air with a kit unpacks a drill, two thermite, a charge and 32 ladders.
        assertEquals(32, count(a, new ItemStack(Material.LADDER)));
        // The stand-in places from the main hand only, so the server's event for a kit placed
        // from the off hand is fired here.
        a.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        a.getInventory().setItemInOffHand(OutpostGoods.get("raid-kit", 1));
        server.getPluginManager().callEvent(new BlockPlaceEvent(at(9, 65, 9), OutpostGoods.get("raid-kit", 1), a));
        assertEquals(Material.IRON_SWORD, a.getInventory().getItemInMainHand().getType());
        // The kit is taken from the off hand, slot 40, and the sword in the main hand is left
        // alone.
        assertEquals(null, a.getInventory().getItem(40));
    }

    @Test
    void wallHpAndStampsSurviveARestart() throws Exception {
        Block w = wall(a, "base-wood", 3);
        hit(b, w);
        shack(a, 10);
        reboot();
        w = at(3, 65, 3);
        // The block is set back to wood after the reboot, and its stored hit points carry over:
        // one hit before and one after take it from 8 to 6.
        w.setType(Material.WOOD);
        hit(b, w);
        assertTrue(last(b).endsWith("HP  6/8  RAID"));
        // 81 blocks: the shack's 80 plus the wall.
        assertTrue(base(a).contains("81/420 blocks   1/3 prebuilts"));
    }

    /**
     * Stamps a shack at ground x, 10.
     */
    void shack(Player p, int x) {
        hold(p, "base-shack", 1);
        use(p, x, 10);
    }
}
