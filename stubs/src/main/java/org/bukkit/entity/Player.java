// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

import standin.PlayerHandle;

/** An online player; what the player is shown is kept in order (see shown()) and echoed by the server. */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final List<String> shown = new ArrayList<String>();
    private final Set<UUID> hidden = new HashSet<UUID>();
    private final PlayerHandle handle = new PlayerHandle();
    private boolean playedBefore;
    private String displayName;
    private boolean op, online, sneaking, flying, allowFlight;
    private int food = 20;
    private float saturation = 5F;
    private Location compassTarget, bedSpawn;
    private Scoreboard scoreboard;
    private String header = "", footer = "";

    public Player(Location at, String name, UUID id) {
        super(at, name);
        setUniqueId(id);
        this.displayName = name;
        this.scoreboard = at.getWorld().getServer().getScoreboardManager().getMainScoreboard();
    }

    /** Everything this player was shown: chat lines and titles ("[title] ..."); opened menus ("[menu] ...") go to the console only. */
    public List<String> shown() { return shown; }
    public void show(String line) {
        shown.add(line);
        getServer().echo(getName(), line);
    }

    @Override
    public void sendMessage(String message) { show(message); }
    public void sendTitle(String title, String subtitle, int in, int stay, int out) { show("[title] " + title + " | " + subtitle); }
    public void playSound(Location at, Sound sound, float volume, float pitch) { }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name == null ? getName() : name; }
    @Override
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    @Override
    public boolean hasPermission(String perm) { return getServer().hasPermission(this, perm); }
    @Override
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public void setPlayedBefore(boolean b) { playedBefore = b; }

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean s) { sneaking = s; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean f) { flying = f; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean a) { allowFlight = a; if (!a) flying = false; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int f) { food = f; }
    public void setSaturation(float s) { saturation = s; }
    public Location getCompassTarget() { return compassTarget; }
    public void setCompassTarget(Location l) { compassTarget = l; }
    public Location getBedSpawnLocation() { return bedSpawn; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard s) { scoreboard = s; }

    public void hidePlayer(Player other) { hidden.add(other.getUniqueId()); }
    public void hidePlayer(Plugin plugin, Player other) { hidePlayer(other); }
    public void showPlayer(Player other) { hidden.remove(other.getUniqueId()); }
    public void showPlayer(Plugin plugin, Player other) { showPlayer(other); }
    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    public void kickPlayer(String message) { getServer().kick(this, message); }
    public boolean performCommand(String line) { return getServer().dispatch(this, line); }
    /** Types a line: a command when it starts with '/', chat otherwise. */
    public void chat(String line) { getServer().type(this, line); }

    /** A player's death fires PlayerDeathEvent; unless it keeps the inventory, the listed drops fall and the inventory empties. */
    @Override
    protected void die() {
        setDead(true);
        List<ItemStack> drops = new ArrayList<ItemStack>();
        for (ItemStack i : getInventory().getContents()) if (i != null) drops.add(i);
        PlayerDeathEvent ev = new PlayerDeathEvent(this, drops, getName() + " died");
        getServer().getPluginManager().callEvent(ev);
        if (!ev.getKeepInventory()) {
            for (ItemStack i : ev.getDrops()) getWorld().dropItemNaturally(getLocation(), i);
            getInventory().clear();
        }
        if (ev.getDeathMessage() != null && !ev.getDeathMessage().isEmpty()) getServer().broadcastMessage(ev.getDeathMessage());
    }

    /** Coming back after death at full health. */
    public void revive(Location at) {
        setDead(false);
        setKiller(null);
        setHealth(getMaxHealth());
        food = 20;
        teleport(at);
    }

    /** Teleporting fires PlayerTeleportEvent: a cancelled one leaves the player where they are, a changed destination is honoured. */
    @Override
    public boolean teleport(Location to) {
        if (!isOnline()) return super.teleport(to);
        org.bukkit.event.player.PlayerTeleportEvent ev = new org.bukkit.event.player.PlayerTeleportEvent(this, getLocation(), to.clone());
        getServer().getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        return super.teleport(ev.getTo());
    }

    /** Opening a menu echoes its title and items to the console. */
    @Override
    public org.bukkit.inventory.InventoryView openInventory(org.bukkit.inventory.Inventory inv) {
        org.bukkit.inventory.InventoryView view = super.openInventory(inv);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null) continue;
            String name = it.hasItemMeta() && it.getItemMeta().getDisplayName() != null ? it.getItemMeta().getDisplayName() : it.getType().name();
            items.append(" | ").append(i).append(": ").append(name).append(it.getAmount() > 1 ? " x" + it.getAmount() : "");
        }
        getServer().echo(getName(), "[menu] " + inv.getTitle() + items);
        return view;
    }

    /** Where a move lands, without a teleport event. */
    public void teleportSilently(Location to) { super.teleport(to); }

    /** The server-side player the skin and ping code reach by reflection. */
    public PlayerHandle getHandle() { return handle; }
    public void setPlayerListHeaderFooter(String header, String footer) { this.header = header; this.footer = footer; }
    public String getPlayerListFooter() { return footer; }
}
