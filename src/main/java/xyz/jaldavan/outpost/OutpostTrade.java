/*
 * Runs a player-to-player trade as a request/accept command followed by one shared 54-slot chest
 * window. The requester fills a 4×4 block on the left and the accepter fills the block on the
 * right. pending maps each target to whoever asked them, and open maps both participants to the
 * same Deal. Click events are confined to each player's own side and confirm button, and once both
 * confirmations are set, finish swaps the two blocks. If either player closes the window earlier,
 * close hands each side back to its owner and ends the deal for both.
 */
package xyz.jaldavan.outpost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class OutpostTrade {
    /**
     * Window title used by click and close to recognise trade views; any other title is ignored.
     */
    public static final String TITLE = "§a✦ Outpost Trade";

    private final OutpostPlugin plugin;

    /**
     * a is the requester, who owns the left side and button 45, and b is the accepter, who owns
     * the right side and button 53. done stops the end-of-deal logic from running twice.
     */
    private static final class Deal {
        UUID a;
        UUID b;
        Inventory inv;
        boolean aOk;
        boolean bOk;
        boolean done;
    }

    /**
     * Maps target to requester. A new request to the same target overwrites the earlier one.
     */
    private final Map<UUID, UUID> pending = new HashMap<UUID, UUID>();
    private final Map<UUID, Deal> open = new HashMap<UUID, Deal>();

    public OutpostTrade(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean handle(Player player, String[] args) {
        if (args.length == 0) {
            player.sendMessage("§e/trade <player> §7  §e/trade accept §7  §e/trade deny");
            return true;
        }
        if (args[0].equalsIgnoreCase("deny")) {
            // Removes this player's incoming request, if any, without telling the requester.
            pending.remove(player.getUniqueId());
            player.sendMessage("§7Trade cancelled.");
            return true;
        }
        if (args[0].equalsIgnoreCase("accept")) {
            // The request is consumed before the checks below, so a failed accept still uses it
            // up.
            UUID from = pending.remove(player.getUniqueId());
            if (from == null) {
                player.sendMessage("§cNo trade request.");
                return true;
            }
            Player host = Bukkit.getPlayer(from);
            if (host == null) {
                player.sendMessage("§cThey left.");
                return true;
            }
            // A second window would close the host's open deal and cancel this new one.
            if (open.containsKey(from)) {
                player.sendMessage("§cThey are in another trade.");
                return true;
            }
            start(host, player);
            return true;
        }
        // Requires an exact online name; an unknown name gets the same reply as naming oneself.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target != null) {
            if (target.equals(player)) {
                player.sendMessage("§cName a different online player.");
                return true;
            }
            pending.put(target.getUniqueId(), player.getUniqueId());
            target.sendMessage("§a" + player.getName() + " §7wants to trade. §e/trade accept");
            player.sendMessage("§aTrade sent to §f" + target.getName());
            return true;
        }
        player.sendMessage("§cName a different online player.");
        return true;
    }

    /**
     * Returns false only for other inventories. Raw slots 54 and above belong to the clicker's own
     * inventory and are not cancelled, except a shift-click, which would move the stack into the
     * first free slot of the window, the requester's side. A double-click anywhere is cancelled, as
     * it would gather like items from both sides onto the cursor.
     */
    public boolean click(InventoryClickEvent e) {
        if (e.getView() == null || e.getView().getTitle() == null || !e.getView().getTitle().equals(TITLE)) {
            return false;
        }
        if (!(e.getWhoClicked() instanceof Player)) {
            e.setCancelled(true);
            return true;
        }
        Player p = (Player) e.getWhoClicked();
        Deal deal = open.get(p.getUniqueId());
        if (deal == null) {
            e.setCancelled(true);
            return true;
        }
        int slot = e.getRawSlot();
        // Negative raw slots are clicks outside the window and are left alone.
        if (slot < 0) return true;
        if (e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            e.setCancelled(true);
            return true;
        }
        if (slot >= 54) {
            if (e.isShiftClick()) e.setCancelled(true);
            return true;
        }
        // Being a decides which side and which button this player may touch. For example, a click
        // on raw slot 0 is allowed for a and cancelled for b.
        boolean left = p.getUniqueId().equals(deal.a);
        if (slot == 45 && left) {
            e.setCancelled(true);
            deal.aOk = !deal.aOk;
            paint(deal);
            finish(deal);
            return true;
        }
        if (slot == 53 && !left) {
            e.setCancelled(true);
            deal.bOk = !deal.bOk;
            paint(deal);
            finish(deal);
            return true;
        }
        // Catches the other player's button, since each player's own button returned above, along
        // with every divider pane.
        if (isDivider(slot) || slot == 45 || slot == 53) {
            e.setCancelled(true);
            return true;
        }
        // Also rejects row 4 (36–44), since isLeft and isRight accept only slots below 36.
        if (left && !isLeft(slot)) {
            e.setCancelled(true);
            return true;
        }
        if (!left && !isRight(slot)) {
            e.setCancelled(true);
            return true;
        }
        // any change to the offered items clears both confirmations
        deal.aOk = false;
        deal.bOk = false;
        paint(deal);
        // The click itself is not cancelled, so the item move still goes ahead after the reset.
        return true;
    }

    public void close(InventoryCloseEvent e) {
        if (e.getView() == null || e.getView().getTitle() == null || !e.getView().getTitle().equals(TITLE)) {
            return;
        }
        if (!(e.getPlayer() instanceof Player)) return;
        Player p = (Player) e.getPlayer();
        Deal deal = open.get(p.getUniqueId());
        // The done check keeps the second close event from refunding again. That event fires when
        // the other participant's window is shut below.
        if (deal == null || deal.done) return;
        deal.done = true;
        // Items are handed back while both map entries still exist; the entries are removed only
        // after that.
        refund(deal);
        Player a = Bukkit.getPlayer(deal.a);
        Player b = Bukkit.getPlayer(deal.b);
        open.remove(deal.a);
        open.remove(deal.b);
        if (a != null) {
            a.closeInventory();
            a.sendMessage("§cTrade cancelled.");
        }
        if (b != null) {
            b.closeInventory();
            b.sendMessage("§cTrade cancelled.");
        }
    }

    private void start(Player a, Player b) {
        Deal deal = new Deal();
        deal.a = a.getUniqueId();
        deal.b = b.getUniqueId();
        // Both players are shown this single Inventory instance, so each sees the other's items
        // live.
        deal.inv = Bukkit.createInventory(null, 54, TITLE);
        paint(deal);
        open.put(deal.a, deal);
        // Both ids point at the same Deal, so a click or close from either player finds it.
        open.put(deal.b, deal);
        a.openInventory(deal.inv);
        b.openInventory(deal.inv);
        a.sendMessage("§aTrade open. Put items on your side, then confirm.");
        b.sendMessage("§aTrade open. Put items on your side, then confirm.");
    }

    private void finish(Deal deal) {
        if (!deal.aOk || !deal.bOk) return;
        Player a = Bukkit.getPlayer(deal.a);
        Player b = Bukkit.getPlayer(deal.b);
        // If either player is offline, both confirmations stay set and nothing is swapped yet.
        if (a == null || b == null) return;
        // done is set and the map entries are removed before closing windows, so the close events
        // those calls fire leave this deal alone.
        deal.done = true;
        ItemStack[] gives = take(deal.inv, true);
        ItemStack[] takes = take(deal.inv, false);
        open.remove(deal.a);
        open.remove(deal.b);
        a.closeInventory();
        b.closeInventory();
        // The swap crosses sides: a receives the right block and b receives the left.
        give(a, takes);
        give(b, gives);
        a.sendMessage("§aTrade complete.");
        b.sendMessage("§aTrade complete.");
    }

    private void refund(Deal deal) {
        Player a = Bukkit.getPlayer(deal.a);
        Player b = Bukkit.getPlayer(deal.b);
        if (a != null) {
            // Each player gets back only their own side, and only if online.
            give(a, take(deal.inv, true));
        }
        if (b != null) {
            give(b, take(deal.inv, false));
        }
    }

    private ItemStack[] take(Inventory inv, boolean left) {
        // Rows 0–3 with four columns per side give exactly 16 slots, which fills the array with no
        // overflow. Each slot is cleared as it is read, so a deal cannot be paid out twice.
        ItemStack[] to = new ItemStack[16];
        int i = 0;
        for (int s = 0; s < 36; s++) {
            if (isDivider(s)) continue;
            if (left && !isLeft(s)) continue;
            if (!left && !isRight(s)) continue;
            to[i++] = inv.getItem(s);
            inv.setItem(s, null);
        }
        return to;
    }

    /**
     * Empty slots and items that OutpostMenuStar.isStar accepts are not given back. What does not
     * fit in the inventory is dropped at the player's feet.
     */
    private void give(Player p, ItemStack[] items) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            if (OutpostMenuStar.isStar(items[i])) continue;
            OutpostCommands.give(p, items[i]);
        }
    }

    // column 4 divides the two sides; the bottom row holds the confirm buttons (45, 53)
    private void paint(Deal deal) {
        // Paints slots 4, 13, 22, 31 and 40.
        for (int s = 4; s < 45; s += 9) {
            pane(deal.inv, s);
        }
        confirm(deal.inv, 45, deal.aOk, "You confirm");
        confirm(deal.inv, 53, deal.bOk, "They confirm");
        pane(deal.inv, 46);
        pane(deal.inv, 47);
        pane(deal.inv, 48);
        pane(deal.inv, 49);
        pane(deal.inv, 50);
        pane(deal.inv, 51);
        pane(deal.inv, 52);
    }

    private void confirm(Inventory inv, int slot, boolean ok, String label) {
        // Emerald block when confirmed, redstone block when not, with a "(ready)" suffix on the
        // name while confirmed.
        ItemStack item = new ItemStack(ok ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK, 1);
        ItemMeta m = item.getItemMeta();
        if (m != null) {
            m.setDisplayName((ok ? "§a" : "§c") + label + (ok ? " §7(ready)" : ""));
            item.setItemMeta(m);
        }
        inv.setItem(slot, item);
    }

    private void pane(Inventory inv, int slot) {
        // Glass pane with data value 15 used as filler in dividers and the bottom row.
        ItemStack item = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short)15);
        ItemMeta m = item.getItemMeta();
        if (m != null) {
            m.setDisplayName("§8✦");
            item.setItemMeta(m);
        }
        inv.setItem(slot, item);
    }

    private boolean isDivider(int slot) {
        // Column 4 in any row: for example, 13 % 9 = 4.
        return slot % 9 == 4;
    }

    private boolean isLeft(int slot) {
        int col = slot % 9;
        // Columns 0–3 of the top four rows only: slot 30 (column 3) qualifies, while slot 39 does
        // not.
        return slot < 36 && col < 4;
    }

    private boolean isRight(int slot) {
        int col = slot % 9;
        return slot < 36 && col > 4;
    }
}
