/*
 * Breaks a whole connected ore vein or tree when a player breaks one block of it without sneaking.
 * onBreak checks the player, block type and held tool, then hands off to vein, which searches
 * outward through face-adjacent blocks, breaks each match with the same tool and pays the player's
 * job per block. The busy set is shared between the two, so onBreak ignores any break event that
 * arrives for a player while that player's fill is still running. The static classifiers for ores,
 * logs, crops, ripeness, crop drops and sellable crop items need no instance.
 */
package xyz.jaldavan.outpost;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Smarter breaking: breaking a block next to a compatible neighbor flood-fills
 * the whole vein / tree with the same tool, with a block cap. Holding Sneak
 * turns all of this off (single-block break). Suppressed during recursion.
 */
final class OutpostHarvest {

    /**
     * Only the six face neighbors are visited, so ore or logs touching only at an edge or corner
     * are not joined.
     */
    private static final BlockFace[] FACES = {
            BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH,
            BlockFace.EAST, BlockFace.WEST
    };
    /**
     * Caps count only the extra blocks broken, so one ore break can remove up to 65 blocks in
     * total, the origin included.
     */
    private static final int ORE_CAP = 64;
    private static final int LOG_CAP = 128;

    private final OutpostPlugin plugin;
    /**
     * Holds the players whose fill is in progress; entries are removed in vein's finally block, so
     * an exception cannot leave a player stuck.
     */
    private final Set<UUID> busy = new HashSet<UUID>();

