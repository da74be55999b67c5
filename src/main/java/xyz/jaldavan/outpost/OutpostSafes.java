/*
 * Tracks placed safe blocks in an in-memory list, keyed by world name and block coordinates, and
 * persists them to safes.yml; each change calls save, which rewrites the whole file. Placing,
 * right-clicking and breaking blocks and clicking inventories are routed here: owners get a menu
 * whose buttons carry an action tag in their last lore line, while non-owners holding a lockpick
 * roll to crack the safe. Three successful picks, or breaking the block, pay the stored cash to
 * that player and drop the pack at the safe. Two per-player maps remember which safe's menu and
 * which safe's stash are open, so later clicks and stash closes reach the right safe.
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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Safe block — holds cash + a 27-slot pack. Anyone with a Lockpick can try to crack yours (a failed pick raises an alarm).
 * Breaking a safe pays its cash to whoever breaks it and drops the pack.
 */
public final class OutpostSafes {

    public static final String MENU = "§8✦ Outpost Safe";
    public static final String STASH = "Outpost Safe Pack";

    /**
     * One placed safe; pack slots hold null when empty, and cracks counts successful picks, kept
     * across saves until the safe is cracked.
     */
    public static final class Safe {
        public String world;
        public int x;
        public int y;
        public int z;
        public UUID owner;
        public String ownerName;
        public double cash;
        public int cracks;
        public ItemStack[] pack = new ItemStack[27];
    }

    private final OutpostPlugin plugin;
    private final List<Safe> safes = new ArrayList<Safe>();
    /**
     * Per player: the safe whose menu was opened last, and the safe whose stash is open.
     */
    private final Map<UUID, Safe> openMenu = new HashMap<UUID, Safe>();
    /**
     * Entries here are removed when the stash closes; openMenu entries are only replaced, so
     * ownedOpen re-checks them on each click.
     */
    private final Map<UUID, Safe> openStash = new HashMap<UUID, Safe>();

