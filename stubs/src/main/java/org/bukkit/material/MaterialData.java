// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.material;

import org.bukkit.Material;

public class MaterialData implements Cloneable {
    private final Material type;
    private byte data;

    public MaterialData(Material type) { this(type, (byte) 0); }
    public MaterialData(Material type, byte data) { this.type = type; this.data = data; }

    /** The data class a block of this type reads as. */
    public static MaterialData of(Material type, byte data) {
        String n = type.name();
        if (n.equals("WOODEN_DOOR") || n.equals("IRON_DOOR_BLOCK") || n.endsWith("_DOOR")) return new Door(type, data);
        if (n.equals("TRAP_DOOR") || n.equals("IRON_TRAPDOOR") || n.endsWith("FENCE_GATE")) return new Gate(type, data);
        return new MaterialData(type, data);
    }

    public Material getItemType() { return type; }
    public byte getData() { return data; }
    public void setData(byte data) { this.data = data; }
}
