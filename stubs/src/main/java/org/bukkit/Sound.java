// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_LAND, BLOCK_ANVIL_PLACE, BLOCK_ANVIL_USE, BLOCK_STONE_HIT,
    ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_ITEM_BREAK, ENTITY_ZOMBIE_BREAK_DOOR_WOOD
}
