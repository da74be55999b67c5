// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name, version;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    /** Called by the server that loads the plug-in, before onEnable. */
    public final void init(Server server, String name, String version, File dataFolder) {
        this.server = server; this.name = name; this.version = version; this.dataFolder = dataFolder;
        this.logger = server.loggerFor(name);
    }

    @Override
    public String getName() { return name; }
    @Override
    public File getDataFolder() { return dataFolder; }
    @Override
    public Logger getLogger() { return logger; }
    @Override
    public Server getServer() { return server; }
    @Override
    public boolean isEnabled() { return enabled; }
    public final void setEnabled(boolean on) {
        if (on == enabled) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }
    /** The command plugin.yml declares under this name, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }
    @Override
    public void onEnable() { }
    @Override
    public void onDisable() { }
}
