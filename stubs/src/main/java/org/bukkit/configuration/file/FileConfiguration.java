// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    public abstract String saveToString();
    /**
     * Loading never throws InvalidConfigurationException in this stub; Bukkit declares and throws
     * it for bad YAML.
     */
    public abstract void loadFromString(String text);

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), saveToString().getBytes("UTF-8"));
    }
    public void load(File file) throws IOException {
        loadFromString(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
