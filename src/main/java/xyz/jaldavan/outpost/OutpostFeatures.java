/*
 * Runs a set of farming and combat side features on one shared two-second timer: crop-break
 * rewards, placed scarecrows and stills, death graves, a daily farming contest, a rotating crop
 * buyer and single-use items. Event handlers elsewhere call onCrop, onPlace, use, onDeath and
 * click, and each feeds state held in this object's maps and lists. load must run before start so
 * that saved harvest counts, scarecrows and stills are in place before the first tick, and load
 * also picks the first broker crop. Harvest counts, scarecrows and stills go to features.yml
 * through save. Graves, fever streaks and storm cooldowns live only in memory.
 */
package xyz.jaldavan.outpost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Harvest Fever, Sower Hoe, scarecrow farms, moonshine still, Harvest King,
 * hunter flare, graves, blood ledger, crop broker, storm drum.
 */
public final class OutpostFeatures {
    /**
     * Menu titles double as identifiers: click matches an open view's title against these exact
     * strings to decide whether the click belongs to this class.
     */
    public static final String HARVEST = "§a✦ Harvest King";
    public static final String BROKER = "§6✦ Crop Broker";
    public static final String LEDGER = "§4✦ Blood Ledger";

    /**
     * Pool that rotateBroker draws from uniformly, so each of the eight materials has a
     * one-in-eight chance per rotation.
     */
    private static final Material[] BROKER_CROPS = new Material[]{
        Material.WHEAT, Material.SUGAR_CANE, Material.CARROT_ITEM, Material.POTATO_ITEM,
        Material.MELON, Material.PUMPKIN, Material.NETHER_STALK, Material.CACTUS
    };

    private final OutpostPlugin plugin;
    /**
     * Current Harvest Fever streak per player, from 1 to 50. It is read only when the player's
     * last ripe harvest in feverAt falls inside the configured window.
     */
    private final Map<UUID, Integer> fever = new HashMap<UUID, Integer>();
    private final Map<UUID, Long> feverAt = new HashMap<UUID, Long>();
    /**
     * Ripe crops broken per player since the last daily rollover. It is persisted, ranked by
     * openHarvest and cleared by tickHarvestKing.
     */
    private final Map<UUID, Integer> harvest = new HashMap<UUID, Integer>();
    /**
     * Keyed by blockKey of the block the armor stand stands in, so a lookup needs only a world
     * name and coordinates.
     */
    private final Map<String, Scarecrow> scarecrows = new HashMap<String, Scarecrow>();
    /**
     * Keyed by blockKey of the brewing stand. use looks up the clicked block here to route clicks
     * on a still to feedStill.
     */
    private final Map<String, Still> stills = new HashMap<String, Still>();
    /**
     * Not saved, so graves that are still open when the server stops are no longer tracked after a
     * restart.
     */
    private final List<Grave> graves = new ArrayList<Grave>();
    private final Map<UUID, Long> stormAt = new HashMap<UUID, Long>();
    private Material brokerCrop = Material.WHEAT;
    /**
     * Epoch milliseconds when the current broker offer ends. It starts at 0, so the first tick
     * rotates unless load has already seeded it.
     */
    private long brokerUntil;
    /**
     * Epoch-day index, counted in whole UTC days, of the contest in progress. A value of 0 means
     * it is not yet set.
     */
    private long harvestDay;
    /**
     * Counts timer runs so that slower jobs can run on every Nth tick.
     */
    private int pulse;
    private final Random random = new Random();

    /**
     * Saved position of a scarecrow. The armor stand itself is not tracked, and payouts are
     * computed from these coordinates.
     */
    private static final class Scarecrow {
        UUID owner;
        String world;
        int x;
        int y;
        int z;
    }

    private static final class Still {
        UUID owner;
        String world;
        int x;
        int y;
        int z;
        /**
         * Accumulated mash points. Eight or more starts cooking.
         */
        int mash;
        /**
         * Epoch milliseconds when the batch can be bottled. A value of 0 means the still is not
         * cooking.
         */
        long readyAt;
    }

    private static final class Grave {
        Location loc;
        /**
         * Epoch milliseconds after which tickGraves spills and removes the grave.
         */
        long until;
    }

