/*
 * Checks armor sets bought from the shop and the bonuses they give, which depend on how many
 * pieces are worn. wear equips the first n pieces of a set, looked up by keys of the form
 * set-piece, and each test then measures one effect: farmer pay per broken crop, damage dealt
 * between two players, or a speed effect level. buyThenShort is used by both shop routes, so the
 * /armor menu and the paged shop's armor page must charge for and deliver the chestplate the same
 * way.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostArmorTest extends Fixture {

    /**
     * The order matters: Bukkit's armor array runs boots, leggings, chestplate, helmet, so wearing
     * n pieces fills them starting from the boots.
     */
    static final String[] SLOTS = {"boots", "leggings", "chestplate", "helmet"};

    void wear(Player p, String set, int n) {
        ItemStack[] worn = new ItemStack[4];
        for (int i = 0; i < n; i++) worn[i] = OutpostArmor.create(OutpostArmor.byKey(set + "-" + SLOTS[i]));
        p.getInventory().setArmorContents(worn);
    }

    int speed(Player p) {
        // Returns the amplifier of the active speed effect, or -1 if there is none; amplifier 0 is
        // the first speed level.
        for (PotionEffect e : p.getActivePotionEffects()) if (e.getType() == PotionEffectType.SPEED) return e.getAmplifier();
        return -1;
    }

    /** Buys the Farmhand chestplate from the open shop, then is refused it when short. */
    void buyThenShort(Player p, String refusal) {
        double start = money(p);
        Host.click(p, 1);
        // Slot 1 costs 640 and must put the chestplate in inventory slot 0.
        assertEquals(start - 640, money(p), 1e-9);
        assertEquals("outpost:armor:farmhand-chestplate", OutpostWeapons.keyOf(p.getInventory().getItem(0)));
        // A second click with the remaining money must be refused with the given text and leave
        // the balance where the first purchase left it.
        Host.click(p, 1);
        assertTrue(last(p).contains(refusal), last(p));
        assertEquals(start - 640, money(p), 1e-9);
    }

    @Test
    void armorCommandBuysOnePiece() {
        Player p = player("Alice");
        type(p, "/armor");
        assertEquals("Outpost Armor", p.getOpenInventory().getTitle());
        buyThenShort(p, "cannot afford");
        // byKey returns null both for a piece name that no set has and for a key that is not
        // armor.
        assertNull(OutpostArmor.byKey("farmhand-cape"));
        assertNull(OutpostArmor.byKey("outpost:blade"));
    }

    @Test
    void pagedShopArmorPageBuysOnePiece() {
        Player p = player("Alice");
        type(p, "/shop");
        // Slot 10 and then slot 48 reach the armor page of the paged shop, whose refusal uses
        // different wording.
        Host.click(p, 10);
        Host.click(p, 48);
        assertEquals("§6Outpost Shop · Armor", p.getOpenInventory().getTitle());
        buyThenShort(p, "§cNeed ");
    }

    @Test
    void farmhandRaisesFarmerPayFromTwoPieces() {
        Player p = player("Alice");
        type(p, "/jobs join farmer");
        Block crop = server.getWorlds().get(0).getBlockAt(3, 65, 3);
        // Expected pay per crop for 0 to 4 pieces worn: the base of 4 rises by 1 at two pieces and
        // again at four.
        double[] pay = {4, 4, 5, 5, 6};
        for (int n = 0; n <= 4; n++) {
            wear(p, "farmhand", n);
            // The crop is set again before each break, so every pass breaks a fresh crop.
            crop.setType(Material.CROPS);
            double before = money(p);
            Host.breakBlock(p, crop);
            assertEquals(pay[n], money(p) - before, 1e-9, n + " pieces");
        }
    }

    @Test
    void warlordAndBulwarkChangeHitDamage() {
        Player a = player("Alice"), b = player("Bob");
        // Each row gives warlord pieces on the attacker, bulwark pieces on the victim, and the
        // damage taken from a hit of 10. One warlord piece adds nothing, two add 1 and four add 2,
        // while two bulwark pieces take 1 off and four take 2 off.
        double[][] cases = {{1, 0, 10}, {2, 0, 11}, {4, 0, 12}, {0, 2, 9}, {0, 4, 8}};
        for (double[] c : cases) {
            wear(a, "warlord", (int) c[0]);
            wear(b, "bulwark", (int) c[1]);
            // Health is reset every round so that each loss is measured from 20.
            b.setHealth(20);
            b.damage(10, a);
            assertEquals(20 - c[2], b.getHealth(), 1e-9);
        }
    }

    @Test
    void scoutGivesSpeedWhileWorn() {
        Player p = player("Alice");
        wear(p, "scout", 1);
        // The ticks give the periodic check time to apply or change the effect. One scout piece
        // gives no speed, two give amplifier 0 and four give amplifier 1.
        server.tick(40);
        assertEquals(-1, speed(p));
        wear(p, "scout", 2);
        server.tick(40);
        assertEquals(0, speed(p));
        wear(p, "scout", 4);
        server.tick(40);
        assertEquals(1, speed(p));
    }
}