    OutpostHarvest(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    void onBreak(BlockBreakEvent event) {
        final Player player = event.getPlayer();
        if (player == null || busy.contains(player.getUniqueId())) {
            return;
        }
        if (player.isSneaking()) {
            return; // sneak = the normal single break
        }
        ItemStack tool = player.getInventory().getItemInMainHand();
        Material type = event.getBlock().getType();

        // A log broken with a pickaxe, or ore broken with an axe, matches neither branch and
        // breaks normally.
        if (isOre(type) && isPickaxe(tool)) {
            vein(player, event.getBlock(), type, tool, ORE_CAP);
        } else if (isLog(type) && isAxe(tool)) {
            vein(player, event.getBlock(), type, tool, LOG_CAP);
        }
    }

    /**
     * Does a breadth-first fill from origin; the origin itself is never broken here, because the
     * event already breaks it.
     */
    private void vein(Player player, Block origin, Material type, ItemStack tool, int cap) {
        busy.add(player.getUniqueId());
        try {
            ArrayDeque<Block> queue = new ArrayDeque<Block>();
            // Positions are keyed by world name and coordinates, so each block is enqueued at most
            // once even when several neighbors reach it.
            Set<String> seen = new HashSet<String>();
            queue.add(origin);
            seen.add(key(origin));
            int count = 0;
            // The loop stops at cap breaks even if matching blocks remain queued; those blocks
            // stay in the world.
            while (!queue.isEmpty() && count < cap) {
                Block next = queue.removeFirst();
                if (next != origin) {
                    // Each block is checked again when it is taken from the queue, because its
                    // type may have changed since it was queued.
                    if (!sameVein(next.getType(), type)) {
                        continue;
                    }
                    next.breakNaturally(tool);
                    count++;
                    payJob(player, type);
                }
                // Neighbors are still read from a block after it has been broken, so the search
                // keeps spreading through the cleared space.
                for (BlockFace face : FACES) {
                    Block relative = next.getRelative(face);
                    String key = key(relative);
                    if (seen.add(key) && sameVein(relative.getType(), type)) {
                        queue.add(relative);
                    }
                }
            }
            if (count > 0) {
                String what = isLog(type) ? "tree" : "vein";
                player.sendMessage("\u00a77Felled \u00a7e" + count + " \u00a77more " + what + " block(s). Sneak to break one.");
            }
        } finally {
            busy.remove(player.getUniqueId());
        }
    }

    /**
     * Pays once per extra block, so a full 64-block ore vein gives a miner 64 × 1.25 = 80.0, and a
     * full 128-log tree gives a lumber job 51.2. Nothing is paid when the economy is not ready.
     */
    private void payJob(Player player, Material type) {
        if (!plugin.economy().ready()) {
            return;
        }
        String job = plugin.store().data(player).job;
        if ("miner".equals(job) && isOre(type)) {
            plugin.economy().deposit(player, 1.25);
        } else if ("lumber".equals(job) && isLog(type)) {
            plugin.economy().deposit(player, 0.40);
        }
    }

    private static String key(Block b) {
        return b.getWorld().getName() + ":" + b.getX() + ":" + b.getY() + ":" + b.getZ();
    }

    // ---- classification ----------------------------------------------------

    static boolean isOre(Material m) {
        return m == Material.COAL_ORE || m == Material.IRON_ORE || m == Material.GOLD_ORE
                || m == Material.REDSTONE_ORE || m == Material.GLOWING_REDSTONE_ORE
                || m == Material.LAPIS_ORE || m == Material.DIAMOND_ORE
                || m == Material.EMERALD_ORE || m == Material.QUARTZ_ORE;
    }

    static boolean isLog(Material m) {
        return m == Material.LOG || m == Material.LOG_2;
    }

    static boolean isCrop(Material m) {
        return m == Material.CROPS || m == Material.POTATO || m == Material.CARROT
                || m == Material.NETHER_WARTS || m == Material.MELON_BLOCK
                || m == Material.PUMPKIN || m == Material.SUGAR_CANE_BLOCK || m == Material.COCOA;
    }

    /** True if this farmable block is fully grown (safe to harvest). */
    static boolean ripe(Block b) {
        if (b == null) {
            return false;
        }
        Material m = b.getType();
        // Growth stage comes from the block's legacy data value.
        byte d = b.getData();
        if (m == Material.CROPS || m == Material.POTATO || m == Material.CARROT) {
            return d >= 7;
        }
        if (m == Material.NETHER_WARTS) {
            return d >= 3;
        }
        if (m == Material.COCOA) {
            // Drops the lower two bits, which give facing, and keeps the age. For d = 9: 9 >> 2 =
            // 2, and 2 & 3 = 2, so the pod is ripe. For d = 4 the age is 1, so it is not.
            return ((d >> 2) & 3) >= 2;
        }
        // melon/pumpkin fruit blocks and sugar cane always count as ripe
        return m == Material.MELON_BLOCK || m == Material.PUMPKIN || m == Material.SUGAR_CANE_BLOCK;
    }

    /** True if this item counts as a sellable crop. */
    static boolean isCropSell(Material m) {
        return m == Material.WHEAT || m == Material.SEEDS || m == Material.CARROT_ITEM
                || m == Material.POTATO_ITEM || m == Material.BAKED_POTATO || m == Material.SUGAR_CANE
                || m == Material.SUGAR || m == Material.CACTUS || m == Material.PUMPKIN
                || m == Material.MELON || m == Material.MELON_BLOCK || m == Material.NETHER_STALK
                || m == Material.BREAD || m == Material.PUMPKIN_PIE || m == Material.COOKIE
                || m == Material.SPECKLED_MELON || m == Material.GOLDEN_CARROT || m == Material.POISONOUS_POTATO;
    }

    /** The mature-crop item a block drops when harvested, or null if not a crop. */
    static ItemStack cropItem(Material crop) {
        if (crop == Material.CROPS) {
            return new ItemStack(Material.WHEAT, 1);
        }
        if (crop == Material.POTATO) {
            return new ItemStack(Material.POTATO_ITEM, 1);
        }
        if (crop == Material.CARROT) {
            return new ItemStack(Material.CARROT_ITEM, 1);
        }
        if (crop == Material.NETHER_WARTS) {
            return new ItemStack(Material.NETHER_STALK, 1);
        }
        if (crop == Material.MELON_BLOCK) {
            // A melon block yields three slices, not one.
            return new ItemStack(Material.MELON, 3);
        }
        if (crop == Material.PUMPKIN) {
            return new ItemStack(Material.PUMPKIN, 1);
        }
        if (crop == Material.SUGAR_CANE_BLOCK) {
            return new ItemStack(Material.SUGAR_CANE, 1);
        }
        if (crop == Material.COCOA) {
            return new ItemStack(Material.INK_SACK, 2, (short) 3); // cocoa beans
        }
        return null;
    }

    static boolean isPickaxe(ItemStack i) {
        if (i == null) {
            return false;
        }
        // Matches any vanilla pickaxe by name suffix, or the plugin's own pick by its item key.
        return i.getType().name().endsWith("_PICKAXE") || "outpost:pick".equals(OutpostWeapons.keyOf(i));
    }

    static boolean isAxe(ItemStack i) {
        if (i == null) {
            return false;
        }
        // A pickaxe does not match here, because "PICKAXE" has K, not an underscore, before "AXE".
        return i.getType().name().endsWith("_AXE") || "outpost:axe".equals(OutpostWeapons.keyOf(i));
    }

    /**
     * Glowing and unlit redstone ore count as one vein, so a block that lit up when touched still
     * joins the fill.
     */
    private static boolean sameVein(Material a, Material b) {
        if (a == b) {
            return true;
        }
        return isRedstone(a) && isRedstone(b);
    }

    private static boolean isRedstone(Material m) {
        return m == Material.REDSTONE_ORE || m == Material.GLOWING_REDSTONE_ORE;
    }
}
