package xyz.jaldavan.outpost;

import java.io.File;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;
import standin.ProfileService;
import standin.VaultStandin;

/**
 * The shared fixture: the stand-in server with the Vault stand-in and the plug-in as onEnable
 * joins it, its skin settings pointed at the profile stand-in so no lookup leaves the machine. Tests begin behind the playtest check: its two tasks are cancelled, one tick runs the
 * deferred Vault hook, and players are put online past the login event.
 */
abstract class Fixture {

    @TempDir
    File dir;

    Server server;
    OutpostPlugin plugin;
    VaultStandin vault;
    ProfileService profiles;

    @BeforeEach
    void start() throws Exception {
        profiles = ProfileService.start();
        Main.pointSkinsAt(profiles.url(), new File(dir, "plugins/Outpost/config.yml"));
        boot();
    }

    @AfterEach
    void stop() {
        server.shutdown();
        profiles.stop();
    }

    /** Starts (or, after shutdown, restarts) the server on the same folder. */
    void boot() throws Exception {
        boot(true);
    }

    /** Without Vault the economy never hooks. */
    void boot(boolean withVault) throws Exception {
        server = new Server(new File(dir, "plugins"), null);
        if (withVault) {
            vault = new VaultStandin();
            server.addPlugin(vault, "Vault", "1.7");
        }
        plugin = (OutpostPlugin) server.load(getClass().getClassLoader());
        for (BukkitTask t : server.getScheduler().getPendingTasks()) {
            if (t.runnable().getClass().getName().startsWith(OutpostPlaytest.class.getName() + "$")) {
                t.cancel();
            }
        }
        server.tick(1);
    }

    void restart() throws Exception {
        server.shutdown();
        boot();
    }

    /** A player online past the login event, logged in when auth is set. */
    Player join(String name) {
        return server.admit(name);
    }

    /** A joined player who has registered, so auth lets them act. */
    Player player(String name) {
        Player p = join(name);
        p.chat("/register secret1 secret1");
        p.shown().clear();
        return p;
    }

    Player op(String name) {
        Player p = player(name);
        p.setOp(true);
        return p;
    }

    /** Types a line and returns what the player was shown by it. */
    List<String> type(Player p, String line) {
        int from = p.shown().size();
        p.chat(line);
        return p.shown().subList(from, p.shown().size());
    }

    String last(Player p) {
        List<String> s = p.shown();
        return s.isEmpty() ? null : s.get(s.size() - 1);
    }

    static String joined(List<String> lines) {
        return String.join("\n", lines);
    }

    double money(Player p) {
        return vault.getBalance(p);
    }

    /** Breaks the block and returns the money it paid. */
    double paid(Player p, org.bukkit.block.Block b) {
        double before = money(p);
        standin.Host.breakBlock(p, b);
        return money(p) - before;
    }

    void give(Player p, double amount) {
        vault.depositPlayer(p, amount);
    }
}
