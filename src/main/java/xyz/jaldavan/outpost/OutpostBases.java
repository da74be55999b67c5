/*
 * Tracks hit points for player-built base blocks in a map keyed by world and block coordinates, so
 * that breaking, explosions and patch kits change a block's HP instead of removing it at once. The
 * plugin forwards place, break, damage, explosion and interact events to the handlers here; a true
 * return means the event was handled. Prebuilt blueprints are stamped at the player's facing, and
 * each part with HP becomes a tracked cell. The cell map and the per-player prebuilt counts are
 * written to bases.yml by save, which load schedules on a timer; save does nothing until load has
 * set the file.
 */
package xyz.jaldavan.outpost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.Furnace;
import org.bukkit.material.Ladder;

public final class OutpostBases {
    /**
     * Chat prefix shared by all messages this class sends.
     */
    private static final String TAG = ChatColor.DARK_GRAY + "[" + ChatColor.GOLD + "BASE" + ChatColor.DARK_GRAY + "] " + ChatColor.GRAY;
    /**
     * Cap on tracked cells one player may own. onPlace and stamp check it by scanning every cell
     * through count().
     */
    private static final int MAX_BLOCKS = 420;
    /**
     * Limits only blueprints with at least one HP part. Farms and raid frames without walls are
     * not counted.
     */
    private static final int MAX_STAMPS = 3;
    private final OutpostPlugin plugin;
    /**
     * Keys come from id(): "world|x|y|z". A block with no entry here behaves as an ordinary block
     * in every handler.
     */
    private final Map<String, Cell> cells = new HashMap<String, Cell>();
    /**
     * Number of wall-bearing prebuilts each player has stamped. It is only raised, by stamp, and
     * reset when load clears it.
     */
    private final Map<UUID, Integer> stamps = new HashMap<UUID, Integer>();
    /**
     * Stays null until load runs, which is what makes save return early before then.
     */
    private File file;

    public OutpostBases(OutpostPlugin plugin) { this.plugin = plugin; }

    /**
     * Clears both maps, starts the autosave timer (every 2400 ticks, first run after the same
     * delay) and then reads the file if it exists. A missing hp reads as 0, and a missing max
     * falls back to the loaded hp.
     */
    public void load() {
        file = new File(plugin.getDataFolder(), "bases.yml");
        cells.clear(); stamps.clear();
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() { public void run() { save(); } }, 2400L, 2400L);
        if (!file.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        if (cfg.isConfigurationSection("cells")) for (String key : cfg.getConfigurationSection("cells").getKeys(false)) {
            String path = "cells." + key;
            Cell cell = new Cell();
            cell.hp = cfg.getInt(path + ".hp");
            cell.max = cfg.getInt(path + ".max", cell.hp);
            // With the empty default, fromString throws, so a cell without a valid owner is
            // skipped and never enters the map.
            try { cell.owner = UUID.fromString(cfg.getString(path + ".owner", "")); } catch (Exception e) { continue; }
            cell.tier = cfg.getString(path + ".tier", "wood");
            cells.put(key, cell);
        }
        // Stamp entries whose key is not a UUID are dropped without notice.
        if (cfg.isConfigurationSection("stamps")) for (String key : cfg.getConfigurationSection("stamps").getKeys(false))
            try { stamps.put(UUID.fromString(key), cfg.getInt("stamps." + key)); } catch (Exception e) { }
    }

    /**
     * Rebuilds the whole file from memory each time, so entries removed in memory vanish from disk
     * on the next save. Write errors are swallowed. It is called by the timer and after every
     * successful stamp.
     */
    public void save() {
        if (file == null) return;
        YamlConfiguration cfg = new YamlConfiguration();
        for (Map.Entry<String, Cell> e : cells.entrySet()) {
            String path = "cells." + e.getKey();
            cfg.set(path + ".hp", e.getValue().hp); cfg.set(path + ".max", e.getValue().max);
            cfg.set(path + ".owner", e.getValue().owner.toString()); cfg.set(path + ".tier", e.getValue().tier);
        }
        for (Map.Entry<UUID, Integer> e : stamps.entrySet()) cfg.set("stamps." + e.getKey(), e.getValue());
        try { cfg.save(file); } catch (Exception e) { }
    }

