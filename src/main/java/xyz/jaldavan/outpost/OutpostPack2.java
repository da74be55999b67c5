/*
 * Runs a bundle of outpost features from one object: cash notes that drop on death and are
 * redeemed for money, a fixed list of contracts paid out when progress() reaches their goal, a
 * slot machine, one-shot combat consumables, and a King of the Hill event. start() schedules a
 * once-per-second task that refreshes combat boss bars, keeps chutes active, credits play time and
 * advances the hill; shutdown() removes the bars. Menu clicks arrive through click(), which reads
 * an action code from the last lore line of the clicked item. Hill and chute state live in this
 * object's fields, while contract, combat and thief timers live in the store's per-player data.
 */
package xyz.jaldavan.outpost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Extra combat consumables, KOTH hill, gang chat alias, contracts, slots, notes.
 */
public final class OutpostPack2 {

    /**
     * Menu titles double as identifiers: click() handles a click only when the open view's title
     * equals one of these exactly.
     */
    public static final String CONTRACTS = "\u00A7e\u2726 Contracts";
    public static final String SLOTS = "\u00A7d\u2726 Outpost Slots";
    public static final String KOTH = "\u00A7c\u2726 King of the Hill";

    private final OutpostPlugin plugin;
    private final Random random = new Random();
    /**
     * One combat boss bar per player UUID, created while the player's combat timer runs and
     * removed once it has passed.
     */
    private final Map<UUID, BossBar> combatBars = new HashMap<UUID, BossBar>();
    /**
     * Hill state: the current site, the UUID standing on it, consecutive seconds held, the epoch
     * millisecond when the next automatic hill may start, and whether a hill is running.
     */
    private Location koth;
    private UUID kothHolder;
    private int kothTicks;
    private long nextKoth;
    private boolean kothLive;
    /**
     * Epoch millisecond until which each player's chute keeps resetting fall distance.
     */
    private final Map<UUID, Long> chuteUntil = new HashMap<UUID, Long>();

    public OutpostPack2(OutpostPlugin plugin) {
        this.plugin = plugin;
        // The first automatic hill can start 720000 ms, twelve minutes, after construction.
        this.nextKoth = System.currentTimeMillis() + 720000L;
    }

