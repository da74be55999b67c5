// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.entity;

public enum EntityType {
    // (alive, hostile): alive = a living entity; hostile = a monster.
    DROPPED_ITEM(false, false), EXPERIENCE_ORB(false, false), ARROW(false, false),
    ENDER_PEARL(false, false), ARMOR_STAND(true, false), PRIMED_TNT(false, false),
    MINECART_CHEST(false, false), MINECART_TNT(false, false), MINECART_HOPPER(false, false),
    CREEPER(true, true), SKELETON(true, true), SPIDER(true, true), ZOMBIE(true, true),
    WITHER(true, true), WOLF(true, false), HORSE(true, false), FISHING_HOOK(false, false),
    PLAYER(true, false);

    public final boolean alive;
    public final boolean hostile;

    EntityType(boolean alive, boolean hostile) { this.alive = alive; this.hostile = hostile; }

    public boolean isAlive() { return alive; }
}
