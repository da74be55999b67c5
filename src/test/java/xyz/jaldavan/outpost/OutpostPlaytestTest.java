/*
 * Boots a fresh server in a temporary folder, adds an economy plugin and loads the outpost plugin,
 * then checks the ended-playtest path. A normal join is refused at login with the end message on
 * the console. A player admitted past login is kicked on the first tick, after which the plugin is
 * disabled, the server stops and both data files are on disk.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VaultStandin;

class OutpostPlaytestTest {

    /**
     * JUnit gives each test a new empty folder, so no data from other tests is seen.
     */
    @TempDir
    File dir;

    @Test
    void theEndedPlaytestRefusesLoginsAndShutsTheServerDownOnTheFirstTick() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        Server server = new Server(new File(dir, "plugins"), new PrintStream(console, true, "UTF-8"));
        server.addPlugin(new VaultStandin(), "Vault", "1.7");
        OutpostPlugin plugin = (OutpostPlugin) server.load(getClass().getClassLoader());

        // A refused login makes join return null and leaves nobody online.
        assertNull(server.join("Alice"));
        assertTrue(console.toString("UTF-8").contains("[Alice] kicked at login: §cOutpost playtest ended August 31, 2026."));
        assertTrue(server.getOnlinePlayers().isEmpty());

        Player bob = server.admit("Bob");
        server.tick(1);

        assertTrue(bob.shown().get(bob.shown().size() - 1).startsWith("kicked: §cOutpost playtest ended August 31, 2026."));
        assertTrue(server.getOnlinePlayers().isEmpty());
        assertFalse(plugin.isEnabled());
        assertFalse(server.isRunning());
        // Both data files exist after the shutdown.
        assertTrue(new File(dir, "plugins/Outpost/life.yml").exists());
        assertTrue(new File(dir, "plugins/Outpost/auth.yml").exists());
    }
}
