// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {
    private final Scoreboard board;
    private final String name, criteria;
    private String displayName;
    private DisplaySlot slot;
    private final Map<String, Score> scores = new LinkedHashMap<String, Score>();

    Objective(Scoreboard board, String name, String criteria) { this.board = board; this.name = name; this.criteria = criteria; this.displayName = name; }

    public String getCriteria() { return criteria; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String d) { displayName = d; }
    public DisplaySlot getDisplaySlot() { return slot; }
    public void setDisplaySlot(DisplaySlot s) {
        for (Objective o : board.objectives.values()) if (o.slot == s) o.slot = null;
        slot = s;
    }
    public Score getScore(String entry) {
        Score s = scores.get(entry);
        if (s == null) { s = new Score(entry); scores.put(entry, s); }
        return s;
    }
    /** The entries and their scores, as the sidebar shows them. */
    public Map<String, Score> scores() { return scores; }
    /**
     * Unregistering twice is silent here; Bukkit throws IllegalStateException once the objective
     * is unregistered.
     */
    public void unregister() { board.objectives.remove(name); }
}
