/*
 * Keeps each player's record in memory, loading it lazily from a per-UUID YAML file under players/
 * and writing it back on demand, alongside shared bounty and auction-listing state kept in
 * shared.yml. Player records load on the first data() call and are rewritten whole by savePlayer.
 * Bounty and listing changes rewrite shared.yml at once through saveShared, while loadShared
 * restores that file at startup. Listing methods lock on the store, and job XP, level and
 * multiplier are derived from the stored record plus any active boost timers.
 */
package xyz.jaldavan.outpost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class OutpostStore {
    private final OutpostPlugin plugin;

    /**
     * Mutable per-player record. Most fields round-trip through the player's YAML file, but
     * joinedAt, combatUntil and wildAt are held only in memory, and keepInv is always written as
     * false and read back as false.
     */
    public static final class PlayerData {
        public long lastDaily;
        public String job = "";
        public long playMs;
        public long joinedAt;
        public boolean pvp = true;
        public long combatUntil;
        public long wildAt;
        /**
         * Holds 27 stack slots, and a null entry is an empty slot. Each index is saved under its
         * own key, pack.0 to pack.26, so the array length fixes the key range.
         */
        public ItemStack[] pack = new ItemStack[27];
        public int jobXp;
        public int wanted;
        public int kills;
        public int deaths;
        public int streak;
        public int bestStreak;
        public double bank;
        public String gang = "";
        public String title = "";
        public long lastCrate;
        public boolean keepInv;
        public boolean insurance;
        public boolean tutorialDone;
        public String customTag = "";
        public String backWorld = "";
        public double backX, backY, backZ;
        public float backYaw, backPitch;
        public String homeWorld = "";
        public double homeX, homeY, homeZ;
        public float homeYaw, homePitch;
        public long kitStarterAt;
        public long kitRaiderAt;
        public long xpBoostUntil;
        public long jobBoostUntil;
        public long sellBoostUntil;
        public ItemStack[] pack2 = new ItemStack[27];
        public int printerSlots;
        public long kitMedicAt;
        public long kitBuilderAt;
        public long kitSiegeAt;
        public long thiefUntil;
        public String contractId = "";
        public double contractProg;
        public long contractAt;
        public String skinName = "";
        public String skinValue = "";
        public String skinSignature = "";
    }

    /**
     * Listings are saved with material, amount and durability as separate keys beside the full
     * stack. On load, a listing whose material name no longer resolves is dropped.
     */
    public static final class Listing {
        public int id;
        public UUID seller;
        public String sellerName;
        public Material material;
        public int amount;
        public short data;
        public double price;
        /** The whole stack as listed, with its name, lore and enchantments. */
        public ItemStack item;

    }

    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();
    private final Map<UUID, Double> bounties = new ConcurrentHashMap<>();
    private final List<Listing> listings = new ArrayList<>();
    /**
     * The id handed to the next new listing, persisted as next-listing so ids keep climbing across
     * restarts instead of reusing old numbers.
     */
    private int nextListing = 1;

    public OutpostStore(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Lazily loads the record on first access in a session and starts the session clock. If no
     * file exists, loadPlayer returns defaults, so this never returns null for a player.
     */
    public PlayerData data(Player player) {
        PlayerData data = players.get(player.getUniqueId());
        if (data == null) {
            data = loadPlayer(player.getUniqueId());
            data.joinedAt = System.currentTimeMillis();
            players.put(player.getUniqueId(), data);
        }
        return data;
    }

    public long playtime(Player player) {
        PlayerData data = data(player);
        // Adds stored time to the live session span. With playMs 60000 and a join 5000 ms ago, the
        // result is 65000. Math.max keeps a clock stepping backwards from subtracting time.
        return data.playMs + Math.max(0, System.currentTimeMillis() - data.joinedAt);
    }

    public void markCombat(Player player) {
        // Opens a 10-second combat window from now; repeated hits just push the end time forward.
        data(player).combatUntil = System.currentTimeMillis() + 10_000L;
    }

    public boolean inCombat(Player player) {
        return System.currentTimeMillis() < data(player).combatUntil;
    }

    public double bounty(UUID target) {
        Double v = bounties.get(target);
        return v == null ? 0.0 : v.doubleValue();
    }

    public void addBounty(UUID target, double amount) {
        // Adds to any existing amount, so bounties stack, and writes shared.yml on every change.
        bounties.put(target, bounty(target) + amount);
        saveShared();
    }

    /**
     * Removes and returns the whole bounty, or 0.0 when none is set; shared.yml is rewritten
     * either way.
     */
    public double takeBounty(UUID target) {
        Double v = bounties.remove(target);
        saveShared();
        return v == null ? 0.0 : v.doubleValue();
    }

    public Map<UUID, Double> allBounties() {
        // Returns the live map rather than a copy, so callers see later changes.
        return bounties;
    }

    /**
     * The whole stack is kept, with its type, amount and durability also recorded on their own.
     * The counter is advanced before saving, so the new next id is persisted too.
     */
    public synchronized Listing addListing(Player seller, ItemStack stack, double price) {
        Listing l = new Listing();
        l.id = nextListing++;
        l.seller = seller.getUniqueId();
        l.sellerName = seller.getName();
        l.material = stack.getType();
        l.amount = stack.getAmount();
        l.data = stack.getDurability();
        l.price = price;
        l.item = stack;
        listings.add(l);
        saveShared();
        return l;
    }

    /**
     * Linear scan; returns the first listing with that id, or null if none matches.
     */
    public synchronized Listing findListing(int id) {
        for (Listing l : listings) if (l.id == id) return l;
        return null;
    }

    /**
     * Removes through the iterator so the list is not changed mid-loop, and only saves when a
     * listing was actually removed.
     */
    public synchronized Listing takeListing(int id) {
        for (Iterator<Listing> it = listings.iterator(); it.hasNext(); ) {
            Listing l = it.next();
            if (l.id == id) {
                it.remove();
                saveShared();
                return l;
            }
        }
        return null;
    }

    public synchronized List<Listing> listings() {
        // Returns a snapshot taken under the lock, so callers can iterate it while listings are
        // added or taken.
        return new ArrayList<Listing>(listings);
    }

    public void savePlayer(Player player) {
        PlayerData data = players.get(player.getUniqueId());
        // A player whose record was never loaded this session has nothing to write, so no file is
        // touched.
        if (data == null) return;
        // Order matters: session time is folded into playMs first, then the clock restarts at now.
        // Otherwise the next playtime() or save would count the same span twice.
        data.playMs = playtime(player);
        data.joinedAt = System.currentTimeMillis();
        File file = playerFile(player.getUniqueId());
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("last-daily", data.lastDaily);
        yaml.set("job", data.job);
        yaml.set("play-ms", data.playMs);
        yaml.set("pvp", data.pvp);
        yaml.set("job-xp", data.jobXp);
        yaml.set("wanted", data.wanted);
        yaml.set("kills", data.kills);
        yaml.set("deaths", data.deaths);
        yaml.set("streak", data.streak);
        yaml.set("best-streak", data.bestStreak);
        yaml.set("bank", data.bank);
        yaml.set("gang", data.gang);
        yaml.set("title", data.title);
        yaml.set("last-crate", data.lastCrate);
        // keep-inv is never persisted as enabled
        yaml.set("keep-inv", false);
        yaml.set("insurance", data.insurance);
        yaml.set("tutorial", data.tutorialDone);
        yaml.set("tag", data.customTag);
        yaml.set("back.world", data.backWorld);
        yaml.set("back.x", data.backX);
        yaml.set("back.y", data.backY);
        yaml.set("back.z", data.backZ);
        yaml.set("back.yaw", data.backYaw);
        yaml.set("back.pitch", data.backPitch);
        yaml.set("home.world", data.homeWorld);
        yaml.set("home.x", data.homeX);
        yaml.set("home.y", data.homeY);
        yaml.set("home.z", data.homeZ);
        yaml.set("home.yaw", data.homeYaw);
        yaml.set("home.pitch", data.homePitch);
        yaml.set("kit-starter", data.kitStarterAt);
        yaml.set("kit-raider", data.kitRaiderAt);
        yaml.set("xp-boost", data.xpBoostUntil);
        yaml.set("job-boost", data.jobBoostUntil);
        yaml.set("sell-boost", data.sellBoostUntil);
        yaml.set("printer-slots", data.printerSlots);
        yaml.set("kit-medic", data.kitMedicAt);
        yaml.set("kit-builder", data.kitBuilderAt);
        yaml.set("kit-siege", data.kitSiegeAt);
        yaml.set("thief", data.thiefUntil);
        yaml.set("contract-id", data.contractId);
        yaml.set("contract-prog", data.contractProg);
        yaml.set("contract-at", data.contractAt);
        yaml.set("skin-name", data.skinName);
        yaml.set("skin-value", data.skinValue);
        yaml.set("skin-signature", data.skinSignature);
        // Every index is written, including nulls, so the file always lists the full fixed slot
        // range.
        for (int i = 0; i < data.pack.length; i++) {
            yaml.set("pack." + i, data.pack[i]);
        }
        for (int i = 0; i < data.pack2.length; i++) {
            yaml.set("pack2." + i, data.pack2[i]);
        }
        // A failed write is only logged; the in-memory record stays as it is.
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save " + file + ": " + e.getMessage());
        }
    }

    public void saveAll() {
        // Saves only players currently online; records of players who already left are not
        // rewritten here.
        for (Player player : plugin.getServer().getOnlinePlayers()) savePlayer(player);
        saveShared();
    }

    public void loadShared() {
        File file = new File(plugin.getDataFolder(), "shared.yml");
        // With no file yet, the in-memory defaults stay as they are, including nextListing = 1.
        if (!file.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Missing key falls back to 1, matching the field's initial value.
        nextListing = yaml.getInt("next-listing", 1);
        bounties.clear();
        if (yaml.isConfigurationSection("bounties")) {
            for (String key : yaml.getConfigurationSection("bounties").getKeys(false)) {
                // Bounty keys that do not parse as a UUID are skipped rather than failing the
                // whole load.
                try {
                    bounties.put(UUID.fromString(key), yaml.getDouble("bounties." + key));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        listings.clear();
        if (yaml.isConfigurationSection("ah")) {
            for (String key : yaml.getConfigurationSection("ah").getKeys(false)) {
                // Section keys are only positional indices written by saveShared; the real listing
                // id comes from the id field under each key.
                String p = "ah." + key;
                Listing l = new Listing();
                l.id = yaml.getInt(p + ".id");
                try {
                    // A missing or malformed seller drops just this listing; the empty-string
                    // default makes UUID.fromString throw and reach the continue.
                    l.seller = UUID.fromString(yaml.getString(p + ".seller", ""));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                l.sellerName = yaml.getString(p + ".name", "unknown");
                l.material = Material.matchMaterial(yaml.getString(p + ".item", "STONE"));
                l.amount = yaml.getInt(p + ".amount", 1);
                l.data = (short)yaml.getInt(p + ".data", 0);
                l.price = yaml.getDouble(p + ".price");
                // The full stack may be null if the key is absent; the separate material, amount
                // and durability fields are still filled.
                l.item = yaml.getItemStack(p + ".stack");
                // matchMaterial returns null for unknown names, and such listings are dropped
                // here.
                if (l.material != null) listings.add(l);
            }
        }
    }

    private void saveShared() {
        // Builds a fresh document each time, so the file is replaced whole and entries removed
        // from memory disappear from disk.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("next-listing", nextListing);
        for (Map.Entry<UUID, Double> e : bounties.entrySet()) {
            yaml.set("bounties." + e.getKey(), e.getValue());
        }
        int i = 0;
        for (Listing l : listings) {
            // Listings are renumbered by position on every save: after taking the first of three,
            // the remaining two become ah.0 and ah.1 while keeping their stored ids.
            String p = "ah." + (i++);
            yaml.set(p + ".id", l.id);
            yaml.set(p + ".seller", l.seller.toString());
            yaml.set(p + ".name", l.sellerName);
            yaml.set(p + ".item", l.material.name());
            yaml.set(p + ".amount", l.amount);
            yaml.set(p + ".data", (int)l.data);
            yaml.set(p + ".price", l.price);
            yaml.set(p + ".stack", l.item);
        }
        try {
            yaml.save(new File(plugin.getDataFolder(), "shared.yml"));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save shared.yml: " + e.getMessage());
        }
    }

    private PlayerData loadPlayer(UUID uuid) {
        PlayerData data = new PlayerData();
        File file = playerFile(uuid);
        // No file means a new player: the defaults from PlayerData are returned unchanged, with
        // pvp true and empty strings.
        if (!file.exists()) return data;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Absent numeric and boolean keys read as 0 or false, so older files missing newer keys
        // still load.
        data.lastDaily = yaml.getLong("last-daily");
        data.job = yaml.getString("job", "");
        data.playMs = yaml.getLong("play-ms");
        // pvp is the one flag read with a true default, matching the field's initial value.
        data.pvp = yaml.getBoolean("pvp", true);
        data.jobXp = yaml.getInt("job-xp");
        data.wanted = yaml.getInt("wanted");
        data.kills = yaml.getInt("kills");
        data.deaths = yaml.getInt("deaths");
        data.streak = yaml.getInt("streak");
        data.bestStreak = yaml.getInt("best-streak");
        data.bank = yaml.getDouble("bank");
        data.gang = yaml.getString("gang", "");
        data.title = yaml.getString("title", "");
        data.lastCrate = yaml.getLong("last-crate");
        // Always starts off, whatever the file holds, matching the forced false write in
        // savePlayer.
        data.keepInv = false;
        data.insurance = yaml.getBoolean("insurance");
        data.tutorialDone = yaml.getBoolean("tutorial");
        data.customTag = yaml.getString("tag", "");
        data.backWorld = yaml.getString("back.world", "");
        data.backX = yaml.getDouble("back.x");
        data.backY = yaml.getDouble("back.y");
        data.backZ = yaml.getDouble("back.z");
        data.backYaw = (float)yaml.getDouble("back.yaw");
        data.backPitch = (float)yaml.getDouble("back.pitch");
        data.homeWorld = yaml.getString("home.world", "");
        data.homeX = yaml.getDouble("home.x");
        data.homeY = yaml.getDouble("home.y");
        data.homeZ = yaml.getDouble("home.z");
        data.homeYaw = (float)yaml.getDouble("home.yaw");
        data.homePitch = (float)yaml.getDouble("home.pitch");
        data.kitStarterAt = yaml.getLong("kit-starter");
        data.kitRaiderAt = yaml.getLong("kit-raider");
        data.xpBoostUntil = yaml.getLong("xp-boost");
        data.jobBoostUntil = yaml.getLong("job-boost");
        data.sellBoostUntil = yaml.getLong("sell-boost");
        data.printerSlots = yaml.getInt("printer-slots");
        data.kitMedicAt = yaml.getLong("kit-medic");
        data.kitBuilderAt = yaml.getLong("kit-builder");
        data.kitSiegeAt = yaml.getLong("kit-siege");
        data.thiefUntil = yaml.getLong("thief");
        data.contractId = yaml.getString("contract-id", "");
        data.contractProg = yaml.getDouble("contract-prog");
        data.contractAt = yaml.getLong("contract-at");
        data.skinName = yaml.getString("skin-name", "");
        data.skinValue = yaml.getString("skin-value", "");
        data.skinSignature = yaml.getString("skin-signature", "");
        for (int i = 0; i < data.pack.length; i++) {
            // Each slot reads as null when its key is absent, leaving that slot empty.
            data.pack[i] = yaml.getItemStack("pack." + i);
        }
        for (int i = 0; i < data.pack2.length; i++) {
            data.pack2[i] = yaml.getItemStack("pack2." + i);
        }
        return data;
    }

    private File playerFile(UUID uuid) {
        File dir = new File(plugin.getDataFolder(), "players");
        // Creates the players directory on demand, so both load and save can run before it exists.
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, uuid.toString() + ".yml");
    }

    public void addJobXp(Player player, String job, int base) {
        PlayerData data = data(player);
        // XP only counts toward the player's current job; the match is an exact, case-sensitive
        // string comparison.
        if (data.job == null || !data.job.equals(job)) return;
        int xp = base;
        // An active XP boost doubles the gain: base 5 becomes 10.
        if (System.currentTimeMillis() < data.xpBoostUntil) {
            xp *= 2;
        }
        data.jobXp += xp;
    }

    public int jobLevel(Player player) {
        // Every 80 XP adds a level, using integer division: 250 XP gives 1 + 3 = level 4, and 0 to
        // 79 XP stays at level 1.
        return 1 + data(player).jobXp / 80;
    }

    public double jobMult(Player player) {
        // Adds 12% per level above 1: level 4 gives 1.36, and an active job boost doubles that to
        // 2.72.
        double m = 1.0 + (jobLevel(player) - 1) * 0.12;
        if (System.currentTimeMillis() < data(player).jobBoostUntil) {
            m *= 2.0;
        }
        return m;
    }

    public static String jobLabel(String job) {
        if (job == null || job.isEmpty()) return "none";
        // Locale.US keeps the lowercasing independent of the server's default locale.
        return job.toLowerCase(Locale.US);

    }

}
