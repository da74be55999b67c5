// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    private final String usage;
    private final List<String> aliases;

    public Command(String name, String usage, List<String> aliases) { this.name = name; this.usage = usage; this.aliases = aliases; }

    public String getName() { return name; }
    public String getUsage() { return usage; }
}
