/*
 * Tests the skin commands by reading the result off each player's game profile. A command answers
 * at once, and the skin is checked only after the server is ticked, because it lands on a later
 * tick. skin() decodes the single textures property and notes whether it is signed. wears() checks
 * that the decoded text names a given profile and is signed.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.properties.Property;

import standin.Host;
import standin.ProfileService;

class OutpostSkinsTest extends ProfileFixture {

    /** What the player's profile wears: the decoded textures value and whether it is signed, or null. */
    static String skin(Player p) {
        Collection<Object> t = p.getHandle().getProfile().getProperties().get("textures");
        // No textures property means no skin has been applied, and the tests check that case as
        // null.
        if (t.isEmpty()) return null;
        assertEquals(1, t.size());
        Property prop = (Property) t.iterator().next();
        // The value is Base64 text. Once decoded it can be searched for "profileName" or "url",
        // and the suffix reads " signed=true" when a signature came with it.
        return new String(Base64.getDecoder().decode(prop.getValue()), StandardCharsets.UTF_8) + " signed=" + (prop.getSignature() != null);
    }

    static void wears(Player p, String name) {
        assertTrue(skin(p).contains("\"profileName\":\"" + name + "\"") && skin(p).endsWith("signed=true"), skin(p));
    }

    @Test
    void skinByName() {
        Player p = player("Alice");
        assertEquals("§7Looking up §eNotch§7…", joined(type(p, "/skin Notch")));
        server.tick(2);
        assertTrue(last(p).startsWith("§aSkin set to §eNotch"), last(p));
        wears(p, "Notch");
    }

    @Test
    void nameFallsBackToIdAndSessionProfile() throws Exception {
        // The name lookup is pointed at a path of the profile service that the test expects to
        // fail, so the skin has to come by the other route that the test name gives.
        setting("skins.ashcon-url", profiles.url() + "/gone");
        Player p = player("Alice");
        type(p, "/skin jeb_");
        server.tick(2);
        wears(p, "jeb_");
    }

    @Test
    void skinFromPngMenuAndReset() {
        Player a = player("Alice"), b = player("Bob"), c = player("Carol");
        assertEquals("§7Uploading skin… this can take a few seconds.", joined(type(a, "/skin url http://127.0.0.1/s/cape.png")));
        type(b, "/skins");
        assertEquals(OutpostMenus.SKINS, b.getOpenInventory().getTitle());
        Host.click(b, 11);
        assertEquals("§7Skin cleared. Loading Steve…", joined(type(c, "/skin reset")));
        server.tick(2);
        assertTrue(last(a).startsWith("§aCustom skin applied."), last(a));
        assertTrue(skin(a).contains("\"url\":\"http://127.0.0.1/s/cape.png\""), skin(a));
        wears(b, "Notch");
        wears(c, "Steve");
    }

    @Test
    void savedSkinIsWornOnJoin() throws Exception {
        Player p = player("Alice");
        type(p, "/skin url http://127.0.0.1/s/cape.png");
        server.tick(2);
        String worn = skin(p);
        restart();
        Player again = join("Alice");
        // Right after the join no skin is worn. Within 20 ticks the saved one is back, equal to
        // the old text with the signature flag included.
        assertNull(skin(again));
        server.tick(20);
        assertEquals(worn, skin(again));
    }

    @Test
    void badNameCooldownAndNoAnswer() throws Exception {
        Player p = player("Alice");
        assertEquals("§cThat is not a Minecraft name.", joined(type(p, "/skin no-such!")));
        assertEquals("§cNeed an http(s) PNG URL.", joined(type(p, "/skin url ftp://x/s.png")));
        type(p, "/skin Notch");
        // After one accepted request, reset and url requests are held back too. Bob's request
        // below is not held back, so the wait is kept per player.
        assertTrue(joined(type(p, "/skin reset")).startsWith("§cWait §e"));
        assertTrue(joined(type(p, "/skin url http://127.0.0.1/s.png")).startsWith("§cWait §e"));
        // Started and stopped at once, this service leaves a URL that nothing answers.
        ProfileService gone = ProfileService.start();
        gone.stop();
        point(gone.url());
        Player b = player("Bob");
        type(b, "/skin Grian");
        server.tick(2);
        assertEquals("§cNo premium skin for §eGrian§c. Try another name or §e/skin url <png>§c.", last(b));
        assertNull(skin(b));
    }
}