    public OutpostSafes(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing first means a reload replaces the list instead of adding duplicates.
        safes.clear();
        File file = file();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        if (!yaml.isConfigurationSection("safes")) {
            return;
        }
        for (String key : yaml.getConfigurationSection("safes").getKeys(false)) {
            String p = "safes." + key;
            Safe s = new Safe();
            s.world = yaml.getString(p + ".world");
            s.x = yaml.getInt(p + ".x");
            s.y = yaml.getInt(p + ".y");
            s.z = yaml.getInt(p + ".z");
            s.ownerName = yaml.getString(p + ".name", "unknown");
            s.cash = yaml.getDouble(p + ".cash");
            s.cracks = yaml.getInt(p + ".cracks");
            try {
                s.owner = UUID.fromString(yaml.getString(p + ".owner", ""));
            } catch (IllegalArgumentException ignored) {
                // An entry whose owner is missing or not a valid UUID is skipped entirely, pack
                // included.
                continue;
            }
            for (int i = 0; i < 27; i++) {
                s.pack[i] = yaml.getItemStack(p + ".pack." + i);
            }
            safes.add(s);
        }
    }

    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (int i = 0; i < safes.size(); i++) {
            Safe s = safes.get(i);
            // Keys are renumbered by list position, so whatever keys the file had are rewritten as
            // 0, 1, 2 and so on.
            String p = "safes." + i;
            yaml.set(p + ".world", s.world);
            yaml.set(p + ".x", s.x);
            yaml.set(p + ".y", s.y);
            yaml.set(p + ".z", s.z);
            yaml.set(p + ".owner", s.owner.toString());
            yaml.set(p + ".name", s.ownerName);
            yaml.set(p + ".cash", s.cash);
            yaml.set(p + ".cracks", s.cracks);
            for (int j = 0; j < s.pack.length; j++) {
                yaml.set(p + ".pack." + j, s.pack[j]);
            }
        }
        try {
            yaml.save(file());
        } catch (IOException e) {
            // A failed write is only logged; the in-memory list stays as it is.
            plugin.getLogger().warning("Could not save safes.yml: " + e.getMessage());
        }
    }

    public static ItemStack item() {
        ItemStack it = new ItemStack(Material.IRON_BLOCK, 1);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§8Safe");
            meta.setLore(Arrays.asList(
                    "§7Stash cash and items. Raidable.",
                    "§eOutpost item",
                    "§8outpost:item:safe"));
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Returns false when the tag doesn't mention a safe or the owner already has three; the cap
     * counts safes in every world.
     */
    public boolean place(Player player, Block block, String tag) {
        if (tag == null || !tag.contains("safe")) {
            return false;
        }
        if (count(player.getUniqueId()) >= 3) {
            player.sendMessage("§cMax 3 safes. Break one or get robbed.");
            return false;
        }
        Safe s = new Safe();
        s.world = block.getWorld().getName();
        s.x = block.getX();
        s.y = block.getY();
        s.z = block.getZ();
        s.owner = player.getUniqueId();
        s.ownerName = player.getName();
        safes.add(s);
        save();
        player.sendMessage("§aSafe planted. Right-click to bank. Anyone can lockpick it.");
        return true;
    }

    public boolean isForeign(Player player, Block block) {
        Safe s = at(block);
        // Blocks that aren't tracked safes are never foreign, and neither are the player's own.
        return s != null && !s.owner.equals(player.getUniqueId());
    }

    public boolean interact(Player player, Block block, boolean hasPick) {
        Safe s = at(block);
        if (s == null) {
            return false;
        }
        // A non-owner holding a pick cracks first; the owner always gets the menu, even when
        // holding a pick.
        if (hasPick && !s.owner.equals(player.getUniqueId())) {
            return crack(player, s);
        }
        if (s.owner.equals(player.getUniqueId())) {
            menu(player, s);
            return true;
        }
        player.sendMessage("§cNot your safe. Use a §eLockpick §cor smash the block.");
        return true;
    }

    public boolean breakBlock(Player player, Block block) {
        Safe s = at(block);
        if (s == null) {
            return false;
        }
        // The breaker receives the cash, and the theft is announced only when the breaker isn't
        // the owner.
        dump(player, s, !s.owner.equals(player.getUniqueId()));
        safes.remove(s);
        save();
        return true;
    }

    public boolean click(InventoryClickEvent event) {
        if (event.getView() == null || event.getView().getTitle() == null) {
            return false;
        }
        String title = event.getView().getTitle();
        if (!title.equals(MENU)) {
            return false;
        }
        // Every click in this menu is cancelled so its buttons can't be taken, even when the click
        // does nothing else.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return true;
        }
        Player player = (Player) event.getWhoClicked();
        // The safe the menu was opened for must still stand within 8 blocks; otherwise the click
        // does nothing.
        Safe s = ownedOpen(player);
        if (s == null) {
            return true;
        }
        ItemStack item = event.getCurrentItem();
        if (item == null || !item.hasItemMeta() || item.getItemMeta().getLore() == null) {
            return true;
        }
        // The last lore line carries the button's action tag
        String action = item.getItemMeta().getLore().get(item.getItemMeta().getLore().size() - 1).replace("§8", "").trim();
        // Shared navigation tags are tried first; the noop tag on the cash display matches none of
        // the branches below.
        if (plugin.menus().nav(player, action)) {
            return true;
        }
        if (action.equals("safe-in")) {
            if (plugin.economy().withdraw(player, 100D)) {
                s.cash += 100D;
                save();
                player.sendMessage("§aDeposited $100.");
                menu(player, s);
            } else {
                player.sendMessage("§cNeed $100 in your wallet.");
            }
        } else if (action.equals("safe-out")) {
            // At most $100 comes out per click: with $40 stored, take is 40 and the safe drops to
            // 0.
            double take = Math.min(100D, s.cash);
            if (take <= 0D) {
                player.sendMessage("§7Empty.");
            } else if (!plugin.economy().deposit(player, take)) {
                // Nothing leaves the safe unless the wallet takes it.
                player.sendMessage("§cEconomy is not ready.");
            } else {
                s.cash -= take;
                save();
                player.sendMessage("§aWithdrew " + plugin.economy().format(take) + ".");
                menu(player, s);
            }
        } else if (action.equals("safe-pack")) {
            // Recording the safe before the stash opens lets closeStash write the contents back to
            // it.
            openStash.put(player.getUniqueId(), s);
            Inventory inv = Bukkit.createInventory(null, 27, STASH);
            for (int i = 0; i < 27; i++) {
                inv.setItem(i, s.pack[i]);
            }
            player.openInventory(inv);
        }
        return true;
    }

    public void closeStash(Player player, ItemStack[] items) {
        Safe s = openStash.remove(player.getUniqueId());
        if (s == null) {
            return;
        }
        // Arrays shorter than 27 leave the remaining slots empty, and items for which
        // OutpostMenuStar.isStar is true are not stored.
        for (int i = 0; i < 27; i++) {
            ItemStack it = i < items.length ? items[i] : null;
            s.pack[i] = OutpostMenuStar.isStar(it) ? null : it;
        }
        save();
    }

    public boolean isStashOpen(Player player) {
        return openStash.containsKey(player.getUniqueId());
    }

    private boolean crack(Player player, Safe s) {
        double chance = 0.38D;
        // Each attempt succeeds with probability 0.38; successes add up across attempts, so a safe
        // at 2/3 falls on the next success, for example a roll of 0.2.
        if (Math.random() < chance) {
            s.cracks++;
            if (s.cracks >= 3) {
                Bukkit.broadcastMessage("§c" + player.getName() + " §7cracked §f" + s.ownerName + "§7's safe.");
                dump(player, s, true);
                Block block = blockOf(s);
                if (block != null) {
                    // The block is cleared after dump, which still needs it to find where to drop
                    // the pack.
                    block.setType(Material.AIR);
                }
                safes.remove(s);
                save();
                player.sendMessage("§aSafe cracked. Loot taken.");
                return true;
            }
            save();
            player.sendMessage("§aPick took. §e" + s.cracks + "/3");
            return true;
        }
        player.sendMessage("§cPick failed. The owner knows.");
        // A failed pick doesn't reset the count; it alerts the whole server and shows the owner a
        // title if they are online.
        Bukkit.broadcastMessage("§4ALARM §7" + s.ownerName + "'s safe is being cracked.");
        Player owner = Bukkit.getPlayer(s.owner);
        if (owner != null) {
            owner.sendTitle("§cSAFE RAID", "§f" + player.getName(), 5, 40, 10);
        }
        return true;
    }

    private void dump(Player player, Safe s, boolean loud) {
        // A stash still open on this safe is closed first, so what it shows goes out with the pack.
        for (UUID viewer : new ArrayList<UUID>(openStash.keySet())) {
            Player open = Bukkit.getPlayer(viewer);
            if (openStash.get(viewer) == s && open != null) {
                open.closeInventory();
            }
        }
        // Cash moves only while the economy is ready, and it is zeroed only after the deposit
        // call.
        if (s.cash > 0D && plugin.economy().ready()) {
            plugin.economy().deposit(player, s.cash);
            if (loud) {
                Bukkit.broadcastMessage("§c" + player.getName() + " §7stole §e" + plugin.economy().format(s.cash)
                        + " §7from §f" + s.ownerName + "§7's safe.");
            }
            s.cash = 0D;
        }
        // The pack drops at the safe's block when its world is loaded, otherwise at the player's
        // location.
        World world = blockOf(s) == null ? player.getWorld() : blockOf(s).getWorld();
        org.bukkit.Location at = blockOf(s) == null ? player.getLocation() : blockOf(s).getLocation();
        for (int i = 0; i < s.pack.length; i++) {
            if (s.pack[i] == null || world == null) {
                continue;
            }
            world.dropItemNaturally(at, s.pack[i]);
            s.pack[i] = null;
        }
    }

    private void menu(Player player, Safe s) {
        // Remembering the safe before opening the menu is what lets click find it through
        // ownedOpen.
        openMenu.put(player.getUniqueId(), s);
        Inventory inv = Bukkit.createInventory(player, 27, MENU);
        button(inv, 11, Material.CHEST, "§aDeposit $100", "§7Wallet → safe.", "safe-in");
        button(inv, 13, Material.GOLD_INGOT, "§6Cash §e" + plugin.economy().format(s.cash), "§7Stored here.", "noop");
        button(inv, 15, Material.HOPPER, "§6Withdraw $100", "§7Safe → wallet.", "safe-out");
        button(inv, 4, Material.ENDER_CHEST, "§bOpen stash", "§727 item slots.", "safe-pack");
        plugin.menus().chrome(inv);
        player.openInventory(inv);
    }

    private void button(Inventory inv, int slot, Material mat, String name, String lore, String action) {
        ItemStack item = new ItemStack(mat, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // The action tag goes last, prefixed with the colour code that click strips off again.
            meta.setLore(Arrays.asList(lore, "§8" + action));
            item.setItemMeta(meta);
        }
        inv.setItem(slot, item);
    }

    /**
     * Linear scan; the world name is compared first, then all three coordinates must match.
     */
    private Safe at(Block block) {
        for (int i = 0; i < safes.size(); i++) {
            Safe s = safes.get(i);
            if (!s.world.equals(block.getWorld().getName())) {
                continue;
            }
            if (s.x == block.getX() && s.y == block.getY() && s.z == block.getZ()) {
                return s;
            }
        }
        return null;
    }

    // The safe whose menu the player opened, if it still stands within 8 blocks
    private Safe ownedOpen(Player player) {
        // Distance squared below 64 means within 8 blocks.
        Safe s = openMenu.get(player.getUniqueId());
        // safes.contains rejects a safe that was cracked or broken after its menu was opened.
        Block block = s == null || !safes.contains(s) ? null : blockOf(s);
        // Worlds are compared first because Bukkit's distanceSquared throws for locations in
        // different worlds; an offset of 5, 5, 3 gives 59 and passes, while exactly 8 blocks gives
        // 64 and fails.
        if (block != null && block.getWorld().equals(player.getWorld())
                && player.getLocation().distanceSquared(block.getLocation()) < 64D) {
            return s;
        }
        return null;
    }

    private Block blockOf(Safe s) {
        // Returns null when no world with that name is loaded.
        World w = Bukkit.getWorld(s.world);
        if (w == null) {
            return null;
        }
        return w.getBlockAt(s.x, s.y, s.z);
    }

    private int count(UUID owner) {
        int n = 0;
        for (int i = 0; i < safes.size(); i++) {
            if (safes.get(i).owner.equals(owner)) {
                n++;
            }
        }
        return n;
    }

    private File file() {
        return new File(plugin.getDataFolder(), "safes.yml");
    }
}
