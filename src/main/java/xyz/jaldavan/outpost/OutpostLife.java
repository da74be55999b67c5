/*
 * Runs the social and money side of the server for online players: gangs with a shared bank and
 * home, a lotto, a daily crate, bought titles and chat tags, a personal bank with a deposit tax,
 * duel requests, compass tracking, chat prefixes and kill rewards. Gangs, lotto tickets and the
 * pot live in maps and fields here; the command handlers call save() after they change them, and
 * load() reads the file back. Per-player values such as wanted stars, job, personal bank and gang
 * name sit in the store's PlayerData and are saved through the store. start() schedules the
 * repeating payday and lotto draw, and onKill is called with each killer and victim to update
 * stats and pay out. Duel requests and the first-blood day are kept only in memory.
 */
package xyz.jaldavan.outpost;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class OutpostLife {
    /**
     * Mutable record for one gang, shared by reference between the gangs map and the command
     * handlers, so edits to its fields show up in the next save(). create() puts the leader in
     * members as well as in leader, and the member cap of 8 is enforced only by the join command.
     */
    public static final class Gang {
        public String name;
        public UUID leader;
        public final List<UUID> members = new ArrayList<UUID>();
        // Gang home: a safehouse, not a claim.
        public String homeWorld = "";
        /**
         * These coordinates go with homeWorld; an empty homeWorld means no home is set, and the
         * home command then refuses to teleport.
         */
        public double homeX, homeY, homeZ;
        public float homeYaw, homePitch;
        /**
         * Gang treasury in economy currency units; only the bank deposit and withdraw subcommands
         * and disbanding change it.
         */
        public double bank;
    }

    /**
     * Titles and prices are matched by index, so both arrays must keep the same length and order:
     * TITLES[1] "Kingpin" costs TITLE_PRICE[1], 400, and the 0 for "Anarchist" makes it free.
     */
    public static final String[] TITLES = {"Anarchist", "Kingpin", "Ghost", "Raider", "Outlaw",
            "Minted", "Wanted", "Phantom", "Oligarch"};
    public static final double[] TITLE_PRICE = {0, 400, 400, 400, 400, 800, 600, 900, 2500};

    private final OutpostPlugin plugin;
    /**
     * Keyed by the lowercased gang name, so "RedDogs" and "reddogs" are the same gang, while the
     * Gang itself keeps the name as typed.
     */
    private final Map<String, Gang> gangs = new HashMap<String, Gang>();
    /**
     * Each challenger has at most one pending request, so a new /duel overwrites the earlier
     * target; an entry is removed only when it is accepted.
     */
    private final Map<UUID, UUID> duels = new HashMap<UUID, UUID>(); // challenger -> challenged
    /**
     * Ticket count per player since the last paid draw; every ticket bought also adds 25 to pot.
     */
    private final Map<UUID, Integer> tickets = new HashMap<UUID, Integer>();
    /**
     * Lotto prize pool, saved with the tickets; only a draw that pays an online winner sets it
     * back to 0.
     */
    private double pot;
    private final Random random = new Random();
    /**
     * Date string of the last first-blood award; save() does not write it, so a new instance
     * starts with it empty and the first kill it sees can pay out.
     */
    private String firstBloodDay = "";

    public OutpostLife(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Replaces the gangs and tickets with the contents of life.yml; with no file it returns early
     * and leaves the current state as it is. A gang whose leader is not a valid UUID is skipped
     * entirely, while invalid member or ticket UUIDs are dropped one at a time. The section key
     * only supplies a fallback name, because save() writes numeric keys and the map is keyed by
     * the name field.
     */
    public void load() {
        File file = new File(plugin.getDataFolder(), "life.yml");
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        pot = yml.getDouble("pot");
        gangs.clear();
        if (yml.isConfigurationSection("gangs")) {
            for (String key : yml.getConfigurationSection("gangs").getKeys(false)) {
                Gang gang = new Gang();
                gang.name = yml.getString("gangs." + key + ".name", key);
                try {
                    gang.leader = UUID.fromString(yml.getString("gangs." + key + ".leader", ""));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                for (String member : yml.getStringList("gangs." + key + ".members")) {
                    try { gang.members.add(UUID.fromString(member)); }
                    catch (IllegalArgumentException ignored) { }
                }
                // The Gang is put in the map before its home and bank are read, which works
                // because the map holds the same object the next lines fill in. Two saved gangs
                // whose names differ only in case end up as one entry, and the later one wins.
                gangs.put(gang.name.toLowerCase(), gang);
                gang.homeWorld = yml.getString("gangs." + key + ".home.world", "");
                gang.homeX = yml.getDouble("gangs." + key + ".home.x");
                gang.homeY = yml.getDouble("gangs." + key + ".home.y");
                gang.homeZ = yml.getDouble("gangs." + key + ".home.z");
                gang.homeYaw = (float) yml.getDouble("gangs." + key + ".home.yaw");
                gang.homePitch = (float) yml.getDouble("gangs." + key + ".home.pitch");
                gang.bank = yml.getDouble("gangs." + key + ".bank");
            }
        }
        tickets.clear();
        if (yml.isConfigurationSection("tickets")) {
            for (String id : yml.getConfigurationSection("tickets").getKeys(false)) {
                try { tickets.put(UUID.fromString(id), yml.getInt("tickets." + id)); }
                catch (IllegalArgumentException ignored) { }
            }
        }
    }

    /**
     * Builds life.yml from scratch, so anything removed from the maps since the last save
     * disappears from the file. Gangs go under sequential numeric keys (gangs.0, gangs.1, ...) in
     * map order, and tickets under their UUID strings, which is the layout load() reads back.
     */
    public void save() {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("pot", pot);
        int i = 0;
        for (Gang gang : gangs.values()) {
            String path = "gangs." + i++;
            yml.set(path + ".name", gang.name);
            // leader is non-null for every Gang in the map, since create() sets it and load()
            // skips gangs whose leader does not parse.
            yml.set(path + ".leader", gang.leader.toString());
            List<String> members = new ArrayList<String>();
            for (UUID id : gang.members) members.add(id.toString());
            yml.set(path + ".members", members);
            yml.set(path + ".home.world", gang.homeWorld);
            yml.set(path + ".home.x", gang.homeX);
            yml.set(path + ".home.y", gang.homeY);
            yml.set(path + ".home.z", gang.homeZ);
            yml.set(path + ".home.yaw", gang.homeYaw);
            yml.set(path + ".home.pitch", gang.homePitch);
            yml.set(path + ".bank", gang.bank);
        }
        for (Map.Entry<UUID, Integer> entry : tickets.entrySet()) {
            yml.set("tickets." + entry.getKey(), entry.getValue());
        }
        // Write errors are logged; callers get no signal.
        try { yml.save(new File(plugin.getDataFolder(), "life.yml")); } catch (IOException e) { plugin.getLogger().warning("Could not save life.yml: " + e.getMessage()); }
    }

    /**
     * Call once after load(), because each call schedules another pair of timers. Periods are in
     * server ticks at 20 per second: 20 * 60 * 8 = 9600 ticks is eight minutes and 18000 is
     * fifteen, and each task first runs one full period after start.
     */
    public void start() {
        // Payday every 8 minutes, lotto draws every 15 minutes.
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() { payday(); }
        }, 20L * 60 * 8, 20L * 60 * 8);
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() { drawLotto(); }
        }, 20L * 60 * 15, 20L * 60 * 15);
    }

    /**
     * Pays every online player in one pass and skips the whole round while the economy is not
     * ready. The amount adds up as 40 for being online, plus 45 times the job multiplier when a
     * job is set, plus 2% of printer storage for the printer job, plus 25 per wanted star at two
     * stars or more. Example: multiplier 1.5 and 3 stars gives 40 + 67.5 + 75 = 182.5.
     */
    private void payday() {
        if (!plugin.economy().ready()) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            OutpostStore.PlayerData data = plugin.store().data(player);
            double pay = 40;
            String note = "attendance";
            if (!data.job.isEmpty()) {
                pay += 45 * plugin.store().jobMult(player);
                // The printer job also earns a small cut of the cash stored in the player's printers.
                if ("printer".equals(data.job)) pay += plugin.printers().stored(player.getUniqueId()) * 0.02;
                note = data.job + " Lv" + plugin.store().jobLevel(player);
            }
            if (data.wanted >= 2) pay += 25 * data.wanted;
            plugin.economy().deposit(player, pay);
            player.sendMessage("§aPayday: §e" + plugin.economy().format(pay) + " §7(" + note + ").");
        }
    }

    // ===== gangs =====

    public boolean gang(Player player, String[] args) {
        // Dispatches the /gang subcommands on the first argument, matched case-insensitively;
        // every path returns true, and an unknown subcommand prints the usage lines. data.gang on
        // the player record and the Gang's members list are two sides of one link, so the create,
        // join and leave branches update both and then save.
        OutpostStore.PlayerData data = plugin.store().data(player);
        // A name left from a disbanded gang, or one a later gang took, is dropped: only a listed
        // member acts for a gang.
        Gang mine = gangs.get(data.gang.toLowerCase());
        if (mine == null || !mine.members.contains(player.getUniqueId())) data.gang = "";
        if (args.length == 0) { plugin.menus().gang(player); return true; }
        if (args[0].equalsIgnoreCase("create") && args.length > 1) {
            // Non-alphanumerics are stripped before the length check, so "Red-Dogs!" becomes
            // "RedDogs" (7 letters) and passes, while "a-b" becomes "ab" and is refused.
            String name = args[1].replaceAll("[^A-Za-z0-9]", "");
            if (name.length() < 3 || name.length() > 12) {
                player.sendMessage("§cGang name 3-12 letters.");
                return true;
            }
            if (gangs.containsKey(name.toLowerCase())) {
                player.sendMessage("§cThat gang exists.");
                return true;
            }
            if (!data.gang.isEmpty()) {
                player.sendMessage("§cLeave your gang first.");
                return true;
            }
            // The $500 is withdrawn only after the name and membership checks pass, so a refused
            // create costs nothing.
            if (!plugin.economy().withdraw(player, 500)) {
                player.sendMessage("§cNeed $500 to start a gang.");
                return true;
            }
            Gang gang = new Gang();
            gang.name = name;
            gang.leader = player.getUniqueId();
            gang.members.add(player.getUniqueId());
            gangs.put(name.toLowerCase(), gang);
            data.gang = name;
            save();
            Bukkit.broadcastMessage("§5Gang §f" + name + " §7was founded by §f" + player.getName() + "§7.");
            return true;
        }
        if (args[0].equalsIgnoreCase("join") && args.length > 1) {
            // Joining needs no invitation: any player outside a gang can join any gang by name
            // while it has fewer than 8 members.
            Gang gang = gangs.get(args[1].toLowerCase());
            if (gang == null) { player.sendMessage("§cNo gang by that name."); return true; }
            if (!data.gang.isEmpty()) { player.sendMessage("§cLeave your gang first."); return true; }
            if (gang.members.size() >= 8) { player.sendMessage("§cGang is full."); return true; }
            gang.members.add(player.getUniqueId());
            data.gang = gang.name;
            save();
            player.sendMessage("§aJoined §5" + gang.name + "§a.");
            return true;
        }
        if (args[0].equalsIgnoreCase("leave")) {
            if (data.gang.isEmpty()) { player.sendMessage("§cYou are not in a gang."); return true; }
            Gang gang = gangs.get(data.gang.toLowerCase());
            data.gang = "";
            if (gang != null) {
                gang.members.remove(player.getUniqueId());
                // The gang disbands when it is empty or when its leader leaves. Its bank moves to the
                // personal bank of the player who disbands it.
                if (gang.members.isEmpty() || gang.leader.equals(player.getUniqueId())) {
                    // The personal bank lives in the player record, not in life.yml, so it is
                    // saved through the store right away.
                    data.bank += gang.bank;
                    plugin.store().savePlayer(player);
                    if (gang.bank > 0) player.sendMessage("§aGang bank §e" + plugin.economy().format(gang.bank) + " §amoved to your bank.");
                    // Removal uses the lowercased name to match the map key.
                    gangs.remove(gang.name.toLowerCase());
                    Bukkit.broadcastMessage("§5Gang §f" + gang.name + " §7disbanded.");
                }
            }
            save();
            player.sendMessage("§7You left the gang.");
            return true;
        }
        if (args[0].equalsIgnoreCase("chat") || args[0].equalsIgnoreCase("c")) {
            if (data.gang.isEmpty()) { player.sendMessage("§cJoin a gang first."); return true; }
            StringBuilder line = new StringBuilder();
            // Arguments after the subcommand are rejoined with single spaces, so "/gang c hi all"
            // sends "hi all"; a blank line is still sent.
            for (int i = 1; i < args.length; i++) { if (i>1) line.append(' '); line.append(args[i]); }
            Gang gang = gangs.get(data.gang.toLowerCase());
            if (gang == null) return true;
            // Only online members get the message, because Bukkit.getPlayer returns null for the
            // others.
            for (UUID member : gang.members) {
                Player online = Bukkit.getPlayer(member);
                if (online != null) online.sendMessage("§5[" + gang.name + "] §f" + player.getName() + "§8: §d" + line);
            }
            return true;
        }
        if (args[0].equalsIgnoreCase("sethome")) {
            if (data.gang.isEmpty()) { player.sendMessage("§cJoin a gang first."); return true; }
            Gang gang = gangs.get(data.gang.toLowerCase());
            // Only the leader may set the home; the world name and exact position, including
            // facing, are stored.
            if (gang == null || !gang.leader.equals(player.getUniqueId())) {
                player.sendMessage("§cLeader only.");
                return true;
            }
            Location loc = player.getLocation();
            gang.homeWorld = loc.getWorld().getName();
            gang.homeX = loc.getX(); gang.homeY = loc.getY(); gang.homeZ = loc.getZ();
            gang.homeYaw = loc.getYaw(); gang.homePitch = loc.getPitch();
            save();
            player.sendMessage("§aGang home set. Not a claim.");
            return true;
        }
        if (args[0].equalsIgnoreCase("home")) {
            if (data.gang.isEmpty()) { player.sendMessage("§cJoin a gang first."); return true; }
            Gang gang = gangs.get(data.gang.toLowerCase());
            if (gang == null || gang.homeWorld == null || gang.homeWorld.isEmpty()) {
                player.sendMessage("§cNo gang home.");
                return true;
            }
            World world = Bukkit.getWorld(gang.homeWorld);
            if (world == null) { player.sendMessage("§cWorld missing."); return true; }
            // The current location is remembered before the teleport, so /back returns to where
            // the player stood.
            plugin.remember(player);
            player.teleport(new Location(world, gang.homeX, gang.homeY, gang.homeZ, gang.homeYaw, gang.homePitch));
            player.sendMessage("§aGang home. §e/back §7returns.");
            return true;
        }
        // Shared gang treasury, separate from the personal bank.
        if (args[0].equalsIgnoreCase("bank")) {
            if (data.gang.isEmpty()) { player.sendMessage("§cJoin a gang first."); return true; }
            Gang gang = gangs.get(data.gang.toLowerCase());
            if (gang == null) return true;
            if (args.length < 3) {
                player.sendMessage("§5Gang bank §e" + plugin.economy().format(gang.bank) + " §7— §e/gang bank deposit|withdraw <amt>");
                return true;
            }
            double amount;
            // The amount is parsed as a plain double, so "1,000" is refused here, unlike in the
            // personal bank; NaN, infinities, zero and negatives are refused next.
            try { amount = Double.parseDouble(args[2]); } catch (NumberFormatException e) { player.sendMessage("§cNumber."); return true; }
            if (Double.isNaN(amount) || Double.isInfinite(amount) || amount <= 0) { player.sendMessage("§cAmount > 0."); return true; }
            if (args[1].equalsIgnoreCase("deposit")) {
                // The gang bank grows only when the wallet withdraw succeeds, so every deposit is
                // matched by a wallet charge.
                if (!plugin.economy().withdraw(player, amount)) { player.sendMessage("§cNot enough wallet."); return true; }
                gang.bank += amount;
                save();
                player.sendMessage("§aDeposited. Gang bank §e" + plugin.economy().format(gang.bank));
            } else {
                // Any member may withdraw, up to the whole gang bank.
                if (amount > gang.bank) { player.sendMessage("§cGang bank is short."); return true; }
                gang.bank -= amount;
                plugin.economy().deposit(player, amount);
                save();
                player.sendMessage("§aWithdrew. Gang bank §e" + plugin.economy().format(gang.bank));
            }
            return true;
        }
        player.sendMessage("§e/gang create <name> §7$500  §e/gang join <name> §7  §e/gang leave");
        player.sendMessage("§e/gang c <msg> §7or §e/gc  §e/gang sethome §7  §e/gang home §7  §e/gang bank");
        return true;
    }

    /**
     * Returns the live map itself, so changes made through it are not saved unless save() is
     * called.
     */
    public Map<String, Gang> gangs() { return gangs; }

    // ===== lotto =====

    public boolean lotto(Player player, String[] args) {
        // With "pot" this only reports; any other call, with or without arguments, buys exactly
        // one $25 ticket.
        if (args.length > 0 && args[0].equalsIgnoreCase("pot")) {
            player.sendMessage("§6Lotto pot: §e" + plugin.economy().format(pot) + " §7tickets §f" + tickets.size());
            return true;
        }
        if (!plugin.economy().withdraw(player, 25)) { player.sendMessage("§cA ticket is $25."); return true; }
        Integer current = tickets.get(player.getUniqueId());
        // The per-player count goes 1, 2, 3 and so on; the purchase is saved at once so a restart
        // keeps it.
        tickets.put(player.getUniqueId(), current == null ? 1 : current + 1);
        pot += 25;
        save();
        player.sendMessage("§aTicket bought. Pot §e" + plugin.economy().format(pot) + "§a. Draw every 15 minutes.");
        return true;
    }

    /**
     * Picks a winner weighted by ticket count and pays that player the whole pot.
     */
    private void drawLotto() {
        // tickets.size() counts buyers, not tickets, so a draw needs two different players; one
        // player holding many tickets keeps waiting and the pot carries over. So does a draw while
        // the economy is not ready.
        if (tickets.size() < 2 || pot < 25 || !plugin.economy().ready()) return;
        // Each player appears once per ticket, so with A holding 3 tickets and B holding 1,
        // entries has 4 slots and A wins 3 times in 4.
        List<UUID> entries = new ArrayList<UUID>();
        for (Map.Entry<UUID, Integer> entry : tickets.entrySet()) {
            for (int i = 0; i < entry.getValue(); i++) entries.add(entry.getKey());
        }
        UUID winner = entries.get(random.nextInt(entries.size()));
        Player online = Bukkit.getPlayer(winner);
        // An offline winner is not paid; pot and tickets stay for the next draw.
        if (online == null) {
            Bukkit.broadcastMessage("§6LOTTO winner is offline. The pot carries over to the next draw.");
            return;
        }
        // Pot and tickets are reset and saved before the prize is paid, so the same pot and
        // tickets are not drawn again.
        double prize = pot;
        pot = 0;
        tickets.clear();
        save();
        plugin.economy().deposit(online, prize);
        Bukkit.broadcastMessage("§6LOTTO §e" + online.getName() + " §7won §e" + plugin.economy().format(prize) + "§7.");
    }

    // ===== crate =====

    public boolean crate(Player player) {
        // A spin is free once at least 24 hours (86,400,000 ms) have passed since the last free
        // one. Only a free spin moves lastCrate, so paid spins do not delay the next free one.
        OutpostStore.PlayerData data = plugin.store().data(player);
        long now = System.currentTimeMillis();
        // One free crate a day; extra spins cost $250.
        boolean free = now - data.lastCrate >= 24L * 3600000;
        if (!free && !plugin.economy().withdraw(player, 250)) {
            player.sendMessage("§cDaily crate is free once. Extra spins are $250.");
            return true;
        }
        if (free) data.lastCrate = now;
        // roll is 0 to 99, and each branch takes the rolls below its bound that earlier branches
        // did not: printer 8%, grapple 4% (8-11), $200 note 6%, club 6%, diamonds 16% (24-39),
        // $200 cash 30% (40-69), and gapples with pearls the last 30%.
        int roll = random.nextInt(100);
        if (roll < 8) {
            player.getInventory().addItem(OutpostPrinters.item(OutpostPrinters.TIERS[0]));
            player.sendMessage("§6CRATE §7you pulled a §eBronze Printer§7.");
        } else if (roll < 12) {
            player.getInventory().addItem(OutpostGoods.create(OutpostGoods.byKey("grapple")));
            player.sendMessage("§6CRATE §7reusable §bGrapple Rod§7.");
        } else if (roll < 18) {
            player.getInventory().addItem(plugin.pack2().note(200));
            player.sendMessage("§6CRATE §7a §a$200 note§7.");
        } else if (roll < 24) {
            player.getInventory().addItem(OutpostWeapons.create(OutpostWeapons.ALL[5]));
            player.sendMessage("§6CRATE §7you pulled a §eKnockback Club§7.");
        } else if (roll < 40) {
            player.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
            player.sendMessage("§6CRATE §73 diamonds.");
        } else if (roll < 70) {
            plugin.economy().deposit(player, 200);
            player.sendMessage("§6CRATE §e$200§7.");
        } else {
            player.getInventory().addItem(new ItemStack(Material.GOLDEN_APPLE, 2));
            player.getInventory().addItem(new ItemStack(Material.ENDER_PEARL, 4));
            player.sendMessage("§6CRATE §7gapples + pearls.");
        }
        return true;
    }

    // ===== titles and tags =====

    public boolean titles(Player player, String[] args) {
        // With no argument the titles menu opens; otherwise the first argument is taken as the
        // name of a title to buy.
        if (args.length == 0) { plugin.menus().titles(player); return true; }
        return buyTitle(player, args[0]);
    }

    /**
     * Finds the title by case-insensitive name and looks up its price at the same index. A title
     * priced 0 is set without touching the economy; any other price must be withdrawn first. The
     * stored value uses the spelling from TITLES, so "kingpin" stores "Kingpin", and it replaces
     * the current title.
     */
    public boolean buyTitle(Player player, String name) {
        for (int i = 0; i < TITLES.length; i++) {
            if (TITLES[i].equalsIgnoreCase(name)) {
                if (TITLE_PRICE[i] > 0 && !plugin.economy().withdraw(player, TITLE_PRICE[i])) {
                    player.sendMessage("§cNeed " + plugin.economy().format(TITLE_PRICE[i]) + ".");
                    return true;
                }
                plugin.store().data(player).title = TITLES[i];
                player.sendMessage("§aTitle set: §e" + TITLES[i]);
                return true;
            }
        }
        player.sendMessage("§cUnknown title.");
        return true;
    }

    /**
     * With no argument this shows the current tag and the wealth badges the player qualifies for;
     * "clear" removes the tag for free. A new tag keeps only letters, digits and underscores, must
     * be 3 to 10 characters after that and pass the word filter, and costs $1,000,000 the first
     * time or $250,000 to replace a tag. Example: "§cBoss!!" becomes "cBoss", 5 characters.
     */
    public boolean tag(Player player, String[] args) {
        OutpostStore.PlayerData data = plugin.store().data(player);
        if (args.length == 0) {
            if (data.customTag != null && !data.customTag.isEmpty())
                player.sendMessage("§6Tag: §e[" + data.customTag + "] §7— §e/tag <text> §7to change ($250,000). §e/tag clear");
            else player.sendMessage("§e/tag <text> §7— custom chat tag for §6$1,000,000§7. 3-10 letters.");
            // These thresholds are the same ones chatPrefix uses, where only the higher badge is
            // shown.
            if (plugin.economy().netWorth(player) >= 1000000)
                player.sendMessage("§6§l[MILLIONAIRE] §7is on because you have $1M+ (wallet + bank).");
            if (plugin.economy().netWorth(player) >= 10000000)
                player.sendMessage("§5§l[OLIGARCH] §7is on at $10M net worth.");
            return true;
        }
        if (args[0].equalsIgnoreCase("clear")) {
            data.customTag = "";
            plugin.store().savePlayer(player);
            player.sendMessage("§7Custom tag cleared. Millionaire badge still shows if you are rich.");
            return true;
        }
        String tag = args[0].replaceAll("[^A-Za-z0-9_]", "");
        if (tag.length() < 3 || tag.length() > 10 || OutpostFilter.isBlocked(tag)) {
            player.sendMessage("§c3-10 letters/numbers. No slurs. No color codes.");
            return true;
        }
        double price = (data.customTag != null && !data.customTag.isEmpty()) ? 250000 : 1000000;
        if (!plugin.economy().withdraw(player, price)) {
            player.sendMessage("§cNeed " + plugin.economy().format(price) + " in your wallet.");
            return true;
        }
        data.customTag = tag;
        plugin.store().savePlayer(player);
        Bukkit.broadcastMessage("§6" + player.getName() + " §7bought the chat tag §8[§6" + tag + "§8]§7.");
        return true;
    }

    // ===== bank =====

    // "all" / "max" is the whole balance; a number moves exactly that much. The deposit tax is
    // computed once, on the moved amount, and shown in the confirming message.
    public boolean bank(Player player, String[] args) {
        // The first argument picks deposit or withdraw, and the second is the amount. With "all",
        // withdraw uses the bank balance and any other subcommand uses the wallet balance. Both
        // successful paths save the player record through the store.
        OutpostStore.PlayerData data = plugin.store().data(player);
        // No arguments opens the bank menu.
        if (args.length == 0) { plugin.menus().bank(player); return true; }
        if (args.length < 2) {
            player.sendMessage("§e/bank deposit <amt|all> §7  §e/bank withdraw <amt|all>");
            return true;
        }
        boolean all = args[1].equalsIgnoreCase("all") || args[1].equalsIgnoreCase("max");
        double amount;
        if (all) {
            amount = args[0].equalsIgnoreCase("withdraw") ? data.bank : plugin.economy().balance(player);
        } else {
            try {
                // Commas are removed first, so "1,500" parses as 1500.
                amount = Double.parseDouble(args[1].replace(",", ""));
            } catch (NumberFormatException e) {
                player.sendMessage("§cAmount must be a number, or §eall§c.");
                return true;
            }
            if (Double.isNaN(amount) || Double.isInfinite(amount)) {
                player.sendMessage("§cAmount must be a number, or §eall§c.");
                return true;
            }
        }
        // Flooring to cents turns 12.349 into 12.34. Anything under 1 after that is refused, which
        // also rejects zero, negative input and an "all" on an empty balance.
        amount = Math.floor(amount * 100.0) / 100.0;   // no fractions of a penny
        if (amount < 1) {
            player.sendMessage(all ? "§cNothing to move." : "§cMinimum 1.");
            return true;
        }
        if (args[0].equalsIgnoreCase("deposit")) {
            if (!plugin.economy().withdraw(player, amount)) {
                player.sendMessage("§cNot enough wallet cash. Wallet: §e" + plugin.economy().format(plugin.economy().balance(player)));
                return true;
            }
            // The tax is floored to cents and taken from the moved amount, and the bank gets the
            // rest: at a rate of 0.08, depositing 100 banks 92 and taxes 8. A rate of 0 gives no
            // tax and a shorter message.
            double tax = Math.floor(amount * plugin.config().depositTax() * 100.0) / 100.0;
            data.bank += amount - tax;
            plugin.store().savePlayer(player);
            player.sendMessage("§aBanked §e" + plugin.economy().format(amount - tax)
                    + (tax > 0 ? "§a after §c8% tax §e" + plugin.economy().format(tax) : "§a")
                    + "§a. Bank: §e" + plugin.economy().format(data.bank));
            return true;
        }
        if (args[0].equalsIgnoreCase("withdraw")) {
            // Withdraw checks the bank balance first, while deposit relies on the wallet withdraw
            // failing instead.
            if (data.bank < amount) {
                player.sendMessage("§cBank only has §e" + plugin.economy().format(data.bank));
                return true;
            }
            data.bank -= amount;
            plugin.economy().deposit(player, amount);
            plugin.store().savePlayer(player);
            player.sendMessage("§aWithdrew §e" + plugin.economy().format(amount) + "§a. Bank: §e" + plugin.economy().format(data.bank));
            return true;
        }
        player.sendMessage("§e/bank deposit <amt|all> §7  §e/bank withdraw <amt|all>");
        return true;
    }

    // ===== duels =====

    public boolean duel(Player player, String[] args) {
        // A challenge needs an online player other than the sender, found by exact name; it only
        // records the request and tells the target. accept takes the first request naming this
        // player that the HashMap iteration yields when several players challenged them, and
        // removes it even if the challenger has gone offline. Accepting only announces the fight.
        if (args.length == 0) { player.sendMessage("§e/duel <player> §7  §e/duel accept"); return true; }
        if (args[0].equalsIgnoreCase("accept")) {
            UUID challenger = null;
            for (Map.Entry<UUID, UUID> entry : duels.entrySet()) {
                if (entry.getValue().equals(player.getUniqueId())) { challenger = entry.getKey(); break; }
            }
            if (challenger == null) { player.sendMessage("§cNo duel request."); return true; }
            duels.remove(challenger);
            Player other = Bukkit.getPlayer(challenger);
            if (other == null) { player.sendMessage("§cThey left."); return true; }
            Bukkit.broadcastMessage("§cDUEL §f" + other.getName() + " §7vs §f" + player.getName());
            other.sendMessage("§cFight. No claims. Winner takes bragging rights.");
            player.sendMessage("§cFight. No claims. Winner takes bragging rights.");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || target.equals(player)) { player.sendMessage("§cName an online player."); return true; }
        duels.put(player.getUniqueId(), target.getUniqueId());
        target.sendMessage("§c" + player.getName() + " §7wants a duel. §e/duel accept");
        player.sendMessage("§7Duel sent.");
        return true;
    }

    // ===== tracker =====

    public boolean track(Player player, String[] args) {
        // Costs $50 and needs an online target with a bounty above 0 or at least one wanted star;
        // the money is taken only after both checks pass. The compass is set to the location the
        // target had at that moment.
        if (args.length == 0) {
            player.sendMessage("§e/track <player> §7$50. Compass points at a bountied player.");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) { player.sendMessage("§cThey are not online."); return true; }
        if (plugin.store().bounty(target.getUniqueId()) <= 0 && plugin.store().data(target).wanted <= 0) {
            player.sendMessage("§cNo bounty or wanted stars on them.");
            return true;
        }
        if (!plugin.economy().withdraw(player, 50)) { player.sendMessage("§cNeed $50."); return true; }
        player.setCompassTarget(target.getLocation());
        player.sendMessage("§aCompass locked on §f" + target.getName() + "§a.");
        return true;
    }

    // ===== chat =====

    public String chatPrefix(Player player) {
        // Builds the chat prefix in a fixed order: staff badge, wealth badge, custom tag, title,
        // gang name, then WANTED at 3 or more stars. Owner wins over admin and OLIGARCH over
        // MILLIONAIRE, so at most one of each pair appears. Each part ends with a space; a player
        // with none of them gets an empty string.
        StringBuilder prefix = new StringBuilder();
        if (OutpostAdmin.isOwner(player)) prefix.append("§6§l[OWNER] ");
        else if (OutpostAdmin.isAdmin(player)) prefix.append("§c[ADMIN] ");
        OutpostStore.PlayerData data = plugin.store().data(player);
        if (plugin.economy().netWorth(player) >= 10000000) prefix.append("§5§l[OLIGARCH] ");
        else if (plugin.economy().netWorth(player) >= 1000000) prefix.append("§6§l[MILLIONAIRE] ");
        if (data.customTag != null && !data.customTag.isEmpty()) prefix.append("§8[§6").append(data.customTag).append("§8] ");
        if (data.title != null && !data.title.isEmpty()) prefix.append("§8[§e").append(data.title).append("§8] ");
        if (data.gang != null && !data.gang.isEmpty()) prefix.append("§5[").append(data.gang).append("] ");
        if (data.wanted >= 3) prefix.append("§4[WANTED] ");
        return prefix.toString();
    }

    // ===== kill bookkeeping =====

    public void onKill(Player killer, Player victim) {
        // Updates both players' stats, then pays the killer if the economy is ready. The streak
        // goes up before the payout, so a first kill pays 100 + 50 = 150 plus the gear bonus, and
        // a third in a row pays 250 plus it. Killer stars rise by 2 up to 5 and victim stars fall
        // by 1 down to 0, so a killer at 4 stars goes to 5, not 6.
        OutpostStore.PlayerData k = plugin.store().data(killer);
        OutpostStore.PlayerData v = plugin.store().data(victim);
        k.kills++;
        k.streak++;
        if (k.streak > k.bestStreak) k.bestStreak = k.streak;
        v.deaths++;
        v.streak = 0;
        k.wanted = Math.min(5, k.wanted + 2);
        v.wanted = Math.max(0, v.wanted - 1);
        if (plugin.economy().ready()) {
            double payout = 100 + 50 * k.streak + OutpostGear.killCash(killer);
            plugin.economy().deposit(killer, payout);
            killer.sendMessage("§aKill payout: §e" + plugin.economy().format(payout) + (k.streak > 1 ? " §7(" + k.streak + " streak)" : "") + "§a.");
        }
        // Only the exact values 3, 5 and 10 are announced, once each as the streak reaches them.
        if (k.streak == 3 || k.streak == 5 || k.streak == 10) {
            Bukkit.broadcastMessage("§e" + killer.getName() + " §7is on a §c" + k.streak + " §7kill streak.");
        }
        maybeFirstBlood(killer);
        // This reads the victim's stars after they were lowered above, so a victim killed at 1
        // star with no bounty has 0 stars here and gives no hitman bonus.
        if ("hitman".equals(k.job) && (plugin.store().bounty(victim.getUniqueId()) > 0 || v.wanted > 0)) {
            plugin.economy().deposit(killer, 40 * plugin.store().jobMult(killer));
            plugin.store().addJobXp(killer, "hitman", 15);
            killer.sendMessage("§aHitman bonus.");
        }
        // Raider XP is added for every kill, whatever the killer's job.
        plugin.store().addJobXp(killer, "raider", 6);
    }

    /**
     * Pays $400 to the first killer of each calendar day, as SimpleDateFormat reads the date in
     * the default time zone; later kills that day stop at the date compare. While the economy is
     * not ready nothing is recorded, so the day stays open for the next kill.
     */
    private void maybeFirstBlood(Player killer) {
        if (!plugin.economy().ready()) return;
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (day.equals(firstBloodDay)) return;
        firstBloodDay = day;
        plugin.economy().deposit(killer, 400);
        Bukkit.broadcastMessage("§6§lFIRST BLOOD §7" + killer.getName() + " §8takes the day for §a$400");
    }
}
