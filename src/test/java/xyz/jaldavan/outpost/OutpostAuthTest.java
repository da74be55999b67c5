/*
 * Covers login gating: a player who joins without a session cannot chat, use commands or move
 * until /register or /login succeeds. join is used for a player who still has to authenticate, and
 * player for one who is ready to play, which is why Alice can confirm that Bob's blocked chat
 * never reached her. The first test restarts the plugin and reads auth.yml to show the account
 * persists without the plain password. Name filtering is tested by passing hand-built login events
 * straight to the handler.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostAuthTest extends Fixture {

    /**
     * The exact reply a locked player gets to anything they type.
     */
    static final String LOCKED = "§c/login or /register first.";

    /** Pairs of a typed line and a part of what it must show. */
    void says(Player p, String... steps) {
        for (int i = 0; i < steps.length; i += 2) {
            String got = joined(type(p, steps[i]));
            // Matches by containment, and the failure message shows both the typed line and the
            // full reply.
            assertTrue(got.contains(steps[i + 1]), steps[i] + " -> " + got);
        }
    }

    @Test
    void lockedUntilRegisterThenTutorialAndLoginAfterRestart() throws Exception {
        Player alice = player("Alice"), bob = join("Bob");
        assertEquals(LOCKED, joined(type(bob, "hello")));
        // Chat from a locked player must not reach anyone else.
        assertFalse(joined(alice.shown()).contains("hello"));
        assertEquals(LOCKED, joined(type(bob, "/coords")));
        Location at = bob.getLocation();
        Host.move(bob, at.clone().add(3, 0, 0));
        // A locked player's move is undone.
        assertEquals(at.getX(), bob.getLocation().getX(), 1e-9);
        says(bob, "/register pass1 pass1", "Registered.");
        // The ticks give the tutorial menu time to open after registering.
        server.tick(15);
        assertEquals(OutpostTutorial.TITLE, bob.getOpenInventory().getTitle());
        says(bob, "/coords", "§7in §fworld");
        restart();
        String saved = new String(Files.readAllBytes(new File(dir, "plugins/Outpost/auth.yml").toPath()), "UTF-8");
        // The saved file must have an entry under the lowercased name and must never contain the
        // password text.
        assertTrue(saved.contains("bob:") && !saved.contains("pass1"), saved);
        bob = join("Bob");
        // The new session after the restart is locked again until /login.
        assertEquals(LOCKED, joined(type(bob, "/coords")));
        says(bob, "/login pass1", "Logged in.");
        says(bob, "hello", "hello");
    }

    // Guard refuses more than 10 commands in 3 s from one player, so the paths are split over two.
    @Test
    void errorPaths() {
        // These are ten commands in a row: everything tried before registering, a wrong argument
        // count, mismatched and too-short passwords, a duplicate register and login while already
        // logged in, and both outcomes of a password change.
        says(join("Bob"), "/login pass1", "Not registered.",
                "/changepass pass1 pass2", "Not registered.",
                "/register pass1", "/register <password> <password>",
                "/register pass1 pass2", "Passwords do not match.",
                "/register abc abc", "Password too short.",
                "/register pass1 pass1", "Registered.",
                "/register pass1 pass1", "already logged in",
                "/login pass1", "already logged in",
                "/changepass nope pass2", "Wrong password.",
                "/changepass pass1 pass2", "Password changed.");
        // player registers Carl and then Carl leaves, so the next join is registered but not yet
        // logged in.
        server.quit(player("Carl"));
        // The namespaced /outpost:login works the same as /login. After /unregister the account is
        // gone, so the player is locked again and /login finds no account.
        says(join("Carl"), "/register secret1 secret1", "Already registered.",
                "/changepass secret1 pass3", "/login first.",
                "/unregister secret1", "/login first.",
                "/outpost:login nope", "Wrong password.",
                "/outpost:login secret1", "Logged in.",
                "/unregister nope", "Wrong password.",
                "/unregister secret1", "Unregistered.",
                "/coords", LOCKED,
                "/login secret1", "Not registered.");
    }

    @Test
    void blockedNameIsRefusedAtLogin() throws Exception {
        Location spawn = server.getWorlds().get(0).getSpawnLocation();
        PlayerLoginEvent bad = new PlayerLoginEvent(new Player(spawn, "xR3tardx", UUID.randomUUID()), InetAddress.getLoopbackAddress());
        OutpostAuth.denyBadName(bad);
        assertEquals(PlayerLoginEvent.Result.KICK_OTHER, bad.getResult());
        // The kick message must equal the filter's kickReason.
        assertEquals(OutpostFilter.kickReason(), bad.getKickMessage());
        PlayerLoginEvent ok = new PlayerLoginEvent(new Player(spawn, "Alice", UUID.randomUUID()), InetAddress.getLoopbackAddress());
        OutpostAuth.denyBadName(ok);
        // A clean name leaves the login event allowed.
        assertEquals(PlayerLoginEvent.Result.ALLOWED, ok.getResult());
    }
}
