// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.inventory.meta;

public class FireworkMeta extends ItemMeta {
    private int power;

    public int getPower() { return power; }
    public void setPower(int power) { this.power = power; }
    @Override
    public boolean isEmpty() { return super.isEmpty() && power == 0; }
    @Override
    public String toString() { return super.toString() + ", power=" + power; }
}
