/*
 * Defines the catalogue of shop goods, builds tagged item stacks for them, and carries out what
 * happens when a player uses one. Each built item carries a hidden lore line "outpost:item:<key>".
 * keyOf reads that line back and byKey maps it to its Good, so use and fish can go from a held
 * stack to its definition and branch on the bare key. An instance also keeps per-player state in
 * memory: an armed C4 spot, a list of planted mines and the last grapple time. detonateC4,
 * checkMine and the grapple path read and update these. A C4 charge must be armed through use
 * before detonateC4 can set it off.
 */
package xyz.jaldavan.outpost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Shop goods: item definitions, item building, and the effects of using them. */
public final class OutpostGoods {

    /**
     * Immutable record of one shop entry. The fields are copied as given and read by create and
     * the shop.
     */
    public static final class Good {
        public final String key, name, blurb;
        public final Material material;
        public final double price;
        /**
         * Stack size that create builds, so buying base-wood yields 8 blocks while base-vault
         * yields 2.
         */
        public final int amount;
        /**
         * Passed as the damage/data value of the ItemStack, so two entries with the same material
         * can still differ, as the SKULL_ITEM entries with 3 do.
         */
        public final short data;
        Good(String key, String name, String blurb, Material material,
             double price, int amount, short data) {
            this.key = key; this.name = name; this.blurb = blurb;
            this.material = material; this.price = price;
            this.amount = amount; this.data = data;
        }
    }

