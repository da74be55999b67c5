/*
 * Creates and recognizes the bound Menu Star item and keeps exactly one copy of it in a fixed
 * hotbar slot. isStar identifies the item by its material and a lore line containing KEY. give and
 * stripDrops use isStar to place the star or remove it from drop lists.
 */
package xyz.jaldavan.outpost;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The always-bound Menu Star. */
public final class OutpostMenuStar {

    /**
     * Inventory slot indexes start at 0, so 8 is the last hotbar slot.
     */
    public static final int SLOT = 8; // hotbar 9
    public static final String KEY = "outpost:menu";

    private OutpostMenuStar() {
    }

    public static ItemStack create() {
        ItemStack star = new ItemStack(Material.NETHER_STAR, 1);
        ItemMeta meta = star.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("\u00a76\u00a7l\u2726 MENU");
            meta.setLore(Arrays.asList(
                    "\u00a77Right-click to open Outpost.",
                    "\u00a7cBound \u2014 cannot drop or lose.",
                    "\u00a78" + KEY));
            star.setItemMeta(meta);
        }
        return star;
    }

    public static boolean isStar(ItemStack item) {
        if (item == null || item.getType() != Material.NETHER_STAR || !item.hasItemMeta()) {
            return false;
        }
        // The display name is ignored; only a lore line containing KEY marks a star, so renaming
        // the item does not stop it being recognized.
        List<String> lore = item.getItemMeta().getLore();
        if (lore == null) {
            return false;
        }
        for (int i = 0; i < lore.size(); i++) {
            if (lore.get(i) != null && lore.get(i).contains(KEY)) {
                return true;
            }
        }
        return false;
    }

    /** Put a Menu Star in the fixed slot unless one is already there, clearing stray copies elsewhere. */
    public static void give(Player player) {
        // Returns early when the slot already holds a star, so copies in other slots are only
        // cleared when this slot lacks one.
        if (isStar(player.getInventory().getItem(SLOT))) {
            return;
        }
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            if (i != SLOT && isStar(player.getInventory().getItem(i))) {
                player.getInventory().setItem(i, null);
            }
        }
        // Overwrites whatever item was in the slot.
        player.getInventory().setItem(SLOT, create());
    }

    /** Remove any star stacks from a drop list. */
    public static void stripDrops(Iterable<ItemStack> drops) {
        Iterator<ItemStack> it = drops.iterator();
        while (it.hasNext()) {
            if (isStar(it.next())) {
                // Removes through the iterator so the list can be changed during the loop; the
                // drops collection must support removal.
                it.remove();
            }
        }
    }
}
