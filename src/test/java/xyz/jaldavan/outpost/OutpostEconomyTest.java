/*
 * Tests the economy commands end to end through the economy fixture. It covers selling and price
 * lookups, which use the base prices scaled by the sell haircut and, for crops, the crop
 * multiplier, and a reload that rereads both from config.yml. It also clicks through the shop and
 * weapon menus, and lists, buys and reclaims on the auction house, with a restart between listing
 * and buying. Checks compare exact chat strings and balances, assuming a starting balance of 800.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** /sell, /sellall, /price and the price table; /shop and /weapons; /ah. */
class OutpostEconomyTest extends EconomyFixture {

    @Test
    void sellTakesTheHandANamedAmountOrEverythingPricedWithTheHaircutAndCropBonus() {
        Player a = player("Alice");
        // Iron ingots sell for 12 × 0.8 = 9.60 each, so the stack of 20 fetches 192.00.
        hold(a, Material.IRON_INGOT, 20);
        inv(a).setItem(1, new ItemStack(Material.COBBLESTONE, 64));
        inv(a).setItem(2, new ItemStack(Material.WHEAT, 10));
        // 12 a ingot, less the 0.8 haircut.
        says(a,
                "/sell hand", "§aSold §f20 iron ingot §afor §e$192.00§a.",
                "/sell cobblestone 10", "§aSold §f10 §aitem(s) for §e$1.20§a.");
        assertEquals(54, inv(a).getItem(1).getAmount());
        // 54 cobblestone at 0.12 and 10 wheat at 0.4 x 0.8 x the crop multiplier 10.
        says(a, "/sell all", "§aSold §f64 §aitem(s) for §e$38.48§a.");
        // The iron is already gone, so "all" sells 54 cobblestone and 10 wheat, 64 items in all.
        // Wheat at 3.20 each gives 32.00 and the cobblestone gives 6.48.
        assertEquals(800 + 192 + 1.2 + 38.48, money(a), 1e-9);
        // Once nothing priced is left, /sellall refuses.
        says(a, "/sellall", "§cNothing in your inventory has a sell price.");
    }

    @Test
    void sellAndPriceRefuseABadAmountAnUnknownItemAndWhatHasNoPrice() {
        Player a = player("Alice");
        // Bedrock has no price, so every sell and price attempt below is refused.
        hold(a, Material.BEDROCK, 1);
        says(a,
                "/sell cobblestone x", "§cAmount must be a number.",
                "/sell foobar", "§cUnknown item. Hold it and type §e/price§c, or §e/sell hand§c.",
                "/sell", "§cThat item has no sell price. Try §e/price§c.",
                "/sell bedrock", "§cYou have no bedrock to sell, or it has no price.",
                "/price", "§cbedrock has no sell price yet.",
                "/price foobar", "§cUnknown item.");
        // Nothing was taken from the hand, and the balance is still 800.
        assertEquals(Material.BEDROCK, inv(a).getItemInMainHand().getType());
        assertEquals(800, money(a));
    }

    @Test
    void priceShowsTheHeldStackOrANamedItem() {
        Player a = player("Alice");
        hold(a, Material.IRON_INGOT, 20);
        // 9.60 each and 192.00 for the 20 in hand, the same as /sell hand pays.
        says(a, "/price", "§eiron ingot§7: §a$9.60 §7each, §a$192.00 §7for §f20§7.");
        inv(a).setItemInMainHand(null);
        says(a,
                "/price", "§eHold an item or type §f/price cobblestone§e.",
                "/price wheat", "§ewheat§7: §a$3.20 §7each, §a$3.20 §7for §f1§7.");
    }

