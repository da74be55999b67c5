/*
 * Runs a paged chest-menu tutorial for players who have not finished it, plus a written-book
 * handout. startIfNew checks the stored tutorialDone flag and, after a short delay, opens page 0,
 * gives the book and shows a title. open builds a 27-slot menu for one entry of PAGES, and each
 * button carries its target as a hidden last lore line. click reads that line back and then hands
 * it to the plugin's menu navigation, reopens another page, or ends the tutorial. finish sets and
 * saves tutorialDone, and it is reached either from Skip or by paging past the last entry.
 */
package xyz.jaldavan.outpost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** New-player book tutorial. Press skip anytime. */
public final class OutpostTutorial {

    /**
     * click recognizes the tutorial menu only by an exact match on this title, so any inventory
     * opened with the same string is treated as the tutorial and has its clicks cancelled.
     */
    public static final String TITLE = "§b✦ Outpost Tutorial";

    private final OutpostPlugin plugin;

    public OutpostTutorial(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each entry is {heading, first paragraph, second paragraph}, and open reads indexes 0 to 2.
     * The array length sets both the "Page n/total" count and the point where paging past the end
     * turns into finish.
     */
    private static final String[][] PAGES = {
            {"Welcome",
                    "This is Outpost anarchy. No claims. PvP is on. You drop your stuff.",
                    "Hold §eTAB §ffor the animated list. Your §6/tag§f, title, and gang show there with hearts."},
            {"Shop",
                    "§e/shop §fopens a shop menu: buy, raid, gear, printers, bases, farms.",
                    "Buy a §ePrinter Hood §ffor $80 to hide printer nametags. Shops markup 20%. Shift-click buys 4."},
            {"Money",
                    "Welcome cash, daily $400, payday every 8 min, kills pay, first blood $400. Sells keep 80%.",
                    "§e/jobs §f  §e/printers §fprint DarkRP cash — one of each upgrade, no stacking. Right-click collects."},
            {"Bases + raids",
                    "§e/base §for Shop → Bases. Place a shack or bunker. Walls have HP. Not a claim.",
                    "Raid shop: drill, ram, thermite, C4. Carry a Raid Warrant for +6 wall HP. Explosions chip HP."},
            {"Farms",
                    "Shop → Farms stamps plots. Buy a Sower Hoe, scarecrow, or moonshine still.",
                    "Ripe crops pay. Harvest Fever stacks. §e/harvest §f  §e/broker §fpremium window. Hide your fields."},
            {"RTP + /back",
                    "§e/wild §for a Wild Scroll dumps you on the map.",
                    "§e/back §freturns you to where you were. Also works after §e/spawn §fand §e/warp§f."},
            {"Code doors",
                    "Buy a §bCode Pad §fin /shop, or §e/lock 1234 §fwhile looking at a door ($150).",
                    "Everyone else gets a keypad. Blow the door to raid it. §e/unlock §fremoves your lock."},
            {"Survival",
                    "Keep inventory is §cOFF§f. Always. Buy gear: Kingpin Coin, Printer License, Blood Stamp.",
                    "§e/armor §fsix unique sets. §e/weapons §fPayday Pick + Cutlass. Java and Eagler share this world. §cNo slurs."},
            {"Done",
                    "§e/menu §f  §e/kit starter §f  §e/shop §fGear  §e/online §f  §e/base",
                    "Hold TAB. Stamp a shack. Guard watches cheats and lag. Hosted by Outpost."}
    };

    public void startIfNew(Player player) {
        // Players whose flag is already set get nothing.
        if (plugin.store().data(player).tutorialDone) return;
        // The task runs 15 ticks later and checks again that the player is online and that
        // plugin.locked is false, since either may change during the wait.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override public void run() {
                if (player.isOnline() && !plugin.locked(player)) {
                    open(player, 0);
                    giveBook(player);
                    // Title times are in ticks: 10 fade in, 50 stay, 10 fade out.
                    player.sendTitle("§6§lOUTPOST", "§eTutorial — click Next", 10, 50, 10);
                }
            }
        }, 15L);
    }

    public void open(Player player, int page) {
        // Out-of-range pages are normalized rather than rejected. Back on page 0 sends tut--1 and
        // lands on page 0 again, while Next on the last page sends tut-9, which is at least the
        // nine entries of PAGES and so finishes.
        if (page < 0) page = 0;
        if (page >= PAGES.length) {
            finish(player);
            return;
        }
        Inventory inv = Bukkit.createInventory(player, 27, TITLE);
        String[] data = PAGES[page];
        ItemStack book = new ItemStack(Material.BOOK);
        ItemMeta im = book.getItemMeta();
        if (im != null) {
            im.setDisplayName("§6§l" + data[0]);
            List<String> lore = new ArrayList<String>();
            lore.add("§7Page " + (page + 1) + "/" + PAGES.length);
            wrap(lore, data[1]);
            wrap(lore, data[2]);
            // The book's tag tut-stay makes clicking it a no-op in click. It must stay the final
            // lore entry, because click reads only the last line.
            lore.add("§8tut-stay");
            im.setLore(lore);
            book.setItemMeta(im);
        }
        inv.setItem(13, book);
        button(inv, 11, Material.ARROW, "§e◀ Back", "tut-" + (page - 1));
        button(inv, 15, Material.ARROW, "§eNext ▶", "tut-" + (page + 1));
        button(inv, 18, Material.ARROW, "§e◀ Hub", "hub");
        button(inv, 22, Material.BARRIER, "§cSkip", "tut-skip");
        player.openInventory(inv);
    }

    public boolean click(InventoryClickEvent e) {
        if (e.getView() == null || e.getView().getTitle() == null
                || !e.getView().getTitle().equals(TITLE)) return false;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player)) return true;
        Player p = (Player) e.getWhoClicked();
        ItemStack it = e.getCurrentItem();
        if (it == null || !it.hasItemMeta() || it.getItemMeta().getLore() == null) return true;
        List<String> lore = it.getItemMeta().getLore();
        // The action key is the last lore line with its dark-grey code removed, matching how
        // button and open write it.
        String key = lore.get(lore.size() - 1).replace("§8", "").trim();
        // menus().nav is offered the key first, and if it reports handling it, the tutorial does
        // nothing more with it, including tut- keys.
        if (plugin.menus().nav(p, key)) return true;
        if (key.equals("tut-skip") || key.equals("tut-stay")) {
            if (key.equals("tut-skip")) finish(p);
            return true;
        }
        if (key.startsWith("tut-")) {
            try {
                // substring(4) drops "tut-", so "tut--1" parses to -1. A non-numeric remainder is
                // ignored and leaves the menu as it is.
                open(p, Integer.parseInt(key.substring(4)));
            } catch (NumberFormatException ignored) {
            }
        }
        return true;
    }

    public void giveBook(Player player) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta bm = (BookMeta) book.getItemMeta();
        if (bm != null) {
            bm.setTitle("Outpost Tutorial");
            bm.setAuthor("Outpost");
            bm.addPage("OUTPOST ANARCHY\n\nHold TAB for tags.\nRight-click the MENU star.\n/shop /base /harvest /broker\nStamp a shack. Walls have HP.\nFarms pay. Shops markup.\n\nKeep inventory is OFF.");
            bm.addPage("Guard blocks dupes, fly hacks, lag machines.\nDeath graves are raidable.\n/kit siege to raid. /ledger cashes streaks.\nNo claims. No slurs.\nHosted by Outpost.\n\n/tutorial to replay.");
            book.setItemMeta(bm);
        }
        player.getInventory().addItem(book);
    }

    /**
     * The flag is set before savePlayer so that the stored copy includes it, and later startIfNew
     * calls then skip this player.
     */
    private void finish(Player player) {
        plugin.store().data(player).tutorialDone = true;
        plugin.store().savePlayer(player);
        player.closeInventory();
        player.sendMessage("§aTutorial done. §e/menu §7  §e/shop §7  §e/base §7  §e/wild");
    }

    /**
     * Greedy word wrap into white (§f) lore lines. The width test counts the prefix and the next
     * word but not the joining space, so a line can reach 29 characters. For example, "This is
     * Outpost anarchy. No claims." builds "§fThis is Outpost anarchy. No" (29), and then "claims."
     * gives 29+7 > 28, which starts a new line.
     */
    private void wrap(List<String> lore, String text) {
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder("§f");
        for (int i = 0; i < words.length; i++) {
            if (line.length() + words[i].length() > 28) {
                lore.add(line.toString());
                line = new StringBuilder("§f");
            }
            // A length over 2 means a word already follows the colour prefix, so a space is
            // needed. The same test at the end skips an empty trailing line.
            if (line.length() > 2) line.append(' ');
            line.append(words[i]);
        }
        if (line.length() > 2) lore.add(line.toString());
    }

    /**
     * The tag is the only lore line, in dark grey, which makes it the last line that click reads.
     */
    private void button(Inventory inv, int slot, Material mat, String name, String tag) {
        ItemStack s = new ItemStack(mat, 1);
        ItemMeta m = s.getItemMeta();
        if (m != null) {
            m.setDisplayName(name);
            m.setLore(Arrays.asList("§8" + tag));
            s.setItemMeta(m);
        }
        inv.setItem(slot, s);
    }
}
