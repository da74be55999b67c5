/*
 * Tests what happens around players through the economy fixture, mostly by exact money changes.
 * pay resets one fixed block at 3 65 3 to a given type and data value and returns what breaking it
 * paid, so each job case compares an exact amount with a 1e-9 tolerance. Kills, quits and sleeps
 * are driven through the Host helpers and server ticks, and their effects are read from chat
 * lines, world time and weather, game rules and the backpack contents after a rejoin or restart.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The join greeting, job pay, deaths, combat-logging, sleep, keepInventory and the backpack. */
class OutpostPlayerEventsTest extends EconomyFixture {

    @Test
    void aNewPlayerIsGreetedAndPaidTheWelcomeCashOnce() {
        Player a = join("Alice");
        assertTrue(a.shown().contains("[title] §6§lOUTPOST | §cANARCHY  §ehold TAB"));
        assertTrue(a.shown().contains("§eRight-click the §6✦ MENU §estar. §e/shop §7  §e/base §7  §e/online"));
        assertTrue(a.shown().contains("§aWelcome cash: §e$800§a. Buy a Bronze printer."));
        server.quit(a);
        // Clearing the shown lines keeps the rejoin checks from matching anything left over from
        // the first join; the wallet stays at 800 because the welcome cash is not paid twice.
        a.shown().clear();
        join("Alice");
        assertTrue(a.shown().contains("§8[§c+§8] §fAlice"));
        assertFalse(joined(a.shown()).contains("Welcome cash"));
        assertEquals(800, money(a));
    }

    /** Breaks a block of this type and data as the player and returns what it paid. */
    double pay(Player p, Material type, int data) {
        // Every call reuses the same block, and its type and data are reset before each break.
        Block b = p.getWorld().getBlockAt(3, 65, 3);
        b.setType(type);
        // For crops the data value is the growth stage, which the farmer cases rely on.
        b.setData((byte) data);
        return paid(p, b);
    }

    @Test
    void eachJobPaysForItsWork() {
        // An operator, so that the many commands and breaks pass the guard.
        Player a = op("Alice");
        type(a, "/jobs join miner");
        assertEquals(2.2, pay(a, Material.IRON_ORE, 0), 1e-9);
        // Dirt pays nothing to a miner.
        assertEquals(0, pay(a, Material.DIRT, 0), 1e-9);
        type(a, "/jobs join lumber");
        assertEquals(0.9, pay(a, Material.LOG, 0), 1e-9);
        type(a, "/jobs join digger");
        assertEquals(0.4, pay(a, Material.SAND, 0), 1e-9);
        type(a, "/jobs join farmer");
        // Stage 3 is not yet ripe, so the farmer gets the base pay of 4.
        assertEquals(4, pay(a, Material.CROPS, 3), 1e-9);
        // Ripe doubles the pay to 8; Harvest Fever adds 0.72 on a ripe crop.
        assertEquals(8.72, pay(a, Material.CROPS, 7), 1e-9);
        type(a, "/jobs join hunter");
        // A zombie spawned two blocks away and killed by the hunter pays 2.
        double before = money(a);
        ((LivingEntity) a.getWorld().spawnEntity(a.getLocation().add(2, 0, 0), EntityType.ZOMBIE)).damage(100, a);
        assertEquals(2, money(a) - before, 1e-9);
        type(a, "/jobs join fisher");
        before = money(a);
        // One catch pays the fisher 4.
        Host.fish(a);
        assertEquals(4, money(a) - before, 1e-9);
    }

    @Test
    void jobXpRaisesTheLevelAndItsPayAndTheXpBoosterDoublesIt() {
        Player a = op("Alice");
        type(a, "/jobs join miner");
        // Slot 0 is the held slot of a fresh player, so the right-click in the air below uses the
        // booster.
        inv(a).setItem(0, OutpostGoods.create(OutpostGoods.byKey("boost-xp")));
        Host.rightClickAir(a);
        assertEquals("§aJob XP x2 for 30 minutes.", last(a));
        // 80 ores at 2 XP each with the booster: 160 XP is level 3, +12% a level above 1.
        for (int i = 0; i < 80; i++) {
            pay(a, Material.IRON_ORE, 0);
        }
        says(a, "/jobs info", "§7Current: §fminer §7Lv3");
        // Level 3 is two 12% steps above level 1, so an ore now pays 2.2 × 1.24 = 2.728.
        assertEquals(2.2 * 1.24, pay(a, Material.IRON_ORE, 0), 1e-9);
    }