    @Test
    void outpostReloadReadsTheHaircutAndCropMultiplierFromConfigYmlForAdminsOnly() throws Exception {
        File cfg = new File(dir, "plugins/Outpost/config.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(cfg);
        yml.set("economy.sell-haircut", 0.5);
        yml.set("farming.crop-sell-multiplier", 2.0);
        yml.save(cfg);
        Player bob = player("Bob");
        // The edited file has no effect until an admin reloads, so Bob still sees the old wheat
        // price of 3.20.
        says(bob,
                "/outpost reload", "§cAdmin only.",
                "/price wheat", "§ewheat§7: §a$3.20 §7each, §a$3.20 §7for §f1§7.");
        Player admin = op("Admin");
        assertEquals("§aReloaded plugins/Outpost/config.yml. Farming, Guard, and features updated.",
                joined(type(admin, "/outpost reload")));
        says(bob,
                "/price wheat", "§ewheat§7: §a$0.40 §7each, §a$0.40 §7for §f1§7.",
                "/price iron_ingot", "§eiron ingot§7: §a$6.00 §7each, §a$6.00 §7for §f1§7.");
    }

    @Test
    void shopHubOpensTheNinePagesWhichNextPrevBackAndCloseNavigate() {
        Player a = player("Alice");
        type(a, "/shop");
        assertEquals(OutpostMenus.SHOP_HUB, title(a));
        // Slot 10 of the hub opens the first page, Food. Slot 50 moves to the next page and slot
        // 48 to the previous one.
        click(a, 10);
        List<String> pages = new ArrayList<String>();
        // Ten presses of next walk through the nine pages and wrap back to Food. The last press
        // then moves on to Raid.
        for (int i = 0; i < 10; i++) {
            assertNotNull(top(a, 0));
            pages.add(title(a).substring("§6Outpost Shop · ".length()));
            click(a, 50);
        }
        assertEquals(Arrays.asList("Food", "Raid", "Blocks", "Ores", "Gear", "Printers", "Bases", "Farms", "Armor", "Food"), pages);
        // Going back twice from Raid passes Food and wraps to Armor, the last page.
        click(a, 48);
        click(a, 48);
        assertEquals("§6Outpost Shop · Armor", title(a));
        // Armor sells one piece even on a shift-click.
        assertEquals("§aBought §eFarmhand Helmet §afor §e$400.00§a.", joined(click(a, 0, true)));
        // Slot 45 returns to the hub, slot 27 of the hub opens the main menu, and slot 31 closes
        // it. "container.crafting" means only the player's own inventory is open.
        click(a, 45);
        assertEquals(OutpostMenus.SHOP_HUB, title(a));
        click(a, 27);
        assertEquals(OutpostMenus.MENU, title(a));
        click(a, 31);
        assertEquals("container.crafting", title(a));
    }

    @Test
    void shopSellsAStackFourOnShiftAGoodAndASpecialItemAndRefusesWhatYouCannotAfford() {
        Player a = player("Alice");
        type(a, "/shop");
        click(a, 10);
        // A click buys one stack of 16 beef for 48. A shift-click buys four, one chat line each.
        assertEquals("§aBought §f16 cooked beef §afor §e$48.00§a.", joined(click(a, 0)));
        assertEquals(4, click(a, 0, true).size());
        assertEquals("§aBought §eRaid Ration §afor §e$54.00§a.", joined(click(a, 25)));
        // 80 plain cooked beef and the ration, a goods item that does not stack with them.
        assertEquals(81, count(a, Material.COOKED_BEEF));
        assertEquals("§6Raid Ration", inv(a).getItem(2).getItemMeta().getDisplayName());
        // Five beef purchases (5 × 48 = 240) and the 54 ration leave 506.
        assertEquals(800 - 5 * 48 - 54, money(a), 1e-9);
        // The item in slot 28 costs 2880, more than the 506 left. After the 3000 grant the same
        // click buys it.
        assertEquals("§cNeed $2,880.00. Balance: §e$506.00", joined(click(a, 28)));
        give(a, 3000);
        assertEquals("§aBought §enotch §afor §e$2,880.00§a.", joined(click(a, 28)));
        assertEquals("§6Notch Apple", inv(a).getItem(3).getItemMeta().getDisplayName());
    }

    @Test
    void shopAndWeaponsDropWhatAFullInventoryCannotHold() {
        Player a = player("Alice");
        give(a, 6000);
        // Fills every empty slot of the 36-slot inventory, so nothing bought can fit.
        for (int i = 0; i < 36; i++) if (inv(a).getItem(i) == null) inv(a).setItem(i, new ItemStack(Material.COBBLESTONE, 64));
        type(a, "/shop");
        click(a, 10);
        click(a, 0, true);
        type(a, "/weapons");
        click(a, 0);
        List<String> dropped = new ArrayList<String>();
        for (Item i : a.getWorld().getEntitiesByClass(Item.class)) dropped.add(i.getItemStack().getAmount() + " " + i.getItemStack().getType());
        // The four shift-bought stacks of beef and the sword lie on the ground as separate item
        // entities.
        assertEquals(Arrays.asList("16 COOKED_BEEF", "16 COOKED_BEEF", "16 COOKED_BEEF", "16 COOKED_BEEF", "1 DIAMOND_SWORD"), dropped);
    }

    @Test
    void weaponsSellsARelic() {
        Player a = player("Alice");
        // Adds 6000 to the 800 start, making 6800. The 6200 blade leaves 600, too little for a
        // second one.
        give(a, 6000);
        type(a, "/weapons");
        assertEquals("Outpost Weapons", title(a));
        assertEquals("§aBought §f1 diamond sword §afor §e$6,200.00§a.", joined(click(a, 0)));
        assertEquals("§6Anarchy Blade", inv(a).getItem(0).getItemMeta().getDisplayName());
        assertEquals("§cYou cannot afford that. Balance: §e$600.00", joined(click(a, 0)));
        assertEquals(1, count(a, Material.DIAMOND_SWORD));
    }

    @Test
    void auctionListsSellsBuysAndReclaimsAndListingsSurviveARestart() throws Exception {
        Player a = player("Alice");
        player("Bob");
        says(a, "/ah", "§7Auction is empty. Hold an item: §e/ah sell <price>");
        hold(a, Material.DIAMOND, 5);
        says(a, "/ah sell 100", "§aListed §f5 diamond §aas §e#1 §afor §e$100.00§a.");
        // Listing takes the whole held stack out of the inventory.
        assertEquals(0, count(a, Material.DIAMOND));
        hold(a, Material.EMERALD, 2);
        type(a, "/ah sell 50");
        // The restart happens between listing and buying, so listings have to be saved to disk and
        // loaded again.
        restart();
        a = login("Alice");
        Player b = login("Bob");
        assertEquals("§bAuction\n§e#1 §f5 diamond §7by §fAlice §7for §a$100.00 §8— /ah buy 1\n"
                + "§e#2 §f2 emerald §7by §fAlice §7for §a$50.00 §8— /ah buy 2", joined(type(b, "/ah list")));
        says(b, "/ah buy 1", "§aBought §e#1 §afor §e$100.00§a.");
        assertEquals(5, count(b, Material.DIAMOND));
        // The 100 moves from buyer to seller: Bob goes from 800 to 700 and Alice from 800 to 900.
        assertEquals(700, money(b));
        assertEquals("§aBob bought your §e#1 §afor §e$100.00§a.", last(a));
        assertEquals(900, money(a));
        says(b, "/ah buy 1", "§cThat listing is gone.");
        // When the seller buys their own listing, they get the items back and no money changes
        // hands.
        says(a, "/ah buy 2", "§7You took your listing back.");
        assertEquals(2, count(a, Material.EMERALD));
        assertEquals(900, money(a));
    }

    @Test
    void auctionKeepsANamedEnchantedStackWholeAcrossARestartAndPaysASellerWhoIsOffline() throws Exception {
        Player a = player("Alice");
        player("Bob");
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("§bEdge");
        sword.setItemMeta(meta);
        sword.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 5);
        inv(a).setItemInMainHand(sword.clone());
        type(a, "/ah sell 100");
        // Only Bob logs back in after the restart, so the payment goes to an Alice who is offline.
        restart();
        Player b = login("Bob");
        says(b, "/ah buy 1", "§aBought §e#1 §afor §e$100.00§a.");
        // The bought stack must equal the original, with its name and enchantment intact.
        assertEquals(sword, inv(b).getItem(0));
        assertEquals(100, money(a));
    }

    @Test
    void auctionRefusesAnEmptyHandABadOrLowPriceAndABuyerShortOfMoney() {
        Player a = player("Alice");
        Player b = player("Bob");
        says(a, "/ah sell 10", "§cHold the item you want to sell.");
        hold(a, Material.DIAMOND, 5);
        says(a,
                "/ah sell lots", "§cPrice must be a number.",
                "/ah sell 0.5", "§cPrice must be at least 1.");
        type(a, "/ah sell 1000");
        says(b,
                "/ah buy one", "§cUse the listing number from §e/ah§c.",
                "/ah buy 1", "§cYou cannot afford that.");
        assertEquals(800, money(b));
        type(b, "/ah");
        assertEquals("§e#1 §f5 diamond §7by §fAlice §7for §a$1,000.00 §8— /ah buy 1", last(b));
    }
}
