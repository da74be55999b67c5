package xyz.jaldavan.outpost;

import java.io.File;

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
}