    @Test
    void aKillClaimsTheBountyLootsTheDeathTaxDropsTheHeadAndPaysLootInsurance() {
        Player a = player("Alice");
        Player b = player("Bob");
        // Adding 200 raises the victim's wallet to 1,000, the base for the loot and insurance
        // figures below.
        give(b, 200);
        type(player("Carl"), "/bounty Bob 100");
        // Nothing in the game sells loot insurance yet (no "keepinv" good), so it is set here.
        plugin.store().data(b).insurance = true;
        b.damage(100, a);
        assertTrue(a.shown().contains("§cAlice §7claimed the §e$100.00 §7bounty on §fBob§7."));
        // 16% of Bob's 1,000.
        assertTrue(a.shown().contains("§cAlice §7looted §e$160.00 §7from §fBob§7."));
        // 15% of the 840 left.
        assertTrue(b.shown().contains("§aLoot insurance paid §e$126.00§a. Items still dropped. Keep inventory is off."));
        // 1,000 − 160 looted + 126 insurance = 966.
        assertEquals(966, money(b), 1e-9);
        boolean head = false;
        for (Item i : a.getWorld().getEntitiesByClass(Item.class)) {
            head |= "§eBob's head".equals(i.getItemStack().getItemMeta().getDisplayName());
        }
        assertTrue(head);
        // The claimed bounty is gone, so /hit lists none.
        says(a, "/hit", "§7No bounties. §e/bounty <player> <amount>");
    }

    @Test
    void quittingInCombatKillsThePlayerAndTheAttackerLootsThem() {
        Player a = player("Alice");
        Player b = player("Bob");
        Player c = player("Carl");
        // One point of damage puts the victim in combat; quitting then kills them, while the third
        // player, out of combat, quits alive.
        b.damage(1, a);
        server.quit(b);
        server.quit(c);
        assertTrue(b.isDead());
        assertFalse(c.isDead());
        assertTrue(a.shown().contains("§cBob §7combat-logged and died."));
        // The attacker loots 16% of the victim's 800, which is 128.
        assertTrue(a.shown().contains("§cAlice §7looted §e$128.00 §7from §fBob§7."));
    }

    @Test
    void halfThePlayersSleepingSkipTheNight() {
        Player a = player("Alice");
        Player b = player("Bob");
        player("Carl");
        World w = a.getWorld();
        // Night at 14000 plus a storm, so the skip must both move the time and clear the weather.
        w.setTime(14000);
        w.setStorm(true);
        Host.sleep(a, w.getBlockAt(1, 65, 1));
        // With one of three players asleep, 60 ticks only move time forward; the night is not
        // skipped.
        server.tick(60);
        assertTrue(w.getTime() >= 14060);
        // Two of three asleep is at least half, so within 60 ticks time wraps to below 100 and the
        // storm ends.
        Host.sleep(b, w.getBlockAt(2, 65, 1));
        server.tick(60);
        assertEquals("§eHalf the server slept. Night skipped.", last(a));
        assertTrue(w.getTime() < 100);
        assertFalse(w.hasStorm());
    }

    @Test
    void keepInventoryIsForcedOffInEveryWorld() {
        World w = server.getWorlds().get(0);
        // The rule is set to true, and within 40 ticks the plugin has set it back to false.
        w.setGameRuleValue("keepInventory", "true");
        server.tick(40);
        assertEquals("false", w.getGameRuleValue("keepInventory"));
    }

    @Test
    void theBackpackKeepsItsItemsAfterClosingRejoiningAndARestart() throws Exception {
        Player a = player("Alice");
        inv(a).setItem(0, new ItemStack(Material.GOLD_INGOT, 7));
        says(a, "/bp", "§7Backpack. Close it to save. Not claim-protected — hide it or lose it.");
        // Raw slot 54 is hotbar slot 0 below the 27-slot pack: pick the gold up, put it in slot 3.
        click(a, 54);
        click(a, 3);
        a.closeInventory();
        // The gold left the player's inventory when it moved into the pack.
        assertEquals(0, count(a, Material.GOLD_INGOT));
        server.quit(a);
        // Pack slot 3 still holds the 7 gold after a rejoin, and again after a restart that
        // reloads saved data.
        a = login("Alice");
        type(a, "/bp");
        assertEquals(new ItemStack(Material.GOLD_INGOT, 7), top(a, 3));
        restart();
        a = login("Alice");
        type(a, "/bp");
        assertEquals(new ItemStack(Material.GOLD_INGOT, 7), top(a, 3));
    }
}
