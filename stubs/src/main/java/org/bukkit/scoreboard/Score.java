// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.scoreboard;

public class Score {
    private final String entry;
    private int score;

    Score(String entry) { this.entry = entry; }

    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
}
