/*
 * Exercises the guard checks: server info commands, chat and command throttling, and movement
 * checks that set players back. It also covers hit and block-rate limits, creative and book
 * exploits, and portal and spawn caps. Flagged checks raise a per-player VL that ops see in chat
 * and in /guard. Events with no Host action are fired straight through the plugin manager by
 * cancelled, which then reads whether a listener cancelled them.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostGuardTest extends Fixture {

    World world() { return server.getWorld("world"); }

    /** Fires an event the stand-in has no player action for, as the server would, and says if it was cancelled. */
    boolean cancelled(Event e) {
        server.getPluginManager().callEvent(e);
        // The cast requires a Cancellable event, and every event passed here is one.
        return ((Cancellable) e).isCancelled();
    }

    /**
     * Offsets only x and y; z is kept.
     */
    static Location at(Player p, double dx, double dy) { return p.getLocation().add(dx, dy, 0); }

    @Test
    void pingTpsLagAndTheOnlineListHideVanishedStaff() {
        Player a = player("Alice");
        Player admin = op("Admin");
        // The test server reports 0ms ping and 20.0 TPS.
        assertEquals(Arrays.asList("§6Ping §f0ms  §7TPS §a20.0"), type(a, "/ping"));
        assertEquals("/ping", plugin.getCommand("ping").getUsage());
        assertTrue(type(a, "/tps").get(0).startsWith("§6TPS §a20.0  §7Entities §f"));
        assertEquals(2, type(admin, "/lag").size());
        // Once vanished, Admin drops out of what Alice sees in /online but still appears in his
        // own /list.
        type(admin, "/oa vanish");
        String seen = joined(type(a, "/online"));
        assertTrue(seen.contains("Alice") && !seen.contains("Admin"), seen);
        assertTrue(joined(type(admin, "/list")).contains("Admin"));
    }

    @Test
    void chatAndCommandFloodsAreThrottled() {
        Player a = player("Alice");
        a.chat("hi");
        // A second chat line sent right after the first is refused.
        assertEquals(Arrays.asList("§cSlow chat."), type(a, "hi again"));
        // /register was the first command of this window, the eleventh is refused
        for (int i = 0; i < 9; i++) type(a, "/ping");
        assertEquals(Arrays.asList("§cCommand flood."), type(a, "/ping"));
        // 20 ticks is one second, after which the command window accepts commands again.
        server.tick(20);
        assertTrue(type(a, "/ping").get(0).startsWith("§6Ping"));
    }

    @Test
    void staffReadTheFlagLogAndSweepItems() {
        Player a = player("Alice");
        Player admin = op("Admin");
        assertEquals(Arrays.asList("§cStaff only."), type(a, "/ac"));
        Host.move(a, at(a, 20, 0));
        // The 20-block move counts as a blink and brings Alice to VL 2.
        assertTrue(joined(type(admin, "/guard")).contains("Alice §8blink §7VL 2"));
        // 185 drops are laid along x at y 65, and the sweep leaves 180.
        for (int i = 0; i < 185; i++) world().dropItem(new Location(world(), i, 65, 0), new ItemStack(Material.DIRT));
        assertTrue(type(admin, "/ac sweep").contains("§aLag sweep ran."));
        assertEquals(180, world().getEntitiesByClass(Item.class).size());
    }

    @Test
    void blinkSpeedAndFlyAreSetBack() {
        Player a = player("Alice");
        Location start = a.getLocation();
        Host.move(a, at(a, 20, 0));
        // A 20-block jump is set back to where Alice started.
        assertEquals(start, a.getLocation());
        Player b = player("Bob");
        // Five 2-block steps are accepted and move Bob 10 blocks; the sixth is set back, so he
        // stays at +10.
        for (int i = 0; i < 5; i++) Host.move(b, at(b, 2, 0));
        assertEquals(start.getX() + 10, b.getLocation().getX(), 1e-9);
        Host.move(b, at(b, 2, 0));
        assertEquals(start.getX() + 10, b.getLocation().getX(), 1e-9);
        Player c = player("Carol");
        Player admin = op("Admin");
        // Carol rises 5 blocks and then drifts in 48 steps of 0.1 without coming down; she is held
        // at that height while her fly VL climbs to 4.
        Host.move(c, at(c, 0, 5));
        for (int i = 0; i < 48; i++) Host.move(c, at(c, 0.1, 0));
        assertEquals(start.getY() + 5, c.getLocation().getY(), 1e-9);
        assertTrue(joined(admin.shown()).contains("§8[§cAC§8] §fCarol §8fly §7VL 4"));
        Host.move(c, at(c, 0.1, 0));
        // The next airborne step sends her back to the spawn point she shares with Alice.
        assertEquals(start, c.getLocation());
    }

    @Test
    void reachAndHitRateAreCancelled() {
        Player a = player("Alice");
        Player b = player("Bob");
        // Bob ends 6 blocks from Alice.
        for (int i = 0; i < 4; i++) Host.move(b, at(b, 1.5, 0));
        for (int i = 0; i < 3; i++) a.damage(1, b);
        // From 6 blocks, three hits land and take Alice from 20 to 17; the fourth is cancelled.
        assertEquals(17, a.getHealth(), 1e-9);
        a.damage(1, b);
        assertEquals(17, a.getHealth(), 1e-9);
        Player c = player("Carol");
        Player d = player("Dave");
        // Dave hits from point blank 17 times: 16 land and take Carol from 20 to 4, and the 17th
        // is over the rate.
        for (int i = 0; i < 17; i++) c.damage(1, d);
        assertEquals(4, c.getHealth(), 1e-9);
        // After a second the rate window resets and a hit lands again.
        server.tick(20);
        c.damage(1, d);
        assertEquals(3, c.getHealth(), 1e-9);
    }

    @Test
    void breakAndPlaceRatesAreCapped() {
        Player a = player("Alice");
        Block b = null;
        // 23 breaks along x at y 63: x 0 to 21 become air, and the 23rd, at x 22, is refused and
        // stays stone.
        for (int i = 0; i < 23; i++) Host.breakBlock(a, b = world().getBlockAt(i, 63, 5));
        assertEquals(Material.STONE, b.getType());
        assertEquals(Material.AIR, world().getBlockAt(21, 63, 5).getType());
        a.getInventory().setItemInMainHand(new ItemStack(Material.COBBLESTONE, 64));
        // Of 17 placements, x 0 to 15 go through and the 17th, at x 16, stays air.
        for (int i = 0; i < 17; i++) Host.place(a, b = world().getBlockAt(i, 66, 9), Material.COBBLESTONE);
        assertEquals(Material.AIR, b.getType());
        assertEquals(Material.COBBLESTONE, world().getBlockAt(15, 66, 9).getType());
    }

    @Test
    void creativeClicksOutsideCreativeAndOversizedBooksAreRefused() {
        Player a = player("Alice");
        Player admin = op("Admin");
        ItemStack gems = new ItemStack(Material.DIAMOND_BLOCK, 64);
        // A creative inventory click from survival is cancelled and flagged at VL 4; once Alice is
        // in creative, the same click passes.
        assertTrue(cancelled(new InventoryCreativeEvent(a.getOpenInventory(), 36, gems)));
        assertTrue(joined(admin.shown()).contains("Alice §8creative-dupe §7VL 4"));
        a.setGameMode(GameMode.CREATIVE);
        assertFalse(cancelled(new InventoryCreativeEvent(a.getOpenInventory(), 36, gems)));
        BookMeta book = (BookMeta) new ItemStack(Material.BOOK_AND_QUILL).getItemMeta();
        book.setPages(Arrays.asList("fine", "pages"));
        assertFalse(cancelled(new PlayerEditBookEvent(a, book)));
        // 51 pages are refused, and so is a single page of 901 characters.
        book.setPages(Collections.nCopies(51, "x"));
        assertTrue(cancelled(new PlayerEditBookEvent(a, book)));
        book.setPages(Arrays.asList(String.join("", Collections.nCopies(901, "x"))));
        assertTrue(cancelled(new PlayerEditBookEvent(a, book)));
    }

    @Test
    void portalAndSpawnRulesHoldAtTheirCaps() {
        Location here = new Location(world(), 40, 65, 40);
        Location there = here.clone().add(0, 0, 1000);
        // A chest minecart and an armor stand may not use portals; a wolf may.
        assertTrue(cancelled(new EntityPortalEvent(Entity.create(here, EntityType.MINECART_CHEST), here, there)));
        assertTrue(cancelled(new EntityPortalEvent(Entity.create(here, EntityType.ARMOR_STAND), here, there)));
        assertFalse(cancelled(new EntityPortalEvent(Entity.create(here, EntityType.WOLF), here, there)));
        for (int i = 0; i < 69; i++) world().dropItem(here, new ItemStack(Material.DIRT));
        // With 69 items already at the spot a new one may spawn; once there are 70, the next is
        // cancelled.
        assertFalse(cancelled(new EntitySpawnEvent(new Item(here, new ItemStack(Material.DIRT)))));
        world().dropItem(here, new ItemStack(Material.DIRT));
        assertTrue(cancelled(new EntitySpawnEvent(new Item(here, new ItemStack(Material.DIRT)))));
        Location den = new Location(world(), -40, 65, -40);
        // 28 zombies already at the den block a 29th natural spawn; a CUSTOM spawn of the same mob
        // still passes.
        for (int i = 0; i < 28; i++) world().spawnEntity(den, EntityType.ZOMBIE);
        LivingEntity next = (LivingEntity) Entity.create(den, EntityType.ZOMBIE);
        assertTrue(cancelled(new CreatureSpawnEvent(next, CreatureSpawnEvent.SpawnReason.NATURAL)));
        assertFalse(cancelled(new CreatureSpawnEvent(next, CreatureSpawnEvent.SpawnReason.CUSTOM)));
    }
}
