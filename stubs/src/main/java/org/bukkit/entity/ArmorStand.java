// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ArmorStand extends LivingEntity {
    private boolean visible = true, marker, small, basePlate = true, arms;
    private ItemStack helmet, chestplate;

    public ArmorStand(Location at) { super(at, EntityType.ARMOR_STAND); }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
    /**
     * Marker, small, base plate and arms are only stored here and change nothing, unlike Bukkit,
     * where they change the stand.
     */
    public void setMarker(boolean m) { marker = m; }
    public void setSmall(boolean s) { small = s; }
    public void setBasePlate(boolean b) { basePlate = b; }
    public void setArms(boolean a) { arms = a; }
    public ItemStack getHelmet() { return helmet; }
    public void setHelmet(ItemStack i) { helmet = i; }
    public ItemStack getChestplate() { return chestplate; }
    public void setChestplate(ItemStack i) { chestplate = i; }
}
