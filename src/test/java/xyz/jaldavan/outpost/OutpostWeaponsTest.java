/*
 * Tests the relic weapons by their effects. relic() builds a relic from its short key. hit()
 * resets both players' health and Bob's velocity, puts him two blocks south of Alice and damages
 * him for 8 with her as the source, so every case starts alike. Other tests fire the hook and raid
 * bows, sell with the wand and mine with the payday pick.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostWeaponsTest extends Fixture {

    static ItemStack relic(String key) {
        return OutpostWeapons.create(OutpostWeapons.byKey("outpost:" + key));
    }

    /** Alice at 10 health hits Bob (20 health, two blocks south of her) for 8 with the relic. */
    static void hit(Player a, Player b, String key) {
        a.getInventory().setItemInMainHand(relic(key));
        a.setHealth(10);
        b.setHealth(20);
        // Clearing the velocity means any velocity read after the hit comes from that hit alone.
        b.setVelocity(new Vector());
        // Plus 2 on z is south of Alice, so a push away from her is +z and a pull toward her is
        // -z.
        b.teleport(a.getLocation().add(0, 0, 2));
        b.damage(8, a);
    }

    @Test
    void meleeRelicsApplyTheirEffects() {
        Player a = player("Alice"), b = player("Bob");
        // relic, Bob's health after the hit, Alice's health after it
        Object[][] cases = {{"blade", 12.0, 11.44}, {"siphon", 13.2, 12.176}, {"hammer", 10.0, 10.0},
            {"exe", 9.2, 10.0}, {"siege", 10.8, 10.0}, {"fang", 12.0, 10.0}};
        // Against the 8 dealt, Bob loses 8 with blade and fang, 6.8 with siphon, 10 with hammer,
        // 10.8 with exe and 9.2 with siege. Alice, starting at 10, rises to 11.44 with blade and
        // 12.176 with siphon, and is unchanged otherwise.
        for (Object[] c : cases) {
            hit(a, b, (String) c[0]);
            assertEquals((Double) c[1], b.getHealth(), 1e-6, (String) c[0]);
            assertEquals((Double) c[2], a.getHealth(), 1e-6, (String) c[0]);
        }
        // Fang is the last case, so this checks the poison left by its hit.
        assertTrue(b.hasPotionEffect(PotionEffectType.POISON));
        hit(a, b, "ice");
        assertTrue(b.hasPotionEffect(PotionEffectType.SLOW));
        hit(a, b, "club");
        assertTrue(b.getVelocity().getZ() > 1.5, "club knocks away");
        hit(a, b, "hook");
        // The two are compared as text, so the pull must be exactly 0.25 up and 1.2 back toward
        // Alice.
        assertEquals(new Vector(0, 0.25, -1.2).toString(), b.getVelocity().toString());
        double mb = money(b);
        hit(a, b, "cutlass");
        assertEquals(mb - 80, money(b));
        assertEquals("§aCutlass lifted §e$80.00§a.", last(a));
    }

    @Test
    void hookBowPullsWhoItsArrowsHit() {
        Player a = player("Alice"), b = player("Bob");
        a.getInventory().setItemInMainHand(relic("hook"));
        b.teleport(a.getLocation().add(0, 0, 10));
        // The arrow is made at Bob's spot with Alice as the shooter. His pull toward her is 1.25,
        // against the melee hook's 1.2, with 0.28 up.
        Projectile arrow = a.getWorld().add(new Projectile(b.getLocation(), EntityType.ARROW));
        arrow.setShooter(a);
        b.damage(4, arrow);
        assertEquals(new Vector(0, 0.28, -1.25).toString(), b.getVelocity().toString());
    }

    @Test
    void raidBowArrowsExplodeWherePlainOnesDoNot() {
        Player p = player("Alice");
        World w = p.getWorld();
        p.getInventory().setItemInMainHand(new ItemStack(Material.BOW));
        Host.shoot(p, new Location(w, 20.5, World.GROUND + 1, 20.5));
        // The shot aims at the top of the ground block at 20, 20. A plain arrow leaves the grass
        // there, and a raid-bow arrow clears it.
        assertEquals(Material.GRASS, w.getBlockAt(20, World.GROUND, 20).getType());
        p.getInventory().setItemInMainHand(relic("bow"));
        Host.shoot(p, new Location(w, 20.5, World.GROUND + 1, 20.5));
        assertEquals(Material.AIR, w.getBlockAt(20, World.GROUND, 20).getType());
    }

    @Test
    void sellWandSneakSellsTheInventoryButNeverItself() {
        Player p = player("Alice");
        p.getInventory().setItemInMainHand(relic("wand"));
        p.getInventory().addItem(new ItemStack(Material.WHEAT, 10));
        Host.rightClickAir(p);
        // Without sneaking, the wand sells nothing and answers with the no-price message.
        assertEquals("§cThat item has no sell price. Try §e/price§c.", last(p));
        p.setSneaking(true);
        double before = money(p);
        Host.rightClickAir(p);
        // 10 wheat for $32 is $3.20 each.
        assertEquals("§aSold §f10 §aitem(s) for §e$32.00§a.", last(p));
        assertEquals(before + 32, money(p), 1e-9);
        assertFalse(p.getInventory().contains(Material.WHEAT));
        assertTrue(OutpostWeapons.isRelic(p.getInventory().getItemInMainHand(), "outpost:wand"));
    }

    @Test
    void paydayPickPaysPerOre() {
        Player p = player("Alice");
        p.getInventory().setItemInMainHand(relic("payday"));
        Block ore = p.getWorld().getBlockAt(5, 40, 5);
        ore.setType(Material.COAL_ORE);
        double before = money(p);
        Host.breakBlock(p, ore.getRelative(0, 5, 0));
        // Breaking the block 5 above the ore pays nothing, and the ore itself then pays $2.
        assertEquals(before, money(p));
        Host.breakBlock(p, ore);
        assertEquals(before + 2, money(p));
    }
}
