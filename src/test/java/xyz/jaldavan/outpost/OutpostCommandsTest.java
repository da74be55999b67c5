/*
 * Runs the everyday commands end to end by typing them and clicking menus, then checks exact reply
 * texts, balances, and world or inventory state. Players start with 800, and several expected
 * totals are built on that. An operator is used wherever many commands in a row would otherwise
 * trip the flood guard. Logging out and back in, and restarts, show what playtime and bounties
 * keep.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The everyday commands: /daily /playtime /wanted /trash /echest /condense, the paid services, /wild /back, /outpost /menu, /jobs, /bounty /hit. */
class OutpostCommandsTest extends EconomyFixture {

    @Test
    void dailyPaysOnceADay() {
        Player a = player("Alice");
        says(a, "/daily", "§aDaily claimed: §e$400.00§a. See you tomorrow.");
        // A second claim is refused with about a day left, shown as either 23h 59m or 24h 0m.
        assertTrue(joined(type(a, "/daily")).matches("§cDaily already claimed\\. Come back in §e(23h 59m|24h 0m)§c\\."));
        // 800 to start plus 400 from the single claim.
        assertEquals(1200, money(a));
    }

    @Test
    void playtimeCountsOnlyTheTimeOnline() throws Exception {
        Player a = player("Alice");
        says(a, "/playtime", "§7Playtime: §e0s");
        server.quit(a);
        Thread.sleep(1100);
        a = login("Alice");
        // More than a second passes while Alice is offline, yet her playtime is still 0s, so
        // offline time is not counted.
        says(a, "/playtime", "§7Playtime: §e0s");
    }

    @Test
    void wantedTrashAndEnderChest() {
        Player a = player("Alice");
        says(a,
                "/wanted", "§4Wanted §c0§7/5. Kills raise it. Death drops it.",
                "/trash", "§7Close the chest to dump those items. They are gone.");
        assertEquals("Outpost Trash", title(a));
        type(a, "/ec");
        // /ec opens the player's own ender chest inventory itself.
        assertSame(a.getEnderChest(), a.getOpenInventory().getTopInventory());
    }

    @Test
    void condenseMakesBlocksOfNineAndKeepsTheRest() {
        Player a = player("Alice");
        inv(a).setItem(0, new ItemStack(Material.IRON_INGOT, 16));
        inv(a).setItem(1, new ItemStack(Material.IRON_INGOT, 7));
        inv(a).setItem(2, new ItemStack(Material.DIAMOND, 5));
        // 23 iron ingots make 2 blocks using 18, leaving 5 in slot 1; 5 diamonds are too few to
        // make a block.
        says(a, "/condense", "§aCondensed §f2 §ablock(s).");
        assertEquals(2, count(a, Material.IRON_BLOCK));
        assertEquals(5, inv(a).getItem(1).getAmount());
        assertEquals(5, count(a, Material.DIAMOND));
        says(a, "/condense", "§cNeed 9 of an ingot or gem to make a block.");
        // With no slot to spare, the blocks that do not fit drop at the player's feet.
        for (int i = 0; i < 36; i++) if (inv(a).getItem(i) == null) inv(a).setItem(i, new ItemStack(Material.COBBLESTONE, 64));
        inv(a).setItem(1, new ItemStack(Material.GOLD_INGOT, 64));
        // 64 gold makes 7 blocks from 63 ingots, and with the inventory full they drop as one
        // stack.
        says(a, "/condense", "§aCondensed §f7 §ablock(s).");
        assertEquals(new ItemStack(Material.GOLD_BLOCK, 7), a.getWorld().getEntitiesByClass(Item.class).iterator().next().getItemStack());
    }

