/*
 * Tests the door-lock feature by acting as players. It places a wooden door, then locks it by
 * command, sets a code with the code pad, opens it from the keypad menu, picks it with a lockpick
 * and reboots the server. After each step it checks the chat text, balances and the door's block
 * data. Each test builds its own door with door() and shares the fixture's players a and b, plus
 * an op where admin rights matter.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class OutpostDoorsTest extends PlayFixture {

    /** A wooden door two blocks south of spawn, where players standing at spawn look. */
    Block door(Player p) {
        // The door item has to be in the main hand before use(p, 0, 2) places it. The lower half
        // then sits at y 65.
        p.getInventory().setItemInMainHand(new ItemStack(Material.WOOD_DOOR));
        use(p, 0, 2);
        return at(0, 65, 2);
    }

    static boolean open(Block b) {
        // Reads bit 0x4 of the block's legacy data. The tests expect this bit set on both the
        // lower and upper half while a code holds the door open.
        return (b.getData() & 0x4) != 0;
    }

    @Test
    void lockChargesOnceAndCodeOpensForOthers() {
        Player admin = op("Admin");
        Block d = door(a);
        assertTrue(joined(type(a, "/lock 12")).contains("four digits"));
        assertTrue(joined(type(a, "/lock 1234")).contains("Door locked. Code §e1234"));
        // The first lock costs $150, the price the refusal near the end quotes, so the balance
        // drops from 800 to 650.
        assertEquals(650D, money(a));
        // Relocking your own door replaces the code and costs nothing more. Player b later opens
        // the door with 4321, not 1234.
        type(a, "/lock 4321");
        assertEquals(650D, money(a));
        assertTrue(joined(type(b, "/lock 1111")).contains("Someone else locked this."));
        assertTrue(joined(type(b, "/code 1234")).contains("Wrong code."));
        assertTrue(joined(type(b, "/code 4321")).contains("Code accepted."));
        assertTrue(open(d) && open(d.getRelative(0, 1, 0)));
        // Within 80 ticks the door shuts itself again, both halves.
        server.tick(80);
        assertTrue(!open(d) && !open(d.getRelative(0, 1, 0)));
        assertTrue(joined(type(b, "/unlock")).contains("Not your lock."));
        assertTrue(joined(type(admin, "/unlock")).contains("Lock removed."));
        assertTrue(joined(type(b, "/code 4321")).contains("No lock."));
        // Leaves b with exactly 100, less than the $150 a first lock costs.
        vault.withdrawPlayer(b, money(b) - 100);
        assertTrue(joined(type(b, "/lock 1111")).contains("First lock costs $150"));
        // Once the admin removes the lock, the owner can lock the same door again.
        assertTrue(joined(type(a, "/lock 1234")).contains("Door locked."));
        assertTrue(joined(type(a, "/unlock")).contains("Lock removed."));
    }

    @Test
    void codePadSetsTheCodeAndTheKeypadOpensTheDoor() {
        // Slots 19, 20, 21 and 28 enter the digits 1, 2, 3 and 4, and slot 42 confirms. Confirming
        // with only two digits is refused.
        Block d = door(a);
        hold(a, "codepad", 1);
        use(a, d);
        assertEquals(OutpostDoors.SET_TITLE, title(a));
        for (int slot : new int[] {19, 20}) click(a, slot);
        assertTrue(joined(click(a, 42)).contains("Need 4 digits."));
        for (int slot : new int[] {21, 28}) click(a, slot);
        assertTrue(joined(click(a, 42)).contains("Code set to §e1234"));
        // Setting a code with the pad leaves the balance at 800, and the pad in slot 0 is used up.
        assertEquals(800D, money(a));
        assertEquals(null, a.getInventory().getItem(0));
        hold(b, "codepad", 1);
        assertTrue(joined(use(b, d)).contains("already has a code"));
        b.getInventory().setItemInMainHand(null);
        // With an empty hand, a door that has a code opens the keypad menu instead of the setup
        // menu.
        use(b, d);
        assertEquals(OutpostDoors.OPEN_TITLE, title(b));
        // Four presses of slot 19 enter 1111, which is the wrong code.
        for (int slot : new int[] {19, 19, 19, 19}) click(b, slot);
        assertTrue(joined(click(b, 42)).contains("Wrong code."));
        // Using the upper half of the door opens the same keypad.
        use(b, d.getRelative(0, 1, 0));
        for (int slot : new int[] {19, 20, 21, 28}) click(b, slot);
        assertTrue(joined(click(b, 42)).contains("Code accepted."));
        assertTrue(open(d));
        server.tick(80);
        // The owner opens the door without entering a code.
        assertTrue(joined(use(a, d)).contains("Owner access."));
        assertTrue(open(d));
    }

    @Test
    void aLockSetWhileThePadIsOpenStaysWithItsOwner() {
        Block d = door(a);
        hold(a, "codepad", 1);
        use(a, d);
        for (int slot : new int[] {19, 20, 21, 28}) click(a, slot);
        // Player b locks the door while a's pad menu is still open with 1234 entered. The lock b
        // set takes effect, and a's confirm is then refused.
        type(b, "/lock 9999");
        assertTrue(joined(click(a, 42)).contains("already has a code"));
        // The refused confirm does not use up a's pad.
        assertEquals(1, a.getInventory().getItemInMainHand().getAmount());
        assertTrue(joined(type(a, "/code 9999")).contains("Code accepted."));
    }

    @Test
    void lockpicksOnlyWorkOnALockedDoor() {
        Block d = door(a);
        hold(b, "lockpick", 64);
        // Using a pick on an unlocked door is refused and takes no pick.
        assertTrue(joined(use(b, d)).contains("No lock on that door."));
        assertEquals(64, b.getInventory().getItemInMainHand().getAmount());
        type(a, "/lock 1234");
        int tries = 0;
        // Keeps picking, at most 60 times, until b has been shown both a success message and a
        // snapped-pick message. Each try costs one pick, so b should hold 64 minus the number of
        // tries.
        while (tries < 60 && !(joined(b.shown()).contains("Lockpicked.") && joined(b.shown()).contains("snapped"))) {
            use(b, d);
            tries++;
        }
        assertEquals(64 - tries, b.getInventory().getItemInMainHand().getAmount());
        // The door's owner gets a chat line and a title naming the picker.
        assertTrue(joined(a.shown()).contains("Bob §7picked §fAlice§7's door."));
        assertTrue(joined(a.shown()).contains("[title] §cDOOR PICK | §fBob"));
    }

    @Test
    void locksSurviveARestartAndGoWithTheDoor() throws Exception {
        Block d = door(a);
        type(a, "/lock 1234");
        reboot();
        // After the reboot the test places both door halves again by hand. Data 8 on the upper
        // block marks it as the top half.
        d = at(0, 65, 2);
        d.setType(Material.WOODEN_DOOR);
        d.getRelative(0, 1, 0).setType(Material.WOODEN_DOOR);
        d.getRelative(0, 1, 0).setData((byte) 8);
        assertTrue(joined(type(b, "/code 1234")).contains("Code accepted."));
        assertTrue(joined(use(a, d)).contains("Owner access."));
        // Breaking the door and placing a new one at the same spot leaves no lock behind.
        hit(a, d);
        door(a);
        assertTrue(joined(type(b, "/code 1234")).contains("No lock."));
    }
}
