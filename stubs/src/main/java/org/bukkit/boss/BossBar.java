// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private String title;
    private double progress = 1D;
    private final List<Player> players = new ArrayList<Player>();

    /**
     * The color and style arguments are ignored in this stub, unlike Bukkit, whose boss bar keeps
     * both and reports them through getColor and getStyle.
     */
    public BossBar(String title, BarColor color, BarStyle style) { this.title = title; }

    public String getTitle() { return title; }
    public void setTitle(String t) { title = t; }
    public void setProgress(double p) { if (p < 0 || p > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + p + ")"); progress = p; }
    public void addPlayer(Player p) { if (!players.contains(p)) players.add(p); }
    public void removeAll() { players.clear(); }
    public List<Player> getPlayers() { return new ArrayList<Player>(players); }
}
