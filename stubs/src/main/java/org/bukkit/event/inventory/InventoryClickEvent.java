// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final boolean rightClick;
    private final boolean shiftClick;
    private final int hotbarButton;
    private ItemStack cursor;
    private InventoryAction action = InventoryAction.UNKNOWN;

    // hotbarButton is the number key pressed (0-8), or -1 when none was.
    public InventoryClickEvent(InventoryView view, int rawSlot, boolean rightClick, boolean shiftClick,
            int hotbarButton, ItemStack cursor) {
        super(view);
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
        this.shiftClick = shiftClick;
        this.hotbarButton = hotbarButton;
        this.cursor = cursor;
    }

    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action, ItemStack cursor) {
        this(view, rawSlot, false, false, -1, cursor);
        this.action = action;
    }

    public int getRawSlot() { return rawSlot; }

    // Raw slots of the top inventory map to themselves. In the bottom (player) inventory the first
    // 27 raw slots are storage slots 9-35 and the next 9 are hotbar slots 0-8.
    public int getSlot() {
        if (rawSlot < 0 || view == null) return rawSlot;
        int top = view.getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int i = rawSlot - top;
        if (i < 27) return i + 9;
        if (i < 36) return i - 27;
        return i;
    }

    public Inventory getClickedInventory() {
        if (rawSlot < 0 || view == null) return null;
        return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory();
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        if (clicked == null) return null;
        int slot = getSlot();
        return slot < clicked.getSize() ? clicked.getItem(slot) : null;
    }

    public ItemStack getCursor() { return cursor; }

    public boolean isRightClick() { return rightClick; }

    public boolean isShiftClick() { return shiftClick; }

    public int getHotbarButton() { return hotbarButton; }

    public InventoryAction getAction() { return action; }
}
