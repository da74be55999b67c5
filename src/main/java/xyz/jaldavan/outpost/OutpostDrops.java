/*
 * Places a filled loot chest at a random dry surface spot near the first world's spawn on a fixed
 * timer, marks it with an invisible floating name tag, and broadcasts its coordinates. The fields
 * last and stand hold the current drop's location and marker and are shared by drop(), a watcher
 * task, the per-drop removal task and clearMarker(). Only one marker is tracked at a time, so a
 * new drop clears the previous marker, while the earlier chest stays until its own removal task
 * runs.
 */
package xyz.jaldavan.outpost;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class OutpostDrops {
    private final OutpostPlugin plugin;
    private final Random random = new Random();
    private Location last;
    private ArmorStand stand;

    public OutpostDrops(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The first drop comes after 1800 ticks (90 seconds at 20 ticks per second) and then every
     * 9600 ticks (8 minutes). A second timer checks every 40 ticks and clears the marker once the
     * block at last is no longer a chest.
     */
    public void start() {
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                drop();
            }
        }, 1800L, 9600L);
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                if (last == null) {
                    return;
                }
                if (last.getBlock().getType() != Material.CHEST) {
                    clearMarker();
                }
            }
        }, 40L, 40L);
    }

    /**
     * Skips the cycle when no one is online or no world is loaded. It tries up to 20 random
     * columns and gives up for this cycle if every one lands on water or lava.
     */
    public void drop() {
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }
        World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (world == null) {
            return;
        }
        Location center = world.getSpawnLocation();
        for (int t = 0; t < 20; t++) {
            int x = center.getBlockX() + offset();
            int z = center.getBlockZ() + offset();
            int y = world.getHighestBlockYAt(x, z);
            Block ground = world.getBlockAt(x, y, z);
            // Servers that give the first air block above the surface are stepped down onto it.
            if (ground.getType() == Material.AIR) {
                ground = world.getBlockAt(x, --y, z);
            }
            if (ground.getType() == Material.LAVA || ground.getType() == Material.STATIONARY_LAVA
                    || ground.getType() == Material.WATER || ground.getType() == Material.STATIONARY_WATER) {
                continue;
            }
            // The chest goes one block above the ground block, which is also the Y shown in the
            // broadcast.
            Block chest = world.getBlockAt(x, y + 1, z);
            chest.setType(Material.CHEST);
            if (chest.getState() instanceof Chest) {
                fill(((Chest) chest.getState()).getBlockInventory());
                chest.getState().update();
            }
            clearMarker();
            last = chest.getLocation().add(0.5D, 0D, 0.5D);
            stand = (ArmorStand) world.spawnEntity(last.clone().add(0D, 1.2D, 0D), EntityType.ARMOR_STAND);
            stand.setCustomName("§6§lAIRDROP");
            stand.setCustomNameVisible(true);
            stand.setGravity(false);
            stand.setVisible(false);
            stand.setMarker(true);
            Bukkit.broadcastMessage("§6§lAIRDROP §e" + x + " " + (y + 1) + " " + z + " §7— first team to loot it.");
            final Location gone = last.clone();
            // After 20 × 600 = 12000 ticks (10 minutes) the chest is removed if it is still there,
            // along with anything left in it.
            Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                @Override
                public void run() {
                    Block b = gone.getBlock();
                    if (b.getType() == Material.CHEST) {
                        b.setType(Material.AIR);
                    }
                    // Only clear the marker if it still belongs to this drop.
                    if (gone.equals(last)) {
                        clearMarker();
                    }
                }
            }, 20L * 600L);
            return;
        }
    }

    /**
     * Always adds the fixed supplies, plus diamonds 3–6 and gold 4–8 from nextInt. Optional goods
     * are added only when their key resolves; the extras have 1/2, 1/3, 1/5 and 1/8 chances.
     */
    private void fill(Inventory inv) {
        if (OutpostGoods.byKey("lockpick") != null) {
            inv.addItem(OutpostGoods.create(OutpostGoods.byKey("lockpick")));
        }
        if (OutpostGoods.byKey("bandage") != null) {
            inv.addItem(OutpostGoods.create(OutpostGoods.byKey("bandage")));
        }
        inv.addItem(new ItemStack(Material.GOLDEN_APPLE, 2));
        inv.addItem(new ItemStack(Material.ENDER_PEARL, 4));
        inv.addItem(new ItemStack(Material.TNT, 8));
        inv.addItem(new ItemStack(Material.DIAMOND, 3 + random.nextInt(4)));
        inv.addItem(new ItemStack(Material.GOLD_INGOT, 4 + random.nextInt(5)));
        if (OutpostGoods.byKey("note200") != null) {
            inv.addItem(OutpostGoods.create(OutpostGoods.byKey("note200")));
        }
        if (OutpostGoods.byKey("note50") != null) {
            inv.addItem(OutpostGoods.create(OutpostGoods.byKey("note50")));
            inv.addItem(OutpostGoods.create(OutpostGoods.byKey("note50")));
        }
        if (random.nextBoolean()) {
            inv.addItem(OutpostGoods.create(OutpostGoods.byKey("c4")));
        }
        if (random.nextBoolean() && OutpostGoods.byKey("cratekey") != null) {
            inv.addItem(OutpostGoods.create(OutpostGoods.byKey("cratekey")));
        }
        if (random.nextInt(3) == 0 && OutpostGoods.byKey("gear-dice") != null) {
            inv.addItem(OutpostGoods.create(OutpostGoods.byKey("gear-dice")));
        }
        if (random.nextInt(5) == 0 && OutpostGoods.byKey("gear-stamp") != null) {
            inv.addItem(OutpostGoods.create(OutpostGoods.byKey("gear-stamp")));
        }
        if (random.nextInt(8) == 0 && OutpostGoods.byKey("gear-kingpin") != null) {
            inv.addItem(OutpostGoods.create(OutpostGoods.byKey("gear-kingpin")));
        }
        if (random.nextBoolean()) {
            inv.addItem(new ItemStack(Material.IRON_SWORD));
        }
        inv.addItem(new ItemStack(Material.COOKED_BEEF, 16));
    }

    /**
     * Always nulls both fields, even if the stand is already gone, so the watcher stops checking
     * until the next drop.
     */
    private void clearMarker() {
        if (stand != null && !stand.isDead()) {
            stand.remove();
        }
        stand = null;
        last = null;
    }

    /**
     * Gives 200 to 1099 blocks with a random sign; nextInt(900) = 50 and a false coin gives -250.
     */
    private int offset() {
        int v = 200 + random.nextInt(900);
        return random.nextBoolean() ? v : -v;
    }
}
