package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Typing helpers shared by the gang, social, trade, tutorial and board tests. */
abstract class LifeSteps extends Fixture {

    String says(Player p, String line) {
        return joined(type(p, line));
    }

    /** Types each line in turn and checks what it showed: line, reply, line, reply... */
    void replies(Player p, String... lineThenReply) {
        for (int i = 0; i < lineThenReply.length; i += 2) {
            assertEquals(lineThenReply[i + 1], says(p, lineThenReply[i]), lineThenReply[i]);
        }
    }

    /** Guard refuses chat lines less than 700 ms apart. */
    String chatLater(Player p, String line) throws InterruptedException {
        Thread.sleep(710);
        return says(p, line);
    }

    boolean saw(Player p, String start) {
        return p.shown().stream().anyMatch(s -> s.startsWith(start));
    }

    String menu(Player p) {
        return p.getOpenInventory().getTitle();
    }

    String where(Player p) {
        return p.getLocation().toString();
    }

    String at(Player p, double x, double z) {
        p.teleport(new Location(p.getWorld(), x, 65, z));
        return where(p);
    }
}
