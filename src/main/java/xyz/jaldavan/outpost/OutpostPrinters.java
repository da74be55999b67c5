/*
 * Runs placeable money printers: a fixed tier table, per-printer state saved to printers.yml, a
 * once-per-run tick that prints income, heats full printers and drops printers whose block is
 * gone, and the player side of collecting, robbing, upgrading, stealing and menus. The printers
 * list holds the live state; atBlock (keyed by world and block position) and byStand (keyed by
 * label stand UUID) are indexes that index, unindex and trackStand keep in step with it. Each
 * printer shows its state on an invisible armor-stand label, and sweeps remove printer-style
 * stands no printer claims. load must run before start, which schedules the tick every 20 server
 * ticks and a first sweep after 60.
 */
package xyz.jaldavan.outpost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class OutpostPrinters {
    /**
     * Menu titles; click recognises its two menus only by an exact match with these strings.
     */
    public static final String MANAGE = "§6✦ Your Printer";
    public static final String FARM = "§6✦ Money Printers";

    /**
     * Fixed stats of a printer kind: income is added per print, interval is the seconds between
     * prints at speed 1, cap is the most it stores before the capMul multiplier, and hot makes it
     * gain heat even while printing.
     */
    public static final class Tier {
        public final String id, name;
        public final Material block;
        public final double price, income;
        public final int interval;
        public final double cap;
        public final boolean hot;

        Tier(String id, String name, Material mat, double price, double income, int interval, double cap, boolean hot) {
            this.id = id; this.name = name; this.block = mat; this.price = price;
            this.income = income; this.interval = interval; this.cap = cap; this.hot = hot;
        }
    }

    /**
     * Table order sets the shop layout (tier i goes to slot 10 + i), and each id is the key
     * written into item tags and printers.yml.
     */
    public static final Tier[] TIERS = new Tier[]{
            new Tier("copper", "Bronze Printer", Material.FURNACE, 800, 18, 20, 180, false),
            new Tier("iron", "Silver Printer", Material.IRON_BLOCK, 1600, 28, 18, 280, false),
            new Tier("gold", "Gold Printer", Material.GOLD_BLOCK, 3200, 42, 16, 420, false),
            new Tier("emerald", "Platinum Printer", Material.EMERALD_BLOCK, 5000, 55, 15, 550, false),
            new Tier("nether", "Nuclear Printer", Material.OBSIDIAN, 8000, 70, 14, 700, true),
            new Tier("diamond", "Diamond Printer", Material.DIAMOND_BLOCK, 18000, 90, 13, 900, false),
            new Tier("quantum", "Quantum Printer", Material.BEACON, 25000, 110, 12, 1100, false),
            new Tier("void", "Void Printer", Material.ENDER_PORTAL_FRAME, 40000, 130, 12, 1300, false)
    };

    /**
     * Lookup from tier id to tier, filled once from TIERS; a duplicate id would keep the later
     * entry.
     */
    private static final Map<String, Tier> BY_ID = new HashMap<String, Tier>();

    static {
        for (int i = 0; i < TIERS.length; i++) BY_ID.put(TIERS[i].id, TIERS[i]);
    }

    /**
     * Mutable state of one placed printer: its block position, owner, tier id, the money stored on
     * it and the UUID of its label stand. Times are epoch milliseconds, and lastPrint 0 means it
     * has not printed yet, so its first eligible tick prints at once.
     */
    public static final class Printer {
        public String world; public int x, y, z;
        public UUID owner; public String ownerName; public String tier;
        public double stored;
        public UUID stand;
        /**
         * New printers start at multiplier 1; clamp keeps speed in 1.0..1.5 and capMul in
         * 1.0..2.0.
         */
        public double speed = 1.0, capMul = 1.0;
        public boolean alarm, vacuum, stealth, firewall, battery;
        /**
         * turboUntil and battery are reset by every clamp, so they do not survive a load or a
         * tick.
         */
        public long turboUntil, jamUntil, lastPrint;
        public double heat;
        public UUID robber;
        public long robUntil;
    }

    private final OutpostPlugin plugin;
    private final List<Printer> printers = new ArrayList<Printer>();
    private final Map<String, Printer> atBlock = new HashMap<String, Printer>();
    private final Map<UUID, Printer> byStand = new HashMap<UUID, Printer>();
    /**
     * Player UUID to the printer whose manage menu they last opened; click reads it to know which
     * printer a button acts on.
     */
    private final Map<UUID, Printer> managing = new HashMap<UUID, Printer>();
    /**
     * Counts ticks that changed something; the eighth one triggers a save and resets it.
     */
    private int saveClock;
    /**
     * Counts tick runs; every 60th run triggers an orphan-label sweep.
     */
    private int sweepClock;

    public OutpostPrinters(OutpostPlugin plugin) { this.plugin = plugin; }

    /**
     * Returns null for a null or unknown id, which callers treat as "skip this printer".
     */
    public static Tier tier(String id) { return id == null ? null : BY_ID.get(id); }

    /**
     * Returns the whole tag line, not just the id: it takes the first lore line containing the
     * tag, strips the §8 prefix and trims, so item(gold) gives "outpost:printer:gold". Callers cut
     * the prefix off themselves.
     */
    public static String keyOf(ItemStack it) {
        if (it == null || !it.hasItemMeta() || it.getItemMeta().getLore() == null) return null;
        List<String> lore = it.getItemMeta().getLore();
        for (int i = 0; i < lore.size(); i++) {
            String l = lore.get(i);
            if (l != null && l.contains("outpost:printer:")) return l.replace("§8", "").trim();
        }
        return null;
    }

    /**
     * Builds the placeable item for a tier; the tag goes on the last lore line, where keyOf and
     * place look for it.
     */
    public static ItemStack item(Tier t) {
        ItemStack it = new ItemStack(t.block, 1);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6" + t.name);
            List<String> lore = new ArrayList<String>();
            // Casts truncate for display only, so Gold shows "$42 every 16s. Holds $420".
            lore.add("§a$" + (int) t.income + " §7every §e" + t.interval + "s§7. Holds §e$" + (int) t.cap + "§7.");
            lore.add("§7Right-click collects. Leave it full and it cooks.");
            lore.add("§cStealable. Sneak-break yoinks the machine.");
            lore.add("§eOutpost printer");
            lore.add("§8outpost:printer:" + t.id);
            meta.setLore(lore);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Base of 4 printers plus purchased slots, never more than 6. Example: 1 slot gives 5, and 2
     * or more slots give 6.
     */
    public int maxFor(Player p) { return Math.min(6, 4 + plugin.store().data(p).printerSlots); }

    /**
     * Rebuilds the list and both indexes from disk; a missing file or missing "printers" section
     * leaves no printers. Absent fields fall back to tier copper, multipliers 1 and owner name
     * "unknown".
     */
    public void load() {
        printers.clear();
        atBlock.clear();
        byStand.clear();
        File f = new File(plugin.getDataFolder(), "printers.yml");
        if (!f.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
        if (!cfg.isConfigurationSection("printers")) return;
        for (String key : cfg.getConfigurationSection("printers").getKeys(false)) {
            String k = "printers." + key;
            Printer m = new Printer();
            m.world = cfg.getString(k + ".world");
            m.x = cfg.getInt(k + ".x"); m.y = cfg.getInt(k + ".y"); m.z = cfg.getInt(k + ".z");
            m.tier = cfg.getString(k + ".tier", "copper");
            m.stored = cfg.getDouble(k + ".stored");
            m.speed = cfg.getDouble(k + ".speed", 1);
            m.capMul = cfg.getDouble(k + ".cap", 1);
            m.alarm = cfg.getBoolean(k + ".alarm");
            m.vacuum = cfg.getBoolean(k + ".vacuum");
            m.stealth = cfg.getBoolean(k + ".stealth");
            m.firewall = cfg.getBoolean(k + ".firewall");
            m.battery = cfg.getBoolean(k + ".battery");
            m.turboUntil = cfg.getLong(k + ".turbo");
            m.jamUntil = cfg.getLong(k + ".jam");
            m.lastPrint = cfg.getLong(k + ".last");
            m.heat = cfg.getDouble(k + ".heat");
            m.ownerName = cfg.getString(k + ".name", "unknown");
            // An absent or malformed owner makes UUID.fromString throw, and that entry is skipped
            // entirely, so every loaded printer has an owner.
            try { m.owner = UUID.fromString(cfg.getString(k + ".owner", "")); } catch (IllegalArgumentException e) { continue; }
            String st = cfg.getString(k + ".stand");
            if (st != null) {
                // A bad stand UUID only drops the label link; label spawns or adopts a new stand
                // later.
                try { m.stand = UUID.fromString(st); } catch (IllegalArgumentException e) { m.stand = null; }
            }
            printers.add(m);
            // clamp runs on every loaded printer, cutting over-limit multipliers and stored money
            // and clearing turbo and battery; index makes it findable by block, and label
            // refreshes its stand if the chunk is loaded.
            clamp(m);
            index(m);
            label(m);
        }
    }

    /**
     * Rewrites the whole file from the list, keyed by list index, so on-disk keys shift whenever a
     * printer is removed; load ignores the key names. A failed write is swallowed and the
     * in-memory state stays as it is.
     */
    public void save() {
        YamlConfiguration cfg = new YamlConfiguration();
        for (int i = 0; i < printers.size(); i++) {
            Printer m = printers.get(i);
            String k = "printers." + i;
            cfg.set(k + ".world", m.world);
            cfg.set(k + ".x", m.x); cfg.set(k + ".y", m.y); cfg.set(k + ".z", m.z);
            // Relies on every printer having an owner, which load and place both guarantee.
            cfg.set(k + ".owner", m.owner.toString());
            cfg.set(k + ".name", m.ownerName);
            cfg.set(k + ".tier", m.tier);
            cfg.set(k + ".stored", m.stored);
            cfg.set(k + ".speed", m.speed);
            cfg.set(k + ".cap", m.capMul);
            cfg.set(k + ".alarm", m.alarm);
            cfg.set(k + ".vacuum", m.vacuum);
            cfg.set(k + ".stealth", m.stealth);
            cfg.set(k + ".firewall", m.firewall);
            cfg.set(k + ".battery", m.battery);
            cfg.set(k + ".turbo", m.turboUntil);
            cfg.set(k + ".jam", m.jamUntil);
            cfg.set(k + ".last", m.lastPrint);
            cfg.set(k + ".heat", m.heat);
            // The stand key is written only when set; load then leaves stand null for that
            // printer.
            if (m.stand != null) cfg.set(k + ".stand", m.stand.toString());
        }
        try { cfg.save(new File(plugin.getDataFolder(), "printers.yml")); } catch (IOException ignored) {}
    }

    public void start() {
        // First tick one second's worth of server ticks after start, then every 20 server ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() { public void run() { tick(); } }, 20L, 20L);
        // One early sweep 60 server ticks after start, so leftover labels from earlier runs go
        // once the worlds are up.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() { public void run() { sweepOrphans(); } }, 60L);
    }

    /**
     * Per printer, in order: skip an unknown tier or unloaded chunk, queue the printer for removal
     * if its block changed, refresh only the label while jammed, then print once the interval has
     * passed. Unloaded printers neither print nor heat.
     */
    private void tick() {
        boolean dirty = false;
        List<Printer> boils = new ArrayList<Printer>();
        List<Printer> pops = new ArrayList<Printer>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < printers.size(); i++) {
            Printer m = printers.get(i);
            Tier t = tier(m.tier);
            if (t == null) continue;
            World w = Bukkit.getWorld(m.world);
            if (w == null || !w.isChunkLoaded(m.x >> 4, m.z >> 4)) continue;
            // The block was broken or replaced: drop the printer
            Material at = w.getBlockAt(m.x, m.y, m.z).getType();
            // A furnace-tier printer stays valid while its furnace is lit, since the lit furnace
            // is a different material.
            if (at != t.block && !(t.block == Material.FURNACE && at == Material.BURNING_FURNACE)) {
                pops.add(m);
                continue;
            }
            // A jammed printer neither prints nor moves lastPrint, so the wait restarts only after
            // the jam ends.
            if (now < m.jamUntil) { label(m); continue; }
            // Any out-of-range multiplier or leftover turbo or battery is clamped here and marked
            // dirty so the correction is saved.
            if (m.speed > 1.5 || m.capMul > 2.0 || m.battery || m.turboUntil != 0L) {
                clamp(m);
                dirty = true;
            }
            double speed = m.speed < 1.0 ? 1.0 : (m.speed > 1.5 ? 1.5 : m.speed);
            // Milliseconds between prints, with a floor of 6000. Example: Gold (16 s) at speed 1.5
            // needs 16000 / 1.5 ≈ 10667 ms; the table's fastest case, 12 s at 1.5, is 8000 ms.
            double need = t.interval * 1000.0 / speed;
            if (need < 6000) need = 6000;
            if (m.lastPrint != 0L && now - m.lastPrint < need) continue;
            m.lastPrint = now;
            dirty = true;
            double cap = capOf(m);
            // Not full: add one income, capped at the tier cap times capMul, and cool by 1. Hot
            // tiers then add 3, a net +2 per print. Example: Nuclear at 690 of 700 ends at 700.
            if (m.stored < cap) {
                m.stored = Math.min(cap, m.stored + t.income);
                m.heat = Math.max(0.0, m.heat - 1.0);
                if (t.hot) m.heat = Math.min(100.0, m.heat + 3.0);
            } else {
                // A full printer heats up and explodes at 100
                m.heat = Math.min(100.0, m.heat + (t.hot ? 12 : 8));
                // Overheated printers are handled after the loop because overheat removes them
                // from the list being scanned.
                if (m.heat >= 100.0) { boils.add(m); continue; }
            }
            // Vacuum fires at 95% of cap, only while the owner is online and the economy is ready.
            // It pays 80% and zeroes the rest. Example: 400 stored pays 320 and drops heat by 15.
            if (m.vacuum && m.stored >= cap * 0.95) {
                Player ow = Bukkit.getPlayer(m.owner);
                if (ow != null && plugin.economy().ready()) {
                    double take = m.stored * 0.80;
                    plugin.economy().deposit(ow, take);
                    ow.sendMessage("§aVacuum collected §e" + plugin.economy().format(take) + " §7(20% fee).");
                    m.stored = 0;
                    m.heat = Math.max(0, m.heat - 15);
                }
            }
            label(m);
        }
        // Removals happen only after the scan so list indexes stay valid; a printer queued in pops
        // never reaches boils, because of the continue.
        for (int i = 0; i < boils.size(); i++) { overheat(boils.get(i)); dirty = true; }
        for (int i = 0; i < pops.size(); i++) { pop(pops.get(i)); dirty = true; }
        sweepClock++;
        if (sweepClock >= 60) { sweepClock = 0; sweepOrphans(); }
        // Ticks with no change do not advance saveClock, so saves track activity rather than time.
        if (dirty) {
            saveClock++;
            if (saveClock >= 8) { save(); saveClock = 0; }
        }
    }

    /**
     * Removes the label and block first, then makes an explosion of power 1.6 with no fire that
     * may break blocks. pop then handles the stored cash. The broadcast runs even if the world is
     * not loaded.
     */
    private void overheat(Printer m) {
        World w = Bukkit.getWorld(m.world);
        if (w != null) {
            Location at = new Location(w, m.x + 0.5, m.y + 0.5, m.z + 0.5);
            killStand(m);
            w.getBlockAt(m.x, m.y, m.z).setType(Material.AIR);
            w.createExplosion(at.getX(), at.getY(), at.getZ(), 1.6F, false, true);
        }
        Bukkit.broadcastMessage("§4OVERHEAT §7" + m.ownerName + "'s " + displayName(m) + " §7cooked itself. Collect sooner.");
        // pop checks list membership first, so if the explosion already popped this printer, this
        // call only clears its label.
        pop(m);
    }

    /**
     * Collects every printer hit by the blast before popping any, so removals do not interfere
     * with the lookups; a printer listed twice is popped once and only loses its label the second
     * time.
     */
    public void explode(List<Block> blocks) {
        if (blocks == null || blocks.isEmpty()) return;
        List<Printer> cooked = new ArrayList<Printer>();
        for (int i = 0; i < blocks.size(); i++) {
            Printer p = at(blocks.get(i));
            if (p != null) cooked.add(p);
        }
        for (int i = 0; i < cooked.size(); i++) pop(cooked.get(i));
    }

    /**
     * On chunk load, removes printer-style stands in the chunk that no printer tracks or can
     * adopt.
     */
    public void onChunk(Chunk c) {
        if (c == null) return;
        Entity[] ents = c.getEntities();
        for (int i = 0; i < ents.length; i++) {
            if (!(ents[i] instanceof ArmorStand)) continue;
            ArmorStand st = (ArmorStand) ents[i];
            if (!isPrinterHolo(st)) continue;
            if (!ownedHolo(st)) st.remove();
        }
    }

    /**
     * Hands 40 or more stored money to plugin.pack2().noteDrop at the block centre and zeroes it;
     * smaller amounts, or any amount when pack2 is null, vanish with the printer. remove then
     * unindexes it and saves.
     */
    private void pop(Printer m) {
        if (!printers.contains(m)) { killStand(m); return; }
        World w = Bukkit.getWorld(m.world);
        // The world must be loaded to build the drop location.
        if (w != null && m.stored >= 40 && plugin.pack2() != null) {
            plugin.pack2().noteDrop(new Location(w, m.x + 0.5, m.y + 0.5, m.z + 0.5), m.stored);
            m.stored = 0;
        }
        remove(m);
    }

    /**
     * Registers a printer at an already placed block from a full item tag; it does not touch the
     * block itself. It refuses at the owner's limit. Example: with 1 slot, maxFor is 5, so a fifth
     * placed printer blocks the sixth.
     */
    public boolean place(Player p, Block block, String tag) {
        if (tag == null || !tag.startsWith("outpost:printer:")) return false;
        Tier t = tier(tag.substring("outpost:printer:".length()));
        if (t == null) return false;
        if (count(p.getUniqueId()) >= maxFor(p)) {
            p.sendMessage("§cMax " + maxFor(p) + " printers. Buy a Slot Chip or get robbed.");
            return false;
        }
        Printer m = new Printer();
        m.world = block.getWorld().getName();
        m.x = block.getX(); m.y = block.getY(); m.z = block.getZ();
        m.owner = p.getUniqueId(); m.ownerName = p.getName();
        m.tier = t.id;
        printers.add(m);
        index(m);
        label(m);
        save();
        p.sendMessage("§a" + t.name + " §7online. Right-click collects like DarkRP. Raiders channel. Sneak-break steals it.");
        return true;
    }

    /**
     * Returns false when the block is not a printer, so the caller handles the click normally.
     */
    public boolean interact(Player p, Block block) {
        Printer m = at(block);
        if (m == null) return false;
        String k = OutpostGoods.keyOf(p.getInventory().getItemInMainHand());
        String name = k == null ? "" : k.replace("outpost:item:", "");
        // Upgrade items, Paper Ink and EMP are handled before the jam check, so they work on a
        // jammed printer; the owner check for the rest is inside upgrade.
        if (OutpostGoods.isUpgrade(name) || name.equals("paperink") || name.equals("emp")) return upgrade(p, m, name);
        long now = System.currentTimeMillis();
        if (now < m.jamUntil) {
            p.sendMessage("§cJammed. Feed Paper Ink or wait it out.");
            return true;
        }
        if (m.owner.equals(p.getUniqueId())) {
            // The owner collects with a plain click when there is cash, and opens the manage menu
            // when sneaking.
            if (m.stored > 0 && !p.isSneaking()) collect(p, m, false);
            else if (p.isSneaking()) openManage(p, m);
            else p.sendMessage("§7Empty. Printing… sneak-right-click to manage.");
            return true;
        }
        startRob(p, m);
        return true;
    }

    /**
     * Starts or finishes a timed rob. The same robber clicking again after robUntil is paid at
     * once. Any other click restarts the channel and takes it over, replacing an earlier robber.
     */
    private void startRob(Player p, final Printer m) {
        long now = System.currentTimeMillis();
        if (m.robber != null && m.robber.equals(p.getUniqueId()) && now >= m.robUntil) {
            collect(p, m, false);
            m.robber = null;
            return;
        }
        // The firewall doubles the channel from 3 s to 6 s; the delayed check runs after the same
        // time in server ticks.
        int wait = m.firewall ? 6 : 3;
        m.robber = p.getUniqueId();
        m.robUntil = now + wait * 1000L;
        p.sendMessage("§cRobbing… stay on the printer for §e" + wait + "s§c. Don't get knocked off.");
        if (m.alarm) {
            Player ow = Bukkit.getPlayer(m.owner);
            if (ow != null) {
                ow.sendTitle("§cPRINTER RAID", "§f" + p.getName(), 5, 40, 10);
                ow.sendMessage("§4ALARM §7" + p.getName() + " is on your printer.");
            }
        }
        // The robber must still be next to the printer when the channel ends
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            public void run() {
                // The channel ends quietly if the robber logged off, the printer is gone or
                // another player took over the channel.
                if (!p.isOnline() || !printers.contains(m)) return;
                if (m.robber == null || !m.robber.equals(p.getUniqueId())) return;
                Block at = p.getLocation().getBlock();
                // Block-coordinate box around the printer: ±2 on x and z, ±3 on y. Example:
                // printer at 100 64 100, robber standing at 102 66 99 passes and is paid.
                if (Math.abs(at.getX() - m.x) <= 2 && Math.abs(at.getZ() - m.z) <= 2 && Math.abs(at.getY() - m.y) <= 3) {
                    collect(p, m, false);
                    m.robber = null;
                } else {
                    m.robber = null;
                    p.sendMessage("§cRob cancelled — you left the printer.");
                }
            }
        }, wait * 20L);
    }

    /**
     * EMP and Paper Ink work for any player; the rest need the owner. Each single-install upgrade
     * is refused if already present, and an unknown name returns false without using up the held
     * item.
     */
    public boolean upgrade(Player p, Printer m, String upgrade) {
        if (upgrade.equals("emp")) {
            // The EMP centres on the player, not on the clicked printer, and lasts 40000 ms;
            // jamNear does the saving.
            jamNear(p.getLocation(), 40000L);
            p.sendMessage("§cEMP — printers in 8 blocks jammed.");
            eatHand(p);
            return true;
        }
        if (upgrade.equals("paperink")) {
            m.heat = 0;
            m.jamUntil = 0;
            label(m);
            save();
            eatHand(p);
            p.sendMessage("§aCooled and unjammed.");
            return true;
        }
        if (!m.owner.equals(p.getUniqueId())) {
            p.sendMessage("§cOnly the owner can upgrade this printer.");
            return true;
        }
        // Three item names install the same speed 1.5 and clear turbo, so only one of them can
        // apply.
        if (upgrade.equals("speedchip") || upgrade.equals("overclock") || upgrade.equals("turbo")) {
            if (m.speed >= 1.5) { p.sendMessage("§cSpeed Chip already installed. Upgrades do not stack."); return true; }
            m.speed = 1.5;
            m.turboUntil = 0;
        } else if (upgrade.equals("captank")) {
            if (m.capMul >= 2.0) { p.sendMessage("§cCap Tank already installed. Upgrades do not stack."); return true; }
            m.capMul = 2.0;
        } else if (upgrade.equals("cooling")) m.heat = Math.max(0, m.heat - 25);
        else if (upgrade.equals("vacuum")) {
            if (m.vacuum) { p.sendMessage("§cVacuum already installed. Upgrades do not stack."); return true; }
            m.vacuum = true;
        } else if (upgrade.equals("alarm")) {
            if (m.alarm) { p.sendMessage("§cAlarm already installed. Upgrades do not stack."); return true; }
            m.alarm = true;
        } else if (upgrade.equals("stealthchip")) {
            if (m.stealth) { p.sendMessage("§cHood already installed. Upgrades do not stack."); return true; }
            m.stealth = true;
        } else if (upgrade.equals("firewall")) {
            if (m.firewall) { p.sendMessage("§cFirewall already installed. Upgrades do not stack."); return true; }
            m.firewall = true;
        } else if (upgrade.equals("battery")) {
            if (m.battery) { p.sendMessage("§cBattery already installed. Upgrades do not stack."); return true; }
            m.battery = true;
        } else return false;
        // Consumes one held item and saves before refreshing the label.
        eatHand(p);
        save();
        label(m);
        if (upgrade.equals("stealthchip")) p.sendMessage("§aPrinter Hood on. The nametag is gone.");
        else p.sendMessage("§aUpgrade installed: §e" + upgrade);
        return true;
    }

    /**
     * Jams every printer in the same world within a horizontal radius of 8 (64 = 8²) of c, at any
     * height, measured from the block centre. Example: dx 5, dz 6 gives 61, so it is jammed. It
     * saves even when nothing was hit.
     */
    public void jamNear(Location c, long ms) {
        if (c == null || c.getWorld() == null) return;
        long until = System.currentTimeMillis() + ms;
        for (int i = 0; i < printers.size(); i++) {
            Printer m = printers.get(i);
            if (!m.world.equals(c.getWorld().getName())) continue;
            double dx = m.x + 0.5 - c.getX();
            double dz = m.z + 0.5 - c.getZ();
            if (dx * dx + dz * dz <= 64.0) { m.jamUntil = until; label(m); }
        }
        save();
    }

    /**
     * Pays the total of the player's unjammed, non-empty printers in one deposit and cools each by
     * 10. Unlike collect, it applies no gear multiplier and gives no job XP.
     */
    public void collectAll(Player p) {
        if (!plugin.economy().ready()) { p.sendMessage("§cEconomy is not ready."); return; }
        double total = 0;
        for (int i = 0; i < printers.size(); i++) {
            Printer m = printers.get(i);
            if (!m.owner.equals(p.getUniqueId()) || m.stored <= 0 || System.currentTimeMillis() < m.jamUntil) continue;
            total += m.stored;
            m.stored = 0;
            m.heat = Math.max(0, m.heat - 10);
            label(m);
        }
        if (total > 0 && plugin.economy().ready()) {
            plugin.economy().deposit(p, total);
            p.sendMessage("§aRemote collected §e" + plugin.economy().format(total));
            save();
        } else p.sendMessage("§7Nothing to collect.");
    }

    /**
     * Any break first pays all stored cash to the breaker, owner or not. A sneak-break also gives
     * them the tier item, which for a non-owner is stealing the machine. A plain break gives no
     * item. The printer and block are then always removed.
     */
    public boolean breakBlock(Player p, Block block) {
        Printer m = at(block);
        if (m == null) return false;
        boolean own = m.owner.equals(p.getUniqueId());
        collect(p, m, true);
        if (!own && p.isSneaking()) {
            Tier t = tier(m.tier);
            if (t != null) {
                p.getInventory().addItem(item(t));
                Bukkit.broadcastMessage("§c" + p.getName() + " §7yoinked §f" + m.ownerName + "§7's " + t.name + "§7.");
            }
        } else if (own && p.isSneaking()) {
            Tier t = tier(m.tier);
            if (t != null) {
                p.getInventory().addItem(item(t));
                p.sendMessage("§aPicked up your printer.");
            }
        }
        World w = block.getWorld();
        remove(m);
        if (w != null) w.getBlockAt(block.getX(), block.getY(), block.getZ()).setType(Material.AIR);
        return true;
    }

    /**
     * amt is read before stored is zeroed. While the economy is not ready nothing is paid and
     * stored stays, but a smash still removes the printer afterwards.
     */
    private void collect(Player p, Printer m, boolean smash) {
        double amt = m.stored;
        // While the economy is not ready the cash stays on the printer.
        if (plugin.economy().ready()) {
            m.stored = 0;
            m.heat = Math.max(0, m.heat - 20);
        }
        boolean own = m.owner.equals(p.getUniqueId());
        if (amt > 0 && plugin.economy().ready()) {
            // Only the owner gets the OutpostGear.printMul multiplier; noteDrop gets 15% of the
            // amount after it. Example: owner takes 420 at multiplier 1, deposit 420, noteDrop 63.
            if (own) amt *= OutpostGear.printMul(p);
            plugin.economy().deposit(p, amt);
            plugin.pack2().noteDrop(p.getLocation(), amt * 0.15);
            if (own) {
                p.sendMessage("§aCollected §e" + plugin.economy().format(amt) + " §afrom your printer.");
                plugin.store().addJobXp(p, "printer", 8);
                plugin.pack2().progress(p, "print", amt);
                try { p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8F, 1.3F); } catch (Throwable ignored) {}
            } else {
                Bukkit.broadcastMessage("§c" + p.getName() + " §7robbed §f" + m.ownerName + "§7's printer for §e" + plugin.economy().format(amt) + "§7.");
                plugin.store().addJobXp(p, "raider", 12);
                // Each rob raises the robber's wanted level by one, to a maximum of 5.
                plugin.store().data(p).wanted = Math.min(5, plugin.store().data(p).wanted + 1);
                plugin.pack2().progress(p, "rob", 1);
                if (m.alarm) {
                    Bukkit.broadcastMessage("§4ALARM §7" + m.ownerName + "'s printer was hit.");
                    Player ow = Bukkit.getPlayer(m.owner);
                    if (ow != null) ow.sendTitle("§cPRINTER RAID", "§f" + p.getName(), 5, 40, 10);
                }
            }
        } else if (own && !smash) p.sendMessage(amt > 0 ? "§cEconomy is not ready." : "§7Printer is empty. Wait for it to print.");
        if (smash && !own && !p.isSneaking()) Bukkit.broadcastMessage("§c" + p.getName() + " §7smashed §f" + m.ownerName + "§7's printer.");
        // Smash callers remove the printer, and remove saves, so the label and save are skipped
        // here.
        if (!smash) {
            label(m);
            save();
        }
    }

    /**
     * Builds the 54-slot shop. Tiers go in slots 10–17 and the player's printers in slots 28–43
     * (at most 16). The info book sits in slot 4. plugin.menus().chrome gets the inventory before
     * it opens.
     */
    public void openFarm(Player p) {
        Inventory inv = Bukkit.createInventory(p, 54, FARM);
        for (int i = 0; i < TIERS.length && i < 8; i++) {
            Tier t = TIERS[i];
            ItemStack it = item(t);
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.getLore() == null ? new ArrayList<String>() : new ArrayList<String>(meta.getLore());
                // The price line goes first and "§7Outpost shop" last, so the last lore line no
                // longer holds the tag; click spots shop items by that text, and buy finds the tag
                // with keyOf's full scan.
                lore.add(0, "§eBuy for §a" + plugin.economy().format(t.price));
                lore.add("§7Outpost shop");
                meta.setLore(lore);
                it.setItemMeta(meta);
            }
            inv.setItem(10 + i, it);
        }
        int slot = 28;
        for (int i = 0; i < printers.size() && slot < 44; i++) {
            Printer m = printers.get(i);
            if (!m.owner.equals(p.getUniqueId())) continue;
            ItemStack it = new ItemStack(Material.PAPER);
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§6" + displayName(m));
                // pr-goto carries the printer's index in the shared list, not its rank among the
                // player's printers.
                meta.setLore(Arrays.asList("§e" + plugin.economy().format(m.stored) + " §7stored", "§7Heat §c" + (int) m.heat + "%  §7at §f" + m.x + " " + m.y + " " + m.z, "§8pr-goto-" + i));
                it.setItemMeta(meta);
            }
            inv.setItem(slot++, it);
        }
        ItemStack info = new ItemStack(Material.BOOK);
        ItemMeta im = info.getItemMeta();
        if (im != null) {
            im.setDisplayName("§eHow printers work");
            im.setLore(Arrays.asList(
                    "§7Place it. Right-click it. Cash comes out.",
                    "§7Bronze prints $18 every 20s. Bigger printers print more.",
                    "§7One of each upgrade. They do not stack. Hood hides the nametag.",
                    "§7You own §e" + count(p.getUniqueId()) + "§7/§e" + maxFor(p) + "§7.",
                    "§8noop"));
            info.setItemMeta(im);
        }
        inv.setItem(4, info);
        plugin.menus().chrome(inv);
        p.openInventory(inv);
        p.sendMessage("§6Printers print real DarkRP money. Right-click collects. Anyone can rob the channel. Max " + maxFor(p) + ".");
    }

    /**
     * Remembers which printer this player manages before opening, since the menu items carry only
     * action tags.
     */
    public void openManage(Player p, Printer m) {
        managing.put(p.getUniqueId(), m);
        Inventory inv = Bukkit.createInventory(p, 27, MANAGE);
        button(inv, 11, Material.EMERALD, "§aCollect", "§7Take the printed cash.", "pr-collect");
        button(inv, 13, Material.CHEST, "§6" + displayName(m), "§e" + plugin.economy().format(m.stored) + " §7stored · heat §c" + (int) m.heat + "%", "noop");
        button(inv, 15, Material.HOPPER, "§ePick up", "§7Sneak-break also works.", "pr-pickup");
        button(inv, 18, Material.ARROW, "§e◀ Back", "§7Printer shop.", "pr-farm");
        button(inv, 22, Material.BARRIER, "§cClose", "§7Leave it running.", "pr-close");
        p.openInventory(inv);
    }

    /**
     * Returns false for foreign menus. In its own two menus, every click is cancelled so no item
     * can be taken, and true is returned.
     */
    public boolean click(InventoryClickEvent e) {
        if (e.getView() == null || e.getView().getTitle() == null) return false;
        String title = e.getView().getTitle();
        if (!title.equals(MANAGE) && !title.equals(FARM)) return false;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player)) return true;
        Player p = (Player) e.getWhoClicked();
        ItemStack it = e.getCurrentItem();
        if (it == null || !it.hasItemMeta() || it.getItemMeta().getLore() == null) return true;
        // The last lore line carries the button's action tag
        List<String> lore = it.getItemMeta().getLore();
        String act = lore.get(lore.size() - 1).replace("§8", "").trim();
        // plugin.menus().nav gets the first chance at the tag; pr-farm then works from either
        // menu.
        if (plugin.menus().nav(p, act)) return true;
        if (act.equals("pr-farm")) { openFarm(p); return true; }
        if (title.equals(FARM)) {
            if (act.contains("outpost:printer:") || lore.get(lore.size() - 1).contains("Outpost shop")) return buy(p, it);
            if (act.startsWith("pr-goto-")) {
                try {
                    int idx = Integer.parseInt(act.substring("pr-goto-".length()));
                    // The index is only bounds-checked and is read against the list as it is now,
                    // which may differ from when the menu was built.
                    if (idx >= 0 && idx < printers.size()) {
                        Printer m = printers.get(idx);
                        p.sendMessage("§eYour printer: §f" + m.x + " " + m.y + " " + m.z + " §7heat §c" + (int) m.heat + "%");
                    }
                } catch (NumberFormatException ignored) {}
            }
            return true;
        }
        Printer m = managing.get(p.getUniqueId());
        // A printer broken or picked up while its menu was open is gone; its menu just closes.
        if (m == null || !printers.contains(m)) { p.closeInventory(); return true; }
        if (act.equals("pr-collect")) {
            collect(p, m, false);
            // Reopening rebuilds the status item with the new stored and heat values.
            openManage(p, m);
        } else if (act.equals("pr-pickup")) {
            p.closeInventory();
            World w = Bukkit.getWorld(m.world);
            if (w != null) w.getBlockAt(m.x, m.y, m.z).setType(Material.AIR);
            Tier t = tier(m.tier);
            if (t != null) p.getInventory().addItem(item(t));
            // The block is cleared and the item given before collect, and remove then drops the
            // printer and saves.
            collect(p, m, false);
            remove(m);
            p.sendMessage("§aPrinter packed up.");
        } else if (act.equals("pr-close")) p.closeInventory();
        return true;
    }

    /**
     * Always returns true so click treats the click as handled, even on failure. Example: Gold
     * charges 3200 and adds one Gold item.
     */
    private boolean buy(Player p, ItemStack it) {
        String tag = keyOf(it);
        if (tag == null) return true;
        Tier t = tier(tag.substring("outpost:printer:".length()));
        if (t == null) return true;
        if (!plugin.economy().withdraw(p, t.price)) {
            p.sendMessage("§cNeed " + plugin.economy().format(t.price) + ".");
            return true;
        }
        p.getInventory().addItem(item(t));
        p.sendMessage("§aBought §e" + t.name + "§a. Place it. Guard it. Or don't.");
        return true;
    }

    public int count(UUID owner) {
        int n = 0;
        for (int i = 0; i < printers.size(); i++) if (printers.get(i).owner.equals(owner)) n++;
        return n;
    }

    public double stored(UUID owner) {
        double d = 0;
        for (int i = 0; i < printers.size(); i++) if (printers.get(i).owner.equals(owner)) d += printers.get(i).stored;
        return d;
    }

    /**
     * Returns the live list itself; changes made through it bypass atBlock and byStand.
     */
    public List<Printer> all() { return printers; }

    private Printer at(Block b) { return atBlock.get(posKey(b.getWorld().getName(), b.getX(), b.getY(), b.getZ())); }

    /**
     * Kills the stand first, while m.stand still names its byStand entry; unindex then drops the
     * position key.
     */
    private void remove(Printer m) {
        killStand(m);
        unindex(m);
        printers.remove(m);
        save();
    }

    /**
     * Does nothing in unloaded chunks. Stealth removes the label instead, and JAM takes priority
     * over HOT (heat 70 or more). An existing stand is reused when standOf accepts it; otherwise a
     * small marker stand is spawned 1.15 above the block and tagged so isPrinterHolo recognises
     * it.
     */
    private void label(Printer m) {
        World w = Bukkit.getWorld(m.world);
        if (w == null || !w.isChunkLoaded(m.x >> 4, m.z >> 4)) return;
        if (m.stealth) {
            killStand(m);
            return;
        }
        String status = "";
        if (System.currentTimeMillis() < m.jamUntil) status = " §bJAM";
        else if (m.heat >= 70) status = " §cHOT";
        String text = "§6" + displayName(m) + " §a" + plugin.economy().format(m.stored) + " §8" + m.ownerName + status;
        ArmorStand st = standOf(w, m);
        if (st == null) {
            st = w.spawn(new Location(w, m.x + 0.5, m.y + 1.15, m.z + 0.5), ArmorStand.class);
            st.setVisible(false);
            st.setGravity(false);
            st.setSmall(true);
            st.setBasePlate(false);
            st.setArms(false);
            st.setMarker(true);
            st.setCustomNameVisible(true);
            st.addScoreboardTag("outpost-holo");
            trackStand(m, st.getUniqueId());
        }
        // The name is rewritten only when the text changed, which avoids resending it every tick.
        if (!text.equals(st.getCustomName())) {
            st.setCustomName(text);
            st.setCustomNameVisible(true);
        }
    }

    /**
     * Tier cap times capMul; Gold with a Cap Tank gives 420 × 2 = 840, and an unknown tier gives
     * 0.
     */
    private double capOf(Printer m) {
        Tier t = tier(m.tier);
        return t == null ? 0 : t.cap * m.capMul;
    }

    private String displayName(Printer m) {
        Tier t = tier(m.tier);
        return t == null ? "Printer" : t.name;
    }

    /**
     * Keeps the tracked stand only if it is alive, in the printer's world and within 2.2 blocks of
     * the block centre on x and z. Otherwise it forgets the link, without removing the entity, so
     * label spawns a fresh one.
     */
    private ArmorStand standOf(World w, Printer m) {
        if (m.stand == null) return null;
        Entity e = Bukkit.getEntity(m.stand);
        if (e instanceof ArmorStand && e.isValid() && !e.isDead()) {
            Location l = e.getLocation();
            if (w.equals(l.getWorld()) && Math.abs(l.getX() - (m.x + 0.5)) < 2.2 && Math.abs(l.getZ() - (m.z + 0.5)) < 2.2) return (ArmorStand) e;
        }
        byStand.remove(m.stand);
        m.stand = null;
        return null;
    }

    /**
     * Drops the old stand's byStand entry so each stand UUID maps to at most one printer.
     */
    private void trackStand(Printer m, UUID id) {
        if (m.stand != null) byStand.remove(m.stand);
        m.stand = id;
        if (id != null) byStand.put(id, m);
    }

    /**
     * Also trims stored money to the new cap; with cap 0 (unknown tier) stored is left unchanged.
     */
    private void clamp(Printer m) {
        if (m.speed > 1.5) m.speed = 1.5;
        if (m.speed < 1.0) m.speed = 1.0;
        if (m.capMul > 2.0) m.capMul = 2.0;
        if (m.capMul < 1) m.capMul = 1;
        m.turboUntil = 0;
        m.battery = false;
        double cap = capOf(m);
        if (cap > 0 && m.stored > cap) m.stored = cap;
    }

    private void index(Printer m) {
        atBlock.put(posKey(m.world, m.x, m.y, m.z), m);
        if (m.stand != null) byStand.put(m.stand, m);
    }

    private void unindex(Printer m) {
        atBlock.remove(posKey(m.world, m.x, m.y, m.z));
        if (m.stand != null) byStand.remove(m.stand);
    }

    /**
     * Example key: "world:10:64:-3"; world name and block coordinates.
     */
    private static String posKey(String w, int x, int y, int z) { return w + ":" + x + ":" + y + ":" + z; }

    /**
     * Removes the tracked stand wherever it is, then, if the chunk is loaded, any printer-style
     * stand in a 1.8 × 2.4 × 1.8 box around the label spot, which catches untracked duplicates.
     */
    private void killStand(Printer m) {
        if (m.stand != null) {
            byStand.remove(m.stand);
            Entity e = Bukkit.getEntity(m.stand);
            if (e != null) e.remove();
            m.stand = null;
        }
        World w = Bukkit.getWorld(m.world);
        if (w == null || !w.isChunkLoaded(m.x >> 4, m.z >> 4)) return;
        for (Entity e : w.getNearbyEntities(new Location(w, m.x + 0.5, m.y + 1.15, m.z + 0.5), 1.8, 2.4, 1.8)) {
            if (e instanceof ArmorStand && isPrinterHolo((ArmorStand) e)) e.remove();
        }
    }

    /**
     * Accepts tagged stands, and untagged invisible stands without gravity whose name contains
     * "Printer".
     */
    private boolean isPrinterHolo(ArmorStand st) {
        if (st.getScoreboardTags().contains("outpost-holo")) return true;
        if (!st.isVisible() && !st.hasGravity()) {
            String n = st.getCustomName();
            return n != null && n.contains("Printer");
        }
        return false;
    }

    /**
     * An untracked stand within about 1.4 blocks of the label spot of a printer that tracks no
     * stand is adopted as that printer's stand instead of being removed.
     */
    private boolean ownedHolo(ArmorStand st) {
        // Stands already in byStand count as owned.
        if (byStand.containsKey(st.getUniqueId())) return true;
        UUID id = st.getUniqueId();
        Location l = st.getLocation();
        String w = l.getWorld() == null ? "" : l.getWorld().getName();
        for (int i = 0; i < printers.size(); i++) {
            Printer m = printers.get(i);
            // This also covers a printer whose stand is set but not in byStand.
            if (id.equals(m.stand)) return true;
            if (!w.equals(m.world)) continue;
            if (Math.abs(m.x + 0.5 - l.getX()) >= 1.4) continue;
            if (Math.abs(m.y + 1.15 - l.getY()) >= 1.6) continue;
            if (Math.abs(m.z + 0.5 - l.getZ()) >= 1.4) continue;
            // Only a printer with no stand adopts; the first matching printer in list order wins.
            if (m.stand != null) continue;
            trackStand(m, id);
            return true;
        }
        return false;
    }

    /**
     * Scans every armor stand in every loaded world and removes printer-style ones that no printer
     * tracks or can adopt.
     */
    private void sweepOrphans() {
        for (World w : Bukkit.getWorlds()) {
            for (ArmorStand st : w.getEntitiesByClass(ArmorStand.class)) {
                if (!isPrinterHolo(st)) continue;
                if (!ownedHolo(st)) st.remove();
            }
        }
    }

    /**
     * Takes one from the held stack, clearing the slot when only one is left.
     */
    private void eatHand(Player p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand == null) return;
        if (hand.getAmount() <= 1) p.getInventory().setItemInMainHand(null);
        else hand.setAmount(hand.getAmount() - 1);
    }

    /**
     * The action tag goes on the last lore line, where click reads it.
     */
    private void button(Inventory inv, int slot, Material mat, String name, String lore, String tag) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(Arrays.asList("§7" + lore, "§8" + tag));
            it.setItemMeta(meta);
        }
        inv.setItem(slot, it);
    }

    /**
     * Writes the current state one last time.
     */
    public void shutdown() { save(); }
}