    @Test
    void healFeedRepairAndNightChargeForTheirService() {
        Player a = player("Alice");
        // From 1800, heal 140, feed 55, repair 160 and repair all 750 leave 695, and the night
        // skip brings it to 415, so it cost 280. The refused and refunded calls cost nothing.
        give(a, 1000);
        a.damage(10);
        a.setFoodLevel(5);
        says(a,
                "/heal", "§aHealed for §e$140.00§a.",
                "/feed", "§aFed for §e$55.00§a.");
        assertEquals(20, a.getHealth(), 0);
        assertEquals(20, a.getFoodLevel());
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        sword.setDurability((short) 50);
        inv(a).setItemInMainHand(sword);
        ItemStack boots = new ItemStack(Material.IRON_BOOTS);
        boots.setDurability((short) 9);
        inv(a).setBoots(boots);
        says(a, "/repair", "§aRepaired §f1 §aitem(s) for §e$160.00§a.");
        assertEquals(0, sword.getDurability());
        // Repair all fixes only the boots, because the sword was already repaired.
        says(a, "/repair all", "§aRepaired §f1 §aitem(s) for §e$750.00§a.");
        assertEquals(0, inv(a).getBoots().getDurability());
        says(a,
                "/repair", "§cNothing to repair. Refunded.",
                "/night", "§cIt is already day.");
        a.getWorld().setTime(14000);
        says(a, "/night", "§eAlice §7paid to skip the night.");
        // At time 14000 it is night, and skipping it sets the time to 0.
        assertEquals(0, a.getWorld().getTime());
        says(a, "/repair all", "§cNeed §e$750.00§c. Balance: §e$415.00");
        assertEquals(415, money(a), 1e-9);
    }

    @Test
    void healRepairNightWildAndBackAreRefusedInCombatButFeedIsNot() {
        Player a = player("Alice");
        // One hit from Bob puts Alice in combat.
        a.damage(1, player("Bob"));
        a.getWorld().setTime(14000);
        for (String cmd : new String[] {"/heal", "/repair", "/night", "/back"}) {
            assertEquals("§cYou are in combat.", joined(type(a, cmd)), cmd);
        }
        says(a,
                "/wild", "§cYou are in combat. Wait a few seconds.",
                "/feed", "§aFed for §e$55.00§a.");
        // Only the 55 feed charge came out of 800.
        assertEquals(745, money(a));
    }

    @Test
    void wildSendsYouFarOutBackSwapsAndWildWaitsOutItsCooldown() {
        Player a = player("Alice");
        says(a, "/back", "§cNo /back point. Use §e/wild §cfirst.");
        Location spawn = a.getLocation();
        String rtp = joined(type(a, "/wild"));
        Location wild = a.getLocation();
        assertEquals("§aRTP: §f" + wild.getBlockX() + " 65 " + wild.getBlockZ() + " §7— §e/back §7returns you.", rtp);
        // The random teleport lands at least 800 blocks away on both axes.
        assertTrue(Math.abs(wild.getX() - spawn.getX()) >= 800 && Math.abs(wild.getZ() - spawn.getZ()) >= 800);
        says(a, "/back", "§aReturned. §e/back §7again swaps.");
        assertEquals(spawn, a.getLocation());
        // /back swaps places, so using it a second time goes back out to the wild spot.
        type(a, "/back");
        assertEquals(wild, a.getLocation());
        says(a, "/wild", "§c/wild is on cooldown.");
        assertEquals(wild, a.getLocation());
    }

    @Test
    void outpostAndMenuOpenTheMainMenuAndOutpostHelpListsTheCommands() {
        Player a = player("Alice");
        type(a, "/outpost");
        assertEquals(OutpostMenus.MENU, title(a));
        a.closeInventory();
        type(a, "/menu");
        assertEquals(OutpostMenus.MENU, title(a));
        List<String> help = type(a, "/outpost help");
        assertEquals("§6§lOUTPOST §cANARCHY §7— no claims. Raid, sell, print, run.", help.get(0));
        assertTrue(help.contains("§e/daily §7$400  §e/heal §7$140  §e/feed §7$55  §e/repair §7$160  §e/bp §7  §e/ec"));
        // The last line of the help shows the starting wallet of 800.
        assertEquals("§aWallet: §e$800.00", last(a));
    }

