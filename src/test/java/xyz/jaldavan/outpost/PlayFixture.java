package xyz.jaldavan.outpost;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;

import standin.Host;

/** The shared fixture plus the blocks, held items and clicks the printer, door, safe and base tests use. */
abstract class PlayFixture extends Fixture {

    Player a;
    Player b;

    @BeforeEach
    void players() {
        a = player("Alice");
        b = player("Bob");
    }

    Block at(int x, int y, int z) {
        return server.getWorlds().get(0).getBlockAt(x, y, z);
    }

    /** Puts a stack of a shop good in the main hand. */
    static void hold(Player p, String good, int amount) {
        p.getInventory().setItemInMainHand(OutpostGoods.get(good, amount));
    }

    /** Right-clicks the top of the ground block at x, z (placing what is held there) and returns what it showed. */
    List<String> use(Player p, int x, int z) {
        return use(p, at(x, 64, z));
    }

    List<String> use(Player p, Block b) {
        int from = p.shown().size();
        Host.rightClick(p, b, BlockFace.UP);
        return p.shown().subList(from, p.shown().size());
    }

    List<String> hit(Player p, Block b) {
        int from = p.shown().size();
        Host.breakBlock(p, b);
        return p.shown().subList(from, p.shown().size());
    }

    List<String> click(Player p, int slot) {
        int from = p.shown().size();
        Host.click(p, slot);
        return p.shown().subList(from, p.shown().size());
    }

    static String title(Player p) {
        return p.getOpenInventory().getTitle();
    }

    /** Restarts the server; Alice and Bob come back and log in. The stand-in's world starts flat again. */
    void reboot() throws Exception {
        restart();
        a = join("Alice");
        b = join("Bob");
        a.chat("/login secret1");
        b.chat("/login secret1");
    }

    /** Restarts the server without Vault, so the economy never hooks; Alice comes back and logs in. */
    void rebootWithoutVault() throws Exception {
        server.shutdown();
        boot(false);
        a = join("Alice");
        a.chat("/login secret1");
    }

    static int count(Player p, ItemStack like) {
        int n = 0;
        for (ItemStack i : p.getInventory().getContents()) if (i != null && i.isSimilar(like)) n += i.getAmount();
        return n;
    }
}
