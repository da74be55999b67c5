// Stand-in for the Minecraft server's side of what players do: clicks, right-clicks, placing, breaking, moving, dropping, fishing, shooting.
package standin;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;

public final class Host {
    private Host() {
    }

    private static PluginManager events(Player p) { return p.getServer().getPluginManager(); }

    private static ItemStack held(Player p) {
        ItemStack i = p.getInventory().getItemInMainHand();
        return i.getType() == Material.AIR ? null : i;
    }

    /** A click in the open view; unless cancelled, a plain click swaps the cursor and the slot (or merges like items), a shift-click moves the stack to the other side. */
    public static InventoryClickEvent click(Player p, int rawSlot, boolean shift, boolean right) {
        InventoryView view = p.getOpenInventory();
        InventoryClickEvent ev = new InventoryClickEvent(view, rawSlot, right, shift, -1, view.getCursor());
        events(p).callEvent(ev);
        if (ev.isCancelled() || p.getOpenInventory() != view || rawSlot < 0) return ev;
        Inventory inv = ev.getClickedInventory();
        int slot = ev.getSlot();
        ItemStack cur = inv.getItem(slot);
        if (shift) {
            if (cur == null) return ev;
            Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            java.util.Map<Integer, ItemStack> left = other.addItem(cur);
            inv.setItem(slot, left.isEmpty() ? null : left.get(0));
            return ev;
        }
        ItemStack cursor = view.getCursor();
        if (cursor != null && cur != null && cursor.isSimilar(cur) && cur.getAmount() < cur.getMaxStackSize()) {
            int put = Math.min(cursor.getAmount(), cur.getMaxStackSize() - cur.getAmount());
            cur.setAmount(cur.getAmount() + put);
            cursor.setAmount(cursor.getAmount() - put);
            view.setCursor(cursor.getAmount() > 0 ? cursor : null);
        } else {
            inv.setItem(slot, cursor);
            view.setCursor(cur);
        }
        return ev;
    }

    public static InventoryClickEvent click(Player p, int rawSlot) { return click(p, rawSlot, false, false); }

    /** A double-click on a slot of the open view: unless cancelled, like items from the top and then the bottom inventory gather on the cursor, up to a full stack. */
    public static InventoryClickEvent doubleClick(Player p, int rawSlot) {
        InventoryView view = p.getOpenInventory();
        InventoryClickEvent ev = new InventoryClickEvent(view, rawSlot, InventoryAction.COLLECT_TO_CURSOR, view.getCursor());
        events(p).callEvent(ev);
        ItemStack cursor = view.getCursor();
        if (ev.isCancelled() || p.getOpenInventory() != view || cursor == null) return ev;
        for (Inventory inv : new Inventory[] {view.getTopInventory(), view.getBottomInventory()}) {
            for (int s = 0; s < inv.getSize(); s++) {
                ItemStack it = inv.getItem(s);
                if (it == null || !it.isSimilar(cursor)) continue;
                int put = Math.min(it.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                cursor.setAmount(cursor.getAmount() + put);
                it.setAmount(it.getAmount() - put);
                inv.setItem(s, it.getAmount() > 0 ? it : null);
            }
        }
        return ev;
    }

    /** Pressing number key (0-8) over a slot of the open view: unless cancelled, that slot and the hotbar slot trade items. */
    public static InventoryClickEvent numberKey(Player p, int rawSlot, int key) {
        InventoryView view = p.getOpenInventory();
        InventoryClickEvent ev = new InventoryClickEvent(view, rawSlot, false, false, key, view.getCursor());
        events(p).callEvent(ev);
        if (ev.isCancelled() || p.getOpenInventory() != view) return ev;
        ItemStack bar = p.getInventory().getItem(key);
        p.getInventory().setItem(key, ev.getCurrentItem());
        ev.getClickedInventory().setItem(ev.getSlot(), bar);
        return ev;
    }

    /** The swap-hands key: unless PlayerSwapHandItemsEvent is cancelled, the main and off hand trade items. */
    public static PlayerSwapHandItemsEvent swapHands(Player p) {
        ItemStack main = held(p), off = p.getInventory().getItem(40);
        PlayerSwapHandItemsEvent ev = new PlayerSwapHandItemsEvent(p, off, main);
        events(p).callEvent(ev);
        if (!ev.isCancelled()) { p.getInventory().setItemInMainHand(off); p.getInventory().setItemInOffHand(main); }
        return ev;
    }

    /** Right-clicking a block with the held item: the interact event, then, for a block item, placing it on that face. */
    public static PlayerInteractEvent rightClick(Player p, Block b, BlockFace face) {
        PlayerInteractEvent ev = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, held(p), b, face, EquipmentSlot.HAND);
        events(p).callEvent(ev);
        if (ev.isCancelled() || held(p) == null) return ev;
        Material placed = placedAs(held(p).getType());
        if (placed != null) place(p, b.getRelative(face), placed);
        return ev;
    }

