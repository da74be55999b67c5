// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory.meta;

public class SkullMeta extends ItemMeta {
    private String owner;

    public String getOwner() { return owner; }
    public boolean setOwner(String owner) { this.owner = owner; return true; }
    @Override
    public boolean isEmpty() { return super.isEmpty() && owner == null; }
    @Override
    public String toString() { return super.toString() + ", owner=" + owner; }
}
