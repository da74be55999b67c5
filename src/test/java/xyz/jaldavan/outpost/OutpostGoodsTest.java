/*
 * Exercises the usable goods. Each test builds an item with OutpostGoods.get, puts it in the main
 * hand and right-clicks through Host. It then checks the replies and what changed: health,
 * effects, blocks, velocity, drops, money or the hand itself. use returns only the lines added by
 * that one click, so earlier chat never reaches an assertion. player, join, op, type, money,
 * joined and last come from Fixture; a player made by player can use goods at once, while one made
 * by join cannot.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostGoodsTest extends Fixture {

    /** Puts the good in the player's hand, right-clicks and returns what they were shown. */
    static List<String> use(Player p, String key, int amount) {
        p.getInventory().setItemInMainHand(OutpostGoods.get(key, amount));
        // Marks where the shown list ends before the click, so the sublist taken afterwards holds
        // only this use's replies.
        int from = p.shown().size();
        Host.rightClickAir(p);
        return p.shown().subList(from, p.shown().size());
    }

    /**
     * Gives the goods key of the held item: a key such as outpost:item:bandage while a good
     * remains, and null once the last one has been used up.
     */
    static String hand(Player p) {
        return OutpostGoods.keyOf(p.getInventory().getItemInMainHand());
    }

    /** Stands the player at x, z on the ground, looking straight down. */
    static void stand(Player p, double x, double z) {
        // Pitch 90 aims at the block directly underneath, at height World.GROUND, which the
        // molotov, C4 and mine tests rely on.
        p.teleport(new Location(p.getWorld(), x, World.GROUND + 1, z, 0, 90));
    }

    @Test
    void bandageAndMedkitHeal() {
        Player p = player("Alice");
        p.setHealth(5);
        // From 5 health a bandage adds 8, four hearts, to reach 13, and the single bandage is used
        // up.
        assertEquals("§a+4 hearts.", joined(use(p, "bandage", 1)));
        assertEquals(13, p.getHealth());
        assertNull(hand(p));
        p.setFireTicks(100);
        // The medkit takes health from 13 to 20 and puts out the 100 fire ticks.
        assertEquals("§aMedkit.", joined(use(p, "medkit", 1)));
        assertEquals(20, p.getHealth());
        assertEquals(0, p.getFireTicks());
    }

    @Test
    void potionAndFoodGoodsGiveTheirEffects() {
        Player p = player("Alice");
        // adrenaline is listed twice so that both of its effects are checked.
        Object[][] cases = {
            {"adrenaline", PotionEffectType.SPEED}, {"adrenaline", PotionEffectType.JUMP},
            {"steroid", PotionEffectType.INCREASE_DAMAGE}, {"invis", PotionEffectType.INVISIBILITY},
            {"ghead", PotionEffectType.ABSORPTION}, {"supergap", PotionEffectType.REGENERATION}, {"ration", PotionEffectType.ABSORPTION}};
        for (Object[] c : cases) {
            // Clearing the effect and resetting food to 3 on each pass keeps an earlier pass from
            // making this one succeed.
            p.removePotionEffect((PotionEffectType) c[1]);
            p.setFoodLevel(3);
            use(p, (String) c[0], 2);
            assertTrue(p.hasPotionEffect((PotionEffectType) c[1]), (String) c[0]);
            // Two were handed over, so one left shows that a use spends exactly one item.
            assertEquals(1, p.getInventory().getItemInMainHand().getAmount());
            // ration, ghead and supergap also fill food from 3 to 20; the others leave it at 3.
            assertEquals(c[0].equals("ration") || c[0].equals("ghead") || c[0].equals("supergap") ? 20 : 3, p.getFoodLevel());
        }
    }

    @Test
    void smokeBlindsOthersNearby() {
        Player a = player("Alice"), b = player("Bob"), c = player("Carol");
        // Alice throws from x 0.5. Bob, 3 blocks away, is blinded; Carol, 20 blocks away, is not;
        // the thrower is spared.
        stand(a, 0.5, 0.5);
        stand(b, 3.5, 0.5);
        stand(c, 20.5, 0.5);
        assertEquals("§7Boom. Nearby players are blinded.", joined(use(a, "smoke", 1)));
        assertTrue(b.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertFalse(c.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertFalse(a.hasPotionEffect(PotionEffectType.BLINDNESS));
    }

    @Test
    void molotovBlastsWhereYouLook() {
        Player p = player("Alice");
        stand(p, 10.5, 10.5);
        assertEquals("§cMolotov.", joined(use(p, "molotov", 1)));
        // The grass block under the player's gaze is blown to air.
        assertEquals(Material.AIR, p.getWorld().getBlockAt(10, World.GROUND, 10).getType());
        assertNull(hand(p));
    }

    @Test
    void c4ArmsOnASolidBlockThenSneakDetonates() {
        Player p = player("Alice");
        // No pitch is given here, so the player looks level at no solid block and the plant is
        // refused.
        p.teleport(new Location(p.getWorld(), 10.5, World.GROUND + 1, 10.5));
        assertEquals("§cLook at a solid block to plant C4.", joined(use(p, "c4", 2)));
        stand(p, 10.5, 10.5);
        assertEquals("§cC4 armed on that block. Sneak + right-click this item to detonate.", joined(use(p, "c4", 2)));
        // Arming leaves the block intact until detonation.
        assertEquals(Material.GRASS, p.getWorld().getBlockAt(10, World.GROUND, 10).getType());
        p.setSneaking(true);
        // The hand is left untouched, so this sneaking right-click detonates instead of planting
        // again; the two-item stack ends at one.
        Host.rightClickAir(p);
        assertEquals("§cAlice §7detonated C4.", last(p));
        assertEquals(Material.AIR, p.getWorld().getBlockAt(10, World.GROUND, 10).getType());
        assertEquals(1, p.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void landmineSparesItsPlanterAndBlowsUpTheNextStepper() {
        Player a = player("Alice"), b = player("Bob");
        stand(a, 30.5, 30.5);
        assertEquals("§cMine planted under your feet. Don't step back.", joined(use(a, "mine", 1)));
        Location mine = a.getLocation();
        // The planter walks 3 blocks off and keeps full health.
        Host.move(a, mine.clone().add(3, 0, 0));
        assertEquals(20, a.getHealth());
        stand(b, 30.5, 28.5);
        // Bob steps onto the mine's spot and then one block on; by then he has been hurt and named
        // in the broadcast.
        Host.move(b, mine);
        Host.move(b, mine.clone().add(0, 0, 1));
        assertEquals("§cBob §7stepped on a mine.", last(b));
        assertTrue(b.getHealth() < 20);
    }

    @Test
    void grapplePullsThenCoolsDown() {
        Player p = player("Alice");
        assertEquals("§bGrapple.", joined(use(p, "grapple", 1)));
        // Yaw 0 faces +z, so the pull goes up by at least 0.42 and forward by more than 1 along z.
        assertTrue(p.getVelocity().getY() >= 0.42 && p.getVelocity().getZ() > 1, p.getVelocity().toString());
        // Each pull adds one point of durability damage.
        assertEquals(1, p.getInventory().getItemInMainHand().getDurability());
        p.setVelocity(new org.bukkit.util.Vector());
        // Clicking again before any tick passes is refused with the remaining cooldown, and the
        // zeroed velocity stays zero.
        Host.rightClickAir(p);
        assertEquals("§cGrapple cooling 2.8s.", last(p));
        assertEquals(0, p.getVelocity().length());
    }

    @Test
    void magnetPullsNearbyDrops() {
        Player p = player("Alice");
        World w = p.getWorld();
        Item near = w.dropItem(p.getLocation().add(5, 0, 0), new ItemStack(Material.DIAMOND));
        Item far = w.dropItem(p.getLocation().add(20, 0, 0), new ItemStack(Material.DIAMOND));
        assertEquals("§aMagnet pulse.", joined(use(p, "magnet", 1)));
        // The drop 5 blocks off is moved to the player's exact location; the one 20 blocks off
        // stays more than 19 away.
        assertEquals(p.getLocation(), near.getLocation());
        assertTrue(far.getLocation().distance(p.getLocation()) > 19);
    }

    @Test
    void boostersDoubleJobPayAndRaiseSellPrices() {
        Player a = player("Alice"), b = player("Bob");
        assertEquals("§aJob XP x2 for 30 minutes.", joined(use(a, "boost-xp", 1)));
        assertEquals("§aJob pay x2 for 30 minutes.", joined(use(a, "boost-job", 1)));
        assertEquals("§aSell prices x1.5 for 30 minutes.", joined(use(a, "boost-sell", 1)));
        // Alice holds all three boosters and Bob none; each earns from one coal ore and ten wheat
        // so the two gains can be compared.
        double[] gain = new double[2];
        Player[] both = {a, b};
        for (int i = 0; i < 2; i++) {
            Player p = both[i];
            type(p, "/jobs join miner");
            double before = money(p);
            // i * 10 gives each player a separate ore block, at x 0 or x 10.
            p.getWorld().getBlockAt(i * 10, 40, 0).setType(Material.COAL_ORE);
            Host.breakBlock(p, p.getWorld().getBlockAt(i * 10, 40, 0));
            p.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT, 10));
            type(p, "/sell hand");
            gain[i] = money(p) - before;
        }
        // Bob's plain gain is 2.2 for the ore plus 32 for the wheat.
        assertEquals(2.2 + 32, gain[1], 1e-6);
        // Alice's job pay doubles to 4.4 and her wheat sells at 32 * 1.5 = 48, 52.4 in all.
        assertEquals(2.2 * 2 + 32 * 1.5, gain[0], 1e-6);
    }

    @Test
    void crateKeyAndNotesPay() {
        Player p = player("Alice");
        // The crate key opens a crate as /crate does and is consumed.
        assertTrue(joined(use(p, "cratekey", 1)).startsWith("§6CRATE"));
        assertNull(hand(p));
        double before = money(p);
        assertEquals("§aCashed §e$200§a.", joined(use(p, "note200", 1)));
        assertEquals(before + 200, money(p));
        assertNull(hand(p));
    }

    @Test
    void gearPerksWorkWhileCarried() {
        Player a = player("Alice"), b = player("Bob");
        // Using a gear item only prints a reminder, and the item stays in hand.
        assertEquals("§aKeep this in your inventory. It works while you carry it.", joined(use(a, "gear-dice", 1)));
        assertEquals("outpost:item:gear-dice", hand(a));
        a.getInventory().addItem(OutpostGoods.get("gear-stamp", 1));
        a.getInventory().addItem(OutpostGoods.get("gear-kingpin", 1));
        double before = money(a);
        type(a, "/daily");
        // With dice, stamp and kingpin carried, /daily pays 600.
        assertEquals(before + 600, money(a));
        a.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT, 10));
        // Ten wheat sell for 38.40 here, against the plain 32 in the booster test, which is 1.2
        // times as much.
        assertEquals("§aSold §f10 wheat §afor §e$38.40§a.", joined(type(a, "/sell hand")));
        // 100 damage kills Bob with Alice as the source, which triggers her kill payout.
        b.damage(100, a);
        assertTrue(a.shown().contains("§aKill payout: §e$270.00§a."), joined(a.shown()));
    }

    @Test
    void lockedPlayersCannotUseGoods() {
        // join leaves Alice not logged in, so the bandage does nothing: health stays 5 and the
        // item remains.
        Player p = join("Alice");
        p.setHealth(5);
        use(p, "bandage", 1);
        assertEquals(5, p.getHealth());
        assertEquals("outpost:item:bandage", hand(p));
    }
}
