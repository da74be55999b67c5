/*
 * Builds the server's chest-inventory menus (main menu, shop hub, jobs, bounties, bank, skins,
 * titles, gangs, a second pack and a nine-page shop) and turns clicks on them into actions. Every
 * item placed by button(), vanilla(), good(), special() and fillArmor() carries its action code as
 * the last lore line, prefixed with §8. click() recognises a menu by its title, cancels the click
 * and reads that last line. It then hands the code to nav(), handleBank(), the skins module,
 * handleShop()/buyOnce(), buyPrinter() or run(), in that order. Shop items store their base price
 * in the code, and markup() is applied both when the price is shown and when it is charged.
 */
package xyz.jaldavan.outpost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class OutpostMenus {
    /**
     * click() recognises menus only by a title that starts with § and contains one of its keywords
     * (Outpost, Bounty, Admin, Titles, Gangs, Printers, Bank, Contracts, Slots), so a renamed
     * title must keep one of them or its clicks stop being cancelled and handled.
     */
    public static final String MENU = "§6✦ Outpost Menu";
    public static final String SHOP_HUB = "§6✦ Outpost Shop";
    public static final String JOBS = "§a✦ Outpost Jobs";
    public static final String BOUNTIES = "§c✦ Bounty Board";
    public static final String PRINTERS = "§6✦ Money Printers";
    public static final String ADMIN = "§4✦ Admin Panel";
    public static final String BANK = "§d✦ Outpost Bank";
    public static final String SKINS = "§e✦ Outpost Skins";
    public static final String TITLES = "§e✦ Titles";
    public static final String GANG = "§5✦ Gangs";
    private final OutpostPlugin plugin;

    public OutpostMenus(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    public void menu(Player p) {
        // Thirty-six slots make four rows of nine: fill() borders rows 0 and 3 and columns 0 and
        // 8, which leaves slots 10–16 and 19–25 as the interior used by the buttons below.
        Inventory inv = Bukkit.createInventory(p, 36, MENU);
        fill(inv);
        button(inv, 10, Material.CHEST, "§a§lShop", "§7Buy, raid, gear, farms, crates.\n§7Opens a submenu — not thirty buttons.", "shop");
        button(inv, 11, Material.EMERALD, "§6§lPrinters", "§7DarkRP printers. Right-click collects.\n§7Buy a Hood to hide the nametag.", "printers");
        button(inv, 12, Material.IRON_PICKAXE, "§a§lJobs", "§7Get paid. Levels. Payday.", "jobs");
        button(inv, 13, Material.ENDER_CHEST, "§d§lBank", "§7Wallet vs vault. 8% deposit tax.", "bank");
        // The cast truncates the configured daily amount for display, so 150.75 would show as
        // $150.
        button(inv, 14, Material.WATCH, "§a§lDaily", "§7$" + (int) plugin.config().daily() + " every day.", "daily");
        button(inv, 15, Material.BANNER, "§5§lGang", "§7Crew up. No claims.", "gang");
        button(inv, 16, Material.CHEST, "§e§lKit", "§7Starter kit. Once a day.", "kit");
        button(inv, 19, Material.BED, "§a§lHome", "§7/sethome then /home.", "home");
        button(inv, 20, Material.COMPASS, "§b§lWild", "§7Dump into the map. /back returns.", "wild");
        button(inv, 21, Material.COMPASS, "§a§lSpawn", "§7Back to spawn.", "spawn");
        button(inv, 22, Material.GOLDEN_APPLE, "§c§lHeal $140", "§7Full HP.", "heal");
        button(inv, 23, Material.BOOK, "§b§lHow to play", "§7Printers, raids, money, death.", "tutorial");
        button(inv, 24, Material.SKULL_ITEM, "§c§lBounties", "§7Hits on players.", "bounty");
        button(inv, 25, Material.LEATHER_HELMET, "§e§lSkins", "§7Works offline and on Eagler.\n§7/skin Notch  or  /skin url", "skins");
        // chrome() runs after the buttons and puts Back at slot 27 and Close at 31; the admin
        // button is added afterwards in corner slot 35, replacing that border pane, and only for
        // players OutpostAdmin.isAdmin accepts.
        chrome(inv);
        if (OutpostAdmin.isAdmin(p)) button(inv, 35, Material.REDSTONE_TORCH_ON, "§4§lAdmin", "§7Staff desk.", "admin");
        p.openInventory(inv);
    }

    public void shopHub(Player p) {
        Inventory inv = Bukkit.createInventory(p, 36, SHOP_HUB);
        fill(inv);
        button(inv, 10, Material.EMERALD, "§a§lBuy items", "§7Food, tools, blocks, ores.\n§7Shift-click buys 4.", "shop-buy");
        button(inv, 11, Material.TNT, "§c§lRaid", "§7C4, molotov, mine, grapple.\n§7Right-click to use. Sneak+C4 detonates.", "siege");
        button(inv, 12, Material.DIAMOND_SWORD, "§c§lGear", "§7Swords, bows, carry trinkets.", "gear");
        button(inv, 13, Material.DIAMOND_CHESTPLATE, "§b§lArmor", "§7Six unique sets. Bonuses at 2–4 pieces.", "armor");
        button(inv, 14, Material.IRON_SWORD, "§6§lWeapons", "§7Payday Pick. Outlaw Cutlass.", "weapons");
        button(inv, 15, Material.GOLD_BLOCK, "§6§lPrinters", "§7Buy a printer. Hood hides the nametag.", "printers");
        button(inv, 16, Material.SMOOTH_BRICK, "§6§lBases", "§7Shack, bunker, HP walls.", "bases");
        button(inv, 19, Material.WHEAT, "§a§lFarms", "§7Plots that pay. Sower hoe.", "farms");
        button(inv, 20, Material.GOLD_HOE, "§a§lHarvest", "§7Daily crop king.", "harvest");
        button(inv, 21, Material.EMERALD, "§6§lBroker", "§7Rotating crop buy window.", "broker");
        button(inv, 22, Material.REDSTONE, "§c§lLedger", "§7Cash a kill streak into farm loot.", "ledger");
        button(inv, 23, Material.ENDER_CHEST, "§e§lCrate", "§7Daily free, then $250.", "crate");
        button(inv, 24, Material.PAPER, "§b§lAuction", "§7/ah list.", "ah");
        button(inv, 25, Material.EMPTY_MAP, "§e§lContracts", "§7Paid jobs. Real cash.", "contracts");
        // Slots 29 and 30 sit in the bottom border row, so these two buttons replace border panes;
        // they stay clear of chrome's Back (27) and Close (31).
        button(inv, 29, Material.GOLD_NUGGET, "§d§lSlots", "§7Casino. House smiles.", "slots");
        button(inv, 30, Material.GOLD_INGOT, "§6§lLotto", "§7$25 a ticket.", "lotto");
        chrome(inv);
        p.openInventory(inv);
    }

    public void jobs(Player p) {
        Inventory inv = Bukkit.createInventory(p, 36, JOBS);
        fill(inv);
        // job() turns each name into the action code "job-<name>", which run() stores as the
        // player's job by cutting off the "job-" prefix.
        job(inv, 10, Material.IRON_PICKAXE, "miner", "Break ores. Vein miner helps.");
        job(inv, 11, Material.IRON_AXE, "lumber", "Fell trees. Timber axe helps.");
        job(inv, 12, Material.BOW, "hunter", "Kill mobs.");
        job(inv, 13, Material.WHEAT, "farmer", "Harvest ripe crops. Fever stacks. Pays well.");
        job(inv, 14, Material.RAW_FISH, "fisher", "Catch fish.");
        job(inv, 15, Material.IRON_SPADE, "digger", "Dirt, sand, gravel.");
        job(inv, 19, Material.GOLD_BLOCK, "printer", "Bonus when you collect printers.");
        job(inv, 20, Material.IRON_SWORD, "hitman", "Bonus on bounties and wanted.");
        job(inv, 21, Material.TNT, "raider", "Bonus when you steal printers.");
        job(inv, 22, Material.EMERALD, "trader", "Bonus when you /sell.");
        chrome(inv);
        // Placed after chrome() in the bottom row, between Close at 31 and the right corner.
        button(inv, 32, Material.BARRIER, "§cLeave job", "§7Stop getting payday.", "jobs-leave");
        p.openInventory(inv);
    }

    public void bounties(Player p) {
        // Six rows are used here so up to 28 heads fit in the four interior rows; chrome() then
        // puts Back at 45 and Close at 49.
        Inventory inv = Bukkit.createInventory(p, 54, BOUNTIES);
        fill(inv);
        // The cursor walks interior slots only: when it reaches the right border (17, 26, 35) it
        // jumps two to the next row's first interior slot, giving 10–16, 19–25, 28–34 and 37–43.
        int slot = 10;
        for (Map.Entry<UUID, Double> b : plugin.store().allBounties().entrySet()) {
            if (slot == 17 || slot == 26 || slot == 35) slot += 2;
            // After slot 43 the cursor is 44, which is not in the skip list, so the loop stops
            // here and any further bounties are not shown.
            if (slot >= 44) break;
            // getName() can return null for a UUID the server has no name for, so the skull owner
            // falls back to "Steve" and the display name to "unknown".
            String name = Bukkit.getOfflinePlayer(b.getKey()).getName();
            // Data value 3 is the player-head variant of SKULL_ITEM, the only one that
            // SkullMeta.setOwner gives a face.
            ItemStack skull = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
            ItemMeta meta = skull.getItemMeta();
            if (meta instanceof SkullMeta) ((SkullMeta) meta).setOwner(name == null ? "Steve" : name);
            if (meta != null) {
                meta.setDisplayName("§c" + (name == null ? "unknown" : name));
                // The last lore line becomes the action "Outpost bounty", which matches no branch
                // in nav() or run(), so clicking a head does nothing beyond the cancelled click.
                meta.setLore(Arrays.asList("§e" + plugin.economy().format(b.getValue()), "§7Kill them to collect.", "§8Outpost bounty"));
                skull.setItemMeta(meta);
            }
            inv.setItem(slot++, skull);
        }
        // "noop" falls through run() without a match, so this button only shows the command hint.
        button(inv, 48, Material.PAPER, "§ePlace a bounty", "§7/bounty <name> <amount>", "noop");
        chrome(inv);
        p.openInventory(inv);
    }

    /**
     * The printer menu is built by the printers module; its shop items are bought through
     * buyPrinter() when click() sees the PRINTERS title.
     */
    public void printers(Player p) { plugin.printers().openFarm(p); }

    /**
     * Delegates to the admin module; run() reaches the same screen through the "admin" code.
     */
    public void admin(Player p) { plugin.admin().staff(p); }

    public void bank(Player p) {
        Inventory inv = Bukkit.createInventory(p, 36, BANK);
        fill(inv);
        // pd.bank is the stored vault balance, which is separate from the economy wallet read on
        // the next line.
        OutpostStore.PlayerData pd = plugin.store().data(p);
        // When the economy is not ready the wallet is shown as "$0" and balance() is not called.
        String wallet = plugin.economy().ready() ? plugin.economy().format(plugin.economy().balance(p)) : "$0";
        // Slot 4 is the centre of the top border row, so this info item replaces a border pane;
        // its "noop" code does nothing when clicked.
        button(inv, 4, Material.CHEST, "§dBank §e" + plugin.economy().format(pd.bank),
                "§7Wallet: §e" + wallet + "\n§7Safe from PvP tax. 8% deposit fee.\n§7Shift-click any amount = ALL.", "noop");
        // The action codes are "bank-in-<amount>" and "bank-out-<amount>"; handleBank() cuts the
        // prefix off to get the amount string, for example "bank-in-500" gives "500".
        button(inv, 10, Material.EMERALD, "§aDeposit $100", "§7Wallet → bank.", "bank-in-100");
        button(inv, 11, Material.EMERALD, "§aDeposit $500", "§7Wallet → bank.", "bank-in-500");
        button(inv, 12, Material.EMERALD, "§aDeposit $1,000", "§7Wallet → bank.", "bank-in-1000");
        button(inv, 13, Material.EMERALD, "§aDeposit $10,000", "§7Wallet → bank.", "bank-in-10000");
        button(inv, 14, Material.EMERALD_BLOCK, "§aDeposit ALL", "§7Everything in your wallet.", "bank-in-all");
        button(inv, 19, Material.GOLD_INGOT, "§6Withdraw $100", "§7Bank → wallet.", "bank-out-100");
        button(inv, 20, Material.GOLD_INGOT, "§6Withdraw $500", "§7Bank → wallet.", "bank-out-500");
        button(inv, 21, Material.GOLD_INGOT, "§6Withdraw $1,000", "§7Bank → wallet.", "bank-out-1000");
        button(inv, 22, Material.GOLD_INGOT, "§6Withdraw $10,000", "§7Bank → wallet.", "bank-out-10000");
        button(inv, 23, Material.GOLD_BLOCK, "§6Withdraw ALL", "§7Empty the vault.", "bank-out-all");
        chrome(inv);
        p.openInventory(inv);
    }

    public void skins(Player p) {
        Inventory inv = Bukkit.createInventory(p, 36, SKINS);
        fill(inv);
        OutpostStore.PlayerData pd = plugin.store().data(p);
        // A null or empty saved skin name shows the placeholder text instead.
        String cur = pd.skinName != null && !pd.skinName.isEmpty() ? pd.skinName : "default / your name";
        button(inv, 4, Material.LEATHER_HELMET, "§eCurrent: §f" + cur,
                "§7Offline-mode skins. Copy a premium account\n§7or §e/skin url https://...png", "noop");
        // SKULL_ITEM buttons get data value 3 in button(), so every skin option shows as a player
        // head.
        button(inv, 10, Material.SKULL_ITEM, "§aUse my name", "§7Fetch the Mojang skin for §f" + p.getName(), "skin-self");
        String[] names = OutpostSkins.presets();
        // The first row takes presets 0–5 in slots 11–16; slot 10 is already "Use my name".
        int sl = 11;
        for (int i = 0; i < names.length && sl <= 16; i++)
            button(inv, sl++, Material.SKULL_ITEM, "§e" + names[i], "§7Copy this premium skin.", "skin-name-" + names[i]);
        // The second row restarts at preset index 6, so no name is shown twice; with eight
        // presets, names 6 and 7 land in slots 19 and 20.
        sl = 19;
        for (int i = 6; i < names.length && sl <= 25; i++)
            button(inv, sl++, Material.SKULL_ITEM, "§e" + names[i], "§7Copy this premium skin.", "skin-name-" + names[i]);
        // Each preset button's code is "skin-name-<name>"; click() sends every "skin-" code,
        // including this reset and "skin-self", to the skins module.
        button(inv, 25, Material.BARRIER, "§cReset to Steve", "§7Clear your saved skin.", "skin-reset");
        chrome(inv);
        p.openInventory(inv);
        // Sent after opening so the command hint shows in chat while the menu is up.
        p.sendMessage("§e/skin <name> §7or §e/skin url <png> §7— works with online-mode off.");
    }

    public void titles(Player p) {
        Inventory inv = Bukkit.createInventory(p, 36, TITLES);
        fill(inv);
        // Titles 0–6 go to slots 10–16 and later ones continue at 19; title 8 lands at 19 + (8 −
        // 7) = 20. TITLE_PRICE is read with the same index, so the two arrays must stay in step,
        // and a price of zero or less is shown as "Free".
        for (int i = 0; i < OutpostLife.TITLES.length; i++)
            button(inv, i < 7 ? 10 + i : 19 + (i - 7), Material.NAME_TAG, "§e" + OutpostLife.TITLES[i],
                    "§7" + (OutpostLife.TITLE_PRICE[i] <= 0 ? "Free" : plugin.economy().format(OutpostLife.TITLE_PRICE[i])),
                    "title-" + OutpostLife.TITLES[i]);
        // The custom-tag button's code "tag" makes run() close the menu and call the tag handler
        // with no arguments.
        button(inv, 23, Material.GOLD_INGOT, "§6Custom tag $1,000,000", "§7/tag <text> — 3-10 letters.", "tag");
        chrome(inv);
        p.openInventory(inv);
    }

    public void gang(Player p) {
        Inventory inv = Bukkit.createInventory(p, 36, GANG);
        fill(inv);
        // Gangs are laid out in the iteration order of the gangs map's values, at most 15 of them,
        // in slots 10 through 24.
        int s = 10;
        for (OutpostLife.Gang g : plugin.life().gangs().values()) {
            if (s >= 25) break;
            // The code "gang-join-<name>" is split by run(), which strips the 10-character
            // "gang-join-" prefix and passes the rest as the gang name.
            button(inv, s++, Material.BANNER, "§5" + g.name, "§7" + g.members.size() + " members. Click to join.", "gang-join-" + g.name);
        }
        chrome(inv);
        button(inv, 32, Material.BARRIER, "§cLeave gang", "§7Walk away.", "gang-leave");
        p.openInventory(inv);
        // Creating a gang is left to the chat command; the menu offers only join and leave.
        p.sendMessage("§5Create one in chat: §e/gang create Name §7($500).");
    }

    public void backpack2(Player p) {
        // The title has no § prefix, so click() returns false for this inventory and its clicks
        // are neither cancelled nor handled here, which lets the player move items in and out.
        Inventory inv = Bukkit.createInventory(null, 27, "Outpost Pack 2");
        ItemStack[] items = plugin.store().data(p).pack2;
        // Copies at most 27 stored stacks into matching slots and skips null entries, so a shorter
        // saved array just leaves the trailing slots empty.
        for (int i = 0; i < 27 && i < items.length; i++) if (items[i] != null) inv.setItem(i, items[i]);
        p.openInventory(inv);
        // This class only shows the stored contents; the message tells the player that saving
        // happens on close.
        p.sendMessage("§7Second pack. Close it to save.");
    }

    // ===================== PAGED SHOP =====================

    public void shop(Player p, int page) {
        // The page index selects both the title shown and the fill method below, so the array
        // order must match the if-chain: 0 Food through 8 Armor.
        String[] titles = {"Food", "Raid", "Blocks", "Ores", "Gear", "Printers", "Bases", "Farms", "Armor"};
        // Out-of-range pages wrap around, which is what lets Prev on page 0 (code shop-page--1)
        // open page 8 and Next on page 8 (shop-page-9) open page 0.
        if (page < 0) page = titles.length - 1;
        if (page >= titles.length) page = 0;
        // The "Outpost Shop ·" part of this title is how click() sends clicks to handleShop()
        // rather than run().
        Inventory inv = Bukkit.createInventory(p, 54, "§6Outpost Shop · " + titles[page]);
        // Shop pages get no fill() border; slots 0–44 are all free for goods, and each fill helper
        // stops placing items at slot 45.
        if (page == 0) fillFood(inv);
        else if (page == 1) fillRaid(inv);
        else if (page == 2) fillBlocks(inv);
        else if (page == 3) fillOres(inv);
        else if (page == 4) fillGear(inv);
        else if (page == 5) fillPrinters(inv);
        else if (page == 6) fillBases(inv);
        else if (page == 7) fillFarms(inv);
        else fillArmor(inv);
        // chrome() puts its Back at 45 and Close at 49; the next line replaces that Back so it
        // leads to the shop hub ("shop") rather than the main menu.
        chrome(inv);
        button(inv, 45, Material.ARROW, "§e◀ Back", "§7Shop menu", "shop");
        // Prev and Next carry page − 1 and page + 1 as-is and rely on the wrapping at the top of
        // shop().
        button(inv, 48, Material.ARROW, "§e◀ Prev", "§7Previous page", "shop-page-" + (page - 1));
        button(inv, 50, Material.ARROW, "§eNext ▶", "§7Next page", "shop-page-" + (page + 1));
        p.openInventory(inv);
        p.sendMessage("§6Shop §e" + (page + 1) + "/" + titles.length + " §7— " + titles[page] + ". Click to buy. Shift-click buys 4.");
    }

    public boolean click(InventoryClickEvent e) {
        // A false return means the click is not on one of these menus, and the event is left
        // untouched.
        if (e.getView() == null || e.getView().getTitle() == null) return false;
        String title = e.getView().getTitle();
        if (!title.startsWith("§") || !(title.contains("Outpost") || title.contains("Bounty") || title.contains("Admin")
                || title.contains("Titles") || title.contains("Gangs") || title.contains("Printers")
                || title.contains("Bank") || title.contains("Contracts") || title.contains("Slots"))) return false;
        // The event is cancelled before any other check, so an item in a recognised menu cannot be
        // taken out, including by a click that matches no action.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player)) return true;
        int raw = e.getRawSlot();
        // Clicks on the player's own inventory at the bottom of the view are still cancelled by
        // the line above but start no action.
        if (raw < 0 || raw >= e.getView().getTopInventory().getSize()) return true;
        Player p = (Player) e.getWhoClicked();
        ItemStack it = e.getCurrentItem();
        // Border panes from fill() have a name but no lore, so they stop at the lore check below
        // without doing anything.
        if (it == null || it.getType() == Material.AIR || !it.hasItemMeta()) return true;
        List<String> lore = it.getItemMeta().getLore();
        if (lore == null || lore.isEmpty()) return true;
        // The action code is always the last lore line; removing its §8 colour prefix yields, for
        // example, "shop-mat-TNT:16:480".
        String action = lore.get(lore.size() - 1).replace("§8", "").trim();
        // nav() runs first, so Back, Close and the "shop" code behave the same on every menu, shop
        // pages included.
        if (nav(p, action)) return true;
        // Bank codes are handled whichever menu they come from, and shift-click is passed on so
        // that any amount button can mean "all".
        if (action.startsWith("bank-in") || action.startsWith("bank-out")) { handleBank(p, action, e.isShiftClick()); return true; }
        if (action.startsWith("skin-")) { plugin.skins().fromMenu(p, action); return true; }
        // Only shop pages have the "·" in their title; the hub title lacks it, so hub buttons go
        // on to run().
        if (title.contains("Outpost Shop ·")) return handleShop(p, action, e.isShiftClick());
        // Only items whose last lore line contains "Outpost shop" on the exact PRINTERS title
        // count as printer purchases; other printer-menu clicks fall through to run().
        if (title.equals(PRINTERS) && lore.get(lore.size() - 1).contains("Outpost shop")) return buyPrinter(p, it);
        run(p, action);
        return true;
    }

    private boolean buyPrinter(Player p, ItemStack it) {
        // keyOf() reads the printer key from the clicked item; a null key means the item is not a
        // printer, and the click ends.
        String key = OutpostPrinters.keyOf(it);
        if (key == null) return true;
        // The tier id is whatever follows the "outpost:printer:" prefix, found by its length; an
        // unknown id returns null and nothing is bought.
        OutpostPrinters.Tier t = OutpostPrinters.tier(key.substring("outpost:printer:".length()));
        if (t == null) return true;
        // Printers are charged the tier price directly, without markup(), and the item is given
        // only if the withdrawal succeeds.
        if (!plugin.economy().withdraw(p, t.price)) {
            p.sendMessage("§cNeed " + plugin.economy().format(t.price) + ".");
            return true;
        }
        OutpostCommands.give(p, OutpostPrinters.item(t));
        p.sendMessage("§aBought §e" + t.name + "§a. Place it. Guard it. Or don't.");
        return true;
    }

    private void run(Player p, String cat) {
        // Dispatches every action code that nav(), the bank, skin and shop paths did not handle.
        // Codes with no branch, such as "noop", do nothing. Most branches that run a command or
        // another module close the menu first, while those that open another menu replace it
        // directly.
        if (cat.equals("shop") || cat.equals("shop-hub")) shopHub(p);
        else if (cat.equals("shop-buy") || cat.equals("shop-0")) shop(p, 0);
        else if (cat.equals("shop-1")) shop(p, 1);
        else if (cat.equals("close")) p.closeInventory();
        else if (cat.equals("weapons")) { p.closeInventory(); p.performCommand("weapons"); }
        else if (cat.equals("armor")) plugin.armor().open(p);
        else if (cat.equals("jobs")) jobs(p);
        else if (cat.equals("bounty")) bounties(p);
        else if (cat.equals("printers")) printers(p);
        else if (cat.equals("bank")) bank(p);
        else if (cat.equals("skins") || cat.equals("skin")) skins(p);
        else if (cat.equals("gang")) gang(p);
        else if (cat.equals("lotto")) { p.closeInventory(); plugin.life().lotto(p, new String[0]); }
        else if (cat.equals("crate")) { p.closeInventory(); plugin.life().crate(p); }
        else if (cat.equals("titles")) titles(p);
        else if (cat.equals("wild")) { p.closeInventory(); plugin.wild(p); }
        else if (cat.equals("daily")) { p.closeInventory(); p.performCommand("daily"); }
        else if (cat.equals("ah")) { p.closeInventory(); p.performCommand("ah"); }
        else if (cat.equals("bp")) { p.closeInventory(); p.performCommand("backpack"); }
        else if (cat.equals("heal")) { p.closeInventory(); p.performCommand("heal"); }
        else if (cat.equals("feed")) { p.closeInventory(); p.performCommand("feed"); }
        else if (cat.equals("repair")) { p.closeInventory(); p.performCommand("repair"); }
        else if (cat.equals("coords")) { p.closeInventory(); p.performCommand("coords"); }
        else if (cat.equals("help")) { p.closeInventory(); p.performCommand("outpost help"); }
        else if (cat.equals("spawn")) { p.closeInventory(); plugin.extra().spawn(p); }
        else if (cat.equals("rules")) { p.closeInventory(); plugin.extra().rules(p); }
        else if (cat.equals("mail")) { p.closeInventory(); plugin.extra().mail(p, new String[0]); }
        else if (cat.equals("tutorial")) plugin.tutorial().open(p, 0);
        else if (cat.equals("tag")) { p.closeInventory(); plugin.life().tag(p, new String[0]); }
        else if (cat.equals("home")) { p.closeInventory(); plugin.extra().home(p); }
        else if (cat.equals("kit")) { p.closeInventory(); plugin.extra().kit(p, new String[0]); }
        else if (cat.equals("admin")) plugin.admin().staff(p);
        else if (cat.equals("slots")) plugin.pack2().openSlots(p);
        else if (cat.equals("contracts")) plugin.pack2().openContracts(p);
        else if (cat.equals("shop2") || cat.equals("gear")) shop(p, 4);
        else if (cat.equals("bases")) shop(p, 6);
        else if (cat.equals("farms")) shop(p, 7);
        else if (cat.equals("harvest")) plugin.features().openHarvest(p);
        else if (cat.equals("broker")) plugin.features().openBroker(p);
        else if (cat.equals("ledger")) plugin.features().openLedger(p);
        else if (cat.equals("siege")) shop(p, 1);
        else if (cat.equals("online")) { p.closeInventory(); plugin.guard().command(p, "online", new String[0]); }
        else if (cat.equals("jobs-leave")) {
            // Clearing the job stores an empty string rather than null, then the jobs menu is
            // reopened to show the change.
            plugin.store().data(p).job = "";
            p.sendMessage("§7Left your job.");
            jobs(p);
        }
        else if (cat.startsWith("job-")) {
            // substring(4) removes "job-", so "job-miner" stores "miner"; the player data is then
            // saved and the menu closed.
            plugin.store().data(p).job = cat.substring(4);
            plugin.store().savePlayer(p);
            p.sendMessage("§aJoined §e" + cat.substring(4) + "§a. Payday every 8 minutes. Levels from work.");
            p.closeInventory();
        }
        else if (cat.equals("oa-vanish")) plugin.admin().vanish(p);
        else if (cat.equals("oa-fly")) plugin.admin().handle(p, new String[]{"fly"});
        else if (cat.equals("oa-gms")) plugin.admin().handle(p, new String[]{"gm", "s"});
        else if (cat.equals("oa-gmc")) plugin.admin().handle(p, new String[]{"gm", "c"});
        else if (cat.equals("oa-money")) plugin.admin().handle(p, new String[]{"money", p.getName(), "1000"});
        else if (cat.equals("oa-heal")) { p.setHealth(p.getMaxHealth()); p.sendMessage("§aHealed."); }
        else if (cat.equals("bank-in") || cat.equals("bank-out")) handleBank(p, cat, false);
        else if (cat.startsWith("title-")) { plugin.life().buyTitle(p, cat.substring(6)); p.closeInventory(); }
        else if (cat.startsWith("gang-join-")) { plugin.life().gang(p, new String[]{"join", cat.substring(10)}); p.closeInventory(); }
        else if (cat.equals("gang-leave")) { plugin.life().gang(p, new String[]{"leave"}); p.closeInventory(); }
    }

    /**
     * Converts a bank button code into the arguments for the bank handler ("deposit" or "withdraw"
     * plus an amount string), then reopens the bank menu so both balances are redrawn.
     */
    private void handleBank(Player p, String cat, boolean shift) {
        String mode, amt;
        // "bank-in-" is 8 characters and "bank-out-" is 9, so "bank-out-1000" gives "1000"; a bare
        // "bank-in" or "bank-out" defaults to "100".
        if (cat.startsWith("bank-in")) { mode = "deposit"; amt = cat.length() > 8 ? cat.substring(8) : "100"; }
        else if (cat.startsWith("bank-out")) { mode = "withdraw"; amt = cat.length() > 9 ? cat.substring(9) : "100"; }
        else return;
        // Shift-clicking any deposit or withdraw button sends "all" in place of the amount printed
        // on it.
        if (shift || amt.isEmpty()) amt = "all";
        plugin.life().bank(p, new String[]{mode, amt});
        bank(p);
    }

    private boolean handleShop(Player p, String cat, boolean shift) {
        // The page number is taken from the code and passed to shop(), which wraps it; a code that
        // does not parse as a number is ignored and the current page stays open.
        if (cat.startsWith("shop-page-")) {
            try { shop(p, Integer.parseInt(cat.substring("shop-page-".length()))); } catch (NumberFormatException ig) {}
            return true;
        }
        if (cat.equals("close")) { p.closeInventory(); return true; }
        // Shift-click buys four times, except armor, which is always bought one piece per click.
        int times = shift && !cat.startsWith("shop-armor-") ? 4 : 1;
        // The loop stops at the first failed purchase, so a player who can afford only two of the
        // four bundles gets two and the error message once.
        for (int i = 0; i < times; i++) if (!buyOnce(p, cat)) break;
        return true;
    }

    /**
     * Returns true only when the item was paid for and given; every parse failure or refused
     * charge returns false, which ends handleShop's repeat loop.
     */
    private boolean buyOnce(Player p, String cat) {
        // Armor is charged its listed piece price with no markup(), matching the price fillArmor()
        // shows.
        if (cat.startsWith("shop-armor-")) {
            OutpostArmor.Piece pc = OutpostArmor.byKey(cat.substring("shop-armor-".length()));
            if (pc == null) return false;
            if (!charge(p, pc.price)) return false;
            OutpostCommands.give(p, OutpostArmor.create(pc));
            p.sendMessage("§aBought §e" + pc.name + " §afor §e" + plugin.economy().format(pc.price) + "§a.");
            return true;
        }
        if (cat.startsWith("shop-good-")) {
            OutpostGoods.Good g = OutpostGoods.byKey(cat.substring("shop-good-".length()));
            if (g == null) return false;
            // Goods are charged the marked-up price; markup() runs again for the message and gives
            // the same value.
            if (!charge(p, markup(g.price))) return false;
            OutpostCommands.give(p, OutpostGoods.create(g));
            p.sendMessage("§aBought §e" + g.name + " §afor §e" + plugin.economy().format(markup(g.price)) + "§a.");
            return true;
        }
        // Special codes look like "shop-special-silk:2200"; the base price after the last colon is
        // what is charged, after markup().
        if (cat.startsWith("shop-special-")) {
            String rest = cat.substring("shop-special-".length());
            int colon = rest.lastIndexOf(':');
            if (colon < 0) return false;
            String key = rest.substring(0, colon);
            double price;
            try { price = Double.parseDouble(rest.substring(colon + 1)); } catch (NumberFormatException e) { return false; }
            // The item is rebuilt from its key by specialItem() rather than copied from the
            // clicked stack, and an unknown key means nothing is charged.
            ItemStack it = specialItem(key);
            if (it == null || !charge(p, markup(price))) return false;
            OutpostCommands.give(p, it);
            p.sendMessage("§aBought §e" + key + " §afor §e" + plugin.economy().format(markup(price)) + "§a.");
            return true;
        }
        // Material codes look like "shop-mat-COOKED_BEEF:16:40": parts are the Material enum name,
        // the stack amount and the base price.
        if (cat.startsWith("shop-mat-")) {
            String[] parts = cat.substring("shop-mat-".length()).split(":");
            if (parts.length < 3) return false;
            Material m;
            try { m = Material.valueOf(parts[0]); } catch (IllegalArgumentException e) { return false; }
            int amt; double price;
            try { amt = Integer.parseInt(parts[1]); price = Double.parseDouble(parts[2]); } catch (NumberFormatException e) { return false; }
            if (!charge(p, markup(price))) return false;
            // A plain stack of the material and amount is given, without the shop lore the display
            // item carried.
            OutpostCommands.give(p, new ItemStack(m, amt));
            p.sendMessage("§aBought §f" + amt + " " + OutpostEconomy.pretty(m) + " §afor §e" + plugin.economy().format(markup(price)) + "§a.");
            return true;
        }
        return false;
    }

    /**
     * Rounds the marked-up price up to a whole dollar: with a shopMarkup of 1.5, a base of 25
     * becomes 37.5 and is charged as 38.
     */
    private double markup(double base) { return Math.ceil(base * plugin.config().shopMarkup()); }

    /**
     * Returns false and tells the player their balance when the economy is not ready or the
     * withdrawal is refused; the balance shows "0" if the economy is not ready.
     */
    private boolean charge(Player p, double price) {
        if (!plugin.economy().ready() || !plugin.economy().withdraw(p, price)) {
            p.sendMessage("§cNeed " + plugin.economy().format(price) + ". Balance: §e"
                    + (plugin.economy().ready() ? plugin.economy().format(plugin.economy().balance(p)) : "0"));
            return false;
        }
        return true;
    }

    /**
     * Rebuilds a special shop item from its key; returns null for any key it cannot build, which
     * buyOnce() treats as a failed purchase.
     */
    private ItemStack specialItem(String key) {
        if (key.equals("elytra-rockets")) return OutpostGoods.elytraRockets(16);
        if (key.equals("silk")) return OutpostGoods.silkBook();
        if (key.equals("fortune")) return OutpostGoods.fortuneBook();
        if (key.equals("notch")) return OutpostGoods.notch();
        if (key.startsWith("book-")) {
            // "book-DAMAGE_ALL-5" splits on "-" into book, DAMAGE_ALL and 5, giving a level-5 book
            // of the enchantment that Bukkit names DAMAGE_ALL.
            String[] pieces = key.split("-");
            if (pieces.length < 3) return null;
            Enchantment en = Enchantment.getByName(pieces[1]);
            if (en == null) return null;
            int lvl;
            try { lvl = Integer.parseInt(pieces[2]); } catch (NumberFormatException e) { return null; }
            ItemStack b = new ItemStack(Material.ENCHANTED_BOOK);
            EnchantmentStorageMeta m = (EnchantmentStorageMeta) b.getItemMeta();
            if (m != null) {
                // The true flag allows levels above the enchantment's normal maximum.
                m.addStoredEnchant(en, lvl, true);
                m.setDisplayName("§b" + pieces[1] + " " + lvl);
                b.setItemMeta(m);
            }
            return b;
        }
        return null;
    }

    /**
     * Each helper places one item at the cursor and returns the next slot. A helper that skips its
     * item returns the same slot, so later items close the gap, and nothing is placed at slot 45
     * or beyond.
     */
    private void fillFood(Inventory inv) {
        int s = 0;
        s = vanilla(inv, s, Material.COOKED_BEEF, 16, 40);
        s = vanilla(inv, s, Material.GOLDEN_APPLE, 4, 180);
        s = vanilla(inv, s, Material.GOLDEN_CARROT, 16, 90);
        s = vanilla(inv, s, Material.BREAD, 32, 24);
        s = vanilla(inv, s, Material.COOKED_CHICKEN, 16, 32);
        s = vanilla(inv, s, Material.COOKED_FISH, 16, 28);
        s = vanilla(inv, s, Material.BAKED_POTATO, 32, 20);
        s = vanilla(inv, s, Material.MELON, 32, 16);
        s = vanilla(inv, s, Material.COOKIE, 32, 12);
        s = vanilla(inv, s, Material.PUMPKIN_PIE, 8, 24);
        s = vanilla(inv, s, Material.MUSHROOM_SOUP, 8, 40);
        s = vanilla(inv, s, Material.CAKE, 1, 30);
        s = vanilla(inv, s, Material.GRILLED_PORK, 16, 36);
        s = vanilla(inv, s, Material.COOKED_MUTTON, 16, 34);
        s = vanilla(inv, s, Material.COOKED_RABBIT, 16, 30);
        s = vanilla(inv, s, Material.BEETROOT_SOUP, 8, 28);
        s = vanilla(inv, s, Material.CHORUS_FRUIT, 8, 60);
        s = vanilla(inv, s, Material.MILK_BUCKET, 1, 20);
        s = vanilla(inv, s, Material.APPLE, 16, 16);
        s = vanilla(inv, s, Material.CARROT_ITEM, 16, 12);
        s = vanilla(inv, s, Material.POTATO_ITEM, 16, 10);
        s = vanilla(inv, s, Material.SUGAR, 16, 16);
        s = vanilla(inv, s, Material.EGG, 16, 12);
        // The same material can appear twice because each entry's code carries its own amount and
        // price, so the 64-bread bundle is bought separately from the 32-bread one.
        s = vanilla(inv, s, Material.BREAD, 64, 40);
        s = vanilla(inv, s, Material.COOKED_BEEF, 64, 140);
        s = good(inv, s, "ration");
        s = good(inv, s, "supergap");
        s = good(inv, s, "ghead");
        // OutpostGoods.notch() supplies the shown item, and buyOnce() rebuilds it through
        // specialItem("notch") at the 2400 base price.
        s = special(inv, s, OutpostGoods.notch(), "notch", 2400);
    }

    /**
     * Twenty-five vanilla stacks plus eleven goods fill slots 0–35 when every good key resolves.
     */
    private void fillRaid(Inventory inv) {
        int s = 0;
        s = vanilla(inv, s, Material.TNT, 16, 480);
        s = vanilla(inv, s, Material.TNT, 64, 1800);
        s = vanilla(inv, s, Material.OBSIDIAN, 32, 320);
        s = vanilla(inv, s, Material.OBSIDIAN, 64, 600);
        s = vanilla(inv, s, Material.ENDER_PEARL, 8, 240);
        s = vanilla(inv, s, Material.ENDER_PEARL, 16, 450);
        s = vanilla(inv, s, Material.FLINT_AND_STEEL, 1, 40);
        s = vanilla(inv, s, Material.LAVA_BUCKET, 1, 80);
        s = vanilla(inv, s, Material.WATER_BUCKET, 1, 20);
        s = vanilla(inv, s, Material.WEB, 16, 80);
        s = vanilla(inv, s, Material.WEB, 64, 280);
        s = vanilla(inv, s, Material.PISTON_BASE, 8, 160);
        s = vanilla(inv, s, Material.PISTON_STICKY_BASE, 8, 240);
        s = vanilla(inv, s, Material.REDSTONE, 64, 80);
        s = vanilla(inv, s, Material.SLIME_BLOCK, 8, 200);
        s = vanilla(inv, s, Material.SAND, 64, 24);
        s = vanilla(inv, s, Material.LADDER, 16, 20);
        s = vanilla(inv, s, Material.TORCH, 64, 16);
        s = vanilla(inv, s, Material.DISPENSER, 4, 80);
        s = vanilla(inv, s, Material.HOPPER, 4, 120);
        s = vanilla(inv, s, Material.TRIPWIRE_HOOK, 8, 40);
        s = vanilla(inv, s, Material.STRING, 16, 24);
        s = vanilla(inv, s, Material.FLINT, 16, 20);
        s = vanilla(inv, s, Material.SULPHUR, 16, 64);
        s = vanilla(inv, s, Material.FIREBALL, 8, 80);
        s = good(inv, s, "c4");
        s = good(inv, s, "mine");
        s = good(inv, s, "molotov");
        s = good(inv, s, "smoke");
        s = good(inv, s, "grapple");
        s = good(inv, s, "raid-kit");
        s = good(inv, s, "raid-drill");
        s = good(inv, s, "raid-ram");
        s = good(inv, s, "raid-thermite");
        s = good(inv, s, "raid-charge");
        s = good(inv, s, "gear-stamp");
    }

    /**
     * Forty block stacks fill slots 0–39.
     */
    private void fillBlocks(Inventory inv) {
        int s = 0;
        s = vanilla(inv, s, Material.STONE, 64, 16);
        s = vanilla(inv, s, Material.COBBLESTONE, 64, 8);
        s = vanilla(inv, s, Material.DIRT, 64, 4);
        s = vanilla(inv, s, Material.GRASS, 64, 12);
        s = vanilla(inv, s, Material.SAND, 64, 12);
        s = vanilla(inv, s, Material.GRAVEL, 64, 12);
        s = vanilla(inv, s, Material.NETHERRACK, 64, 20);
        s = vanilla(inv, s, Material.SOUL_SAND, 32, 40);
        s = vanilla(inv, s, Material.GLOWSTONE, 32, 80);
        s = vanilla(inv, s, Material.GLASS, 64, 32);
        s = vanilla(inv, s, Material.WOOD, 64, 24);
        s = vanilla(inv, s, Material.LOG, 32, 40);
        s = vanilla(inv, s, Material.BRICK, 32, 64);
        s = vanilla(inv, s, Material.NETHER_BRICK, 32, 80);
        s = vanilla(inv, s, Material.QUARTZ_BLOCK, 16, 120);
        s = vanilla(inv, s, Material.PRISMARINE, 16, 140);
        s = vanilla(inv, s, Material.SEA_LANTERN, 8, 160);
        s = vanilla(inv, s, Material.SPONGE, 8, 200);
        s = vanilla(inv, s, Material.ICE, 32, 40);
        s = vanilla(inv, s, Material.PACKED_ICE, 16, 80);
        s = vanilla(inv, s, Material.WOOL, 64, 32);
        s = vanilla(inv, s, Material.CLAY, 32, 40);
        s = vanilla(inv, s, Material.SANDSTONE, 64, 28);
        s = vanilla(inv, s, Material.ENDER_STONE, 32, 80);
        s = vanilla(inv, s, Material.PURPUR_BLOCK, 32, 90);
        s = vanilla(inv, s, Material.CONCRETE, 64, 48);
        s = vanilla(inv, s, Material.MAGMA, 16, 60);
        s = vanilla(inv, s, Material.BONE_BLOCK, 16, 70);
        s = vanilla(inv, s, Material.OBSERVER, 8, 160);
        s = vanilla(inv, s, Material.RED_NETHER_BRICK, 32, 90);
        s = vanilla(inv, s, Material.NETHER_WART_BLOCK, 16, 80);
        s = vanilla(inv, s, Material.END_BRICKS, 32, 100);
        s = vanilla(inv, s, Material.SMOOTH_BRICK, 64, 40);
        s = vanilla(inv, s, Material.BOOKSHELF, 16, 80);
        s = vanilla(inv, s, Material.CHEST, 8, 40);
        s = vanilla(inv, s, Material.ENDER_CHEST, 1, 180);
        s = vanilla(inv, s, Material.FURNACE, 4, 32);
        s = vanilla(inv, s, Material.FENCE, 16, 20);
        s = vanilla(inv, s, Material.IRON_FENCE, 16, 80);
        s = vanilla(inv, s, Material.THIN_GLASS, 64, 40);
    }

    /**
     * Thirty-two stacks fill slots 0–31.
     */
    private void fillOres(Inventory inv) {
        int s = 0;
        s = vanilla(inv, s, Material.COAL, 32, 40);
        s = vanilla(inv, s, Material.IRON_INGOT, 16, 80);
        s = vanilla(inv, s, Material.GOLD_INGOT, 16, 160);
        s = vanilla(inv, s, Material.DIAMOND, 8, 360);
        s = vanilla(inv, s, Material.EMERALD, 8, 400);
        s = vanilla(inv, s, Material.REDSTONE, 64, 80);
        s = vanilla(inv, s, Material.INK_SACK, 32, 60);
        s = vanilla(inv, s, Material.QUARTZ, 32, 80);
        s = vanilla(inv, s, Material.GLOWSTONE_DUST, 32, 50);
        s = vanilla(inv, s, Material.SLIME_BALL, 16, 80);
        s = vanilla(inv, s, Material.LEATHER, 16, 32);
        s = vanilla(inv, s, Material.STRING, 16, 24);
        s = vanilla(inv, s, Material.FEATHER, 16, 16);
        s = vanilla(inv, s, Material.SULPHUR, 16, 64);
        s = vanilla(inv, s, Material.BONE, 16, 24);
        s = vanilla(inv, s, Material.BLAZE_ROD, 8, 160);
        s = vanilla(inv, s, Material.GHAST_TEAR, 4, 200);
        s = vanilla(inv, s, Material.NETHER_STALK, 16, 40);
        s = vanilla(inv, s, Material.SUGAR_CANE, 32, 24);
        s = vanilla(inv, s, Material.WHEAT, 32, 20);
        s = vanilla(inv, s, Material.COAL_BLOCK, 8, 80);
        s = vanilla(inv, s, Material.IRON_BLOCK, 4, 180);
        s = vanilla(inv, s, Material.GOLD_BLOCK, 4, 360);
        s = vanilla(inv, s, Material.DIAMOND_BLOCK, 1, 400);
        s = vanilla(inv, s, Material.EMERALD_BLOCK, 1, 450);
        s = vanilla(inv, s, Material.REDSTONE_BLOCK, 8, 90);
        s = vanilla(inv, s, Material.LAPIS_BLOCK, 8, 100);
        s = vanilla(inv, s, Material.QUARTZ_BLOCK, 8, 80);
        s = vanilla(inv, s, Material.EXP_BOTTLE, 16, 120);
        s = vanilla(inv, s, Material.ENDER_PEARL, 4, 130);
        s = vanilla(inv, s, Material.EYE_OF_ENDER, 4, 180);
        s = vanilla(inv, s, Material.PRISMARINE_SHARD, 16, 80);
    }

    /**
     * With every good key resolving, this page holds exactly 45 entries (19 + 1 + 7 + 9 + 9),
     * filling slots 0–44, so an entry added at the end would not be placed unless an earlier one
     * is removed.
     */
    private void fillGear(Inventory inv) {
        int s = 0;
        s = vanilla(inv, s, Material.DIAMOND_SWORD, 1, 400);
        s = vanilla(inv, s, Material.DIAMOND_PICKAXE, 1, 450);
        s = vanilla(inv, s, Material.DIAMOND_AXE, 1, 420);
        s = vanilla(inv, s, Material.DIAMOND_SPADE, 1, 280);
        s = vanilla(inv, s, Material.DIAMOND_HOE, 1, 200);
        s = vanilla(inv, s, Material.DIAMOND_HELMET, 1, 350);
        s = vanilla(inv, s, Material.DIAMOND_CHESTPLATE, 1, 560);
        s = vanilla(inv, s, Material.DIAMOND_LEGGINGS, 1, 490);
        s = vanilla(inv, s, Material.DIAMOND_BOOTS, 1, 320);
        s = vanilla(inv, s, Material.IRON_SWORD, 1, 80);
        s = vanilla(inv, s, Material.IRON_PICKAXE, 1, 90);
        s = vanilla(inv, s, Material.IRON_HELMET, 1, 70);
        s = vanilla(inv, s, Material.IRON_CHESTPLATE, 1, 110);
        s = vanilla(inv, s, Material.IRON_LEGGINGS, 1, 100);
        s = vanilla(inv, s, Material.IRON_BOOTS, 1, 60);
        s = vanilla(inv, s, Material.BOW, 1, 80);
        s = vanilla(inv, s, Material.ARROW, 64, 40);
        s = vanilla(inv, s, Material.SHIELD, 1, 120);
        s = vanilla(inv, s, Material.ELYTRA, 1, 1800);
        s = special(inv, s, OutpostGoods.elytraRockets(16), "elytra-rockets", 80);
        s = vanilla(inv, s, Material.TOTEM, 1, 3800);
        s = vanilla(inv, s, Material.SHULKER_SHELL, 2, 900);
        s = vanilla(inv, s, Material.SHEARS, 1, 20);
        s = vanilla(inv, s, Material.FISHING_ROD, 1, 24);
        s = vanilla(inv, s, Material.WATCH, 1, 40);
        s = vanilla(inv, s, Material.COMPASS, 1, 40);
        s = vanilla(inv, s, Material.FLINT_AND_STEEL, 1, 40);
        s = special(inv, s, OutpostGoods.silkBook(), "silk", 2200);
        s = special(inv, s, OutpostGoods.fortuneBook(), "fortune", 2800);
        // bookOf() builds the shown book and the key encodes the same enchantment name and level,
        // which specialItem() uses to rebuild it at purchase.
        s = special(inv, s, bookOf(Enchantment.DAMAGE_ALL, 5), "book-DAMAGE_ALL-5", 1600);
        s = special(inv, s, bookOf(Enchantment.PROTECTION_ENVIRONMENTAL, 4), "book-PROTECTION_ENVIRONMENTAL-4", 1400);
        s = special(inv, s, bookOf(Enchantment.ARROW_INFINITE, 1), "book-ARROW_INFINITE-1", 900);
        s = special(inv, s, bookOf(Enchantment.DURABILITY, 3), "book-DURABILITY-3", 700);
        s = special(inv, s, bookOf(Enchantment.ARROW_DAMAGE, 5), "book-ARROW_DAMAGE-5", 1200);
        s = special(inv, s, bookOf(Enchantment.DIG_SPEED, 5), "book-DIG_SPEED-5", 1300);
        s = special(inv, s, bookOf(Enchantment.FIRE_ASPECT, 2), "book-FIRE_ASPECT-2", 800);
        s = good(inv, s, "bandage");
        s = good(inv, s, "medkit");
        s = good(inv, s, "adrenaline");
        s = good(inv, s, "grapple");
        s = good(inv, s, "gear-kingpin");
        s = good(inv, s, "gear-license");
        s = good(inv, s, "gear-warrant");
        s = good(inv, s, "gear-marker");
        s = good(inv, s, "gear-dice");
    }

    /**
     * Only goods from OutpostGoods here; the printers themselves are sold through the printer menu
     * and buyPrinter().
     */
    private void fillPrinters(Inventory inv) {
        int s = 0;
        s = good(inv, s, "stealthchip");
        s = good(inv, s, "speedchip");
        s = good(inv, s, "captank");
        s = good(inv, s, "vacuum");
        s = good(inv, s, "alarm");
        s = good(inv, s, "remote");
        s = good(inv, s, "slotchip");
        s = good(inv, s, "paperink");
        s = good(inv, s, "emp");
        s = good(inv, s, "gear-license");
        s = good(inv, s, "note200");
    }

    /**
     * Goods and vanilla stacks share one slot cursor, so the chests follow the last base good that
     * resolved.
     */
    private void fillBases(Inventory inv) {
        int s = 0;
        s = good(inv, s, "base-wood");
        s = good(inv, s, "base-stone");
        s = good(inv, s, "base-iron");
        s = good(inv, s, "base-steel");
        s = good(inv, s, "base-vault");
        s = good(inv, s, "base-patch");
        s = good(inv, s, "base-shack");
        s = good(inv, s, "base-bunker");
        s = vanilla(inv, s, Material.CHEST, 8, 80);
        s = vanilla(inv, s, Material.ENDER_CHEST, 1, 280);
        s = vanilla(inv, s, Material.OBSIDIAN, 32, 480);
        s = good(inv, s, "codepad");
        s = good(inv, s, "safe");
        s = good(inv, s, "lockpick");
        s = good(inv, s, "gear-warrant");
    }

    /**
     * The farm goods come first, then seeds and crops, then farm tools.
     */
    private void fillFarms(Inventory inv) {
        int s = 0;
        s = good(inv, s, "farm-wheat");
        s = good(inv, s, "farm-cane");
        s = good(inv, s, "farm-melon");
        s = vanilla(inv, s, Material.SEEDS, 32, 16);
        s = vanilla(inv, s, Material.WHEAT, 32, 28);
        s = vanilla(inv, s, Material.SUGAR_CANE, 32, 32);
        s = vanilla(inv, s, Material.MELON_SEEDS, 16, 28);
        s = vanilla(inv, s, Material.PUMPKIN_SEEDS, 16, 28);
        s = vanilla(inv, s, Material.CARROT_ITEM, 32, 20);
        s = vanilla(inv, s, Material.POTATO_ITEM, 32, 18);
        s = vanilla(inv, s, Material.WATER_BUCKET, 1, 24);
        s = good(inv, s, "sower");
        s = good(inv, s, "scarecrow");
        s = good(inv, s, "still");
        s = good(inv, s, "stormdrum");
        s = good(inv, s, "huntflare");
    }

    private void fillArmor(Inventory inv) {
        // The piece index is used as the slot, so only the first 45 pieces of OutpostArmor.ALL are
        // shown, in array order.
        for (int i = 0; i < OutpostArmor.ALL.length && i < 45; i++) {
            OutpostArmor.Piece pc = OutpostArmor.ALL[i];
            ItemStack it = OutpostArmor.create(pc);
            ItemMeta m = it.getItemMeta();
            if (m != null) {
                List<String> lore = m.getLore();
                java.util.ArrayList<String> nl = new java.util.ArrayList<String>();
                // The price line goes first and the action code last, around the piece's own lore,
                // because click() reads the code from the last line.
                nl.add("§eBuy for §a" + plugin.economy().format(pc.price));
                if (lore != null) nl.addAll(lore);
                nl.add("§8shop-armor-" + pc.key);
                m.setLore(nl);
                it.setItemMeta(m);
            }
            inv.setItem(i, it);
        }
    }

    /** Returns next slot. */
    private int vanilla(Inventory inv, int slot, Material mat, int amt, int price) {
        // A cursor outside 0–44 is returned unchanged and nothing is placed, which keeps shop
        // goods out of the bottom navigation row.
        if (slot < 0 || slot >= 45) return slot;
        ItemStack it = new ItemStack(mat, amt);
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            // The shown price is marked up and truncated to int, while the code stores the base
            // price, so markup() is applied again at purchase and a change to shopMarkup affects
            // menus that are already open.
            m.setLore(Arrays.asList("§7Buy §f" + amt + " §7for §a$" + (int) markup(price), "§eShift-click = 4x",
                    "§8shop-mat-" + mat.name() + ":" + amt + ":" + price));
            it.setItemMeta(m);
        }
        inv.setItem(slot, it);
        return slot + 1;
    }

    private int good(Inventory inv, int slot, String key) {
        OutpostGoods.Good g = OutpostGoods.byKey(key);
        // A key that OutpostGoods does not know is skipped without using a slot.
        if (g == null || slot < 0 || slot >= 45) return slot;
        ItemStack it = OutpostGoods.create(g);
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            // The good's lore is copied into a new list before the price and code lines are added,
            // so the list returned by getLore() is not changed in place.
            List<String> lore = m.getLore() == null ? new ArrayList<String>() : new ArrayList<String>(m.getLore());
            lore.add("§7Buy §a" + plugin.economy().format(markup(g.price)));
            lore.add("§8shop-good-" + g.key);
            m.setLore(lore);
            it.setItemMeta(m);
        }
        inv.setItem(slot, it);
        return slot + 1;
    }

    private int special(Inventory inv, int slot, ItemStack it, String key, int price) {
        // The passed stack itself is given new lore and placed in the menu.
        if (it == null || slot < 0 || slot >= 45) return slot;
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            List<String> lore = m.hasLore() ? new ArrayList<String>(m.getLore()) : new ArrayList<String>();
            lore.add("§7Buy §a$" + (int) markup(price));
            // The price is stored whole and the key comes before the last colon, which matches how
            // buyOnce() splits the code with lastIndexOf(':').
            lore.add("§8shop-special-" + key + ":" + price);
            m.setLore(lore);
            it.setItemMeta(m);
        }
        inv.setItem(slot, it);
        return slot + 1;
    }

    private ItemStack bookOf(Enchantment en, int lvl) {
        // Builds the shop display copy of an enchanted book; specialItem() makes the copy that is
        // actually given.
        ItemStack b = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta m = (EnchantmentStorageMeta) b.getItemMeta();
        if (m != null) {
            m.addStoredEnchant(en, lvl, true);
            // getName() returns the Bukkit enchantment name, the same string that appears in the
            // "book-" key.
            m.setDisplayName("§b" + en.getName() + " " + lvl);
            b.setItemMeta(m);
        }
        return b;
    }

    private void job(Inventory inv, int slot, Material m, String name, String desc) {
        // The description and a join hint become the lore lines, with "job-<name>" added after
        // them as the action code.
        button(inv, slot, m, "§a" + name, "§7" + desc + "\n§eClick to join.", "job-" + name);
    }

    /** Always the same spot for Back + Close — every subpage. */
    void chrome(Inventory inv) {
        // For a 36-slot menu the last row starts at 27, so Back is at 27 and Close at 31; for 54
        // slots they are at 45 and 49.
        int n = inv.getSize();
        // A single-row menu has no separate last row, so Back goes in the first slot and Close in
        // the last.
        if (n <= 9) {
            button(inv, 0, Material.ARROW, "§e◀ Back", "§7Outpost menu", "back");
            button(inv, n - 1, Material.BARRIER, "§cClose", "§7Close", "close");
            return;
        }
        int last = n - 9;
        button(inv, last, Material.ARROW, "§e◀ Back", "§7Outpost menu", "back");
        button(inv, last + 4, Material.BARRIER, "§cClose", "§7Close", "close");
    }

    boolean nav(Player p, String cat) {
        // Returns true when it handled the code, so click() stops there.
        if (cat == null) return false;
        // "back", "hub" and "menu" all return to the main menu, which is where chrome()'s Back
        // button leads.
        if (cat.equals("back") || cat.equals("hub") || cat.equals("menu")) { menu(p); return true; }
        if (cat.equals("shop") || cat.equals("shop-hub")) { shopHub(p); return true; }
        if (cat.equals("close")) { p.closeInventory(); return true; }
        return false;
    }

    /**
     * Places a stained glass pane of the given data value with a title and the "noop" code, which
     * run() ignores when clicked.
     */
    private void cat(Inventory inv, int slot, short color, String title) {
        ItemStack it = new ItemStack(Material.STAINED_GLASS_PANE, 1, color);
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            m.setDisplayName(title);
            m.setLore(Arrays.asList("§8noop"));
            it.setItemMeta(m);
        }
        inv.setItem(slot, it);
    }

    private void fill(Inventory inv) {
        // Pane colours cycle through these three data values by slot index.
        short[] colors = {15, 7, 8};
        for (int i = 0; i < inv.getSize(); i++) {
            int row = i / 9, col = i % 9;
            // Only the outer frame is covered (top row, bottom row, first and last column);
            // interior slots are left for buttons.
            if (row == 0 || row == inv.getSize() / 9 - 1 || col == 0 || col == 8) {
                ItemStack it = new ItemStack(Material.STAINED_GLASS_PANE, 1, colors[i % colors.length]);
                ItemMeta m = it.getItemMeta();
                // Border panes get a name but no lore, so click() ignores them at its lore check.
                if (m != null) { m.setDisplayName("§8✦"); it.setItemMeta(m); }
                inv.setItem(i, it);
            }
        }
    }

    /**
     * Lore text is split on "\n" into separate lines, and the action code is always appended as
     * the final §8 line that click() reads back.
     */
    void button(Inventory inv, int slot, Material mat, String name, String lore, String cat) {
        ItemStack it = new ItemStack(mat, 1);
        // Data value 3 makes a skull button show a player head rather than a skeleton skull.
        if (mat == Material.SKULL_ITEM) it.setDurability((short) 3);
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            m.setDisplayName(name);
            List<String> lines = new ArrayList<String>();
            for (String line : lore.split("\n")) lines.add(line);
            lines.add("§8" + cat);
            m.setLore(lines);
            it.setItemMeta(m);
        }
        inv.setItem(slot, it);
    }
}