    // key, name, blurb, base item, price, amount, durability/data
    public static final Good[] ALL = {
        new Good("bandage", "Bandage", "Heal 4 hearts.", Material.PAPER, 35, 1, (short) 0),
        new Good("medkit", "Medkit", "Full heal.", Material.CHEST, 120, 1, (short) 0),
        new Good("adrenaline", "Adrenaline", "Speed + jump 45s.", Material.SUGAR, 80, 1, (short) 0),
        new Good("steroid", "Steroids", "Strength 45s.", Material.BLAZE_POWDER, 110, 1, (short) 0),
        new Good("invis", "Invis Flask", "Invisibility 25s.", Material.GLASS_BOTTLE, 160, 1, (short) 0),
        new Good("smoke", "Smoke Bomb", "Blind nearby players.", Material.SULPHUR, 90, 1, (short) 0),
        new Good("molotov", "Molotov", "Fire blast where you look.", Material.FIREBALL, 140, 1, (short) 0),
        new Good("c4", "C4 Charge", "Look at a block. Sneak-right-click to boom.", Material.TNT, 480, 1, (short) 0),
        new Good("mine", "Landmine", "Place at your feet. Next stepper explodes.", Material.STONE_PLATE, 180, 1, (short) 0),
        new Good("grapple", "Grapple Rod", "Right-click a block to yank toward it.", Material.FISHING_ROD, 650, 1, (short) 0),
        new Good("magnet", "Loot Magnet", "Suck nearby drops.", Material.IRON_INGOT, 150, 1, (short) 0),
        new Good("codepad", "Code Pad", "Lock a door with a 4-digit code.", Material.STONE_BUTTON, 180, 1, (short) 0),
        new Good("lockpick", "Lockpick", "Pick a code door or crack a safe.", Material.TRIPWIRE_HOOK, 90, 1, (short) 0),
        new Good("safe", "Safe", "Place it. Stash cash and items. Raidable.", Material.IRON_BLOCK, 900, 1, (short) 0),
        new Good("boost-xp", "XP Booster", "Job XP x2 for 30 min.", Material.EXP_BOTTLE, 200, 1, (short) 0),
        new Good("boost-job", "Job Booster", "Job pay x2 for 30 min.", Material.GOLD_INGOT, 220, 1, (short) 0),
        new Good("boost-sell", "Sell Booster", "Sell prices x1.5 for 30 min.", Material.EMERALD, 240, 1, (short) 0),
        new Good("cratekey", "Crate Key", "Free crate spin.", Material.TRIPWIRE_HOOK, 150, 1, (short) 0),
        new Good("ghead", "Golden Head", "Absorption + regen.", Material.SKULL_ITEM, 180, 1, (short) 3),
        new Good("supergap", "Super Gapple", "Strong golden apple.", Material.GOLDEN_APPLE, 200, 1, (short) 0),
        new Good("ration", "Raid Ration", "Feed + regen.", Material.COOKED_BEEF, 45, 1, (short) 0),

        // Printer upgrades. Usage: right-click a printer.
        new Good("speedchip", "Speed Chip", "Once per printer. +50% speed. Does not stack.", Material.REDSTONE, 600, 1, (short) 0),
        new Good("captank", "Cap Tank", "Once per printer. 2x storage. Does not stack.", Material.BUCKET, 500, 1, (short) 0),
        new Good("vacuum", "Vacuum Coil", "Once. Auto-pays when nearly full (20% fee).", Material.HOPPER, 800, 1, (short) 0),
        new Good("alarm", "Alarm Bell", "Once. Broadcast when your printer is robbed.", Material.NOTE_BLOCK, 250, 1, (short) 0),
        new Good("remote", "Remote Collector", "Collect every printer you own.", Material.LEVER, 400, 1, (short) 0),
        new Good("slotchip", "Slot Chip", "Place one more printer. Max 6.", Material.HOPPER, 1200, 1, (short) 0),
        new Good("paperink", "Paper Ink", "Cool and unjam a printer.", Material.BOOK, 80, 1, (short) 0),
        new Good("stealthchip", "Printer Hood", "Right-click your printer. Hides the nametag.", Material.INK_SACK, 80, 1, (short) 0),
        new Good("emp", "EMP Charge", "Jam nearby printers 40s.", Material.REDSTONE_BLOCK, 320, 1, (short) 0),

        new Good("note50", "Cash Note $50", "Right-click to cash. Drops on raids.", Material.PAPER, 50, 1, (short) 0),
        new Good("note200", "Cash Note $200", "Right-click to cash.", Material.PAPER, 200, 1, (short) 0),
        new Good("note1000", "Cash Note $1,000", "Right-click to cash.", Material.PAPER, 1000, 1, (short) 0),

        // Walls and base builds.
        new Good("base-wood", "Wood Wall", "8 HP. Anyone can chip it. Sneak-break yours to salvage.", Material.WOOD, 45, 8, (short) 0),
        new Good("base-stone", "Stone Wall", "16 HP. Reinforced. Not a claim.", Material.SMOOTH_BRICK, 90, 8, (short) 0),
        new Good("base-iron", "Iron Wall", "32 HP. Slow raids.", Material.IRON_BLOCK, 220, 4, (short) 0),
        new Good("base-steel", "Steel Wall", "64 HP. Looks like obsidian.", Material.OBSIDIAN, 480, 4, (short) 0),
        new Good("base-vault", "Vault Wall", "96 HP. Bank-grade.", Material.ENDER_STONE, 900, 2, (short) 0),
        new Good("base-patch", "Patch Kit", "Right-click your wall. Restores 12 HP.", Material.PAPER, 70, 4, (short) 0),
        // Prebuilts and farm starters.
        new Good("base-shack", "Starter Shack", "Place to stamp a 5x5 wood hut. Quota: 3 prebuilts.", Material.WOOD, 650, 1, (short) 0),
        new Good("base-bunker", "Stone Bunker", "7x7 stone brick bunker with a chest.", Material.SMOOTH_BRICK, 2200, 1, (short) 0),
        new Good("farm-wheat", "Wheat Plot", "Place a watered 5x5 wheat farm.", Material.WHEAT, 280, 1, (short) 0),
        new Good("farm-cane", "Cane Farm", "Place a sugar-cane line with water.", Material.SUGAR_CANE, 320, 1, (short) 0),
        new Good("farm-melon", "Melon Plot", "Melon and pumpkin stems on farmland.", Material.MELON_SEEDS, 340, 1, (short) 0),

        // Raid-kit pieces.
        new Good("raid-kit", "Raid Kit", "Unpack drill, ram, thermite, TNT, food.", Material.CHEST, 1400, 1, (short) 0),
        new Good("raid-drill", "Breach Drill", "Hits base walls for 10 HP. Wears out.", Material.IRON_PICKAXE, 850, 1, (short) 0),
        new Good("raid-ram", "Battering Ram", "Hits base walls for 6 HP.", Material.IRON_AXE, 520, 1, (short) 0),
        new Good("raid-thermite", "Thermite", "Burns 20 HP off one wall. Consumed.", Material.BLAZE_POWDER, 380, 1, (short) 0),
        new Good("raid-charge", "Breaching Charge", "45 HP on one wall. Consumed.", Material.TNT, 1100, 1, (short) 0),

        // Farming and status-gear items.
        new Good("sower", "Sower Hoe", "Break crops: auto-replant + extra yield. Reusable.", Material.DIAMOND_HOE, 480, 1, (short) 0),
        new Good("scarecrow", "Scarecrow", "Plant it. Nearby ripe farms drip cash to you.", Material.ARMOR_STAND, 620, 1, (short) 0),
        new Good("still", "Moonshine Still", "Place. Feed wheat/cane/melon, bottle liquor.", Material.BREWING_STAND_ITEM, 900, 1, (short) 0),
        new Good("huntflare", "Hunter Flare", "Glow the nearest player 8s and point your compass.", Material.EYE_OF_ENDER, 160, 1, (short) 0),
        new Good("stormdrum", "Storm Drum", "Force rain 90s so crops tick. 5 min cooldown.", Material.JUKEBOX, 240, 1, (short) 0),
        new Good("gear-kingpin", "Kingpin Coin", "Keep in inventory: +20% /sell.", Material.GOLD_NUGGET, 2400, 1, (short) 0),
        new Good("gear-license", "Printer License", "Keep in inventory: +25% printer collect.", Material.PAPER, 1800, 1, (short) 0),
        new Good("gear-warrant", "Raid Warrant", "Keep in inventory: +6 HP on wall hits.", Material.IRON_INGOT, 1600, 1, (short) 0),
        new Good("gear-marker", "Bounty Marker", "Keep in inventory: +$200 on bounty kills.", Material.SKULL_ITEM, 2200, 1, (short) 3),
        new Good("gear-dice", "Lucky Dice", "Keep in inventory: +50% daily claim.", Material.PUMPKIN_SEEDS, 900, 1, (short) 0),
        new Good("gear-stamp", "Blood Stamp", "Keep in inventory: +$120 per player kill.", Material.REDSTONE, 2000, 1, (short) 0)
    };

