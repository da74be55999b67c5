/*
 * Tests the farming and gadget features. It covers crop breaking and replanting, harvest streak
 * pay, the daily top farmer, the broker and ledger menus, the moonshine still, scarecrows, hunter
 * flares, storm drums and death graves. The helpers build crops at y 65 with a chosen age, where 7
 * counts as ripe. They hand out goods by name and add up items on the ground or in an inventory.
 * restartEditing changes features.yml while the server is down, so time-based state can be set
 * before boot reads it.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostFeaturesTest extends Fixture {

    World world() { return server.getWorld("world"); }

    Block crop(int x, int z, int age) {
        Block b = world().getBlockAt(x, 65, z);
        b.setType(Material.CROPS);
        // The age goes into the block's data. The tests treat 7 as ripe and anything lower as
        // unripe.
        b.setData((byte) age);
        return b;
    }

    static void hold(Player p, String good) { p.getInventory().setItemInMainHand(OutpostGoods.get(good, 1)); }

    int onGround(Material m) {
        int n = 0;
        // Adds up stack amounts across all dropped item entities of that type in the world.
        for (Entity e : world().getEntities()) if (e instanceof Item && ((Item) e).getItemStack().getType() == m) n += ((Item) e).getItemStack().getAmount();
        return n;
    }

    static int count(Player p, Material m) {
        int n = 0;
        for (ItemStack i : p.getInventory().getContents()) if (i != null && i.getType() == m) n += i.getAmount();
        return n;
    }

    Player login(String name) {
        Player p = join(name);
        // Logs in with the password the fixture's players use.
        p.chat("/login secret1");
        return p;
    }

    /** Stops the server, edits features.yml as the next start will read it, and starts again. */
    void restartEditing(Consumer<YamlConfiguration> edit) throws Exception {
        // The file is edited only after shutdown, so the values the plugin saves on stopping
        // cannot overwrite the edit.
        server.shutdown();
        File f = new File(dir, "plugins/Outpost/features.yml");
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        edit.accept(y);
        y.save(f);
        boot();
    }

    @Test
    void cropBreaksReplantWithTheSowerAndDropExtra() throws Exception {
        Player admin = op("Admin");
        File cfg = new File(dir, "plugins/Outpost/config.yml");
        YamlConfiguration y = YamlConfiguration.loadConfiguration(cfg);
        // A chance of 1.0 makes the extra drop happen on every break. The reload applies it.
        y.set("farming.extra-drop-chance", 1.0);
        y.save(cfg);
        type(admin, "/outpost reload");
        Player a = player("Alice");
        hold(a, "sower");
        // Right-clicking the air with the hoe shows its name, which the test checks.
        Host.rightClickAir(a);
        assertTrue(last(a).contains("Sower Hoe"));
        Block b = crop(2, 0, 7);
        Host.breakBlock(a, b);
        server.tick(2);
        assertEquals(Material.CROPS, b.getType());
        // With the sower in hand, a ripe crop is replanted at age 0 within 2 ticks instead of
        // becoming air.
        assertEquals(0, b.getData());
        // 1 from the break, 2 from the hoe, the raised 2 again as the extra drop
        assertEquals(5, onGround(Material.WHEAT));
        a.getInventory().setItemInMainHand(null);
        Block plain = crop(4, 0, 7);
        Host.breakBlock(a, plain);
        server.tick(2);
        assertEquals(Material.AIR, plain.getType());
        // A bare-hand break leaves air and adds 2 wheat, taking the ground total from 5 to 7.
        assertEquals(7, onGround(Material.WHEAT));
    }

    @Test
    void harvestFeverPaysARisingStreakAndHarvestKingCountsRipeCrops() {
        Player a = player("Alice");
        double start = money(a);
        Host.breakBlock(a, crop(2, 0, 3));
        // Breaking an unripe crop, age 3, pays nothing and starts no streak.
        assertEquals(start, money(a), 1e-9);
        for (int i = 0; i < 5; i++) Host.breakBlock(a, crop(2, i, 7));
        // 4 * 0.18 * (1+2+3+4+5)
        assertEquals(start + 10.8, money(a), 1e-9);
        assertTrue(joined(a.shown()).contains("Harvest Fever §ex5"));
        type(a, "/harvest");
        // Slot 13 of the /harvest menu shows the ripe count of 5 at the end of its first lore
        // line.
        assertTrue(a.getOpenInventory().getTopInventory().getItem(13).getItemMeta().getLore().get(0).endsWith("5"));
    }

    @Test
    void harvestKingPaysTheTopFarmerWhenTheDayTurns() throws Exception {
        Player a = player("Alice");
        for (int i = 0; i < 8; i++) Host.breakBlock(a, crop(2, i, 7));
        // Setting the stored day to yesterday's epoch day makes the next boot see the day turn
        // over. It then pays out for the 8 ripe crops broken before the restart.
        restartEditing(y -> y.set("harvest-day", System.currentTimeMillis() / 86400000L - 1));
        a = login("Alice");
        double start = money(a);
        server.tick(40);
        assertTrue(joined(a.shown()).contains("HARVEST KING §eAlice §7farmed §e8"));
        assertEquals(start + 2500, money(a), 1e-9);
        // The top farmer gets 2500 and one diamond hoe.
        assertEquals(1, count(a, Material.DIAMOND_HOE));
    }

    @Test
    void brokerBuysAllOfItsCropAtTwoAndAHalfTimes() {
        Player a = player("Alice");
        type(a, "/broker");
        // Slot 13 of the menu shows which crop the broker wants.
        Material crop = a.getOpenInventory().getTopInventory().getItem(13).getType();
        Host.click(a, 13);
        assertTrue(last(a).contains("You are not holding any"));
        a.getInventory().setItem(3, new ItemStack(crop, 6));
        a.getInventory().setItem(20, new ItemStack(crop, 4));
        double start = money(a);
        Host.click(a, 13);
        // Buys every matching item in any slot, here 6 + 4 = 10, at 2.5 times the economy's sell
        // price.
        assertEquals(start + plugin.economy().priceOf(crop) * 2.5 * 10, money(a), 1e-6);
        assertEquals(0, count(a, crop));
        assertTrue(joined(a.shown()).contains("Broker bought §f10"));
    }

    @Test
    void ledgerCashesAStreakOfThreeOrMore() {
        Player a = player("Alice");
        Player b = player("Bob");
        type(a, "/ledger");
        Host.click(a, 13);
        assertTrue(joined(a.shown()).contains("Need a 3+ kill streak"));
        for (int i = 0; i < 3; i++) {
            // Three kills by Alice, a tick apart, build a streak of 3.
            b.damage(1000, a);
            server.tick(1);
        }
        double start = money(a);
        type(a, "/ledger");
        Host.click(a, 13);
        assertEquals(start + 750, money(a), 1e-9);
        assertTrue(count(a, Material.WHEAT) >= 28);
        // Cashing pays 750 and at least 28 wheat, then resets the streak to 0.
        assertEquals(0, plugin.store().data(a).streak);
    }

    @Test
    void moonshineStillTakesMashCooksAndBottlesAcrossARestart() throws Exception {
        Player a = player("Alice");
        hold(a, "still");
        Block ground = world().getBlockAt(3, 64, 0);
        // Planting on the top face of the block at y 64 puts the brewing stand at y 65.
        Host.rightClick(a, ground, BlockFace.UP);
        Block still = world().getBlockAt(3, 65, 0);
        assertEquals(Material.BREWING_STAND, still.getType());
        assertTrue(last(a).contains("Still planted"));
        a.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT, 2));
        Host.rightClick(a, still, BlockFace.UP);
        assertTrue(last(a).contains("Mash §e1/8"));
        a.getInventory().setItemInMainHand(new ItemStack(Material.MELON, 4));
        // Four more right-clicks with melon fill the mash, and the still starts cooking. Using it
        // while it cooks only reports that it is cooking.
        for (int i = 0; i < 4; i++) Host.rightClick(a, still, BlockFace.UP);
        assertTrue(joined(a.shown()).contains("Still is cooking"));
        Host.rightClick(a, still, BlockFace.UP);
        assertTrue(last(a).contains("Still cooking."));
        // A ready time of 1 ms after the epoch is already past, so the still is done when the
        // server comes back up. The stand block is placed again before use.
        restartEditing(y -> y.set("stills.0.ready", 1L));
        world().getBlockAt(3, 65, 0).setType(Material.BREWING_STAND);
        a = login("Alice");
        Host.rightClick(a, world().getBlockAt(3, 65, 0), BlockFace.UP);
        assertTrue(last(a).contains("Bottled moonshine"));
        assertEquals(1, count(a, Material.POTION));
    }

    @Test
    void scarecrowPaysItsOwnerForRipeCropsAndSurvivesARestart() throws Exception {
        Player a = player("Alice");
        hold(a, "scarecrow");
        Host.rightClick(a, world().getBlockAt(5, 64, 5), BlockFace.UP);
        assertTrue(last(a).contains("Scarecrow planted"));
        // Planting the scarecrow uses up the armor-stand item.
        assertEquals(0, count(a, Material.ARMOR_STAND));
        hold(a, "scarecrow");
        // Clicking the top of y 63 would plant at y 64, which is not air, so it is refused.
        Host.rightClick(a, world().getBlockAt(5, 63, 5), BlockFace.UP);
        assertTrue(last(a).contains("Need air above"));
        // A restart with no edits checks that the scarecrow is saved and loaded.
        restartEditing(y -> { });
        a = login("Alice");
        for (int i = 0; i < 10; i++) crop(i, 8, 7);
        crop(20, 20, 7);
        double start = money(a);
        server.tick(200);
        // 1.5 + 0.12 per ripe crop in range: (20,20) is out of it
        assertEquals(start + 1.5 + 0.12 * 10, money(a), 1e-9);
    }

    @Test
    void hunterFlareGlowsTheNearestPlayer() {
        Player a = player("Alice");
        hold(a, "huntflare");
        Host.rightClickAir(a);
        assertEquals("§cNo hunters in 80 blocks.", last(a));
        Player b = player("Bob");
        b.teleport(a.getLocation().add(10, 0, 0));
        hold(a, "huntflare");
        Host.rightClickAir(a);
        // Bob stands 10 blocks east, inside the 80-block search. He is given glowing, and the
        // flare is used up.
        assertTrue(last(a).contains("Hunter flare locked §fBob §c(10m)"));
        assertTrue(b.hasPotionEffect(PotionEffectType.GLOWING));
        assertEquals(0, count(a, Material.EYE_OF_ENDER));
    }

    @Test
    void stormDrumBringsRainThenCoolsDown() {
        Player a = player("Alice");
        hold(a, "stormdrum");
        Host.rightClick(a, world().getBlockAt(1, 64, 0), BlockFace.UP);
        assertTrue(world().hasStorm());
        // The drum starts a storm and places no block on the clicked face.
        assertEquals(Material.AIR, world().getBlockAt(1, 65, 0).getType());
        assertTrue(last(a).contains("beat a storm drum"));
        hold(a, "stormdrum");
        Host.rightClickAir(a);
        // A second drum straight away is refused by a 300-second cooldown.
        assertEquals("§cStorm drum cooling 300s.", last(a));
    }

    @Test
    void graveHoldsTheDropsThenExpires() throws Exception {
        Player a = player("Alice");
        a.getInventory().setItem(2, new ItemStack(Material.DIAMOND, 5));
        a.setHealth(0);
        Block grave = world().getBlockAt(0, 65, 0);
        // Dying at the origin puts a chest at (0, 65, 0) holding the drops, so no diamonds are
        // left on the ground.
        assertEquals(Material.CHEST, grave.getType());
        assertTrue(joined(a.shown()).contains("raidable grave"));
        assertEquals(0, onGround(Material.DIAMOND));
        // Uses reflection to set every grave's until to 0, so each has expired by the next check.
        Field f = OutpostFeatures.class.getDeclaredField("graves");
        f.setAccessible(true);
        for (Object g : (List<?>) f.get(plugin.features())) {
            Field until = g.getClass().getDeclaredField("until");
            until.setAccessible(true);
            until.setLong(g, 0L);
        }
        server.tick(40);
        assertEquals(Material.AIR, grave.getType());
        // Once expired, the chest is removed and its 5 diamonds drop to the ground. The player is
        // shown no message containing "Server closed".
        assertEquals(5, onGround(Material.DIAMOND));
        assertFalse(joined(a.shown()).contains("Server closed"));
    }
}
