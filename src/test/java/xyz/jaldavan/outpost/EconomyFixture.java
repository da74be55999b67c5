package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import standin.Host;

/** Helpers for the economy, shop and everyday-command tests. */
abstract class EconomyFixture extends Fixture {

    /** A registered player joining again (after a quit or a restart), logged in. */
    Player login(String name) {
        Player p = join(name);
        p.chat("/login secret1");
        p.shown().clear();
        return p;
    }

    /** Types each command in turn and checks what the player was shown by it. */
    void says(Player p, String... commandThenShown) {
        for (int i = 0; i < commandThenShown.length; i += 2) {
            assertEquals(commandThenShown[i + 1], joined(type(p, commandThenShown[i])), commandThenShown[i]);
        }
    }

    /** Clicks a slot of the open view and returns what the player was shown by it. */
    List<String> click(Player p, int slot, boolean shift) {
        int from = p.shown().size();
        Host.click(p, slot, shift, false);
        return p.shown().subList(from, p.shown().size());
    }

    List<String> click(Player p, int slot) {
        return click(p, slot, false);
    }

    static String title(Player p) {
        return p.getOpenInventory().getTitle();
    }

    static ItemStack top(Player p, int slot) {
        return p.getOpenInventory().getTopInventory().getItem(slot);
    }

    static PlayerInventory inv(Player p) {
        return p.getInventory();
    }

    static void hold(Player p, Material type, int amount) {
        p.getInventory().setItemInMainHand(new ItemStack(type, amount));
    }

    /** How many items of a type the player carries. */
    static int count(Player p, Material type) {
        int n = 0;
        for (ItemStack s : p.getInventory().getContents()) {
            if (s != null && s.getType() == type) {
                n += s.getAmount();
            }
        }
        return n;
    }
}
