// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, 27, "Ender Chest");
    private final Inventory crafting = new Inventory(this, InventoryType.CRAFTING, 5, "container.crafting");
    private InventoryView view;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sleeping;

    public HumanEntity(Location at, String name) {
        super(at, EntityType.PLAYER);
        this.name = name;
        this.view = new InventoryView(this, crafting, inventory);
    }

    @Override
    public String getName() { return name; }
    @Override
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode m) { gameMode = m; }
    public boolean isSleeping() { return sleeping; }
    public void setSleeping(boolean s) { sleeping = s; }

    public InventoryView getOpenInventory() { return view; }

    /** Opening a view closes the one that is open first, as the game does. */
    public InventoryView openInventory(Inventory inv) {
        if (view.getTopInventory() != crafting) closeInventory();
        // No InventoryOpenEvent is fired here, unlike Bukkit, where a listener can cancel the
        // opening.
        view = new InventoryView(this, inv, inventory);
        return view;
    }
    /**
     * The location and force arguments are ignored; Bukkit with force false returns null unless
     * the block at the location is a crafting table.
     */
    public InventoryView openWorkbench(Location at, boolean force) {
        return openInventory(new Inventory(this, InventoryType.WORKBENCH, 10, "Crafting"));
    }
    public void closeInventory() {
        if (view.getTopInventory() == crafting) return;
        InventoryView old = view;
        view = new InventoryView(this, crafting, inventory);
        getServer().getPluginManager().callEvent(new InventoryCloseEvent(old));
    }
}