    /**
     * Checks run in a fixed order: raid kit, non-blueprint raid tools, wall tiers, blueprints,
     * patch kits. Only an item that matches none of them returns false and is placed normally.
     */
    public boolean onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        ItemStack inHand = event.getItemInHand();
        if (inHand == null) return false;
        String key = itemKey(inHand);
        if (key == null) return false;
        if ("raid-kit".equals(key)) { event.setCancelled(true); unpackKit(player, inHand); return true; }
        // Drill, ram, thermite and charge must not land as blocks. raid-ladder, raid-ramp,
        // raid-cannon and raid-trap are blueprints, so they fall through to stamping below.
        if (key.startsWith("raid-") && blueprint(key) == null) { event.setCancelled(true); return true; }
        Spec spec = spec(key);
        if (spec != null) {
            if (count(player.getUniqueId()) >= MAX_BLOCKS) {
                event.setCancelled(true); player.sendMessage(TAG + "You already have " + MAX_BLOCKS + " base blocks. Raid or salvage some."); return true;
            }
            Block block = event.getBlockPlaced();
            Cell cell = new Cell();
            cell.hp = spec.hp; cell.max = spec.hp; cell.owner = player.getUniqueId(); cell.tier = spec.tier;
            // The event is left uncancelled, so the normal placement stands and only the HP record
            // is added for that position.
            cells.put(id(block), cell);
            ping(player, spec.label + "  " + cell.hp + "/" + cell.max + " HP");
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_PLACE, 0.5f, 1.4f);
            return true;
        }
        Blueprint bp = blueprint(key);
        // Cancelling stops the item's own block from appearing, and the spot where it would have
        // gone becomes the blueprint origin.
        if (bp != null) { event.setCancelled(true); stamp(player, event.getBlockPlaced().getLocation(), bp, inHand); return true; }
        // Patch kits only work through onUse, so placing one as a block is refused.
        if ("base-patch".equals(key)) { event.setCancelled(true); return true; }
        return false;
    }

    /**
     * Always cancels the vanilla break of a tracked block and deals damage instead. Tools set the
     * damage: drill 10 with 4 wear, ram 6 with 3 wear, thermite 20 and charge 45, each of the last
     * two using up one item. For example, a raider with a drill and no gear bonus takes a 16 HP
     * stone wall to 6, and the next hit to -4, which breaches it.
     */
    public boolean onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Cell cell = cells.get(id(block));
        if (cell == null) return false;
        event.setCancelled(true);
        Player player = event.getPlayer();
        boolean owner = cell.owner.equals(player.getUniqueId());
        int dmg = 1;
        ItemStack held = player.getInventory().getItemInMainHand(); String hk = itemKey(held);
        if ("raid-drill".equals(hk)) { dmg = 10; wear(player, held, 4); }
        else if ("raid-ram".equals(hk)) { dmg = 6; wear(player, held, 3); }
        else if ("raid-thermite".equals(hk)) { dmg = 20; consume(player, held); }
        else if ("raid-charge".equals(hk)) { dmg = 45; consume(player, held); block.getWorld().createExplosion(block.getLocation().add(0.5, 0.5, 0.5), 0f, false); }
        else if (owner && player.isSneaking()) dmg = Math.max(cell.hp, 1);
        // The gear bonus is added after the tool damage and only against other players' blocks.
        if (!owner) dmg += OutpostGear.raidBonus(player);
        cell.hp -= dmg;
        if (cell.hp > 0) {
            ping(player, "HP  " + cell.hp + "/" + cell.max + (owner ? "  (yours)" : "  RAID"));
            player.playSound(player.getLocation(), Sound.BLOCK_STONE_HIT, 0.7f, 0.6f);
            return true;
        }
        // Because the break was cancelled, the block is cleared by hand. Its type is read first so
        // the right item can be given back.
        cells.remove(id(block));
        Material old = block.getType();
        block.setType(Material.AIR);
        if (owner) {
            // The owner gets the block straight into the inventory as a named salvage item. A
            // raider instead gets a plain item dropped at the spot.
            player.getInventory().addItem(OutpostGoods.named(old, 1, ChatColor.GRAY + "Salvage"));
            player.sendMessage(TAG + "Salvaged.");
        } else {
            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.4, 0.5), new ItemStack(old, 1));
            player.sendMessage(TAG + ChatColor.RED + "Breached.");
            player.playSound(player.getLocation(), Sound.ENTITY_ZOMBIE_BREAK_DOOR_WOOD, 0.8f, 0.8f);
        }
        return true;
    }

    /**
     * Shows current HP as soon as a player starts hitting a tracked block. Nothing is changed
     * here.
     */
    public void onDamage(BlockDamageEvent event) {
        Cell cell = cells.get(id(event.getBlock()));
        if (cell == null) return;
        ping(event.getPlayer(), "HP  " + cell.hp + "/" + cell.max);
    }

    /**
     * Entity explosions (such as TNT) use power 14; block explosions below use 10. Both go through
     * chipBlast.
     */
    public void onExplode(EntityExplodeEvent event) { chipBlast(event.blockList(), event.getLocation(), 14); }

    public void onBlockExplode(BlockExplodeEvent event) { chipBlast(event.blockList(), event.getBlock().getLocation(), 10); }

    public boolean onUse(PlayerInteractEvent event) {
        // Interact fires once per hand. Ignoring off-hand calls stops a patch or stamp from
        // running twice, while events with no hand still pass.
        if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) return false;
        Player player = event.getPlayer();
        ItemStack inHand = player.getInventory().getItemInMainHand();
        String key = itemKey(inHand);
        if ("base-patch".equals(key) && event.getClickedBlock() != null) {
            event.setCancelled(true);
            Cell cell = cells.get(id(event.getClickedBlock()));
            if (cell == null) { player.sendMessage(TAG + "That is not a base block."); return true; }
            if (!cell.owner.equals(player.getUniqueId())) { player.sendMessage(TAG + "You can only patch your own walls."); return true; }
            // Adds 12 HP, capped at max. For example, an iron wall at 8/32 becomes 20/32, and one
            // at 28/32 becomes 32/32.
            cell.hp = Math.min(cell.max, cell.hp + 12);
            consume(player, inHand); ping(player, "Patched  " + cell.hp + "/" + cell.max);
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.5f, 1.6f);
            return true;
        }
        if ("raid-kit".equals(key)) { event.setCancelled(true); unpackKit(player, inHand); return true; }
        Blueprint bp = blueprint(key);
        if (bp != null && event.getClickedBlock() != null) {
            event.setCancelled(true);
            // Right-click stamping uses the block next to the clicked face as its origin, matching
            // where a placed block would go.
            stamp(player, event.getClickedBlock().getRelative(event.getBlockFace()).getLocation(), bp, inHand);
            return true;
        }
        return false;
    }

    /**
     * Prints the player's cell count and prebuilt count against their caps. A "help" argument adds
     * one more line. It always returns true.
     */
    public boolean command(Player player, String[] args) {
        int n = count(player.getUniqueId());
        Integer s = stamps.get(player.getUniqueId());
        player.sendMessage(ChatColor.GOLD + "Base  " + ChatColor.WHITE + n + "/" + MAX_BLOCKS + " blocks   " + (s == null ? 0 : s) + "/" + MAX_STAMPS + " prebuilts");
        player.sendMessage(ChatColor.GRAY + "Shop → Bases / Farms. Walls take many hits. Explosions chip HP.");
        player.sendMessage(ChatColor.GRAY + "Sneak-break your own wall to salvage. Patch kits repair HP.");
        player.sendMessage(ChatColor.RED + "This is not a claim. Anyone can raid if they bring tools.");
        if (args.length > 0 && "help".equalsIgnoreCase(args[0])) player.sendMessage(ChatColor.YELLOW + "Drill / ram / thermite / C4 from the Raid shop.");
        return true;
    }

    /**
     * Shows the status lines first, then opens page 6 of the plugin's shop menu.
     */
    public void open(Player player) {
        command(player, new String[0]);
        plugin.menus().shop(player, 6);
    }

    /**
     * Uses up one kit before adding its contents: the four raid tools from OutpostGoods plus plain
     * ladders, TNT, water, food and pearls.
     */
    private void unpackKit(Player player, ItemStack kit) {
        consume(player, kit);
        player.getInventory().addItem(OutpostGoods.get("raid-drill", 1));
        player.getInventory().addItem(OutpostGoods.get("raid-ram", 1));
        player.getInventory().addItem(OutpostGoods.get("raid-thermite", 2));
        player.getInventory().addItem(OutpostGoods.get("raid-charge", 1));
        player.getInventory().addItem(new ItemStack(Material.LADDER, 32));
        player.getInventory().addItem(new ItemStack(Material.TNT, 8));
        player.getInventory().addItem(new ItemStack(Material.WATER_BUCKET, 1));
        player.getInventory().addItem(new ItemStack(Material.COOKED_BEEF, 16));
        player.getInventory().addItem(new ItemStack(Material.ENDER_PEARL, 4));
        player.sendMessage(TAG + ChatColor.RED + "Raid kit unpacked. Make it count.");
    }

    /**
     * Every check runs before the item is used up: prebuilt limit (wall blueprints only), block
     * quota, then free space. A failed stamp therefore keeps the item and changes nothing. The
     * cost is the blueprint's HP-part count; the starter shack's is 80, so a player already owning
     * 350 cells is refused (350 + 80 > 420).
     */
    private void stamp(Player player, Location origin, Blueprint bp, ItemStack inHand) {
        UUID uuid = player.getUniqueId();
        boolean walls = bp.baseCount > 0;
        Integer used = stamps.get(uuid);
        if (walls && used != null && used >= MAX_STAMPS) {
            player.sendMessage(TAG + "You already placed " + MAX_STAMPS + " prebuilts. Raid or wait for a wipe.");
            return;
        }
        int cost = bp.baseCount;
        // Blueprints with no HP parts cost 0, so they fail here only if the player is already over
        // the cap.
        if (count(uuid) + cost > MAX_BLOCKS) {
            player.sendMessage(TAG + "Not enough base-block quota (" + cost + " walls).");
            return;
        }
        int turn = yaw(player);
        World world = origin.getWorld();
        int bx = origin.getBlockX(), by = origin.getBlockY(), bz = origin.getBlockZ();
        // Every position is checked before any block changes, so a blocked spot leaves the world
        // untouched.
        if (!fits(world, bx, by, bz, turn, bp)) {
            player.sendMessage(TAG + "Need clear dirt/grass/air. Move or flatten the plot.");
            return;
        }
        consume(player, inHand);
        // The prebuilt count rises before painting and is saved with the new cells by the save
        // call below.
        if (walls) stamps.put(uuid, used == null ? 1 : used + 1);
        paint(player, world, bx, by, bz, turn, bp);
        player.sendMessage(TAG + ChatColor.GREEN + bp.label + " raised. Defend it.");
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.7f, 0.8f);
        save();
    }

    /**
     * Applies the same rotation and offsets as paint, so the positions checked are the ones later
     * written.
     */
    private boolean fits(World world, int bx, int by, int bz, int turn, Blueprint bp) {
        for (int i = 0; i < bp.parts.length; i++) {
            Part p = bp.parts[i];
            int[] off = turn(p.x, p.z, turn);
            Block b = world.getBlockAt(bx + off[0], by + p.y, bz + off[1]);
            if (!replaceable(b.getType())) return false;
        }
        return true;
    }

    /**
     * Places each part at its rotated offset and registers a cell for each part with HP. It fills
     * chests and gives signs, ladders and furnaces the player's facing through legacy material
     * data. Chest and sign setup errors are swallowed so one failure does not stop the rest of the
     * structure.
     */
    private void paint(Player player, World world, int bx, int by, int bz, int turn, Blueprint bp) {
        UUID owner = player.getUniqueId();
        BlockFace facing = face(turn);
        for (int i = 0; i < bp.parts.length; i++) {
            Part p = bp.parts[i];
            int[] off = turn(p.x, p.z, turn);
            Block b = world.getBlockAt(bx + off[0], by + p.y, bz + off[1]);
            // The type is set before any getState call, so the state read below belongs to the new
            // block.
            b.setType(p.mat);
            if (p.baseHp > 0) {
                Cell cell = new Cell();
                cell.hp = p.baseHp; cell.max = p.baseHp; cell.owner = owner; cell.tier = p.tier;
                cells.put(id(b), cell);
            }
            // Each blueprint chest starts with 8 bread and 16 torches.
            if (p.mat == Material.CHEST) {
                try {
                    Chest chest = (Chest) b.getState();
                    chest.getBlockInventory().addItem(new ItemStack(Material.BREAD, 8));
                    chest.getBlockInventory().addItem(new ItemStack(Material.TORCH, 16));
                    chest.update();
                } catch (Exception e) { }
            }
            if (p.mat == Material.WALL_SIGN || p.mat == Material.SIGN_POST) {
                try {
                    org.bukkit.material.Sign sign = new org.bukkit.material.Sign(p.mat);
                    // Facing is set through the data value first. The text lines are then written
                    // on the block state: a title, the blueprint label, the player's name and a
                    // taunt.
                    sign.setFacingDirection(facing); b.setData(sign.getData());
                    org.bukkit.block.Sign state = (org.bukkit.block.Sign) b.getState();
                    state.setLine(0, ChatColor.DARK_RED + "OUTPOST"); state.setLine(1, ChatColor.BLACK + bp.label);
                    state.setLine(2, player.getName()); state.setLine(3, "raid me"); state.update();
                } catch (Exception e) { }
            }
            if (p.mat == Material.LADDER) {
                Ladder ladder = new Ladder(); ladder.setFacingDirection(facing); b.setData(ladder.getData());
            }
            if (p.mat == Material.FURNACE) {
                Furnace furnace = new Furnace(); furnace.setFacingDirection(facing); b.setData(furnace.getData());
            }
        }
    }

    /**
     * Removing a tracked block from the explosion's list keeps the blast from destroying it, and
     * the HP loss happens here instead. Untracked blocks in the list are left as they are.
     */
    private void chipBlast(List<Block> blocks, Location center, int power) {
        Iterator<Block> it = blocks.iterator();
        while (it.hasNext()) {
            Block b = it.next();
            Cell cell = cells.get(id(b));
            if (cell == null) continue;
            // Base blocks are kept out of the blast and only lose HP, less with distance (at least 4).
            it.remove();
            // Distance is measured from the block's centre and multiplied by 3 before truncation.
            // With power 14 at 2.5 blocks: 14 - (int) 7.5 = 7. At 5 blocks: 14 - 15 = -1, raised
            // to the floor of 4.
            int d = Math.max(4, power - (int) (b.getLocation().add(0.5, 0.5, 0.5).distance(center) * 3.0));
            cell.hp -= d;
            if (cell.hp <= 0) {
                cells.remove(id(b));
                // A block destroyed by blast HP loss is set to air directly, so no item drops.
                b.setType(Material.AIR);
            }
        }
    }

    /**
     * A linear scan over every cell in every world, done on each placement and stamp.
     */
    private int count(UUID uuid) {
        int n = 0;
        for (Cell c : cells.values()) if (c.owner.equals(uuid)) n++;
        return n;
    }

    /**
     * The same string is used for map lookups and as the key under "cells." in bases.yml.
     */
    private static String id(Block b) { return b.getWorld().getName() + "|" + b.getX() + "|" + b.getY() + "|" + b.getZ(); }

    /**
     * Normalises yaw into [0, 360) before bucketing. For example, -90 becomes ((-90 % 360) + 360)
     * % 360 = 270, which gives 3. The range from 315 round to 45 gives 0.
     */
    private static int yaw(Player player) {
        float y = player.getLocation().getYaw();
        y = ((y % 360) + 360) % 360;
        if (y >= 45 && y < 135) return 1;
        if (y >= 135 && y < 225) return 2;
        if (y >= 225 && y < 315) return 3;
        return 0;
    }

    // Rotates a blueprint offset by quarter turns.
    private static int[] turn(int x, int z, int times) {
        // Each quarter turn maps (x, z) to (-z, x). For example, (1, 0) becomes (0, 1). Any value
        // other than 1 to 3 leaves the offset unrotated. This must stay in step with face() so
        // that signs, ladders and furnaces face the same way as the rotated shell.
        if (times == 1) return new int[] { -z, x };
        if (times == 2) return new int[] { -x, -z };
        if (times == 3) return new int[] { z, -x };
        return new int[] { x, z };
    }

    /**
     * Returns the direction the player is looking for each quarter, since in Minecraft yaw 0 looks
     * south and 90 looks west.
     */
    private static BlockFace face(int times) {
        if (times == 1) return BlockFace.WEST;
        if (times == 2) return BlockFace.NORTH;
        if (times == 3) return BlockFace.EAST;
        return BlockFace.SOUTH;
    }

    /**
     * fits accepts a spot only if every target block is one of these types. GRASS here is the
     * legacy grass block, and LONG_GRASS is the plant.
     */
    private static boolean replaceable(Material m) {
        return m == Material.AIR || m == Material.GRASS || m == Material.DIRT || m == Material.SNOW
            || m == Material.SNOW_BLOCK || m == Material.LONG_GRASS || m == Material.DEAD_BUSH
            || m == Material.WATER || m == Material.STATIONARY_WATER || m == Material.YELLOW_FLOWER
            || m == Material.RED_ROSE || m == Material.DOUBLE_PLANT || m == Material.VINE;
    }

    /**
     * Title timings are in ticks: no fade-in, 25 shown, 8 to fade out.
     */
    private static void ping(Player player, String subtitle) { player.sendTitle(ChatColor.GOLD + "BASE", ChatColor.GRAY + subtitle, 0, 25, 8); }

    private static void consume(Player player, ItemStack stack) {
        // onPlace may pass the off-hand stack. Using the last item clears the slot that held it
        // instead of setting the amount to 0.
        if (stack.getAmount() > 1) stack.setAmount(stack.getAmount() - 1);
        else if (stack.equals(player.getInventory().getItemInMainHand())) player.getInventory().setItemInMainHand(null); else player.getInventory().setItemInOffHand(null);
    }

    /**
     * Materials without durability are left alone. Otherwise the damage goes up by amount and the
     * main-hand item is removed once it reaches max. For example, a tool with max 250 at 248
     * damage takes 4 wear, reaches 252 and breaks.
     */
    private static void wear(Player player, ItemStack stack, int amount) {
        Material mat = stack.getType();
        if (mat.getMaxDurability() <= 0) return;
        stack.setDurability((short) (stack.getDurability() + amount));
        if (stack.getDurability() >= mat.getMaxDurability()) { player.getInventory().setItemInMainHand(null); player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 1f); }
    }

    /**
     * Builds a new Spec on each call. HP doubles up the tiers, 8, 16, 32, 64, with the vault tier
     * at 96; null means the key is not a wall.
     */
    private static Spec spec(String key) {
        if ("base-wood".equals(key)) return new Spec("wood", "Wood wall", 8);
        if ("base-stone".equals(key)) return new Spec("stone", "Stone wall", 16);
        if ("base-iron".equals(key)) return new Spec("iron", "Iron wall", 32);
        if ("base-steel".equals(key)) return new Spec("steel", "Steel wall", 64);
        if ("base-vault".equals(key)) return new Spec("vault", "Vault wall", 96);
        return null;
    }

    /**
     * Builds a fresh Blueprint, with a fresh parts array, on every call, including the lookups in
     * onPlace and onUse. Null means the key is not a prebuilt.
     */
    private static Blueprint blueprint(String key) {
        if ("base-shack".equals(key)) return shack();
        if ("base-bunker".equals(key)) return bunker();
        if ("base-fort".equals(key)) return fort();
        if ("base-vaultbox".equals(key)) return vaultbox();
        if ("farm-wheat".equals(key)) return wheat();
        if ("farm-cane".equals(key)) return cane();
        if ("farm-cactus".equals(key)) return cactus();
        if ("farm-melon".equals(key)) return melon();
        if ("farm-dark".equals(key)) return dark();
        if ("farm-smelt".equals(key)) return smelt();
        if ("raid-ladder".equals(key)) return ladders();
        if ("raid-ramp".equals(key)) return ramp();
        if ("raid-cannon".equals(key)) return cannon();
        if ("raid-trap".equals(key)) return trap();
        return null;
    }

    /**
     * 5x5 wooden floor, two-high perimeter walls and a roof at y 3 (logs on the rim). The doorway
     * at x 2, z 0 leaves y 1 and 2 open, and the sign fills the top of that doorway. All 80 wood
     * parts have 8 HP.
     */
    private static Blueprint shack() {
        List<Part> list = new ArrayList<Part>();
        for (int x = 0; x <= 4; x++) for (int z = 0; z <= 4; z++) {
            boolean wall = (x == 0 || x == 4 || z == 0 || z == 4), door = (z == 0 && x == 2);
            list.add(new Part(x, 0, z, Material.WOOD, 8, "wood"));
            if (wall && !door) { list.add(new Part(x, 1, z, Material.WOOD, 8, "wood")); list.add(new Part(x, 2, z, Material.WOOD, 8, "wood")); }
            if (!wall) list.add(new Part(x, 3, z, Material.WOOD, 8, "wood"));
            else list.add(new Part(x, 3, z, Material.LOG, 8, "wood"));
        }
        list.add(new Part(2, 1, 3, Material.CHEST, 0, "")); list.add(new Part(1, 2, 3, Material.TORCH, 0, ""));
        list.add(new Part(2, 2, 0, Material.WALL_SIGN, 0, ""));
        return new Blueprint("Starter shack", list);
    }

    /**
     * 7x7 stone shell whose walls alternate smooth brick and cobblestone by (x + z) parity. Two
     * iron-bar windows on the front have 12 HP instead of 16. The doorway column gets only its
     * floor block, with no roof above it.
     */
    private static Blueprint bunker() {
        List<Part> list = new ArrayList<Part>();
        for (int x = 0; x <= 6; x++) for (int z = 0; z <= 6; z++) {
            boolean wall = (x == 0 || x == 6 || z == 0 || z == 6), door = (z == 0 && x == 3);
            list.add(new Part(x, 0, z, Material.STONE, 16, "stone"));
            if (wall && !door) {
                Material m = ((x + z) % 2 == 0) ? Material.SMOOTH_BRICK : Material.COBBLESTONE;
                list.add(new Part(x, 1, z, m, 16, "stone"));
                if (z == 0 && (x == 1 || x == 5)) list.add(new Part(x, 2, z, Material.IRON_FENCE, 12, "stone"));
                else list.add(new Part(x, 2, z, m, 16, "stone"));
                list.add(new Part(x, 3, z, Material.SMOOTH_BRICK, 16, "stone"));
            } else if (!wall) list.add(new Part(x, 3, z, Material.STONE, 16, "stone"));
        }
        list.add(new Part(3, 1, 4, Material.CHEST, 0, ""));
        list.add(new Part(3, 1, 5, Material.ENDER_CHEST, 0, ""));
        list.add(new Part(2, 1, 5, Material.WORKBENCH, 0, ""));
        list.add(new Part(4, 1, 5, Material.FURNACE, 0, ""));
        list.add(new Part(3, 2, 0, Material.WALL_SIGN, 0, ""));
        return new Blueprint("Stone bunker", list);
    }

    /**
     * 9x9 cobblestone fort with a two-wide doorway, merlons at y 4 where x + z is even, corner
     * posts to y 5 topped with torches, and an inner wooden ceiling at y 4 with only 8 HP. The
     * ladder at x 4, z 1 runs up inside the doorway.
     */
    private static Blueprint fort() {
        List<Part> list = new ArrayList<Part>();
        for (int x = 0; x <= 8; x++) for (int z = 0; z <= 8; z++) {
            boolean wall = (x == 0 || x == 8 || z == 0 || z == 8);
            boolean door = (z == 0 && (x == 3 || x == 4));
            boolean roof = (x == 0 || x == 8) && (z == 0 || z == 8);
            list.add(new Part(x, 0, z, Material.COBBLESTONE, 16, "stone"));
            if (wall && !door) {
                list.add(new Part(x, 1, z, Material.COBBLESTONE, 16, "stone"));
                list.add(new Part(x, 2, z, Material.COBBLESTONE, 16, "stone"));
                list.add(new Part(x, 3, z, Material.COBBLESTONE, 16, "stone"));
                if ((x + z) % 2 == 0) list.add(new Part(x, 4, z, Material.COBBLESTONE, 16, "stone"));
            }
            if (roof) { list.add(new Part(x, 5, z, Material.COBBLESTONE, 16, "stone")); list.add(new Part(x, 6, z, Material.TORCH, 0, "")); }
            if (!wall) list.add(new Part(x, 4, z, Material.WOOD, 8, "wood"));
        }
        list.add(new Part(4, 1, 6, Material.CHEST, 0, "")); list.add(new Part(3, 1, 6, Material.CHEST, 0, ""));
        list.add(new Part(5, 1, 6, Material.ANVIL, 0, "")); list.add(new Part(4, 2, 0, Material.WALL_SIGN, 0, ""));
        list.add(new Part(4, 1, 1, Material.LADDER, 0, "")); list.add(new Part(4, 2, 1, Material.LADDER, 0, ""));
        list.add(new Part(4, 3, 1, Material.LADDER, 0, ""));
        return new Blueprint("Cobble fort", list);
    }

    /**
     * Obsidian box at 96 HP per part, except a band of iron blocks at y 2 in the walls with 32 HP
     * each.
     */
    private static Blueprint vaultbox() {
        List<Part> list = new ArrayList<Part>();
        for (int x = 0; x <= 4; x++) for (int z = 0; z <= 4; z++) {
            boolean wall = (x == 0 || x == 4 || z == 0 || z == 4), door = (z == 0 && x == 2);
            list.add(new Part(x, 0, z, Material.OBSIDIAN, 96, "vault"));
            if (wall && !door) {
                list.add(new Part(x, 1, z, Material.OBSIDIAN, 96, "vault"));
                list.add(new Part(x, 2, z, Material.IRON_BLOCK, 32, "iron"));
                list.add(new Part(x, 3, z, Material.OBSIDIAN, 96, "vault"));
            } else if (!wall) list.add(new Part(x, 3, z, Material.OBSIDIAN, 96, "vault"));
        }
        list.add(new Part(2, 1, 3, Material.ENDER_CHEST, 0, "")); list.add(new Part(1, 1, 3, Material.CHEST, 0, ""));
        list.add(new Part(3, 1, 3, Material.CHEST, 0, "")); list.add(new Part(2, 2, 0, Material.WALL_SIGN, 0, ""));
        return new Blueprint("Vault box", list);
    }

    /**
     * Farmland around a centre water block with a fence and glowstone above it. The chest at z -1
     * lies outside the 5x5 grid and is rotated like every other offset.
     */
    private static Blueprint wheat() {
        List<Part> list = new ArrayList<Part>();
        for (int x = 0; x <= 4; x++) for (int z = 0; z <= 4; z++) {
            if (x == 2 && z == 2) { list.add(new Part(x, 0, z, Material.WATER, 0, "")); list.add(new Part(x, 1, z, Material.FENCE, 0, "")); list.add(new Part(x, 2, z, Material.GLOWSTONE, 0, "")); }
            else { list.add(new Part(x, 0, z, Material.SOIL, 0, "")); list.add(new Part(x, 1, z, Material.CROPS, 0, "")); }
        }
        list.add(new Part(2, 1, -1, Material.CHEST, 0, ""));
        return new Blueprint("Wheat plot", list);
    }

    /**
     * Two sugar cane rows on sand either side of a water channel, 7 long. The chest sits on the
     * first water block.
     */
    private static Blueprint cane() {
        List<Part> list = new ArrayList<Part>();
        for (int z = 0; z <= 6; z++) {
            list.add(new Part(0, 0, z, Material.SAND, 0, "")); list.add(new Part(1, 0, z, Material.WATER, 0, ""));
            list.add(new Part(2, 0, z, Material.SAND, 0, "")); list.add(new Part(0, 1, z, Material.SUGAR_CANE_BLOCK, 0, ""));
            list.add(new Part(2, 1, z, Material.SUGAR_CANE_BLOCK, 0, ""));
        }
        list.add(new Part(1, 1, 0, Material.CHEST, 0, ""));
        return new Blueprint("Cane farm", list);
    }

    /**
     * Cactus only where both x and z are odd, giving 4 cacti with a gap between each pair.
     */
    private static Blueprint cactus() {
        List<Part> list = new ArrayList<Part>();
        for (int x = 0; x <= 4; x++) for (int z = 0; z <= 4; z++) {
            list.add(new Part(x, 0, z, Material.SAND, 0, ""));
            if (x % 2 == 1 && z % 2 == 1) list.add(new Part(x, 1, z, Material.CACTUS, 0, ""));
        }
        return new Blueprint("Cactus XP pad", list);
    }

    /**
     * Stems alternate melon and pumpkin by (x + z) parity around the centre water block.
     */
    private static Blueprint melon() {
        List<Part> list = new ArrayList<Part>();
        for (int x = 0; x <= 4; x++) for (int z = 0; z <= 4; z++) {
            if (x == 2 && z == 2) list.add(new Part(x, 0, z, Material.WATER, 0, ""));
            else { list.add(new Part(x, 0, z, Material.SOIL, 0, "")); if ((x + z) % 2 == 0) list.add(new Part(x, 1, z, Material.MELON_STEM, 0, "")); else list.add(new Part(x, 1, z, Material.PUMPKIN_STEM, 0, "")); }
        }
        return new Blueprint("Melon / pumpkin", list);
    }

    /**
     * Nether brick shell with no HP parts, so it costs no quota and does not count toward the
     * prebuilt limit.
     */
    private static Blueprint dark() {
        List<Part> list = new ArrayList<Part>();
        for (int x = 0; x <= 8; x++) for (int z = 0; z <= 8; z++) {
            boolean wall = (x == 0 || x == 8 || z == 0 || z == 8), door = (z == 0 && x == 4);
            list.add(new Part(x, 0, z, Material.NETHERRACK, 0, ""));
            if (wall && !door) { list.add(new Part(x, 1, z, Material.NETHER_BRICK, 0, "")); list.add(new Part(x, 2, z, Material.NETHER_BRICK, 0, "")); list.add(new Part(x, 3, z, Material.NETHER_BRICK, 0, "")); }
            else if (!wall) list.add(new Part(x, 3, z, Material.NETHER_BRICK, 0, ""));
        }
        list.add(new Part(4, 1, 7, Material.CHEST, 0, "")); list.add(new Part(4, 2, 0, Material.WALL_SIGN, 0, ""));
        return new Blueprint("Dark mob pad", list);
    }

    /**
     * Ten fixed parts with no HP: three furnaces around a centre hopper stack, with a chest above
     * and below.
     */
    private static Blueprint smelt() {
        List<Part> list = new ArrayList<Part>();
        list.add(new Part(1, 0, 1, Material.CHEST, 0, "")); list.add(new Part(1, 1, 1, Material.HOPPER, 0, ""));
        list.add(new Part(0, 1, 1, Material.FURNACE, 0, "")); list.add(new Part(1, 1, 0, Material.FURNACE, 0, ""));
        list.add(new Part(2, 1, 1, Material.FURNACE, 0, "")); list.add(new Part(0, 2, 1, Material.HOPPER, 0, ""));
        list.add(new Part(1, 2, 0, Material.HOPPER, 0, "")); list.add(new Part(2, 2, 1, Material.HOPPER, 0, ""));
        list.add(new Part(1, 2, 1, Material.CHEST, 0, "")); list.add(new Part(1, 0, 0, Material.COBBLESTONE, 0, ""));
        return new Blueprint("Hopper smelter", list);
    }

    /**
     * A single column of 9 ladders from the origin upward.
     */
    private static Blueprint ladders() {
        List<Part> list = new ArrayList<Part>();
        for (int y = 0; y <= 8; y++) list.add(new Part(0, y, 0, Material.LADDER, 0, ""));
        return new Blueprint("Ladder stack", list);
    }

    /**
     * Three blocks wide (x -1 to 1) and rising one block per step for 7 steps.
     */
    private static Blueprint ramp() {
        List<Part> list = new ArrayList<Part>();
        for (int i = 0; i <= 6; i++) { list.add(new Part(0, i, i, Material.COBBLESTONE, 0, "")); list.add(new Part(1, i, i, Material.COBBLESTONE, 0, "")); list.add(new Part(-1, i, i, Material.COBBLESTONE, 0, "")); }
        return new Blueprint("Siege ramp", list);
    }

    /**
     * Fixed cobbled frame with no HP parts, so it is not limited by quota or by the prebuilt cap.
     */
    private static Blueprint cannon() {
        List<Part> list = new ArrayList<Part>();
        list.add(new Part(0, 0, 0, Material.SLIME_BLOCK, 0, "")); list.add(new Part(0, 0, 1, Material.SLIME_BLOCK, 0, ""));
        list.add(new Part(0, 1, 0, Material.DISPENSER, 0, "")); list.add(new Part(0, 1, 1, Material.STONE, 0, ""));
        list.add(new Part(0, 1, 2, Material.STONE, 0, "")); list.add(new Part(0, 1, 3, Material.STONE, 0, ""));
        list.add(new Part(0, 2, 1, Material.STONE, 0, "")); list.add(new Part(0, 2, 2, Material.STONE, 0, ""));
        list.add(new Part(0, 2, 3, Material.STONE, 0, "")); list.add(new Part(1, 1, 1, Material.STONE, 0, ""));
        list.add(new Part(-1, 1, 1, Material.STONE, 0, "")); list.add(new Part(0, 1, 4, Material.STEP, 0, ""));
        list.add(new Part(1, 0, 0, Material.CHEST, 0, ""));
        return new Blueprint("TNT cannon frame", list);
    }

    /**
     * 3x3 cage with an opening at x 1, z 0 on y 1 and 2. Its 34 HP parts (floor 9, bars 16, roof
     * 9) count against quota, so it also uses one prebuilt slot.
     */
    private static Blueprint trap() {
        List<Part> list = new ArrayList<Part>();
        for (int x = 0; x <= 2; x++) for (int z = 0; z <= 2; z++) {
            list.add(new Part(x, 0, z, Material.OBSIDIAN, 32, "iron"));
            if (!(x == 1 && z == 0)) { list.add(new Part(x, 1, z, Material.IRON_FENCE, 16, "stone")); list.add(new Part(x, 2, z, Material.IRON_FENCE, 16, "stone")); }
            list.add(new Part(x, 3, z, Material.IRON_BLOCK, 32, "iron"));
        }
        list.add(new Part(1, 1, 1, Material.STONE_PLATE, 0, ""));
        return new Blueprint("Trap cage", list);
    }

    /**
     * Strips the "outpost:item:" prefix so the comparisons here can use bare keys such as
     * "base-wood". Keys without the prefix pass through unchanged, and null means OutpostGoods did
     * not recognise the stack.
     */
    private static String itemKey(ItemStack stack) {
        String key = OutpostGoods.keyOf(stack);
        if (key == null) return null;
        if (key.startsWith("outpost:item:")) return key.substring("outpost:item:".length());
        return key;
    }

    /**
     * Wall tier data: the persisted tier name, the label shown on placement and the starting HP.
     */
    private static final class Spec { final String tier, label; final int hp; Spec(String t, String l, int h) { tier = t; label = l; hp = h; } }

    /**
     * hp is current health and max is the patch cap. owner decides quota counting, salvage versus
     * breach, and who may patch.
     */
    private static final class Cell { int hp, max; UUID owner; String tier; }

    /**
     * Copies the parts into an array and counts those with HP. That count is both the quota cost
     * in stamp and the test for whether a stamp uses a prebuilt slot.
     */
    private static final class Blueprint { final String label; final Part[] parts; final int baseCount; Blueprint(String l, List<Part> list) { label = l; parts = list.toArray(new Part[list.size()]); int n = 0; for (int i = 0; i < parts.length; i++) if (parts[i].baseHp > 0) n++; baseCount = n; } }

    /**
     * x and z are offsets from the origin before rotation, and y is never rotated. A baseHp of 0
     * marks a plain block that is placed but not tracked.
     */
    private static final class Part { final int x, y, z, baseHp; final Material mat; final String tier; Part(int x, int y, int z, Material mat, int baseHp, String tier) { this.x = x; this.y = y; this.z = z; this.mat = mat; this.baseHp = baseHp; this.tier = tier; } }
}