    public static PlayerInteractEvent rightClickAir(Player p) {
        PlayerInteractEvent ev = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held(p), null, null, EquipmentSlot.HAND);
        events(p).callEvent(ev);
        return ev;
    }

    /** The block an item places, or null for an item that is no block. */
    public static Material placedAs(Material item) {
        switch (item) {
            case SEEDS: return Material.CROPS;
            case CARROT_ITEM: return Material.CARROT;
            case POTATO_ITEM: return Material.POTATO;
            case NETHER_STALK: return Material.NETHER_WARTS;
            case SUGAR_CANE: return Material.SUGAR_CANE_BLOCK;
            case WOOD_DOOR: return Material.WOODEN_DOOR;
            case SIGN: return Material.SIGN_POST;
            case BREWING_STAND_ITEM: return Material.BREWING_STAND;
            default: return item.isBlock() ? item : null;
        }
    }

    /** The block is set, then BlockPlaceEvent fires; a cancelled place is undone, otherwise one item is used (not in creative). */
    public static BlockPlaceEvent place(Player p, Block target, Material type) {
        Material oldType = target.getType();
        byte oldData = target.getData();
        ItemStack hand = held(p);
        target.setType(type);
        if (hand != null) target.setData((byte) (hand.getDurability() & 0xF));
        Block top = type == Material.WOODEN_DOOR ? target.getRelative(BlockFace.UP) : null;
        if (top != null) { top.setType(type); top.setData((byte) 0x8); }
        BlockPlaceEvent ev = new BlockPlaceEvent(target, hand == null ? null : hand.clone(), p);
        events(p).callEvent(ev);
        if (ev.isCancelled()) {
            target.setType(oldType);
            target.setData(oldData);
            if (top != null) top.setType(Material.AIR);
            return ev;
        }
        if (hand != null && p.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            p.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
        }
        return ev;
    }

    /** BlockBreakEvent; unless cancelled the block becomes air and drops. */
    public static BlockBreakEvent breakBlock(Player p, Block b) {
        BlockBreakEvent ev = new BlockBreakEvent(b, p);
        events(p).callEvent(ev);
        if (!ev.isCancelled()) b.breakNaturally(held(p));
        return ev;
    }

    /** PlayerMoveEvent; a cancelled move leaves the player where they were, a changed destination is honoured. */
    public static PlayerMoveEvent move(Player p, Location to) {
        PlayerMoveEvent ev = new PlayerMoveEvent(p, p.getLocation(), to.clone());
        events(p).callEvent(ev);
        if (!ev.isCancelled()) p.teleportSilently(ev.getTo());
        return ev;
    }

    /** Dropping the held stack: the item falls, unless the drop event is cancelled. */
    public static PlayerDropItemEvent drop(Player p) {
        ItemStack hand = held(p);
        p.getInventory().setItemInMainHand(null);
        Item item = p.getWorld().dropItem(p.getEyeLocation(), hand == null ? new ItemStack(Material.AIR, 0) : hand);
        PlayerDropItemEvent ev = new PlayerDropItemEvent(p, item);
        events(p).callEvent(ev);
        if (ev.isCancelled()) {
            item.remove();
            p.getInventory().setItemInMainHand(hand);
        }
        return ev;
    }

    /** Lying down in a bed: PlayerBedEnterEvent; unless cancelled the player is sleeping. */
    public static PlayerBedEnterEvent sleep(Player p, Block bed) {
        PlayerBedEnterEvent ev = new PlayerBedEnterEvent(p, bed);
        events(p).callEvent(ev);
        if (!ev.isCancelled()) p.setSleeping(true);
        return ev;
    }

    /** A fish on the line: PlayerFishEvent CAUGHT_FISH; unless cancelled the fish goes to the player. */
    public static PlayerFishEvent fish(Player p) {
        Projectile hook = p.getWorld().add(new Projectile(p.getLocation().add(0, 0, 3), EntityType.FISHING_HOOK));
        hook.setShooter(p);
        PlayerFishEvent ev = new PlayerFishEvent(p, hook, PlayerFishEvent.State.CAUGHT_FISH);
        events(p).callEvent(ev);
        hook.remove();
        if (!ev.isCancelled()) p.getInventory().addItem(new ItemStack(Material.RAW_FISH, 1));
        return ev;
    }

    /** Shooting the held bow: EntityShootBowEvent and ProjectileLaunchEvent, then the arrow lands at the target and ProjectileHitEvent fires. */
    public static Projectile shoot(Player p, Location lands) {
        Projectile arrow = p.getWorld().add(new Projectile(p.getEyeLocation(), EntityType.ARROW));
        arrow.setShooter(p);
        EntityShootBowEvent ev = new EntityShootBowEvent(p, held(p), arrow);
        events(p).callEvent(ev);
        if (ev.isCancelled()) { arrow.remove(); return null; }
        events(p).callEvent(new ProjectileLaunchEvent(arrow));
        arrow.teleport(lands);
        events(p).callEvent(new ProjectileHitEvent(arrow));
        return arrow;
    }
}
