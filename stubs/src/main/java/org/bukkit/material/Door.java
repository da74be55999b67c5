// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.material;

import org.bukkit.Material;

/** A door half: bit 0x8 marks the top half, bit 0x4 open. */
public class Door extends MaterialData implements Openable {
    public Door(Material type, byte data) { super(type, data); }

    public boolean isTopHalf() { return (getData() & 0x8) != 0; }
    @Override
    public void setOpen(boolean open) { setData((byte) (open ? getData() | 0x4 : getData() & ~0x4)); }
}
