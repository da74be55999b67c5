package xyz.jaldavan.outpost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Armor sets of four pieces. Wearing 2 or 4 pieces of one set gives its bonus. */
final class OutpostArmor {

    private static final String SHOP_TITLE = "Outpost Armor";
    /**
     * Key lines read "outpost:armor:" plus the piece key, which OutpostWeapons.keyOf returns as is. No
     * relic ("outpost:blade"), goods ("outpost:item:"), printer ("outpost:printer:") or star
     * ("outpost:menu") key starts with this prefix.
     */
    private static final String PREFIX = "outpost:armor:";

    static final class Piece {
        final String key;
        final String name;
        final String set;
        final String blurb;
        final Material material;
        final double price;

        Piece(String key, String name, String set, String blurb, Material material, double price) {
            this.key = key;
            this.name = name;
            this.set = set;
            this.blurb = blurb;
            this.material = material;
            this.price = price;
        }
    }

    private static final String[] SLOT_KEYS = {"helmet", "chestplate", "leggings", "boots"};
    private static final String[] SLOT_NAMES = {"Helmet", "Chestplate", "Leggings", "Boots"};
    /** Price of each slot as a share of the set's base price: 400 gives 400, 640, 560, 400. */
    private static final double[] SLOT_PRICE = {1.0, 1.6, 1.4, 1.0};

    /** Six sets in helmet, chestplate, leggings, boots order. Keys are set id, dash, slot. */
    static final Piece[] ALL = join(
            set("farmhand", "Farmhand", "Farmer pay x1.25 at 2 pieces, x1.5 at 4.", 400,
                    Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE, Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS),
            set("reaper", "Reaper", "Extra crop drops +10% at 2 pieces, +25% at 4.", 500,
                    Material.GOLD_HELMET, Material.GOLD_CHESTPLATE, Material.GOLD_LEGGINGS, Material.GOLD_BOOTS),
            set("scout", "Scout", "Speed I at 2 pieces, Speed II at 4.", 600,
                    Material.CHAINMAIL_HELMET, Material.CHAINMAIL_CHESTPLATE, Material.CHAINMAIL_LEGGINGS, Material.CHAINMAIL_BOOTS),
            set("delver", "Delver", "Haste I at 2 pieces, Haste II at 4.", 700,
                    Material.IRON_HELMET, Material.IRON_CHESTPLATE, Material.IRON_LEGGINGS, Material.IRON_BOOTS),
            set("warlord", "Warlord", "Melee hits on players +10% at 2 pieces, +20% at 4.", 1500,
                    Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE, Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS),
            set("bulwark", "Bulwark", "Player melee hits -10% at 2 pieces, -20% at 4.", 1600,
                    Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE, Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS));

    private static final Map<String, Piece> BY_KEY = new HashMap<String, Piece>();

    static {
        for (int i = 0; i < ALL.length; i++) BY_KEY.put(ALL[i].key, ALL[i]);
    }

    private final OutpostPlugin plugin;

    OutpostArmor(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    private static Piece[] set(String id, String title, String blurb, double base, Material... mats) {
        Piece[] out = new Piece[SLOT_KEYS.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = new Piece(id + "-" + SLOT_KEYS[i], title + " " + SLOT_NAMES[i], id, blurb, mats[i],
                    Math.round(base * SLOT_PRICE[i]));
        }
        return out;
    }

    private static Piece[] join(Piece[]... sets) {
        List<Piece> all = new ArrayList<Piece>();
        for (Piece[] s : sets) all.addAll(Arrays.asList(s));
        return all.toArray(new Piece[all.size()]);
    }

    /** Accepts the bare key (shop-armor- path) or the "outpost:armor:" form keyOf returns. */
    static Piece byKey(String key) {
        if (key == null) return null;
        if (key.startsWith(PREFIX)) key = key.substring(PREFIX.length());
        return BY_KEY.get(key);
    }

    /** Lore is blurb, mark, key line, like a relic; OutpostWeapons.keyOf reads the key line. */
    static ItemStack create(Piece pc) {
        ItemStack item = new ItemStack(pc.material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§b" + pc.name);
            meta.setLore(Arrays.asList("§7" + pc.blurb, "§eOutpost armor", "§8" + PREFIX + pc.key));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** /armor: price line first, "Outpost shop" last, as OutpostPlugin.onShopClick expects. */
    void open(Player player) {
        Inventory menu = Bukkit.createInventory(player, 36, SHOP_TITLE);
        // 24 pieces fill slots 0-23; chrome takes the bottom row.
        for (int i = 0; i < ALL.length && i < 27; i++) {
            ItemStack icon = create(ALL[i]);
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.getLore() == null ? new ArrayList<String>() : new ArrayList<String>(meta.getLore());
                lore.add(0, "§eBuy for §a" + plugin.economy().format(ALL[i].price));
                lore.add("§7Outpost shop");
                meta.setLore(lore);
                icon.setItemMeta(meta);
            }
            menu.setItem(i, icon);
        }
        plugin.menus().chrome(menu);
        player.openInventory(menu);
        player.sendMessage("§6Armor. §7Click to buy. Wear 2 or 4 pieces of one set for its bonus.");
    }

    /** Distinct pieces of this set in the player's armor slots. */
    private static int worn(Player player, String set) {
        if (player == null) return 0;
        Set<String> keys = new HashSet<String>();
        ItemStack[] armor = player.getInventory().getArmorContents();
        for (int i = 0; i < armor.length; i++) {
            Piece pc = byKey(OutpostWeapons.keyOf(armor[i]));
            if (pc != null && pc.set.equals(set)) keys.add(pc.key);
        }
        return keys.size();
    }

    /** four at 4+ pieces, two at 2-3, else none. */
    private static double tier(Player player, String set, double two, double four, double none) {
        int n = worn(player, set);
        return n >= 4 ? four : n >= 2 ? two : none;
    }

    /** Farmer pay multiplier from the Farmhand set (else 1). */
    double farmMult(Player player) { return tier(player, "farmhand", 1.25, 1.5, 1.0); }
    /** Extra crop-drop chance from the Reaper set (else 0). */
    double dropBonus(Player player) { return tier(player, "reaper", 0.10, 0.25, 0.0); }

    /** Warlord raises the attacker's melee damage; Bulwark lowers the victim's. */
    void onHit(Player attacker, Player victim, EntityDamageByEntityEvent e) {
        double mult = tier(attacker, "warlord", 1.10, 1.20, 1.0) * tier(victim, "bulwark", 0.90, 0.80, 1.0);
        if (mult != 1.0) e.setDamage(e.getDamage() * mult);
    }

    /** Every 2 s, wearers of Scout get Speed and of Delver get Haste (I at 2 pieces, II at 4) for 5 s. */
    void start() {
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.isDead()) continue;
                    effect(p, "scout", PotionEffectType.SPEED);
                    effect(p, "delver", PotionEffectType.FAST_DIGGING);
                }
            }
        }, 40L, 40L);
    }

    private static void effect(Player p, String set, PotionEffectType type) {
        int n = worn(p, set);
        if (n >= 2) p.addPotionEffect(new PotionEffect(type, 100, n >= 4 ? 1 : 0, true, false), true);
    }
}
