package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class OutpostPluginTest extends Fixture {

    @Test
    void onEnableWiresTheCommandsAndListeners() {
        Player alice = player("Alice");
        assertEquals("§e0 65 0 §7in §fworld", joined(type(alice, "/coords")));
        assertTrue(joined(type(alice, "/pvp")).contains("PvP is always on"));
    }
}
