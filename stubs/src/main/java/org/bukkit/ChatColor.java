// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit;

public enum ChatColor {
    BLACK('0'), DARK_RED('4'), GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), RED('c'),
    YELLOW('e'), WHITE('f');

    public static final char COLOR_CHAR = '\u00A7';
    private final String text;

    ChatColor(char code) { this.text = new String(new char[] {COLOR_CHAR, code}); }

    @Override
    public String toString() { return text; }
}
