/*
 * Checks that enabling the plugin gave every command listed in plugin.yml an executor. It then
 * runs two commands and a chat line to show that the command and listener paths work for a
 * logged-in player and for a still-locked one.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class OutpostPluginTest extends Fixture {

    @Test
    void onEnableWiresEveryCommandAndTheListeners() throws Exception {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new File(getClass().getResource("/plugin.yml").toURI()));
        // plugin.yml must list exactly 88 commands, so adding or dropping one also changes this
        // count.
        assertEquals(88, yml.getConfigurationSection("commands").getKeys(false).size());
        for (String name : yml.getConfigurationSection("commands").getKeys(false)) {
            // The command's name is the failure message, so a missing executor is named in the
            // report.
            assertNotNull(plugin.getCommand(name).getExecutor(), name);
        }
        Player alice = player("Alice");
        assertEquals("§e0 65 0 §7in §fworld", joined(type(alice, "/coords")));
        assertTrue(joined(type(alice, "/pvp")).contains("PvP is always on"));
        // The listeners are registered: a locked player's chat is refused by onChat.
        Player bob = join("Bob");
        assertEquals("§c/login or /register first.", joined(type(bob, "hello")));
    }
}