    public OutpostFeatures(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns early when no file exists, and in that case the broker is not seeded here. The start
     * timer rotates it on its first run because brokerUntil is still 0.
     */
    public void load() {
        File file = new File(plugin.getDataFolder(), "features.yml");
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        harvestDay = yaml.getLong("harvest-day");
        if (yaml.isConfigurationSection("harvest")) {
            for (String key : yaml.getConfigurationSection("harvest").getKeys(false)) {
                // A harvest key that is not a valid UUID is dropped silently, and the rest still
                // load.
                try {
                    harvest.put(UUID.fromString(key), yaml.getInt("harvest." + key));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (yaml.isConfigurationSection("scarecrows")) {
            for (String key : yaml.getConfigurationSection("scarecrows").getKeys(false)) {
                Scarecrow scarecrow = new Scarecrow();
                scarecrow.world = yaml.getString("scarecrows." + key + ".world");
                scarecrow.x = yaml.getInt("scarecrows." + key + ".x");
                scarecrow.y = yaml.getInt("scarecrows." + key + ".y");
                scarecrow.z = yaml.getInt("scarecrows." + key + ".z");
                // An entry whose owner does not parse as a UUID is skipped with continue, so it is
                // never added and disappears at the next save.
                try {
                    scarecrow.owner = UUID.fromString(yaml.getString("scarecrows." + key + ".owner", ""));
                } catch (IllegalArgumentException ex) {
                    continue;
                }
                // The map key is rebuilt from the coordinates, not taken from the file's index
                // key, so lookups by block match what use and plantScarecrow produce.
                scarecrows.put(blockKey(scarecrow.world, scarecrow.x, scarecrow.y, scarecrow.z), scarecrow);
            }
        }
        if (yaml.isConfigurationSection("stills")) {
            for (String key : yaml.getConfigurationSection("stills").getKeys(false)) {
                Still still = new Still();
                still.world = yaml.getString("stills." + key + ".world");
                still.x = yaml.getInt("stills." + key + ".x");
                still.y = yaml.getInt("stills." + key + ".y");
                still.z = yaml.getInt("stills." + key + ".z");
                still.mash = yaml.getInt("stills." + key + ".mash");
                still.readyAt = yaml.getLong("stills." + key + ".ready");
                try {
                    still.owner = UUID.fromString(yaml.getString("stills." + key + ".owner", ""));
                } catch (IllegalArgumentException ex) {
                    continue;
                }
                stills.put(blockKey(still.world, still.x, still.y, still.z), still);
            }
        }
        // Picks a fresh random crop without broadcasting. The saved offer is not restored, so
        // every load starts a new eight-minute window.
        rotateBroker(false);
    }

    /**
     * Rewrites the whole file from memory each time. Scarecrows and stills get sequential index
     * keys 0, 1, 2 and so on, which load discards in favor of coordinate keys. A failed write is
     * ignored, so the in-memory state stays ahead of disk until a later save succeeds.
     */
    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("harvest-day", harvestDay);
        for (Map.Entry<UUID, Integer> entry : harvest.entrySet()) {
            yaml.set("harvest." + entry.getKey().toString(), entry.getValue());
        }
        int index = 0;
        for (Scarecrow scarecrow : scarecrows.values()) {
            String prefix = "scarecrows." + index++;
            yaml.set(prefix + ".world", scarecrow.world);
            yaml.set(prefix + ".x", scarecrow.x);
            yaml.set(prefix + ".y", scarecrow.y);
            yaml.set(prefix + ".z", scarecrow.z);
            yaml.set(prefix + ".owner", scarecrow.owner.toString());
        }
        index = 0;
        for (Still still : stills.values()) {
            String prefix = "stills." + index++;
            yaml.set(prefix + ".world", still.world);
            yaml.set(prefix + ".x", still.x);
            yaml.set(prefix + ".y", still.y);
            yaml.set(prefix + ".z", still.z);
            yaml.set(prefix + ".mash", still.mash);
            yaml.set(prefix + ".ready", still.readyAt);
            yaml.set(prefix + ".owner", still.owner.toString());
        }
        try {
            yaml.save(new File(plugin.getDataFolder(), "features.yml"));
        } catch (IOException ignored) {
        }
    }

    public void start() {
        // Repeats every 40 ticks after a 40-tick delay, which is every two seconds at 20 ticks per
        // second. Scarecrows run on every fifth run, so roughly every ten seconds, and the other
        // jobs run every time.
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            public void run() {
                pulse++;
                if (pulse % 5 == 0) {
                    tickScarecrows();
                }
                tickStills();
                tickGraves();
                tickHarvestKing();
                // Offers rotate on time only. No sale or player action ends a window early.
                if (System.currentTimeMillis() >= brokerUntil) {
                    rotateBroker(true);
                }
            }
        }, 40L, 40L);
    }

    /**
     * Returns true only for the three menu commands, so a caller can fall through to its own
     * handling on false.
     */
    public boolean command(Player player, String cmd, String[] args) {
        if (cmd.equals("harvest")) {
            openHarvest(player);
            return true;
        }
        if (cmd.equals("broker")) {
            openBroker(player);
            return true;
        }
        if (cmd.equals("ledger")) {
            openLedger(player);
            return true;
        }
        return false;
    }

    /* --- crops --- */

    public void onCrop(Player player, Block block) {
        // Ripeness is read before trySower or anything else touches the block. Unripe crops still
        // trigger a sower replant but earn no drops, fever or contest credit.
        if (player == null || block == null || !OutpostHarvest.isCrop(block.getType())) {
            return;
        }
        boolean ripe = OutpostHarvest.ripe(block);
        if (plugin.config().sower()) {
            trySower(player, block);
        }
        if (ripe) {
            bonusDrops(player, block);
            fever(player);
            if (plugin.config().harvestKing()) {
                // Counts one per ripe block regardless of crop type. For example, three ripe wheat
                // breaks take a player with no entry to 3.
                Integer count = harvest.get(player.getUniqueId());
                harvest.put(player.getUniqueId(), count == null ? 1 : count + 1);
            }
        }
    }

    /* --- place items --- */

    public boolean onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        // Only items that OutpostGoods recognises by key are handled. Returning false leaves
        // ordinary placements to the caller.
        String key = OutpostGoods.keyOf(event.getItemInHand());
        if (key == null) {
            return false;
        }
        if (key.equals("outpost:item:still")) {
            if (!plugin.config().moonshine()) {
                player.sendMessage("§cMoonshine stills are off in the Plugin tab.");
                // Cancelling the place keeps the brewing stand in hand, so no untracked stand
                // appears when the feature is off.
                event.setCancelled(true);
                return true;
            }
            Block block = event.getBlockPlaced();
            Still still = new Still();
            still.owner = player.getUniqueId();
            still.world = block.getWorld().getName();
            still.x = block.getX();
            still.y = block.getY();
            still.z = block.getZ();
            // Saved at once so a still placed just before a shutdown survives. Its mash starts at
            // 0 and readyAt at 0, meaning idle.
            stills.put(blockKey(block), still);
            save();
            player.sendMessage("§6Still planted. Feed wheat, cane, or melon. Sneak-click to bottle.");
            return true;
        }
        return false;
    }

