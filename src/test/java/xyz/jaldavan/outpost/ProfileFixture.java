package xyz.jaldavan.outpost;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import standin.Main;

/** The fixture with helpers to change the settings the skin and star tests rest on. */
abstract class ProfileFixture extends Fixture {

    void point(String url) throws Exception {
        Main.pointSkinsAt(url, new File(plugin.getDataFolder(), "config.yml"));
        plugin.reloadOutpost();
    }

    /** Sets one setting in config.yml and reloads it. */
    void setting(String key, Object value) throws Exception {
        File f = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        y.set(key, value);
        y.save(f);
        plugin.reloadOutpost();
    }
}
