// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Scoreboard {
    final Map<String, Objective> objectives = new LinkedHashMap<String, Objective>();
    final Map<String, Team> teams = new LinkedHashMap<String, Team>();

    /**
     * No length check on the name here; a 1.12 server rejects objective names over 16 characters.
     */
    public Objective registerNewObjective(String name, String criteria) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective o = new Objective(this, name, criteria);
        objectives.put(name, o);
        return o;
    }
    public Objective getObjective(String name) { return objectives.get(name); }
    public Objective getObjective(DisplaySlot slot) {
        for (Objective o : objectives.values()) if (o.getDisplaySlot() == slot) return o;
        return null;
    }
    /**
     * No length check here either; a 1.12 server rejects team names over 16 characters.
     */
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }
    public Team getTeam(String name) { return teams.get(name); }
    public Set<Team> getTeams() { return new HashSet<Team>(teams.values()); }
    public Team getEntryTeam(String entry) {
        for (Team t : teams.values()) if (t.hasEntry(entry)) return t;
        return null;
    }
}