    /* --- use items / interact --- */

    public boolean use(PlayerInteractEvent event) {
        // Off-hand interactions are ignored so a single click is not handled twice. A null hand
        // still passes through.
        if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) {
            return false;
        }
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        String key = OutpostGoods.keyOf(item);
        Block block = event.getClickedBlock();
        // The still check comes before the item key check, so clicking a tracked still with any
        // item, or an empty hand, goes to feedStill and cancels the normal stand interaction.
        if (block != null && plugin.config().moonshine()) {
            Still still = stills.get(blockKey(block));
            if (still != null) {
                feedStill(player, still, item);
                event.setCancelled(true);
                return true;
            }
        }
        if (key == null) {
            return false;
        }
        if (key.equals("outpost:item:sower")) {
            player.sendMessage("§aSower Hoe — break crops while holding this. Auto-replant + extra yield.");
            return true;
        }
        if (key.equals("outpost:item:scarecrow")) {
            if (!plugin.config().scarecrow()) {
                player.sendMessage("§cScarecrows are off in the Plugin tab.");
                return true;
            }
            if (block == null) {
                player.sendMessage("§eRight-click the ground to plant a scarecrow.");
                return true;
            }
            // The scarecrow goes in the block above the clicked one, and plantScarecrow requires
            // that block to be air.
            plantScarecrow(player, block.getRelative(BlockFace.UP));
            event.setCancelled(true);
            return true;
        }
        if (key.equals("outpost:item:still")) {
            player.sendMessage("§ePlace the brewing stand to plant a moonshine still.");
            return true;
        }
        if (key.equals("outpost:item:huntflare")) {
            if (!plugin.config().hunterFlare()) {
                player.sendMessage("§cHunter flares are off in the Plugin tab.");
                return true;
            }
            hunterFlare(player);
            // Used up after the flare whether or not a target was found, because hunterFlare
            // returns without signalling failure.
            consume(player, item);
            event.setCancelled(true);
            return true;
        }
        if (key.equals("outpost:item:stormdrum")) {
            if (!plugin.config().storm()) {
                player.sendMessage("§cStorm drums are off in the Plugin tab.");
                return true;
            }
            storm(player);
            // Also consumed when storm refuses because of its cooldown, since storm returns
            // nothing the caller could check.
            consume(player, item);
            event.setCancelled(true);
            return true;
        }
        return false;
    }

    /* --- death / graves --- */

    public void onDeath(PlayerDeathEvent event) {
        if (!plugin.config().graves() || event.getEntity() == null) {
            return;
        }
        Player player = event.getEntity();
        // Rounds the death position down to the block the player was in.
        Location location = player.getLocation().getBlock().getLocation();
        Block block = location.getBlock();
        // Tries the feet block and then the one above. If neither is air, the method returns
        // before touching the drops, so the death drops as usual.
        if (block.getType() != Material.AIR) {
            block = location.clone().add(0, 1, 0).getBlock();
        }
        if (block.getType() != Material.AIR) {
            return;
        }
        // Copies the drops before clearing the event list. Clearing stops the game from dropping
        // them, and the copy is what goes into the chest.
        List<ItemStack> drops = new ArrayList<ItemStack>(event.getDrops());
        event.getDrops().clear();
        block.setType(Material.CHEST);
        // If the placed block did not become a chest state, the copied items are dropped at the
        // death spot so nothing is lost after the event list was cleared.
        if (!(block.getState() instanceof Chest)) {
            for (int i = 0; i < drops.size(); i++) {
                player.getWorld().dropItemNaturally(location, drops.get(i));
            }
            return;
        }
        Inventory chest = ((Chest) block.getState()).getBlockInventory();
        for (int i = 0; i < drops.size(); i++) {
            ItemStack stack = drops.get(i);
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            // addItem returns whatever did not fit. A single chest's 27 slots can overflow with a
            // full inventory plus armor, and the excess is dropped at the grave.
            Map<Integer, ItemStack> left = chest.addItem(new ItemStack[]{stack});
            for (ItemStack item : left.values()) {
                player.getWorld().dropItemNaturally(location, item);
            }
        }
        Grave grave = new Grave();
        grave.loc = block.getLocation();
        // The grave lasts 240000 ms, which is four minutes, matching the message sent below.
        grave.until = System.currentTimeMillis() + 240000L;
        graves.add(grave);
        // The marker stand sits 1.1 blocks above the chest's corner plus half a block on each axis
        // to center the name tag. tickGraves later finds it by a name containing "grave".
        ArmorStand stand = player.getWorld().spawn(block.getLocation().add(0.5, 1.1, 0.5), ArmorStand.class);
        stand.setCustomName("§c" + player.getName() + "'s grave");
        stand.setCustomNameVisible(true);
        stand.setGravity(false);
        stand.setSmall(true);
        stand.setVisible(false);
        stand.setMarker(true);
        player.sendMessage("§cYour loot is in a raidable grave for 4 minutes.");
        Bukkit.broadcastMessage("§c" + player.getName() + " §7dropped a grave at §f" + block.getX() + " " + block.getY() + " " + block.getZ() + "§7.");
    }

    /* --- GUIs --- */

    public boolean click(InventoryClickEvent event) {
        if (event.getView() == null || event.getView().getTitle() == null) {
            return false;
        }
        String title = event.getView().getTitle();
        if (!title.equals(HARVEST) && !title.equals(BROKER) && !title.equals(LEDGER)) {
            return false;
        }
        // All three menus are display-only, so every click in them is cancelled before any action
        // runs, including clicks by non-players and on empty slots.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return true;
        }
        Player player = (Player) event.getWhoClicked();
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta() || clicked.getItemMeta().getLore() == null) {
            return true;
        }
        List<String> lore = clicked.getItemMeta().getLore();
        // The action is the last lore line with its color code removed. For example
        // "§8broker-sell" becomes "broker-sell". Every menu icon built here keeps its action tag
        // in that last line.
        String action = lore.get(lore.size() - 1).replace("§8", "").trim();
        // Shared navigation gets the first chance at the action. Only actions it does not consume
        // reach the sell and cash branches.
        if (plugin.menus().nav(player, action)) {
            return true;
        }
        if (title.equals(BROKER) && action.equals("broker-sell")) {
            sellBroker(player);
        } else if (title.equals(LEDGER) && action.equals("ledger-cash")) {
            cashLedger(player);
            player.closeInventory();
        }
        return true;
    }

    public void openHarvest(Player player) {
        Inventory inv = Bukkit.createInventory(player, 27, HARVEST);
        List<Map.Entry<UUID, Integer>> rows = new ArrayList<Map.Entry<UUID, Integer>>(harvest.entrySet());
        // Sorts by count, highest first. Equal counts keep no defined order because they come from
        // a HashMap.
        Collections.sort(rows, new Comparator<Map.Entry<UUID, Integer>>() {
            public int compare(Map.Entry<UUID, Integer> a, Map.Entry<UUID, Integer> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        int slot = 0;
        // Shows at most the top nine players, filling slots 0 through 8.
        for (int i = 0; i < rows.size() && slot < 9; i++) {
            Map.Entry<UUID, Integer> entry = rows.get(i);
            String name = Bukkit.getOfflinePlayer(entry.getKey()).getName();
            if (name == null) {
                name = "unknown";
            }
            // The stack size mirrors the count but is clamped to 1 through 64. For example, 0
            // shows as 1 and 130 shows as 64.
            ItemStack icon = new ItemStack(Material.WHEAT, Math.min(64, Math.max(1, entry.getValue())));
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§a#" + (i + 1) + " §f" + name);
                meta.setLore(Arrays.asList("§7Ripe crops today: §e" + entry.getValue(), "§8harvest-row"));
                icon.setItemMeta(meta);
            }
            inv.setItem(slot++, icon);
        }
        Integer mine = harvest.get(player.getUniqueId());
        ItemStack self = new ItemStack(Material.GOLD_HOE);
        ItemMeta meta = self.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6Your harvest");
            meta.setLore(Arrays.asList(
                "§7Ripe crops: §e" + (mine == null ? 0 : mine),
                "§7Daily #1 wins §e$2,500§7.",
                "§8harvest-me"));
            self.setItemMeta(meta);
        }
        // Slot 13 is the center of the 27-slot menu, and it is where every menu here puts its main
        // icon.
        inv.setItem(13, self);
        plugin.menus().chrome(inv);
        player.openInventory(inv);
        player.sendMessage("§aHarvest King — farm ripe crops. Midnight pays the top farmer §e$2,500§a.");
    }

    public void openBroker(Player player) {
        if (!plugin.config().broker()) {
            player.sendMessage("§cThe crop broker is off in the Plugin tab.");
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, BROKER);
        // Clamped at 0 so an offer that lapsed between timer runs shows 0s instead of a negative
        // number. The division below truncates, so 8500 ms shows as 8s.
        long left = Math.max(0, brokerUntil - System.currentTimeMillis());
        Double price = plugin.economy().priceOf(brokerCrop);
        // Shows a premium of 0 when the crop has no price, while sellBroker refuses such a sale.
        double premium = price == null ? 0 : price * 2.5;
        ItemStack crop = new ItemStack(brokerCrop, 1);
        ItemMeta meta = crop.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6Premium: §e" + OutpostEconomy.pretty(brokerCrop));
            meta.setLore(Arrays.asList(
                "§7Click to sell ALL of this crop at §a" + plugin.economy().format(premium) + " §7each.",
                "§72.5× window. §e" + (left / 1000L) + "s §7left.",
                "§8broker-sell"));
            crop.setItemMeta(meta);
        }
        inv.setItem(13, crop);
        plugin.menus().chrome(inv);
        player.openInventory(inv);
    }

    public void openLedger(Player player) {
        if (!plugin.config().ledger()) {
            player.sendMessage("§cThe blood ledger is off in the Plugin tab.");
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, LEDGER);
        int streak = plugin.store().data(player).streak;
        ItemStack cash = new ItemStack(Material.REDSTONE);
        ItemMeta meta = cash.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§cCash the streak");
            meta.setLore(Arrays.asList(
                "§7Kill streak: §c" + streak,
                streak < 3 ? "§cNeed 3 kills." : "§aClick: §e$" + (250 * streak) + " §a+ farm crate.",
                "§8ledger-cash"));
            cash.setItemMeta(meta);
        }
        inv.setItem(13, cash);
        plugin.menus().chrome(inv);
        player.openInventory(inv);
    }

    /* --- internals --- */

    private void fever(Player player) {
        if (!plugin.config().fever() || !plugin.economy().ready()) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = feverAt.get(player.getUniqueId());
        int streak = 1;
        // The streak grows only if the last ripe harvest is within the configured window of now.
        // Otherwise it resets to 1. The timestamp is refreshed on every call, so steady harvesting
        // keeps the streak going indefinitely.
        if (last != null && now - last <= plugin.config().feverWindow()) {
            Integer prior = fever.get(player.getUniqueId());
            streak = (prior == null ? 1 : prior) + 1;
        }
        if (streak > 50) {
            streak = 50;
        }
        fever.put(player.getUniqueId(), streak);
        feverAt.put(player.getUniqueId(), now);
        // The pay grows linearly with the streak. With a farmer pay of 10, a streak of 5 pays 10 ×
        // 0.18 × 5 = 9.0, and the cap of 50 limits a single payment to 9× the farmer pay.
        double pay = plugin.config().farmerPay() * 0.18 * streak;
        plugin.economy().deposit(player, pay);
        // The milestones 10, 25 and 50 go to the whole server. Other multiples of five, such as 5,
        // 15 and 20, only message the player.
        if (streak == 10 || streak == 25 || streak == 50) {
            Bukkit.broadcastMessage("§a" + player.getName() + " §7is on a §e" + streak + " §7Harvest Fever streak.");
        }
        else if (streak >= 5 && streak % 5 == 0) {
            player.sendMessage("§aHarvest Fever §ex" + streak + " §7+" + plugin.economy().format(pay));
        }
    }

    private void bonusDrops(Player player, Block block) {
        ItemStack item = OutpostHarvest.cropItem(block.getType());
        if (item == null) {
            return;
        }
        // With the Sower Hoe in the main hand, the crop item gets one extra and a copy is dropped.
        // The chance roll below then drops the same, already enlarged stack.
        boolean sower = plugin.config().sower() && holding(player, "sower");
        if (sower) {
            item.setAmount(item.getAmount() + 1);
            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.4, 0.5), item.clone());
        }
        // The base extra-drop chance plus any armor bonus, compared with a uniform value in [0,
        // 1). For example, 0.1 + 0.05 gives a 15% chance, and a total of 1 or more always drops.
        double chance = plugin.config().extraDrop() + (plugin.armor() == null ? 0 : plugin.armor().dropBonus(player));
        if (random.nextDouble() < chance) {
            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.2, 0.5), item);
        }
    }

    private void trySower(Player player, Block block) {
        if (!holding(player, "sower")) {
            return;
        }
        final Material type = block.getType();
        // Melon and pumpkin fruit blocks are not replanted, because placing the fruit back would
        // not regrow anything.
        if (type == Material.MELON_BLOCK || type == Material.PUMPKIN) {
            return;
        }
        final Location loc = block.getLocation();
        // Captured now because the block will be gone by the time the delayed task runs.
        final byte data = cocoaData(block);
        // Runs two ticks later so the break has finished and the spot is air. If anything occupies
        // it by then, the replant is skipped.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            public void run() {
                Block target = loc.getBlock();
                if (target.getType() != Material.AIR) {
                    return;
                }
                target.setType(type);
                if (type == Material.COCOA) {
                    target.setData(data);
                } else {
                    // Non-cocoa crops are replanted at data 0, their first growth stage.
                    target.setData((byte) 0);
                }
            }
        }, 2L);
    }

    @SuppressWarnings("deprecation")
    private static byte cocoaData(Block block) {
        if (block.getType() != Material.COCOA) {
            return 0;
        }
        // Keeps the low two bits, which for cocoa hold its facing, and clears the age bits so the
        // replanted pod starts young on the same side.
        return (byte) (block.getData() & 3);
    }

    private void plantScarecrow(Player player, Block ground) {
        // Counts this player's scarecrows across all worlds to enforce a limit of three.
        int owned = 0;
        for (Scarecrow scarecrow : scarecrows.values()) {
            if (player.getUniqueId().equals(scarecrow.owner)) {
                owned++;
            }
        }
        if (owned >= 3) {
            player.sendMessage("§cYou already have 3 scarecrows.");
            return;
        }
        if (ground.getType() != Material.AIR) {
            player.sendMessage("§cNeed air above that block.");
            return;
        }
        Location loc = ground.getLocation().add(0.5, 0.0, 0.5);
        ArmorStand stand = ground.getWorld().spawn(loc, ArmorStand.class);
        stand.setCustomName("§6" + player.getName() + "'s scarecrow");
        stand.setCustomNameVisible(true);
        stand.setGravity(false);
        stand.setHelmet(new ItemStack(Material.PUMPKIN));
        stand.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
        Scarecrow scarecrow = new Scarecrow();
        scarecrow.owner = player.getUniqueId();
        scarecrow.world = ground.getWorld().getName();
        scarecrow.x = ground.getX();
        scarecrow.y = ground.getY();
        scarecrow.z = ground.getZ();
        scarecrows.put(blockKey(ground), scarecrow);
        // Consumes from the main hand, which is the hand use accepted the click from.
        consume(player, player.getInventory().getItemInMainHand());
        save();
        player.sendMessage("§aScarecrow planted. Nearby ripe farms drip cash.");
    }

    private void feedStill(Player player, Still still, ItemStack item) {
        // A finished batch is bottled on any click, whatever is held, and the still is reset to
        // idle with mash 0.
        if (still.readyAt > 0 && System.currentTimeMillis() >= still.readyAt) {
            still.readyAt = 0;
            still.mash = 0;
            player.getInventory().addItem(new ItemStack[]{moonshine()});
            player.sendMessage("§6Bottled moonshine. §e/sell hand §7— this stuff is worth real money.");
            save();
            return;
        }
        if (still.readyAt > 0) {
            // Rounds the remaining time up to whole seconds with a floor of 1. For example, 1500
            // ms left gives (1500 + 999) / 1000 = 2s.
            long s = Math.max(1, (still.readyAt - System.currentTimeMillis() + 999L) / 1000L);
            player.sendMessage("§eStill cooking. §f" + s + "s §eleft.");
            return;
        }
        // Only mash-valued items are taken, one per click. Clicks with anything else fall through
        // to the hint message.
        if (item != null && mashValue(item.getType()) > 0) {
            int add = mashValue(item.getType());
            consume(player, item);
            still.mash += add;
            // Eight points start a 25-second cook. For example, four melon slices at 2 each reach
            // 8, while a stack of wheat takes eight clicks. Any surplus above 8 is kept until
            // bottling zeroes it.
            if (still.mash >= 8) {
                still.readyAt = System.currentTimeMillis() + 25000L;
                player.sendMessage("§6Still is cooking. Come back in 25s.");
            } else {
                player.sendMessage("§7Mash §e" + still.mash + "/8§7. Keep feeding.");
            }
            save();
            return;
        }
        player.sendMessage("§eFeed wheat, sugar cane, or melon slices. Then sneak-click to bottle.");
    }

    private static int mashValue(Material material) {
        if (material == Material.WHEAT || material == Material.SUGAR_CANE) {
            return 1;
        }
        if (material == Material.MELON || material == Material.MELON_BLOCK) {
            return 2;
        }
        return 0;
    }

    private ItemStack moonshine() {
        ItemStack potion = new ItemStack(Material.POTION, 1);
        ItemMeta meta = potion.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6Moonshine");
            // The last lore line carries the item key in the same "outpost:item:" form that
            // OutpostGoods.keyOf and holding work with.
            meta.setLore(Arrays.asList("§7Backwoods liquor. Sells high.", "§eOutpost item", "§8outpost:item:moonshine"));
            potion.setItemMeta(meta);
        }
        return potion;
    }

    private void hunterFlare(Player player) {
        Player nearest = null;
        // The search starts at 80 squared, which is 6400, so only players strictly closer than 80
        // blocks in the same world qualify. Squared distances avoid a square root per player.
        double best = 80 * 80;
        for (Player other : player.getWorld().getPlayers()) {
            if (other.equals(player) || plugin.admin().vanished(other)) {
                continue;
            }
            double d2 = other.getLocation().distanceSquared(player.getLocation());
            if (d2 < best) {
                best = d2;
                nearest = other;
            }
        }
        if (nearest == null) {
            player.sendMessage("§cNo hunters in 80 blocks.");
            return;
        }
        // 160 ticks is eight seconds of glowing, matching the message below.
        nearest.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 160, 0), true);
        // The compass points at the target's position at this moment only. It does not follow the
        // target afterwards.
        player.setCompassTarget(nearest.getLocation());
        player.sendMessage("§cHunter flare locked §f" + nearest.getName() + " §c(" + (int) Math.sqrt(best) + "m). Compass updated. Glow 8s.");
        nearest.sendMessage("§cA hunter flare painted you.");
    }

    private void storm(Player player) {
        Long prior = stormAt.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        // The cooldown is five minutes per player. For example, 100500 ms after the last use, the
        // remaining 199500 ms rounds up to (199500 + 999) / 1000 = 200s.
        if (prior != null && now - prior < 300000L) {
            long left = (300000L - (now - prior) + 999L) / 1000L;
            player.sendMessage("§cStorm drum cooling " + left + "s.");
            return;
        }
        stormAt.put(player.getUniqueId(), now);
        World world = player.getWorld();
        world.setStorm(true);
        world.setThundering(false);
        // 1800 ticks is 90 seconds of rain at 20 ticks per second. It affects the whole world, not
        // only the player.
        world.setWeatherDuration(1800);
        Bukkit.broadcastMessage("§3" + player.getName() + " §7beat a storm drum. Rain for 90s — crops tick.");
    }

    private void sellBroker(Player player) {
        if (!plugin.economy().ready()) {
            player.sendMessage("§cEconomy is not ready.");
            return;
        }
        Double price = plugin.economy().priceOf(brokerCrop);
        if (price == null) {
            player.sendMessage("§cThat crop has no price.");
            return;
        }
        // The same 2.5× multiplier as the menu. For example, a base price of 2.0 and 40 items pays
        // 5.0 each, 200 in total.
        double each = price * 2.5;
        int total = 0;
        Inventory inv = player.getInventory();
        // Takes every matching stack from the inventory, not only the held one, and removes each
        // stack before paying.
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack stack = inv.getItem(slot);
            if (stack == null || stack.getType() != brokerCrop) {
                continue;
            }
            total += stack.getAmount();
            inv.setItem(slot, null);
        }
        if (total <= 0) {
            player.sendMessage("§cYou are not holding any " + OutpostEconomy.pretty(brokerCrop) + ".");
            return;
        }
        double money = each * total;
        plugin.economy().deposit(player, money);
        plugin.pack2().progress(player, "sell", money);
        player.sendMessage("§aBroker bought §f" + total + " " + OutpostEconomy.pretty(brokerCrop) + " §afor §e" + plugin.economy().format(money) + "§a.");
        player.closeInventory();
    }

    private void cashLedger(Player player) {
        OutpostStore.PlayerData data = plugin.store().data(player);
        // Three kills is the minimum. The streak is reset and saved before paying, so a second
        // click cannot cash the same streak twice.
        if (data.streak < 3) {
            player.sendMessage("§cNeed a 3+ kill streak. You have §c" + data.streak + "§c.");
            return;
        }
        if (!plugin.economy().ready()) {
            player.sendMessage("§cEconomy is not ready.");
            return;
        }
        int streak = data.streak;
        data.streak = 0;
        plugin.store().savePlayer(player);
        double cash = 250.0 * streak;
        if (plugin.economy().ready()) {
            plugin.economy().deposit(player, cash);
        }
        // The crate grows with the streak and each stack is capped at 64. A streak of 5 gives 36
        // wheat, 18 cane and 13 melon, and wheat reaches the cap at a streak of 12.
        player.getInventory().addItem(new ItemStack[]{new ItemStack(Material.WHEAT, Math.min(64, 16 + streak * 4))});
        player.getInventory().addItem(new ItemStack[]{new ItemStack(Material.SUGAR_CANE, Math.min(64, 8 + streak * 2))});
        player.getInventory().addItem(new ItemStack[]{new ItemStack(Material.MELON, Math.min(64, 8 + streak))});
        // There is an 18% chance of a bonus Sower Hoe on each cash-out.
        if (random.nextDouble() < 0.18) {
            player.getInventory().addItem(new ItemStack[]{OutpostGoods.get("sower", 1)});
            player.sendMessage("§aThe ledger slipped you a Sower Hoe.");
        }
        player.sendMessage("§cBlood Ledger cashed a §f" + streak + " §ckill streak for §e" + plugin.economy().format(cash) + " §c+ a farm crate.");
        Bukkit.broadcastMessage("§c" + player.getName() + " §7turned a §c" + streak + " §7kill streak into farm loot.");
    }

    /**
     * Pays each online owner whose scarecrow is in a loaded chunk. Offline owners and unloaded
     * farms earn nothing, and nothing is banked for later.
     */
    private void tickScarecrows() {
        if (!plugin.config().scarecrow() || !plugin.economy().ready()) {
            return;
        }
        for (Scarecrow scarecrow : new ArrayList<Scarecrow>(scarecrows.values())) {
            World world = Bukkit.getWorld(scarecrow.world);
            // Shifting right by four converts block coordinates to chunk coordinates, so the scan
            // never loads a chunk.
            if (world == null || !world.isChunkLoaded(scarecrow.x >> 4, scarecrow.z >> 4)) {
                continue;
            }
            Player owner = Bukkit.getPlayer(scarecrow.owner);
            if (owner == null || !owner.isOnline()) {
                continue;
            }
            int ripe = 0;
            // Scans a 13 × 13 × 3 box of 507 blocks centered on the scarecrow block.
            for (int dx = -6; dx <= 6; dx++) {
                for (int dz = -6; dz <= 6; dz++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        Block block = world.getBlockAt(scarecrow.x + dx, scarecrow.y + dy, scarecrow.z + dz);
                        if (OutpostHarvest.isCrop(block.getType()) && OutpostHarvest.ripe(block)) {
                            ripe++;
                        }
                    }
                }
            }
            if (ripe <= 0) {
                continue;
            }
            // Base pay is 1.5 plus 0.12 per ripe crop, with the bonus capped at 8. For example, 20
            // ripe crops pay 3.9, and 67 or more pay the maximum of 9.5.
            double pay = 1.5 + Math.min(8.0, ripe * 0.12);
            plugin.economy().deposit(owner, pay);
        }
    }

    /**
     * Drops tracking for stills whose block is no longer a brewing stand. Stills in worlds that
     * are not loaded are left alone, and removals are not saved until the next save call.
     */
    private void tickStills() {
        if (!plugin.config().moonshine()) {
            return;
        }
        Iterator<Map.Entry<String, Still>> it = stills.entrySet().iterator();
        while (it.hasNext()) {
            Still still = it.next().getValue();
            World world = Bukkit.getWorld(still.world);
            if (world == null) {
                continue;
            }
            Block block = world.getBlockAt(still.x, still.y, still.z);
            if (block.getType() != Material.BREWING_STAND) {
                it.remove();
            }
        }
    }

    private void tickGraves() {
        long now = System.currentTimeMillis();
        Iterator<Grave> it = graves.iterator();
        while (it.hasNext()) {
            Grave grave = it.next();
            // Graves that have not expired are skipped. Expired ones are always removed from the
            // list below, even when the chest is already gone.
            if (now < grave.until) {
                continue;
            }
            Block block = grave.loc.getBlock();
            if (block.getType() == Material.CHEST && block.getState() instanceof Chest) {
                Inventory inv = ((Chest) block.getState()).getBlockInventory();
                // Items still in the chest spill onto the ground at expiry. The inventory is then
                // cleared and the block set to air.
                for (ItemStack item : inv.getContents()) {
                    if (item != null && item.getType() != Material.AIR) {
                        block.getWorld().dropItemNaturally(grave.loc, item);
                    }
                }
                inv.clear();
                block.setType(Material.AIR);
            }
            // The box is centered one block above the grave, where the name stand was spawned. Any
            // stand in range whose name contains "grave" is removed.
            for (Entity entity : grave.loc.getWorld().getNearbyEntities(grave.loc.clone().add(0.5, 1, 0.5), 1.2, 1.5, 1.2)) {
                if (entity instanceof ArmorStand && entity.getCustomName() != null && entity.getCustomName().contains("grave")) {
                    entity.remove();
                }
            }
            it.remove();
        }
    }

    private void tickHarvestKing() {
        if (!plugin.config().harvestKing()) {
            return;
        }
        // Whole days since the epoch in UTC, so the contest rolls over at UTC midnight, not at
        // server-local midnight.
        long today = System.currentTimeMillis() / 86400000L;
        // On the very first run this only records the day, so a fresh install does not announce a
        // winner for an empty day.
        if (harvestDay == 0) {
            harvestDay = today;
            return;
        }
        if (today == harvestDay) {
            return;
        }
        harvestDay = today;
        UUID winner = null;
        int best = 0;
        for (Map.Entry<UUID, Integer> entry : harvest.entrySet()) {
            // The comparison is strict, so a tie goes to whichever entry the HashMap yields first.
            if (entry.getValue() > best) {
                best = entry.getValue();
                winner = entry.getKey();
            }
        }
        // Counts are cleared and saved before paying. A crash after this point loses the day's
        // standings but cannot pay twice.
        harvest.clear();
        save();
        // At least eight ripe crops are needed to win. The cash and hoe go only to a winner who is
        // online, although the broadcast names them either way.
        if (winner != null && best >= 8) {
            Player online = Bukkit.getPlayer(winner);
            String name = online != null ? online.getName() : Bukkit.getOfflinePlayer(winner).getName();
            if (name == null) {
                name = "unknown";
            }
            if (online != null && plugin.economy().ready()) {
                plugin.economy().deposit(online, 2500);
                online.getInventory().addItem(new ItemStack[]{OutpostGoods.get("sower", 1)});
            }
            Bukkit.broadcastMessage("§6§lHARVEST KING §e" + name + " §7farmed §e" + best + " §7ripe crops. Prize §a$2,500 §7+ a Sower Hoe.");
        } else {
            Bukkit.broadcastMessage("§7Harvest King — not enough farming yesterday.");
        }
    }

    private void rotateBroker(boolean announce) {
        brokerCrop = BROKER_CROPS[random.nextInt(BROKER_CROPS.length)];
        // Each offer lasts 480000 ms, which is eight minutes.
        brokerUntil = System.currentTimeMillis() + 480000L;
        if (announce && plugin.config().broker()) {
            Bukkit.broadcastMessage("§6Crop Broker wants §e" + OutpostEconomy.pretty(brokerCrop) + " §6at 2.5× for 8 minutes. §e/broker");
        }
    }

    private static boolean holding(Player player, String key) {
        // Compares the full key, so "sower" matches only an item whose key is "outpost:item:sower"
        // held in the main hand.
        return ("outpost:item:" + key).equals(OutpostGoods.keyOf(player.getInventory().getItemInMainHand()));
    }

    /**
     * Shrinks the given stack by one. On the last item it clears the main-hand slot, so it assumes
     * the stack came from the main hand.
     */
    private static void consume(Player player, ItemStack item) {
        if (item == null) {
            return;
        }
        if (item.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
        } else {
            item.setAmount(item.getAmount() - 1);
        }
    }

    private static String blockKey(Block block) {
        return blockKey(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * Builds keys of the form "world:x:y:z", for example "world:10:64:-3", shared by the scarecrow
     * and still maps.
     */
    private static String blockKey(String world, int x, int y, int z) {
        return world + ":" + x + ":" + y + ":" + z;
    }
}
