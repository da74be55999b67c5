package xyz.jaldavan.outpost;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.Main;
import standin.ProfileService;

/** The fixture with the profile stand-in running and the skin settings pointed at it, so no lookup leaves the machine. */
abstract class ProfileFixture extends Fixture {

    ProfileService profiles;

    @BeforeEach
    void startProfiles() throws Exception {
        profiles = ProfileService.start();
        point(profiles.url());
    }

    @AfterEach
    void stopProfiles() {
        profiles.stop();
    }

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
