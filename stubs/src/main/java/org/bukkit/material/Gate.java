// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.material;

import org.bukkit.Material;

/** A trapdoor or fence gate: one block, bit 0x4 open. */
public class Gate extends MaterialData implements Openable {
    public Gate(Material type, byte data) { super(type, data); }

    @Override
    public void setOpen(boolean open) { setData((byte) (open ? getData() | 0x4 : getData() & ~0x4)); }
}
