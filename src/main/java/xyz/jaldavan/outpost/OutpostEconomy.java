/*
 * Keeps an in-memory sell price table and, once Vault supplies an Economy provider, moves players'
 * money through it. The constructor fills the table first: a name-based guess for nearly every
 * material, then fixed prices that overwrite those guesses. hook() must succeed before balance,
 * deposit, withdraw and the sell methods do anything; until then balance reads 0, money calls
 * return false and format falls back to a plain dollar string. Selling runs priceOf(ItemStack)
 * into priceOf(Material) for a stack value, then sellInventory or sellHand apply boosters and gear
 * multipliers, pay through deposit, report progress to plugin.pack2() and message the player.
 */
package xyz.jaldavan.outpost;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Optional Vault economy hook plus the sell price table. Sell prices pass through a haircut
 * and, for crops, a bonus multiplier.
 */
public final class OutpostEconomy {

    /**
     * Owning plugin; it supplies the server, the config multipliers, per-player data from store()
     * and the pack2() progress hook.
     */
    private final OutpostPlugin plugin;
    /**
     * Null until hook() finds a provider; ready() tests it, so every money call made before
     * hooking returns false or reads zero.
     */
    private Economy vault;
    /**
     * Base price per material before the haircut and crop bonus; it is filled once in the
     * constructor and only read afterwards.
     */
    private final Map<Material, Double> worth = new EnumMap<Material, Double>(Material.class);

    /**
     * The table is complete when construction returns, so price lookups work even when no economy
     * is hooked.
     */
    public OutpostEconomy(OutpostPlugin plugin) {
        this.plugin = plugin;
        fillWorth();
    }