    @Test
    void eachMainMenuButtonReachesItsJob() {
        // An operator, so that fifteen commands in a row pass the guard's flood check.
        Player a = op("Alice");
        // Each entry is a two-digit slot, a space, and then the start of the expected menu title,
        // or of the last chat line when no menu is open.
        String[] buttons = {
            "10 §6✦ Outpost Shop", "11 §6✦ Money Printers", "12 §a✦ Outpost Jobs", "13 §d✦ Outpost Bank",
            "14 §aDaily claimed: §e$400.00§a. See you tomorrow.", "15 §5✦ Gangs",
            "16 §aStarter kit. Hide, /sethome, then /shop.", "19 §cNo home. §e/sethome §7first.", "20 §aRTP: §f",
            "21 §aSpawn. §e/back §7to return.", "22 §aHealed for §e$140.00§a.", "23 §b✦ Outpost Tutorial",
            "24 §c✦ Bounty Board", "25 §e✦ Outpost Skins", "35 §4✦ Admin Panel"};
        for (String b : buttons) {
            type(a, "/menu");
            click(a, Integer.parseInt(b.substring(0, 2)));
            // container.crafting is the title seen when no custom menu is open, so the result is
            // read from chat instead.
            String got = title(a).equals("container.crafting") ? last(a) : title(a);
            assertTrue(got.startsWith(b.substring(3)), b + " gave " + got);
            a.closeInventory();
        }
    }

    @Test
    void jobsOpensItsMenuShowsInfoAndJoinsOrLeavesByCommandOrClick() {
        Player a = op("Alice");
        type(a, "/jobs");
        assertEquals(OutpostMenus.JOBS, title(a));
        assertEquals("§cJobs: miner lumber hunter farmer fisher digger printer hitman raider trader.",
                joined(type(a, "/jobs join bogus")));
        says(a,
                "/jobs join Miner", "§aJoined §eminer§a. Break, hunt, farm, or fish and get paid.",
                "/jobs info", "§7Current: §fminer §7Lv1",
                "/jobs leave", "§7You left your job.",
                "/jobs foo", "§e/jobs join <name> §7or §e/jobs leave");
        type(a, "/jobs");
        // Slot 15 of the jobs menu joins digger, and slot 32 leaves the job.
        assertEquals("§aJoined §edigger§a. Payday every 8 minutes. Levels from work.", joined(click(a, 15)));
        says(a, "/jobs info", "§7Current: §fdigger §7Lv1");
        assertEquals("§7Left your job.", joined(click(a, 32)));
        says(a, "/jobs info", "§7Current: §fnone §7Lv1");
    }

    @Test
    void bountyTakesTheMoneyAddsUpAndIsListedAfterARestart() throws Exception {
        Player a = op("Alice");
        player("Bob");
        says(a,
                "/hit", "§7No bounties. §e/bounty <player> <amount>",
                "/bounty Bob 5", "§cMinimum bounty is 10.",
                "/bounty Carl 50", "§cThat player is not online.",
                "/bounty Bob lots", "§cAmount must be a number.",
                "/bounty Bob 900", "§cYou cannot afford that.",
                "/bounty Bob 50", "§cBounty: §e$50.00 §con §fBob §7(total §e$50.00§7).",
                "/hit Bob 30", "§cBounty: §e$30.00 §con §fBob §7(total §e$80.00§7).");
        // Bounties of 50 and 30 out of 800 leave 720; the rejected attempts cost nothing.
        assertEquals(720, money(a));
        type(a, "/bounty");
        assertEquals(OutpostMenus.BOUNTIES, title(a));
        assertEquals("§cBob", top(a, 10).getItemMeta().getDisplayName());
        restart();
        login("Bob");
        // After the restart both players log in again, and /hit lists Bob's bounty as the combined
        // 80.
        assertEquals("§bBounties\n§eBob §7— §a$80.00", joined(type(login("Alice"), "/hit")));
    }
}
