// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Every method here still works on an unregistered team; Bukkit's throw IllegalStateException once
 * the team is unregistered.
 */
public class Team {
    private final Scoreboard board;
    private final String name;
    private String prefix = "", suffix = "";
    private final Set<String> entries = new LinkedHashSet<String>();

    Team(Scoreboard board, String name) { this.board = board; this.name = name; }

    public String getName() { return name; }
    public String getPrefix() { return prefix; }
    /** Prefixes and suffixes are at most 16 characters, as on a 1.12 server. */
    public void setPrefix(String p) { if (p.length() > 16) throw new IllegalArgumentException("Prefix '" + p + "' is longer than the limit of 16 characters"); prefix = p; }
    public String getSuffix() { return suffix; }
    public void setSuffix(String s) { if (s.length() > 16) throw new IllegalArgumentException("Suffix '" + s + "' is longer than the limit of 16 characters"); suffix = s; }
    public void addEntry(String e) {
        for (Team t : board.teams.values()) t.entries.remove(e);
        entries.add(e);
    }
    public boolean removeEntry(String e) { return entries.remove(e); }
    public boolean hasEntry(String e) { return entries.contains(e); }
    public Set<String> getEntries() { return new LinkedHashSet<String>(entries); }
    public void unregister() { board.teams.remove(name); }
}
