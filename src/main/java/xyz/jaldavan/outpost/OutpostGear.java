package xyz.jaldavan.outpost;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Perks granted by carrying gear items from {@link OutpostGoods}. One helper here so
 *  the hooks everywhere stay one line. */
final class OutpostGear {

    /** True if the player carries a gear item for this tag (kingpin, warrant…). */
    static boolean has(Player player, String gearTag) {
        if (player == null || gearTag == null) return false;
        // Any OutpostGoods key containing "gear-<tag>" counts, since the match is by substring.
        String want = "gear-" + gearTag;
        ItemStack[] contents = player.getInventory().getContents();
        // Stops at the first matching item, so carrying several copies never stacks a perk.
        for (int i = 0; i < contents.length; i++) {
            String tag = OutpostGoods.keyOf(contents[i]);
            if (tag != null && tag.contains(want)) return true;
        }
        return false;
    }

    /** Sell-payout multiplier from the Kingpin coat (else 1). */
    static double sellMul(Player player) { return has(player, "kingpin") ? 1.20 : 1.0; }
    /** Print multiplier from the License (else 1). */
    static double printMul(Player player) { return has(player, "license") ? 1.25 : 1.0; }
    /** Raid bonus from the Warrant (else 0). */
    static int raidBonus(Player player) { return has(player, "warrant") ? 6 : 0; }
    /** Extra cash on a kill from the Stamp (else 0). */
    static double killCash(Player player) { return has(player, "stamp") ? 120 : 0; }
    /** Extra bounty cash from the Marker (else 0). */
    static double bountyCash(Player player) { return has(player, "marker") ? 200 : 0; }
    /** Daily reward multiplier from the Dice (else 1). */
    static double dailyMul(Player player) { return has(player, "dice") ? 1.5 : 1.0; }
}