    public void start() {
        // A delay and period of 20 ticks run the task once per second, so the hill and play-time
        // counters below count seconds.
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            public void run() {
                tickCombat();
                tickKoth();
            }
        }, 20L, 20L);
    }

    public void shutdown() {
        // removeAll detaches every viewer so no combat bar stays on screen after the map is
        // cleared.
        for (BossBar bar : combatBars.values()) {
            bar.removeAll();
        }
        combatBars.clear();
    }

    // ---- Money notes ----

    public ItemStack note(int amount) {
        ItemStack item = new ItemStack(Material.PAPER, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("\u00A7aCash Note \u00A7e$" + amount);
            List<String> lore = new ArrayList<String>();
            lore.add("\u00A77Right-click to cash.");
            lore.add("\u00A7eOutpost item");
            // The last lore line carries the item key "outpost:item:note" plus the amount, so
            // note(50) writes note50, one of the ids cashNote accepts.
            lore.add("\u00A78outpost:item:note" + amount);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    public void noteDrop(Location loot, double wallet) {
        if (loot == null || loot.getWorld() == null) return;
        // Tiers: below 40 nothing; 40 to 199 leaves amount at zero and returns; 200 to 799 drops a
        // $50 note; 800 and up drops a $200 note.
        if (wallet < 40) return;
        int amount = 0;
        if (wallet >= 800) amount = 200;
        else if (wallet >= 200) amount = 50;
        if (amount <= 0) return;
        loot.getWorld().dropItemNaturally(loot, note(amount));
    }

    public void onDeath(Player player, Location loot) {
        // Nothing drops while the economy is not ready, because the balance below could not be
        // read.
        if (loot == null || loot.getWorld() == null || !plugin.economy().ready()) return;
        double wallet = plugin.economy().balance(player);
        // A base note for any decent wallet, plus a share-based note on top
        if (wallet >= 80) {
            // Base note: wallets from 80 to 1999 drop $50, and 2000 or more drop $200.
            int amount = wallet >= 2000 ? 200 : 50;
            loot.getWorld().dropItemNaturally(loot, note(amount));
        }
        // The share note runs 8% of the wallet through noteDrop's tiers; a 3000 wallet gives 240,
        // so a $50 note joins the $200 base. It first appears at a 2500 wallet, since 2500 × 0.08
        // = 200.
        noteDrop(loot, wallet * 0.08);
    }

    /**
     * Returns true only for a note50, note200 or note1000 item whose deposit succeeds; an item
     * with no key or any other key returns false without a message.
     */
    public boolean cashNote(Player player, ItemStack item) {
        String key = OutpostGoods.keyOf(item);
        if (key == null) return false;
        // Stripping the prefix turns "outpost:item:note200" into "note200".
        String id = key.replace("outpost:item:", "");
        int amount = 0;
        if (id.equals("note50")) {
            amount = 50;
        } else if (id.equals("note200")) {
            amount = 200;
        } else if (id.equals("note1000")) {
            amount = 1000;
        }
        if (amount <= 0) return false;
        if (!plugin.economy().deposit(player, amount)) {
            player.sendMessage("\u00A7cEconomy is not ready.");
            return false;
        }
        player.sendMessage("\u00A7aCashed \u00A7e$" + amount + "\u00A7a.");
        return true;
    }

    // ---- Contracts ----

    private static final class Contract {
        /**
         * Contract definition: type is the category that progress() matches, goal is in that
         * category's units (dollars for print and sell, counts for rob, kill and mine, minutes for
         * play), and pay is the reward.
         */
        final String id;
        final String name;
        final String blurb;
        final String type;
        final double goal;
        final double pay;

        Contract(String id, String name, String blurb, String type, double goal, double pay) {
            this.id = id;
            this.name = name;
            this.blurb = blurb;
            this.type = type;
            this.goal = goal;
            this.pay = pay;
        }
    }

    /**
     * Array order sets menu position: entry i goes in slot 10 + i.
     */
    private static final Contract[] CONTRACTS_ALL = new Contract[]{
        new Contract("print500", "Print $500", "Collect $500 from your printers.", "print", 500, 480),
        new Contract("rob1", "Hit a printer", "Rob someone else's printer once.", "rob", 1, 420),
        new Contract("kill3", "Blood money", "Kill 3 players.", "kill", 3, 900),
        new Contract("mine64", "Ore run", "Mine 64 ores on the miner job.", "mine", 64, 380),
        new Contract("sell200", "Fence it", "Sell $200 of goods.", "sell", 200, 280),
        new Contract("play20", "Clock in", "Stay online 20 minutes.", "play", 20, 250)
    };

    public void openContracts(Player player) {
        Inventory inv = Bukkit.createInventory(player, 27, CONTRACTS);
        OutpostStore.PlayerData data = plugin.store().data(player);
        for (int i = 0; i < CONTRACTS_ALL.length; i++) {
            Contract c = CONTRACTS_ALL[i];
            // The player's active contract is drawn as a gold ingot with its progress, truncated
            // to whole numbers by the int casts.
            boolean mine = c.id.equals(data.contractId);
            ItemStack item = new ItemStack(mine ? Material.GOLD_INGOT : Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName((mine ? "\u00A7a" : "\u00A7e") + c.name);
                List<String> lore = new ArrayList<String>();
                lore.add("\u00A77" + c.blurb);
                lore.add("\u00A7ePay \u00A7a" + plugin.economy().format(c.pay));
                if (mine) {
                    lore.add("\u00A7aProgress \u00A7f" + (int) data.contractProg + "\u00A77/\u00A7f" + (int) c.goal);
                }
                // This final lore line is the action code that click() turns into a takeContract
                // call.
                lore.add("\u00A78con-" + c.id);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
            inv.setItem(10 + i, item);
        }
        plugin.menus().chrome(inv);
        player.openInventory(inv);
    }

    public void progress(Player player, String type, double amount) {
        OutpostStore.PlayerData data = plugin.store().data(player);
        // Progress counts only toward the player's active contract and only when the type matches;
        // any other amount is dropped.
        if (data.contractId == null || data.contractId.isEmpty()) return;
        Contract c = contract(data.contractId);
        if (c == null || !c.type.equals(type)) return;
        data.contractProg += amount;
        // Clearing the id and progress before paying means a completed contract pays out once. Any
        // overshoot is discarded. While the economy is not ready the contract waits, unpaid.
        if (data.contractProg >= c.goal && plugin.economy().ready()) {
            data.contractId = "";
            data.contractProg = 0;
            plugin.economy().deposit(player, c.pay);
            player.sendMessage("\u00A7aContract complete. \u00A7e+" + plugin.economy().format(c.pay));
            Bukkit.broadcastMessage("\u00A7e" + player.getName() + " \u00A77finished a contract.");
        }
    }

    // ---- Slots ----

    public void openSlots(Player player) {
        Inventory inv = Bukkit.createInventory(player, 27, SLOTS);
        button(inv, 11, Material.GOLD_NUGGET, "\u00A7e$25 spin", "\u00A77Three reels. Jackpot $400.", "slot-25");
        button(inv, 13, Material.GOLD_INGOT, "\u00A76$100 spin", "\u00A77Fatter reels. Jackpot $2,000.", "slot-100");
        button(inv, 15, Material.DIAMOND, "\u00A7b$250 spin", "\u00A77High roller. Jackpot $8,000.", "slot-250");
        plugin.menus().chrome(inv);
        player.openInventory(inv);
        player.sendMessage("\u00A7dSlots. House always smiles. Anarchy does not refund.");
    }

    public boolean spin(Player player, double bet) {
        // NaN, infinite, zero and negative bets get the usage line; any other positive amount, not
        // just the three menu values, can be bet when typed after the command.
        if (Double.isNaN(bet) || Double.isInfinite(bet) || bet <= 0) {
            player.sendMessage("\u00A7e/slots [25|100|250]");
            return true;
        }
        // A failed withdraw ends the spin before any reel is drawn.
        if (!plugin.economy().withdraw(player, bet)) {
            player.sendMessage("\u00A7cNeed " + plugin.economy().format(bet) + ".");
            return true;
        }
        String[] icons = {"\u00A77\u25A0", "\u00A7e\u2605", "\u00A7a\u273F", "\u00A7c\u2665", "\u00A7b\u25C6", "\u00A76$ "};
        // Each reel picks one of six symbols independently, so there are 216 equally likely
        // outcomes.
        int a = random.nextInt(icons.length);
        int b = random.nextInt(icons.length);
        int c = random.nextInt(icons.length);
        player.sendMessage("\u00A7dSLOTS \u00A7f" + icons[a] + " " + icons[b] + " " + icons[c]);
        // The win is a gross payout, because the bet was already withdrawn. For example, a $25
        // pair returns $50, a net gain of $25, and a $25 triple of symbol 5 returns $400. The
        // expected return is (16 + 5×3 + 90×2) / 216 ≈ 0.977 times the bet.
        double win = 0;
        if (a == b && b == c) {
            // Index 5 is the "$" symbol, the one triple that pays 16 times the bet.
            if (a == 5) {
                win = bet * 16;
            } else {
                win = bet * 3;
            }
        } else if (a == b || b == c || a == c) {
            win = bet * 2;
        }
        if (win > 0) {
            plugin.economy().deposit(player, win);
            Bukkit.broadcastMessage("\u00A7d" + player.getName() + " \u00A77hit slots for \u00A7e"
                + plugin.economy().format(win) + "\u00A77.");
        } else {
            player.sendMessage("\u00A77House keeps it.");
        }
        return true;
    }

    // ---- Commands ----

    public boolean command(Player player, String label, String[] args) {
        if (label.equals("contracts") || label.equals("contract")) {
            openContracts(player);
            return true;
        }
        if (label.equals("slots") || label.equals("slot") || label.equals("casino")) {
            if (args.length > 0) {
                try {
                    // The typed value goes straight to spin, so "/slots 40" bets 40; text that is
                    // not a number gets the usage line.
                    return spin(player, Double.parseDouble(args[0]));
                } catch (NumberFormatException ex) {
                    player.sendMessage("\u00A7e/slots [25|100|250]");
                    return true;
                }
            }
            openSlots(player);
            return true;
        }
        if (label.equals("koth")) {
            // Within this command only admins can force a hill; it starts at their own position,
            // and a running hill is restarted there.
            if (args.length > 0 && args[0].equalsIgnoreCase("start") && OutpostAdmin.isAdmin(player)) {
                beginKoth(player.getLocation());
                return true;
            }
            if (kothLive && koth != null) {
                player.sendMessage("\u00A7cKOTH \u00A77at \u00A7f" + koth.getBlockX() + " " + koth.getBlockY()
                    + " " + koth.getBlockZ() + " \u00A77\u2014 stand on it.");
                // Points the asking player's compass at the hill.
                player.setCompassTarget(koth);
            } else {
                player.sendMessage("\u00A77No KOTH right now. Next hill soon.");
            }
            return true;
        }
        if (label.equals("gc")) {
            // /gc is forwarded to the gang command as "c" followed by the original arguments.
            return plugin.life().gang(player, prepend("c", args));
        }
        // False for any label none of the checks above handle.
        return false;
    }

    public boolean click(InventoryClickEvent e) {
        if (e.getView() == null || e.getView().getTitle() == null) return false;
        String title = e.getView().getTitle();
        if (!title.equals(CONTRACTS) && !title.equals(SLOTS) && !title.equals(KOTH)) return false;
        // Every click in these three menus is cancelled first, so items cannot be taken even when
        // the click triggers nothing.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player)) return true;
        Player player = (Player) e.getWhoClicked();
        ItemStack item = e.getCurrentItem();
        if (item == null || !item.hasItemMeta() || item.getItemMeta().getLore() == null) return true;
        // The action is the last lore line with its dark-gray color code removed, matching how
        // button() and openContracts write it.
        String action = item.getItemMeta().getLore().get(item.getItemMeta().getLore().size() - 1);
        action = action.replace("\u00A78", "").trim();
        // Shared menu navigation gets first claim on the action; only unclaimed actions reach the
        // checks below.
        if (plugin.menus().nav(player, action)) return true;
        if (action.startsWith("con-")) {
            takeContract(player, action.substring(4));
        } else if (action.equals("slot-25")) {
            spin(player, 25);
        } else if (action.equals("slot-100")) {
            spin(player, 100);
        } else if (action.equals("slot-250")) {
            spin(player, 250);
        }
        return true;
    }

    // ---- Combat pack2 items ----

    public void useCombatItem(Player player, String id) {
        // Each id applies its effect at once and an unlisted id does nothing. The true flag forces
        // the new potion effect over an existing one of that type; durations are ticks at 20 per
        // second, and amplifier 1 means level II.
        if (id.equals("plate")) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 2400, 1), true);
            player.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 400, 0), true);
            player.sendMessage("\u00A7aPlates on.");
        } else if (id.equals("stim")) {
            // Heals 12 health points, six hearts, capped at maximum health.
            player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + 12));
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 1), true);
            player.sendMessage("\u00A7aStim.");
        } else if (id.equals("rage")) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 400, 1), true);
            player.sendMessage("\u00A7cRage.");
        } else if (id.equals("antitox")) {
            player.removePotionEffect(PotionEffectType.POISON);
            player.removePotionEffect(PotionEffectType.WITHER);
            player.removePotionEffect(PotionEffectType.CONFUSION);
            player.sendMessage("\u00A7aCleared.");
        } else if (id.equals("glue")) {
            for (Player other : player.getWorld().getPlayers()) {
                if (other.equals(player)) continue;
                // Squared distance under 49 means within 7 blocks; Slowness IV lasts 5 seconds.
                // Only players in the user's world are checked.
                if (other.getLocation().distanceSquared(player.getLocation()) < 49) {
                    other.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 100, 3), true);
                }
            }
            player.sendMessage("\u00A7eGlue bomb.");
        } else if (id.equals("decoy")) {
            // Power 0 with no fire and no block breaking gives just the blast effect, then four
            // seconds of invisibility.
            player.getWorld().createExplosion(player.getLocation().getX(), player.getLocation().getY(),
                player.getLocation().getZ(), 0F, false, false);
            player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 80, 0), true);
            player.sendMessage("\u00A77Decoy pop.");
        } else if (id.equals("flare")) {
            for (Player other : player.getWorld().getPlayers()) {
                if (other.equals(player)) continue;
                // 900 is 30 blocks squared; glowing lasts 10 seconds.
                if (other.getLocation().distanceSquared(player.getLocation()) < 900) {
                    other.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 200, 0), true);
                }
            }
            player.sendMessage("\u00A7eFlare. Nearby players glow.");
        } else if (id.equals("dash")) {
            // Launches along the look direction at 1.55 blocks per tick, then replaces the
            // vertical part with a fixed 0.25, so looking up or down does not change the lift.
            Vector dir = player.getLocation().getDirection().normalize().multiply(1.55);
            dir.setY(0.25);
            player.setVelocity(dir);
        } else if (id.equals("chute")) {
            // Fall distance is zeroed now and every second in tickCombat until this time passes,
            // which is what keeps fall damage off.
            chuteUntil.put(player.getUniqueId(), System.currentTimeMillis() + 10000L);
            player.setFallDistance(0);
            player.sendMessage("\u00A7aChute 10s \u2014 fall damage off.");
        } else if (id.equals("thief")) {
            // thiefBonus consumes this timer on its first call within the two minutes.
            plugin.store().data(player).thiefUntil = System.currentTimeMillis() + 120000L;
            player.sendMessage("\u00A7aThief gloves 2 min \u2014 next kill takes extra wallet.");
        } else if (id.equals("pizza")) {
            player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + 8));
            player.setFoodLevel(20);
            player.sendMessage("\u00A76Pizza.");
        } else if (id.equals("energy")) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1), true);
            player.addPotionEffect(new PotionEffect(PotionEffectType.FAST_DIGGING, 600, 1), true);
        } else if (id.equals("riot")) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 400, 1), true);
        } else if (id.equals("thermal")) {
            for (Player other : player.getWorld().getPlayers()) {
                if (other.equals(player)) continue;
                // 1600 is 40 blocks squared; glowing lasts 8 seconds.
                if (other.getLocation().distanceSquared(player.getLocation()) < 1600) {
                    other.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 160, 0), true);
                }
            }
            player.sendMessage("\u00A7bThermal ping.");
        } else if (id.equals("rebound")) {
            // Throws the player opposite to where they look, with a fixed upward part of 0.55.
            Vector dir = player.getLocation().getDirection().multiply(-1.4);
            dir.setY(0.55);
            player.setVelocity(dir);
        } else if (id.equals("camo")) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 240, 0), true);
        } else if (id.equals("spike")) {
            // Places a cobweb in the block the player's feet occupy.
            player.getLocation().getBlock().getLocation().getBlock().setType(Material.WEB);
            player.sendMessage("\u00A7cSpike web.");
        } else if (id.equals("satchel")) {
            // Targets the block in line of sight up to 8 blocks away with a null set of
            // transparent types; the blast has power 2.8, no fire, and breaks blocks.
            Location loc = player.getTargetBlock((java.util.HashSet<Byte>) null, 8).getLocation();
            loc.getWorld().createExplosion(loc.getX(), loc.getY(), loc.getZ(), 2.8F, false, true);
            Bukkit.broadcastMessage("\u00A7c" + player.getName() + " \u00A77threw a satchel.");
        } else if (id.equals("emp") || id.equals("jammer")) {
            // emp passes twice the value jammer passes to the printer jam.
            plugin.printers().jamNear(player.getLocation(), id.equals("emp") ? 40000L : 20000L);
            player.sendMessage("\u00A7cPrinters nearby jammed.");
        }
    }

    /**
     * Pays half of base once while the gloves are active, then clears the timer; base 300 gives
     * 150, and a second call gives 0.
     */
    public double thiefBonus(Player player, double base) {
        if (System.currentTimeMillis() < plugin.store().data(player).thiefUntil) {
            plugin.store().data(player).thiefUntil = 0;
            return base * 0.5;
        }
        return 0;
    }

    /**
     * Lists exactly the twenty ids useCombatItem handles, so a new item must be added in both
     * places.
     */
    public static boolean isPack2(String id) {
        return id.equals("plate") || id.equals("stim") || id.equals("rage") || id.equals("antitox")
            || id.equals("glue") || id.equals("decoy") || id.equals("flare") || id.equals("dash")
            || id.equals("chute") || id.equals("thief") || id.equals("pizza") || id.equals("energy")
            || id.equals("riot") || id.equals("thermal") || id.equals("rebound") || id.equals("camo")
            || id.equals("spike") || id.equals("satchel") || id.equals("emp") || id.equals("jammer");
    }

    // ---- internals ----

    private void takeContract(Player player, String id) {
        // Unknown ids are ignored. Taking a contract replaces any active one, resets progress to
        // zero and records the start time in contractAt.
        Contract c = contract(id);
        if (c == null) return;
        OutpostStore.PlayerData data = plugin.store().data(player);
        data.contractId = c.id;
        data.contractProg = 0;
        data.contractAt = System.currentTimeMillis();
        player.sendMessage("\u00A7aContract: \u00A7e" + c.name + "\u00A7a. Pay \u00A7e" + plugin.economy().format(c.pay));
        player.closeInventory();
    }

    /**
     * Linear search over the six entries; null when no id matches, including an empty id.
     */
    private Contract contract(String id) {
        for (int i = 0; i < CONTRACTS_ALL.length; i++) {
            if (CONTRACTS_ALL[i].id.equals(id)) return CONTRACTS_ALL[i];
        }
        return null;
    }

    private void tickCombat() {
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            OutpostStore.PlayerData data = plugin.store().data(player);
            long until = data.combatUntil;
            // Once the combat time has passed, the player's bar is taken out of the map and
            // hidden.
            if (now >= until) {
                BossBar bar = combatBars.remove(player.getUniqueId());
                if (bar != null) bar.removeAll();
                continue;
            }
            // 4300 ms left gives 4.3, shown as "4s" with a bar 43% full; anything over 10 seconds
            // shows a full bar because of the clamp.
            double sec = (until - now) / 1000.0;
            BossBar bar = combatBars.get(player.getUniqueId());
            if (bar == null) {
                bar = Bukkit.createBossBar("\u00A7cCOMBAT", BarColor.RED, BarStyle.SOLID);
                combatBars.put(player.getUniqueId(), bar);
                bar.addPlayer(player);
            }
            bar.setTitle("\u00A7cCOMBAT \u00A7f" + String.format("%.0f", sec) + "s \u00A77\u2014 log off and you die");
            bar.setProgress(Math.max(0, Math.min(1, sec / 10.0)));
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            Long chute = chuteUntil.get(p.getUniqueId());
            // Re-zeroing fall distance each second while the chute lasts.
            if (chute != null && now < chute) {
                p.setFallDistance(0);
            }
        }
        // Play-time contracts gain 1/60 per second, one unit per minute, so play20 finishes after
        // 20 minutes online; no play progress accrues while a hill is live.
        if (!kothLive) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                plugin.pack2().progress(p, "play", 1.0 / 60.0);
            }
        }
    }

    private void tickKoth() {
        long now = System.currentTimeMillis();
        // Automatic hills need at least one online player, and the site is built around the spawn
        // of the first online player's world.
        if (!kothLive && now >= nextKoth && Bukkit.getOnlinePlayers().size() > 0) {
            Location spawn = new ArrayList<Player>(Bukkit.getOnlinePlayers()).get(0).getWorld().getSpawnLocation();
            // Offsets x and z each by -40 to 39 blocks from spawn, then sets y one above the
            // highest block so the hill sits on the surface.
            Location site = spawn.clone().add(random.nextInt(80) - 40, 0, random.nextInt(80) - 40);
            site.setY(site.getWorld().getHighestBlockYAt(site) + 1);
            beginKoth(site);
        }
        if (!kothLive || koth == null) return;
        Player holder = null;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The holder is the first player in online order within 5 blocks (squared distance 25)
            // in the hill's world; others standing nearby neither block nor contest.
            if (p.getWorld().equals(koth.getWorld()) && p.getLocation().distanceSquared(koth) <= 25) {
                holder = p;
                break;
            }
        }
        // An empty hill resets the count, so the 30 seconds must be continuous.
        if (holder == null) {
            kothHolder = null;
            kothTicks = 0;
            return;
        }
        // A different player taking the hill restarts the count at zero and is announced.
        if (kothHolder == null || !kothHolder.equals(holder.getUniqueId())) {
            kothHolder = holder.getUniqueId();
            kothTicks = 0;
            Bukkit.broadcastMessage("\u00A7cKOTH \u00A7f" + holder.getName() + " \u00A77is on the hill.");
        }
        kothTicks++;
        holder.sendTitle("\u00A7cKOTH", "\u00A7f" + kothTicks + "/30", 0, 25, 5);
        // After 30 counted seconds the holder wins. The money goes in only when the economy is
        // ready, but the announcement and reset happen anyway, and the next automatic hill is
        // 960000 ms, sixteen minutes, away.
        if (kothTicks >= 30) {
            if (plugin.economy().ready()) {
                plugin.economy().deposit(holder, 1500);
            }
            Bukkit.broadcastMessage("\u00A7cKOTH \u00A7f" + holder.getName() + " \u00A77held the hill. \u00A7e+$1,500");
            kothLive = false;
            koth = null;
            kothHolder = null;
            kothTicks = 0;
            nextKoth = System.currentTimeMillis() + 960000L;
        }
    }

    private void beginKoth(Location loc) {
        // Cloning keeps later changes to the caller's location from moving the hill. Any holder
        // and count are cleared and every online compass points at the site; nextKoth is left
        // unchanged.
        koth = loc.clone();
        kothLive = true;
        kothHolder = null;
        kothTicks = 0;
        Bukkit.broadcastMessage("\u00A7c\u00A7lKOTH \u00A77at \u00A7f" + loc.getBlockX() + " " + loc.getBlockY()
            + " " + loc.getBlockZ() + " \u00A77\u2014 stand 30s, win \u00A7e$1,500\u00A77. /koth");
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.setCompassTarget(loc);
        }
    }

    private static String[] prepend(String first, String[] rest) {
        // "c" with ["hi", "all"] gives ["c", "hi", "all"].
        String[] out = new String[rest.length + 1];
        out[0] = first;
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }

    private void button(Inventory inv, int slot, Material mat, String name, String lore, String action) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // Two lore lines with the action code last, which is where click() looks for it.
            List<String> lines = new ArrayList<String>();
            lines.add("\u00A77" + lore);
            lines.add("\u00A78" + action);
            meta.setLore(lines);
            item.setItemMeta(meta);
        }
        inv.setItem(slot, item);
    }
}