    /** Try to hook Vault. Returns true if an economy provider was found. */
    public boolean hook() {
        // The Vault plugin must be loaded before the services manager is asked for an Economy
        // registration.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) return false;
        RegisteredServiceProvider<Economy> reg =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);
        // No registered provider means no economy; vault is left unchanged and false is returned.
        if (reg == null) return false;
        vault = reg.getProvider();
        // A registration whose provider is null also counts as not hooked.
        return vault != null;
    }

    public boolean ready() { return vault != null; }

    /**
     * Without a provider the wallet reads 0.0, so netWorth then equals the bank value alone.
     */
    public double balance(Player player) { return ready() ? vault.getBalance(player) : 0.0; }

    /** Wallet plus bank. */
    public double netWorth(Player player) { return balance(player) + plugin.store().data(player).bank; }

    /** Adds money. Returns true on success. */
    public boolean deposit(OfflinePlayer player, double amount) {
        // Short-circuits to false when unhooked; otherwise the provider's transaction result
        // decides, and sellHand uses that result to decide whether the hand stack is removed.
        return ready() && vault.depositPlayer(player, amount).transactionSuccess();
    }

    /** Removes money. Returns false if the player can't afford it or no economy is hooked. */
    public boolean withdraw(Player player, double amount) {
        // has() runs first, so a withdrawal is only attempted when the balance covers the amount;
        // either check failing gives false.
        return ready() && vault.has(player, amount)
                && vault.withdrawPlayer(player, amount).transactionSuccess();
    }

    /** Formats money using the economy provider, or a plain fallback. */
    public String format(double amount) {
        // When hooked, the provider's own currency style is used.
        if (ready()) return vault.format(amount);
        // The fallback uses US grouping and two decimals, so 1234.5 becomes $1,234.50.
        return "$" + String.format(Locale.US, "%,.2f", amount);
    }

    /** Sell price in dollars for a material, or null if it can't be sold. */
    public Double priceOf(Material material) {
        // A missing key means unsellable; materials rejected by skipAuto get no guess and stay
        // absent unless an anchor adds them.
        Double base = worth.get(material);
        if (base == null) return null;
        // The config haircut scales every table price; base 0.4 with a haircut of 0.5 gives 0.2.
        double price = base * plugin.config().sellHaircut();
        // Crops accepted by OutpostHarvest.isCropSell also take the crop multiplier; continuing
        // the example, 0.2 with a multiplier of 2 gives 0.4.
        if (OutpostHarvest.isCropSell(material)) price *= plugin.config().cropSellMul();
        return price;
    }

    /** Sell total for a whole stack (null if unsellable). Moonshine earns a flat premium;
        INK_SACK data 3 sells at the nether wart price with the crop bonus. The menu star and the
        Sell Wand never sell. */
    public Double priceOf(ItemStack stack) {
        // Empty slots and air have no price.
        if (stack == null || stack.getType() == Material.AIR) return null;
        // The menu star and the wand relic are rejected before any key or type lookup, so they
        // stay unsellable even when their material is in the table.
        if (OutpostMenuStar.isStar(stack) || OutpostWeapons.isRelic(stack, "outpost:wand")) return null;
        String key = OutpostGoods.keyOf(stack);
        // Any goods key containing moonshine pays a flat 85.0 per item with no haircut or crop
        // multiplier; a stack of 3 gives 255.0.
        if (key != null && key.contains("moonshine")) return 85.0 * stack.getAmount();
        // This data value is checked ahead of the table, which would otherwise give it the plain
        // INK_SACK price.
        if (stack.getType() == Material.INK_SACK && stack.getDurability() == 3) {
            Double wart = worth.get(Material.NETHER_STALK);
            // Uses the current nether wart entry, or 0.8 if it is missing, with haircut and crop
            // multiplier applied here directly; with a haircut of 0.5 and a multiplier of 2, ten
            // items give 0.8 × 0.5 × 2 × 10 = 8.0.
            return (wart == null ? 0.8 : wart) * plugin.config().sellHaircut()
                    * plugin.config().cropSellMul() * stack.getAmount();
        }
        // Everything else is the per-item price times the stack size; a null from
        // priceOf(Material) keeps the stack unsellable.
        Double per = priceOf(stack.getType());
        return per == null ? null : per * stack.getAmount();
    }

    /**
     * Sells up to {@code limit} items of a material (or every sellable stack if material is
     * null, up to {@code limit} total items; negative = unlimited) and pays out the total.
     * @return items sold
     */
    public int sellInventory(Player player, Material only, int limit) {
        // Nothing is touched when no economy is hooked.
        if (!ready()) return 0;
        PlayerInventory inv = player.getInventory();
        int soldItems = 0;
        double payout = 0.0;
        // A negative limit becomes Integer.MAX_VALUE so it never runs out; a limit of 0 makes the
        // first sellable stack end the loop with nothing sold.
        int left = limit < 0 ? Integer.MAX_VALUE : limit;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack == null || stack.getType() == Material.AIR) continue;
            if (only != null && stack.getType() != only) continue;
            Double per = priceOf(stack);
            if (per == null) continue;
            // priceOf(ItemStack) returns a stack total, so it is divided back to a per-item price,
            // with Math.max guarding a zero amount; a stack of 16 priced 8.0 gives 0.5 each.
            double unit = per / Math.max(1, stack.getAmount());
            // Partial take: with 10 left and a stack of 16, 10 are sold and 6 stay in the slot.
            int take = Math.min(stack.getAmount(), left);
            // Once the limit is used up, later slots are not visited.
            if (take <= 0) break;
            payout += unit * take;
            soldItems += take;
            left -= take;
            // A fully sold slot is cleared; a partly sold one is written back with the reduced
            // amount.
            if (take == stack.getAmount()) inv.setItem(i, null);
            else { stack.setAmount(stack.getAmount() - take); inv.setItem(i, stack); }
        }
        // Bonuses, payment and the message happen once for the whole sale, after every slot has
        // been handled.
        if (soldItems > 0) {
            // The Trader job sells a bit more and earns job XP.
            if ("trader".equals(plugin.store().data(player).job)) {
                // The trader multiplier applies to the total; job XP is one per 8 items, at least
                // 1, so 20 items give 2 XP and 3 items give 1.
                payout *= plugin.store().jobMult(player);
                plugin.store().addJobXp(player, "trader", Math.max(1, soldItems / 8));
            }
            // A sell booster, then the Kingpin coat's edge.
            if (System.currentTimeMillis() < plugin.store().data(player).sellBoostUntil) payout *= 1.5;
            // Multipliers stack: a 1.5 booster and the 1.20 kingpin coat turn 100.0 into 180.0.
            payout *= OutpostGear.sellMul(player);
            deposit(player, payout);
            // Progress is reported with the final payout after every multiplier.
            plugin.pack2().progress(player, "sell", payout);
            player.sendMessage("\u00a7aSold \u00a7f" + soldItems + " \u00a7aitem(s) for \u00a7e"
                    + format(payout) + "\u00a7a.");
        }
        return soldItems;
    }

    /** Sells the item in the player's hand. Returns true if it sold. */
    public boolean sellHand(Player player) {
        // An empty hand reaches priceOf as null or air and gets the no-price message.
        ItemStack stack = player.getInventory().getItemInMainHand();
        Double per = priceOf(stack);
        if (per == null) {
            player.sendMessage("\u00a7cThat item has no sell price. Try \u00a7e/price\u00a7c.");
            return false;
        }
        // The amount is read before the hand is cleared so the message can still show it.
        int qty = stack.getAmount();
        if (System.currentTimeMillis() < plugin.store().data(player).sellBoostUntil) {
            per = per * 1.5;
        }
        // Only the booster and the gear multiplier apply on this path, not the trader job
        // multiplier; a 1.5 booster and the kingpin coat turn 10.0 into 18.0.
        Double payout = per * OutpostGear.sellMul(player);
        // The whole hand stack is removed once it is paid for; there is no partial sale on this
        // path, and without a deposit the hand is kept.
        if (!deposit(player, payout)) {
            player.sendMessage("\u00a7cEconomy is not ready.");
            return false;
        }
        player.getInventory().setItemInMainHand(null);
        plugin.pack2().progress(player, "sell", payout);
        player.sendMessage("\u00a7aSold \u00a7f" + qty + " " + pretty(stack.getType())
                + " \u00a7afor \u00a7e" + format(payout) + "\u00a7a.");
        return true;
    }

    /**
     * Display name from the enum constant, so NETHER_STALK becomes nether stalk.
     */
    public static String pretty(Material material) {
        return material.name().toLowerCase(Locale.US).replace('_', ' ');
    }

    /** Resolves a typed material name, or null. */
    public Material match(String query) {
        if (query == null || query.isEmpty()) return null;
        // Input is put into enum style: trimmed, upper case, spaces and hyphens turned into
        // underscores, so gold-ingot and gold ingot both become GOLD_INGOT.
        String key = query.trim().toUpperCase(Locale.US).replace(' ', '_').replace('-', '_');
        // Bukkit's own lookup runs first and can resolve any material, priced or not.
        Material direct = Material.matchMaterial(key);
        if (direct != null) return direct;
        // The fallback searches only priced materials and also compares with underscores removed,
        // so goldingot can match GOLD_INGOT.
        for (Material m : worth.keySet()) {
            if (m.name().equalsIgnoreCase(key) || m.name().replace("_", "").equalsIgnoreCase(key.replace("_", ""))) {
                return m;
            }
        }
        return null;
    }

    private void put(Material material, double price) {
        if (material != null) worth.put(material, price);
    }

    /** Price table: fixed anchors for common goods, plus an automatic value for every
     *  other item in the version that skipAuto lets through. Rarity drives the fallback. */
    private void fillWorth() {
        // First pass: a name-based guess for every material that skipAuto lets through; the put
        // calls below run afterwards and overwrite these guesses.
        for (Material m : Material.values()) {
            if (skipAuto(m)) continue;
            worth.put(m, guess(m));
        }
        // Explicit anchors — these win over the automatic guesses.

        // Building / terrain
        put(Material.COBBLESTONE, 0.15);
        put(Material.STONE, 0.2);
        put(Material.DIRT, 0.05);
        put(Material.GRASS, 0.1);
        put(Material.SAND, 0.1);
        put(Material.GRAVEL, 0.1);
        put(Material.CLAY, 0.8);
        put(Material.CLAY_BALL, 0.2);
        put(Material.SNOW_BALL, 0.05);
        put(Material.ICE, 0.4);
        put(Material.PACKED_ICE, 1.2);
        put(Material.OBSIDIAN, 8.0);
        put(Material.NETHERRACK, 0.08);
        put(Material.SOUL_SAND, 0.4);
        put(Material.GLOWSTONE, 2.5);
        put(Material.GLOWSTONE_DUST, 0.6);
        put(Material.QUARTZ, 1.25);
        // This entry is also the base for INK_SACK data 3 in priceOf(ItemStack).
        put(Material.NETHER_STALK, 0.8);
        put(Material.MAGMA, 0.5);
        put(Material.ENDER_STONE, 0.4);
        // Logs are anchored at 1.0, above the 0.8 that guess gives names containing LOG or WOOD.
        put(Material.LOG, 1.0);
        put(Material.LOG_2, 1.0);
        put(Material.WOOD, 0.35);
        put(Material.LEAVES, 0.05);
        put(Material.SAPLING, 0.4);

        // Farming / food
        put(Material.APPLE, 1.5);
        // Matches the 40.0 that guess gives gold names containing APPLE.
        put(Material.GOLDEN_APPLE, 40.0);
        put(Material.BREAD, 1.2);
        put(Material.WHEAT, 0.4);
        put(Material.SEEDS, 0.1);
        put(Material.CARROT_ITEM, 0.35);
        put(Material.POTATO_ITEM, 0.35);
        put(Material.BAKED_POTATO, 0.7);
        put(Material.SUGAR_CANE, 0.3);
        put(Material.SUGAR, 0.5);
        put(Material.CACTUS, 0.25);
        put(Material.PUMPKIN, 1.0);
        put(Material.MELON, 0.2);
        put(Material.MELON_BLOCK, 1.4);
        put(Material.COCOA, 0.6);
        // Covers every INK_SACK data value except 3, which priceOf(ItemStack) prices on its own.
        put(Material.INK_SACK, 0.5);

        // Ores
        put(Material.COAL, 2.2);
        put(Material.COAL_ORE, 3.0);
        put(Material.COAL_BLOCK, 20.0);
        put(Material.IRON_ORE, 6.0);
        put(Material.IRON_INGOT, 12.0);
        put(Material.IRON_BLOCK, 100.0);
        put(Material.GOLD_ORE, 12.0);
        put(Material.GOLD_INGOT, 24.0);
        put(Material.GOLD_BLOCK, 210.0);
        put(Material.REDSTONE, 0.8);
        put(Material.REDSTONE_ORE, 3.0);
        put(Material.REDSTONE_BLOCK, 7.0);
        put(Material.LAPIS_ORE, 6.0);
        put(Material.LAPIS_BLOCK, 20.0);
        // Diamond anchors differ from the guesses; the block sells from 490.0 here against 360.0
        // from guess.
        put(Material.DIAMOND, 55.0);
        put(Material.DIAMOND_ORE, 70.0);
        put(Material.DIAMOND_BLOCK, 490.0);
        put(Material.EMERALD, 50.0);
        put(Material.EMERALD_ORE, 65.0);
        put(Material.EMERALD_BLOCK, 440.0);
        put(Material.QUARTZ_ORE, 2.5);
        put(Material.QUARTZ_BLOCK, 5.0);

        // Mob drops / alchemy
        put(Material.BONE, 0.4);
        put(Material.STRING, 0.5);
        put(Material.SPIDER_EYE, 0.8);
        put(Material.ROTTEN_FLESH, 0.15);
        put(Material.SULPHUR, 2.0);
        put(Material.BLAZE_ROD, 8.0);
        put(Material.BLAZE_POWDER, 4.0);
        put(Material.ENDER_PEARL, 10.0);
        put(Material.GHAST_TEAR, 18.0);
        put(Material.SLIME_BALL, 3.0);
        put(Material.MAGMA_CREAM, 4.0);
        put(Material.LEATHER, 1.0);
        put(Material.FEATHER, 0.3);
        put(Material.EGG, 0.25);
        put(Material.ARROW, 0.2);

        // Animal meat
        put(Material.RAW_BEEF, 0.8);
        put(Material.COOKED_BEEF, 1.4);
        put(Material.PORK, 0.8);
        put(Material.GRILLED_PORK, 1.4);
        put(Material.RAW_CHICKEN, 0.7);
        put(Material.COOKED_CHICKEN, 1.2);
        put(Material.MUTTON, 0.7);
        put(Material.COOKED_MUTTON, 1.2);
        put(Material.RAW_FISH, 0.9);
        put(Material.COOKED_FISH, 1.5);

        // Ocean / oddities
        put(Material.PRISMARINE_SHARD, 1.5);
        put(Material.PRISMARINE_CRYSTALS, 3.0);
        put(Material.SPONGE, 12.0);
        put(Material.NAME_TAG, 25.0);
        put(Material.SADDLE, 20.0);
        put(Material.WOOL, 0.4);
        put(Material.WEB, 2.0);
        put(Material.VINE, 0.15);
        put(Material.WATER_LILY, 0.3);
        put(Material.RED_MUSHROOM, 0.4);
        put(Material.BROWN_MUSHROOM, 0.4);
        put(Material.FLINT, 0.3);
        put(Material.STICK, 0.05);
        put(Material.BOWL, 0.15);

        // Misc
        put(Material.PAPER, 0.4);
        put(Material.BOOK, 1.5);
        put(Material.GLASS, 0.3);
        put(Material.THIN_GLASS, 0.15);
        put(Material.GLASS_BOTTLE, 0.2);
        put(Material.EXP_BOTTLE, 8.0);
        put(Material.NETHER_STAR, 400.0);
        put(Material.DRAGON_EGG, 1000.0);
        put(Material.TOTEM, 250.0);
        put(Material.SHULKER_SHELL, 40.0);
        put(Material.ELYTRA, 350.0);

        // Tools, weapons and armour
        put(Material.DIAMOND_SWORD, 90.0);
        // DIAMOND_PICKAXE would guess 80.0; this anchor raises it to 85.0.
        put(Material.DIAMOND_PICKAXE, 85.0);
        put(Material.DIAMOND_AXE, 80.0);
        put(Material.DIAMOND_SPADE, 40.0);
        put(Material.DIAMOND_HOE, 35.0);
        put(Material.DIAMOND_HELMET, 140.0);
        put(Material.DIAMOND_CHESTPLATE, 220.0);
        put(Material.DIAMOND_LEGGINGS, 190.0);
        put(Material.DIAMOND_BOOTS, 120.0);
        put(Material.IRON_SWORD, 24.0);
        put(Material.IRON_PICKAXE, 22.0);
        put(Material.IRON_AXE, 22.0);
        put(Material.IRON_HELMET, 40.0);
        put(Material.IRON_CHESTPLATE, 64.0);
        put(Material.IRON_LEGGINGS, 56.0);
        put(Material.IRON_BOOTS, 32.0);
        put(Material.BOW, 12.0);
        put(Material.TNT, 8.0);
        put(Material.FLINT_AND_STEEL, 6.0);
        put(Material.SHIELD, 18.0);
        put(Material.TOTEM, 250.0);

        // Crafted / functional blocks
        put(Material.BEACON, 500.0);
        put(Material.ANVIL, 40.0);
        put(Material.ENCHANTMENT_TABLE, 50.0);
        put(Material.ENDER_CHEST, 45.0);
        put(Material.CHEST, 2.0);
        put(Material.FURNACE, 1.5);
        put(Material.HOPPER, 18.0);
        put(Material.PISTON_BASE, 6.0);
        put(Material.PISTON_STICKY_BASE, 10.0);
        put(Material.DISPENSER, 8.0);
        put(Material.DROPPER, 6.0);
        put(Material.REDSTONE_TORCH_ON, 1.0);
        put(Material.LEVER, 0.4);
        put(Material.STONE_BUTTON, 0.2);
        put(Material.WOOD_BUTTON, 0.15);
        put(Material.TRIPWIRE_HOOK, 1.2);
        put(Material.DIODE, 2.0);
        put(Material.REDSTONE_COMPARATOR, 3.0);

        // Tools / utility
        put(Material.WATCH, 18.0);
        put(Material.COMPASS, 12.0);
        put(Material.MAP, 8.0);
        put(Material.EMPTY_MAP, 6.0);
        put(Material.BUCKET, 8.0);
        put(Material.MILK_BUCKET, 10.0);
        put(Material.LAVA_BUCKET, 14.0);
        put(Material.WATER_BUCKET, 10.0);

        // Food, blocks and decoration
        put(Material.GOLDEN_CARROT, 6.0);
        put(Material.SPECKLED_MELON, 8.0);
        put(Material.FERMENTED_SPIDER_EYE, 3.0);
        put(Material.RABBIT_FOOT, 6.0);
        put(Material.RABBIT_HIDE, 0.8);
        put(Material.MUSHROOM_SOUP, 2.0);
        put(Material.COOKIE, 0.4);
        put(Material.CAKE, 6.0);
        put(Material.PUMPKIN_PIE, 2.0);
        put(Material.CHORUS_FRUIT, 2.5);
        put(Material.CHORUS_FRUIT_POPPED, 3.0);
        put(Material.PRISMARINE, 2.0);
        put(Material.SEA_LANTERN, 8.0);
        put(Material.PACKED_ICE, 1.2);
        put(Material.MYCEL, 1.5);
        put(Material.MOSSY_COBBLESTONE, 0.8);
        put(Material.SMOOTH_BRICK, 0.5);
        put(Material.NETHER_BRICK, 0.4);
        put(Material.NETHER_BRICK_ITEM, 0.35);
        put(Material.RED_NETHER_BRICK, 0.6);
        put(Material.MAGMA, 0.5);
        put(Material.BONE_BLOCK, 2.0);
        put(Material.CONCRETE, 0.4);
        put(Material.CONCRETE_POWDER, 0.25);
        put(Material.HARD_CLAY, 0.3);
        put(Material.STAINED_CLAY, 0.35);
        put(Material.WOOL, 0.4);
        put(Material.BANNER, 2.0);
        put(Material.SIGN, 0.8);
        put(Material.ITEM_FRAME, 2.0);
        put(Material.PAINTING, 1.5);
        put(Material.ARMOR_STAND, 3.0);
        put(Material.FLOWER_POT_ITEM, 1.0);
        put(Material.SKULL_ITEM, 15.0);
        put(Material.MONSTER_EGG, 20.0);
        put(Material.MONSTER_EGGS, 8.0);

        // Misc rare / utility extras
        put(Material.EXP_BOTTLE, 8.0);
        put(Material.BOOK_AND_QUILL, 3.0);
        put(Material.WRITTEN_BOOK, 4.0);
        put(Material.ENCHANTED_BOOK, 25.0);
        put(Material.FIREBALL, 3.0);
        put(Material.FIREWORK, 2.0);
        put(Material.FIREWORK_CHARGE, 1.0);
        put(Material.BLAZE_ROD, 8.0);
        put(Material.NETHER_STAR, 400.0);
    }

    /** Materials that get no automatic price. */
    private static boolean skipAuto(Material m) {
        // Null and AIR are never priced.
        if (m == null || m == Material.AIR) return true;
        String n = m.name();
        // These are substring tests, so any name containing one of these parts is skipped, while
        // WATER, LAVA, FIRE, BEDROCK, SOIL and CROPS must match exactly.
        return n.contains("COMMAND") || n.contains("BARRIER") || n.contains("STRUCTURE")
                || n.contains("PORTAL") || n.contains("STATIONARY")
                || n.equals("WATER") || n.equals("LAVA") || n.equals("FIRE")
                || n.equals("BEDROCK") || n.contains("PISTON_EXTENSION") || n.contains("MOVING")
                || n.contains("END_GATEWAY") || n.equals("SOIL") || n.equals("CROPS");
    }

    /**
     * Rough rarity-based value for items with no anchor. Keeps late-game gear worth far more
     * than starter blocks. Approximate on purpose.
     */
    private static double guess(Material m) {
        // Branches are tried in order and the first match wins, so a name is valued by its
        // earliest matching word.
        String n = m.name();
        // Any name containing DRAGON, such as DRAGON_EGG, guesses 800.0; that anchor later sets
        // 1000.0.
        if (n.contains("DRAGON")) return 800.0;
        if (n.contains("NETHER_STAR") || n.equals("BEACON")) return 400.0;
        if (n.contains("ELYTRA") || n.contains("TOTEM")) return 280.0;
        // Inside the diamond branch BLOCK and ORE are tested before gear words; DIAMOND_SPADE
        // matches none of them and falls through to 40.0.
        if (n.contains("DIAMOND")) {
            if (n.contains("BLOCK")) return 360.0;
            if (n.contains("ORE")) return 50.0;
            if (n.contains("CHESTPLATE") || n.contains("LEGGINGS")) return 200.0;
            // AXE also matches PICKAXE.
            if (n.contains("SWORD") || n.contains("PICK") || n.contains("AXE")) return 80.0;
            return 40.0;
        }
        if (n.contains("EMERALD")) return n.contains("BLOCK") ? 310.0 : (n.contains("ORE") ? 45.0 : 35.0);
        if (n.contains("GOLD")) {
            if (n.contains("BLOCK")) return 145.0;
            // Nugget names give 1.8 and ore names 8.0.
            if (n.contains("ORE") || n.contains("NUGGET")) return n.contains("NUGGET") ? 1.8 : 8.0;
            if (n.contains("APPLE")) return 40.0;
            return 16.0;
        }
        // IRON_SWORD stops here as a non-block, non-ore iron name with 8.0, so the SWORD test
        // below never sees it; its anchor sets 24.0.
        if (n.contains("IRON")) return n.contains("BLOCK") ? 72.0 : (n.contains("ORE") ? 4.0 : 8.0);
        if (n.contains("REDSTONE")) return n.contains("BLOCK") ? 7.0 : (n.contains("ORE") ? 3.0 : 0.8);
        if (n.contains("LAPIS")) return n.contains("BLOCK") ? 20.0 : (n.contains("ORE") ? 6.0 : 1.5);
        if (n.contains("COAL")) return n.contains("BLOCK") ? 14.0 : (n.contains("ORE") ? 2.0 : 1.5);
        if (n.contains("QUARTZ")) return n.contains("ORE") ? 2.5 : 1.25;
        // TNT_MINECART also contains TNT, so both tests match the same names.
        if (n.contains("TNT") || n.contains("TNT_MINECART")) return 8.0;
        if (n.contains("SPAWNER") || n.contains("MOB_SPAWNER")) return 600.0;
        if (n.contains("SHULKER")) return 40.0;
        // BOW matches any name containing it, so BOWL guesses 10.0 here before its 0.15 anchor
        // replaces it.
        if (n.contains("SWORD") || n.contains("BOW") || n.contains("SHIELD")) return 10.0;
        if (n.contains("HELMET") || n.contains("CHESTPLATE") || n.contains("LEGGINGS") || n.contains("BOOTS")) return 12.0;
        // Armour and weapons are tested before tools, so only the remaining names reach here.
        if (n.contains("PICKAXE") || n.contains("AXE") || n.contains("SPADE") || n.contains("HOE")) return 6.0;
        if (n.contains("INGOT") || n.contains("GEM")) return 8.0;
        if (n.contains("ORE")) return 3.0;
        if (n.contains("BLOCK")) return 4.0;
        // WOOD_BUTTON reaches this branch and guesses 0.8 before its 0.15 anchor.
        if (n.contains("LOG") || n.contains("WOOD")) return 0.8;
        if (n.contains("RECORD")) return 20.0;
        if (n.contains("POTION") || n.contains("SPLASH") || n.contains("LINGERING")) return 8.0;
        // Anything unmatched, such as COBBLESTONE before its anchor, defaults to 0.35.
        return 0.35;
    }
}
