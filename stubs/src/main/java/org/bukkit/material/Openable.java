// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.material;

public interface Openable {
    void setOpen(boolean open);
}