    /**
     * Filled once from ALL in array order. If two entries ever shared a key, HashMap.put would let
     * the later one replace the earlier.
     */
    private static final Map<String, Good> BY_KEY = new HashMap<String, Good>();
    static { for (int i = 0; i < ALL.length; i++) BY_KEY.put(ALL[i].key, ALL[i]); }

    /**
     * Accepts either a bare key or the full tag that keyOf returns, so "outpost:item:c4" and "c4"
     * both resolve to the C4 entry. A null key or an unknown one gives null.
     */
    public static Good byKey(String key) {
        if (key == null) return null;
        if (key.startsWith("outpost:item:")) key = key.substring("outpost:item:".length());
        return BY_KEY.get(key);
    }

    /**
     * Returns the first lore line containing the tag, with the §8 prefix removed and trimmed, for
     * example "outpost:item:mine". It still includes the "outpost:item:" part, so callers either
     * pass it to byKey or strip it themselves, as fish does. A null stack, a stack without meta,
     * or meta without lore gives null.
     */
    public static String keyOf(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta() || stack.getItemMeta().getLore() == null) return null;
        List<String> lore = stack.getItemMeta().getLore();
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i);
            if (line != null && line.contains("outpost:item:")) {
                // Only the §8 code that create writes is removed; any other formatting left on the
                // line would stay in the key and make byKey miss.
                return line.replace("§8", "").trim();
            }
        }
        return null;
    }

    /**
     * The third lore line is the tag keyOf searches for, so changing its text or color code breaks
     * item recognition. If the meta is null, the stack comes back untagged and use will ignore it.
     */
    public static ItemStack create(Good good) {
        ItemStack stack = new ItemStack(good.material, good.amount, good.data);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6" + good.name);
            meta.setLore(Arrays.asList("§7" + good.blurb, "§eOutpost item", "§8outpost:item:" + good.key));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /** Builds the item for a key, or plain stone if the key is unknown. */
    public static ItemStack get(String key, int amount) {
        // An unknown key still yields an item, plain stone in the requested amount, so callers
        // cannot tell failure from success by a null check.
        Good good = byKey(key);
        if (good == null) return new ItemStack(Material.STONE, amount);
        ItemStack stack = create(good);
        // The requested amount replaces Good.amount and is clamped to at least 1. So
        // get("base-wood", 3) gives 3 blocks rather than 8, and get("c4", 0) gives 1.
        stack.setAmount(Math.max(1, amount));
        return stack;
    }

    /**
     * Builds an untagged stack with only a display name; keyOf returns null for it, so use never
     * treats it as a good.
     */
    public static ItemStack named(Material material, int amount, String name) {
        ItemStack stack = new ItemStack(material, amount);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) { meta.setDisplayName(name); stack.setItemMeta(meta); }
        return stack;
    }

    /**
     * Amount is clamped to at least 1, and flight power is set to 2. There is no outpost tag, so
     * these rockets behave as ordinary fireworks and are not routed through use.
     */
    public static ItemStack elytraRockets(int amount) {
        ItemStack stack = new ItemStack(Material.FIREWORK, Math.max(1, amount));
        FireworkMeta meta = (FireworkMeta) stack.getItemMeta();
        if (meta != null) {
            meta.setPower(2);
            meta.setDisplayName("§fElytra Rockets");
            meta.setLore(Arrays.asList("§7Right-click while gliding to boost.", "§7Put the Elytra on your chest first.", "§eOutpost shop"));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    public static ItemStack silkBook() {
        ItemStack stack = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) stack.getItemMeta();
        if (meta != null) {
            meta.addStoredEnchant(Enchantment.SILK_TOUCH, 1, true);
            meta.setDisplayName("§bSilk Touch Book");
            meta.setLore(Arrays.asList("§7Anvil onto a tool.", "§7Outpost shop"));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Stores Fortune (LOOT_BONUS_BLOCKS) at level 3, with the level restriction ignored as for the
     * silk book.
     */
    public static ItemStack fortuneBook() {
        ItemStack stack = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) stack.getItemMeta();
        if (meta != null) {
            meta.addStoredEnchant(Enchantment.LOOT_BONUS_BLOCKS, 3, true);
            meta.setDisplayName("§bFortune III Book");
            meta.setLore(Arrays.asList("§7Anvil onto a tool.", "§7Outpost shop"));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * A golden apple with data 1 rather than 0, which separates it from the plain golden apple the
     * supergap entry uses.
     */
    public static ItemStack notch() {
        ItemStack stack = new ItemStack(Material.GOLDEN_APPLE, 1, (short) 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6Notch Apple");
            meta.setLore(Arrays.asList("§7The real one.", "§7Outpost shop"));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private final OutpostPlugin plugin;
    /**
     * One armed charge per player UUID; arming again replaces the earlier spot without setting it
     * off.
     */
    private final Map<UUID, Location> c4 = new HashMap<UUID, Location>();
    /**
     * A planted mine: the block location under the planter's feet, who planted it, and when, in
     * epoch milliseconds.
     */
    private static final class Mine {
        final Location at; final UUID planter; final long planted;
        Mine(Location at, UUID planter, long planted) { this.at = at; this.planter = planter; this.planted = planted; }
    }
    /**
     * Searched linearly by checkMine. In this class a mine leaves the list only when it goes off.
     */
    private final List<Mine> mines = new ArrayList<Mine>();
    /**
     * Time of each player's last successful grapple. It is shared by grapple and grapple2, so the
     * cooldown spans both rods.
     */
    private final Map<UUID, Long> grappleAt = new HashMap<UUID, Long>();

    public OutpostGoods(OutpostPlugin plugin) { this.plugin = plugin; }

    /** Returns true if consumed/handled. */
    public boolean use(Player player, ItemStack hand) {
        // Resolving the key first lets non-outpost items return false, so the caller can carry on
        // with its normal click handling.
        String key = OutpostGoods.keyOf(hand);
        if (key == null) return false;
        OutpostGoods.Good good = OutpostGoods.byKey(key);
        if (good == null) return false;

        // Locked players can't use items; the click still counts as handled.
        if (plugin.locked(player)) return true;
        // From here on the key is the bare key from the Good, not the tagged form keyOf produced,
        // so all the string comparisons below match.
        key = good.key;

        // Health is in half-hearts, so 8 heals 4 hearts, capped at max health by heal.
        if (key.equals("bandage")) { heal(player, 8); }
        else if (key.equals("medkit")) { player.setHealth(player.getMaxHealth()); player.setFireTicks(0); player.sendMessage("§aMedkit."); }
        else if (key.equals("adrenaline")) {
            // Durations are in ticks at 20 per second, so 20 * 45 = 900 ticks is 45 s. Amplifier 1
            // is level II, and the true flag makes the new effect replace an existing one.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * 45, 1), true);
            player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, 20 * 45, 1), true);
        } else if (key.equals("steroid")) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 20 * 45, 0), true);
        } else if (key.equals("cola")) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * 60, 1), true);
        } else if (key.equals("invis")) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 20 * 25, 0), true);
        } else if (key.equals("goggles")) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 20 * 180, 0), true);
        } else if (key.equals("scuba")) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.WATER_BREATHING, 20 * 180, 0), true);
        } else if (key.equals("smoke") || key.equals("flash")) {
            // Both share the blindness burst; only the flash key adds slowness.
            blastPotion(player, key.equals("flash"));
        } else if (key.equals("molotov")) {
            // Targets a solid block within 12 blocks, otherwise a point 8 blocks along the look
            // direction. The power 2 explosion sets fire and breaks blocks, and the guard gets 2.5
            // s of grace only when it exists.
            Location at = aim(player, 12, 8);
            at.getWorld().createExplosion(at.getX(), at.getY(), at.getZ(), 2.0f, true, true);
            if (plugin.guard() != null) plugin.guard().grace(player, 2500L);
            player.sendMessage("§cMolotov.");
        } else if (key.equals("c4")) {
            // The target must be a solid block within 8 blocks. The block center is stored, and
            // the method returns before consume, so the item stays in hand until detonateC4 uses
            // it up.
            Block block = player.getTargetBlock(null, 8);
            if (block == null || !block.getType().isSolid()) { player.sendMessage("§cLook at a solid block to plant C4."); return true; }
            c4.put(player.getUniqueId(), block.getLocation().add(0.5, 0.5, 0.5));
            player.sendMessage("§cC4 armed on that block. Sneak + right-click this item to detonate.");
            return true; // held items stay until detonated
        } else if (key.equals("mine")) {
            // Stores the block location of the feet, not the exact position, because checkMine
            // compares whole block coordinates.
            mines.add(new OutpostGoods.Mine(player.getLocation().getBlock().getLocation(), player.getUniqueId(), System.currentTimeMillis()));
            player.sendMessage("§cMine planted under your feet. Don't step back.");
        } else if (key.equals("grapple") || key.equals("grapple2")) {
            // Grapple returns before consume, because the rod is used up through wear rather than
            // by stack count.
            yank(player, hand, key);
            return true;
        } else if (key.equals("jets")) {
            player.setVelocity(player.getVelocity().setY(1.15));
            plugin.guard().grace(player, 2500L);
        } else if (key.equals("magnet")) {
            // 144 is 12 squared, so every dropped item in this world within 12 blocks is
            // teleported to the player in one pulse.
            for (Item item : player.getWorld().getEntitiesByClass(Item.class))
                if (item.getLocation().distanceSquared(player.getLocation()) < 144) item.teleport(player.getLocation());
            player.sendMessage("§aMagnet pulse.");
        } else if (key.equals("bench")) {
            // Opens the crafting grid at the player's location; returning true here leaves the
            // item unconsumed.
            player.openWorkbench(player.getLocation(), true);
            return true;
        } else if (key.equals("anvil")) {
            player.openInventory(Bukkit.createInventory(player, InventoryType.ANVIL, "Anvil"));
            return true;
        } else if (key.equals("scroll-spawn")) {
            // remember runs before the teleport, so it sees the player's location from before the
            // jump.
            plugin.remember(player);
            plugin.extra().spawn(player);
        } else if (key.equals("scroll-wild")) {
            plugin.wild(player);
        } else if (key.equals("scroll-home")) {
            plugin.remember(player);
            // Falls back to the world spawn when the player has no bed spawn.
            Location home = player.getBedSpawnLocation();
            player.teleport(home != null ? home : player.getWorld().getSpawnLocation());
            player.sendMessage("§aHome scroll. §e/back §7to return.");
        } else if (key.equals("keepinv")) {
            // Clears keepInv and turns on insurance, so deaths still drop items and the message
            // describes a rebate instead.
            plugin.store().data(player).keepInv = false;
            plugin.store().data(player).insurance = true;
            player.sendMessage("§aLoot insurance on. Keep inventory is OFF — you still drop items. Next death pays a cash rebate.");
        } else if (key.equals("codepad")) {
            player.sendMessage("§eRight-click a door, trapdoor, or gate with this to set a code.");
            return true;
        } else if (key.equals("lockpick")) {
            player.sendMessage("§eRight-click a locked door or a safe.");
            return true;
        } else if (key.equals("safe")) {
            player.sendMessage("§ePlace the iron block to plant a safe.");
            return false;
        } else if (key.equals("boost-xp")) {
            // The expiry is now plus 30 * 60000 = 1,800,000 ms. Using a second booster resets the
            // end time from now rather than adding to the old one.
            plugin.store().data(player).xpBoostUntil = System.currentTimeMillis() + 30 * 60000L;
            player.sendMessage("§aJob XP x2 for 30 minutes.");
        } else if (key.equals("boost-job")) {
            plugin.store().data(player).jobBoostUntil = System.currentTimeMillis() + 30 * 60000L;
            player.sendMessage("§aJob pay x2 for 30 minutes.");
        } else if (key.equals("boost-sell")) {
            plugin.store().data(player).sellBoostUntil = System.currentTimeMillis() + 30 * 60000L;
            player.sendMessage("§aSell prices x1.5 for 30 minutes.");
        } else if (key.equals("cratekey")) {
            plugin.life().crate(player);
        } else if (key.equals("ghead") || key.equals("supergap") || key.equals("ration")) {
            // All three food goods give the same effect: Regeneration II for 200 ticks (10 s),
            // Absorption II for 2400 ticks (120 s), and a full food bar of 20.
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 200, 1), true);
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 2400, 1), true);
            player.setFoodLevel(20);
        } else if (key.equals("homer")) {
            // The compass points at where the target stood when the item was used and does not
            // follow them afterward; the item is not consumed.
            Player target = nearest(player);
            if (target == null) { player.sendMessage("§cNobody else online."); return true; }
            player.setCompassTarget(target.getLocation());
            player.sendMessage("§aCompass → §f" + target.getName());
            return true;
        } else if (key.equals("scanner")) {
            plugin.menus().bounties(player);
            return true;
        } else if (key.equals("pack2")) {
            plugin.menus().backpack2(player);
            return true;
        } else if (key.equals("horse")) {
            // The spawned horse is tamed to the user and given a saddle, so it can be ridden at
            // once.
            Horse horse = (Horse)
                    player.getWorld().spawnEntity(player.getLocation(), EntityType.HORSE);
            horse.setTamed(true);
            horse.setOwner(player);
            horse.getInventory().setSaddle(new ItemStack(Material.SADDLE));
            player.sendMessage("§aHorse spawned. It can be stolen.");
        } else if (key.equals("wolf")) {
            Wolf wolf = (Wolf)
                    player.getWorld().spawnEntity(player.getLocation(), EntityType.WOLF);
            wolf.setTamed(true);
            wolf.setOwner(player);
            player.sendMessage("§aWolf spawned.");
        } else if (key.equals("rockets")) {
            // Gives a stack of 16 rockets, then falls through to consume the item that was used.
            player.getInventory().addItem(elytraRockets(16));
            player.sendMessage("§aRockets. Equip Elytra, fall, then right-click to boost.");
        } else if (key.equals("remote")) {
            // Returns before consume, so the remote can be reused.
            plugin.printers().collectAll(player);
            return true;
        } else if (key.equals("slotchip")) {
            // printerSlots counts extra slots only. It goes 0 to 1 to 2, and at 2 the chip is
            // refused and kept. The cap shown to the player comes from maxFor.
            OutpostStore.PlayerData d = plugin.store().data(player);
            if (d.printerSlots >= 2) { player.sendMessage("§cMax extra slots. Upgrades do not stack past 6 printers."); return true; }
            d.printerSlots++;
            player.sendMessage("§aPrinter cap is now §e" + plugin.printers().maxFor(player) + "§a.");
        } else if (key.equals("contract")) {
            plugin.pack2().openContracts(player); return true;
        } else if (key.startsWith("note")) {
            // If cashNote refuses, the note is neither consumed nor reported as handled.
            if (!plugin.pack2().cashNote(player, hand)) return false;
        } else if (OutpostPack2.isPack2(key)) {
            // Combat items from OutpostPack2 run there, and the item is then consumed below like
            // other one-use goods.
            plugin.pack2().useCombatItem(player, key);
        } else if (key.startsWith("gear-")) {
            // Gear works passively by being carried, so using it only shows a hint and keeps it.
            player.sendMessage("§aKeep this in your inventory. It works while you carry it.");
            return true;
        } else if (isUpgrade(key) || key.equals("paperink")) {
            player.sendMessage("§eRight-click a printer with this to install it.");
            return true;
        } else return false;

        // Reached only by branches that fall through without returning; each of them spends
        // exactly one item from the stack.
        consume(player, hand);
        return true;
    }

    /**
     * Works only while the player sneaks. remove() clears the armed spot, so each arming can go
     * off once. It returns false when nothing is armed or the stored world is gone.
     */
    public boolean detonateC4(Player player) {
        if (!player.isSneaking()) return false;
        Location at = c4.remove(player.getUniqueId());
        if (at == null || at.getWorld() == null) return false;
        // Power 2.8, larger than the molotov, with no fire but with block damage.
        at.getWorld().createExplosion(at.getX(), at.getY(), at.getZ(), 2.8f, false, true);
        if (plugin.guard() != null) plugin.guard().grace(player, 2500L);
        Bukkit.broadcastMessage("§c" + player.getName() + " §7detonated C4.");
        // Consumes from whatever is in the main hand at detonation time.
        consume(player, player.getInventory().getItemInMainHand());
        return true;
    }

    /** Sets off a mine under the player; the planter is safe for a short while after planting. */
    public void checkMine(Player player) {
        // Compared as whole block coordinates, matching how use stores a mine.
        Location at = player.getLocation().getBlock().getLocation();
        long now = System.currentTimeMillis();
        for (int i = 0; i < mines.size(); i++) {
            OutpostGoods.Mine mine = mines.get(i);
            // Mines in other or unloaded worlds are skipped before comparing coordinates.
            if (mine.at.getWorld() == null || !mine.at.getWorld().equals(at.getWorld())) continue;
            if (mine.at.getBlockX() != at.getBlockX() || mine.at.getBlockY() != at.getBlockY()
                    || mine.at.getBlockZ() != at.getBlockZ()) continue;
            // For 2.5 s after planting, the planter standing on their own mine returns early
            // without setting it off or checking any other mine.
            if (mine.planter.equals(player.getUniqueId()) && now - mine.planted < 2500L) return;
            // The mine is removed before the explosion and the loop returns right after, so the
            // index never shifts mid-iteration and a mine fires once.
            mines.remove(i);
            at.getWorld().createExplosion(at.getX(), at.getY(), at.getZ(), 2.2f, false, true);
            Bukkit.broadcastMessage("§c" + player.getName() + " §7stepped on a mine.");
            return;
        }
    }

    /**
     * Handles grappling through the fishing hook. Only the IN_GROUND and CAUGHT_ENTITY states pull
     * the player, toward the hook or, if there is no hook, toward the aim point. A true result
     * means the grapple consumed the event.
     */
    public boolean fish(PlayerFishEvent event) {
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        String key = OutpostGoods.keyOf(hand);
        if (key == null) return false;
        // keyOf returns the tagged form, so the prefix is stripped here before comparing with the
        // rod keys.
        key = key.replace("outpost:item:", "");
        if (!key.equals("grapple") && !key.equals("grapple2")) return false;
        if (event.getState() != PlayerFishEvent.State.IN_GROUND
                && event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY) return false;
        pullToward(player, hand, key, event.getHook() == null ? aim(player, 24, 10) : event.getHook().getLocation());
        return true;
    }

    /**
     * A right-click grapple with no hook aims up to 24 blocks, falling back to a point 10 blocks
     * ahead.
     */
    private void yank(Player player, ItemStack hand, String key) {
        pullToward(player, hand, key, aim(player, 24, 10));
    }

    /**
     * A solid target gives the top center of the block (+0.5, +1, +0.5), so the pull lands on it
     * rather than inside it. Otherwise the point is fallbackDistance along the look direction from
     * the eyes.
     */
    private Location aim(Player player, int range, double fallbackDistance) {
        Block block = player.getTargetBlock(null, range);
        if (block != null && block.getType() != Material.AIR && block.getType().isSolid())
            return block.getLocation().add(0.5, 1, 0.5);
        Vector dir = player.getLocation().getDirection();
        // Guards against a near-zero direction before normalize, using +Z in its place.
        if (dir.lengthSquared() < 0.01) dir = new Vector(0, 0, 1);
        return player.getEyeLocation().add(dir.normalize().multiply(fallbackDistance));
    }

    /**
     * The cooldown is 1.6 s for grapple2 and 2.8 s otherwise. The direction to the target is
     * scaled to a fixed speed, 2.15 or 1.75, and the vertical part is clamped. For example, a
     * target straight below gives y = -1.75, which is clamped to 0.42, so every pull lifts the
     * player somewhat.
     */
    private void pullToward(Player player, ItemStack hand, String key, Location to) {
        if (!ready(player, key.equals("grapple2") ? 1600L : 2800L)) return;
        Vector v = to.toVector().subtract(player.getLocation().toVector());
        // Within about 0.45 blocks (squared 0.2) the look direction is used instead, avoiding a
        // near-zero vector before normalize.
        if (v.lengthSquared() < 0.2) v = player.getLocation().getDirection();
        double power = key.equals("grapple2") ? 2.15 : 1.75;
        v = v.normalize().multiply(power);
        v.setY(Math.max(0.42, Math.min(1.15, v.getY())));
        player.setVelocity(v);
        // Fall distance is reset so landing after the yank does not count the drop before it.
        player.setFallDistance(0);
        if (plugin.guard() != null) plugin.guard().grace(player, 2800L);
        wear(player, hand, 1);
        player.sendMessage("§bGrapple.");
    }

    /**
     * The time is recorded only when the grapple is allowed, so a refused attempt does not restart
     * the cooldown.
     */
    private boolean ready(Player player, long cooldown) {
        Long last = grappleAt.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        if (last != null && now - last < cooldown) {
            // The remaining time is rounded up to tenths of a second. With a 2800 ms cooldown and
            // 1234 ms elapsed, 1566 + 99 = 1665, which becomes 16 after integer division by 100
            // and prints as 1.6s.
            player.sendMessage("§cGrapple cooling " + ((cooldown - (now - last) + 99) / 100) / 10D + "s.");
            return false;
        }
        grappleAt.put(player.getUniqueId(), now);
        return true;
    }

    @SuppressWarnings("deprecation")
    private void wear(Player player, ItemStack hand, int amount) {
        if (hand == null) return;
        short next = (short) (hand.getDurability() + amount);
        if (next >= hand.getType().getMaxDurability()) {
            player.getInventory().setItemInMainHand(null);
            player.sendMessage("§cGrapple snapped.");
        } else hand.setDurability(next);
    }

    /**
     * Everyone within 6 blocks (squared 36) except the user gets 4 s of Blindness. When flash is
     * true, they also get Slowness II.
     */
    private void blastPotion(Player player, boolean flash) {
        // Only players in the user's own world are considered.
        for (Player other : player.getWorld().getPlayers()) {
            if (other.equals(player)) continue;
            if (other.getLocation().distanceSquared(player.getLocation()) > 36) continue;
            other.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 20 * 4, 0), true);
            if (flash) other.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 20 * 4, 1), true);
        }
        player.sendMessage("§7Boom. Nearby players are blinded.");
    }

    /**
     * Health is capped at the maximum, and the message halves the amount, so 8 prints as "+4
     * hearts" even if less was actually restored.
     */
    private void heal(Player player, double amount) {
        player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + amount));
        player.sendMessage("§a+" + (int) (amount / 2) + " hearts.");
    }

    /**
     * Picks the closest other player in the same world by squared distance. It returns null when
     * there is none, and on a tie the first one found is kept.
     */
    private Player nearest(Player player) {
        Player best = null; double bd = Double.MAX_VALUE;
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(player) || !other.getWorld().equals(player.getWorld())) continue;
            double d = other.getLocation().distanceSquared(player.getLocation());
            if (d < bd) { bd = d; best = other; }
        }
        return best;
    }

    /**
     * The key names that use treats as printer upgrades, giving them the install hint instead of
     * an effect.
     */
    public static boolean isUpgrade(String key) {
        return key.equals("speedchip") || key.equals("captank") || key.equals("turbo")
                || key.equals("vacuum") || key.equals("alarm") || key.equals("overclock")
                || key.equals("cooling") || key.equals("stealthchip") || key.equals("firewall") || key.equals("battery");
    }

    /**
     * A last single item clears the main-hand slot; a larger stack is reduced by one on the passed
     * stack.
     */
    private void consume(Player player, ItemStack hand) {
        if (hand == null) return;
        if (hand.getAmount() <= 1) player.getInventory().setItemInMainHand(null);
        else hand.setAmount(hand.getAmount() - 1);
    }
}
