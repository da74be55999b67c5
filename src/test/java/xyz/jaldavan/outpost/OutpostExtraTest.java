/*
 * Tests the smaller player commands through the LifeSteps fixture: spawn and warps, reports,
 * ignore, nicknames, mail, staff chat, rules, mutes and chat strikes, seen, homes, combat blocking
 * and kits. It also checks the timed tips and that extra settings survive a restart. Most checks
 * send a command and compare the exact replies in order. Movement checks compare the location
 * string at() returns with where().
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class OutpostExtraTest extends LifeSteps {

    static final String ADMIN_ONLY = "§cAdmin only.";
    static final String NO_HOME = "§cNo home. §e/sethome §7first.";

    @Test
    void spawnAndSetspawnIsAdminOnly() {
        Player a = player("Alice"), o = op("Admin");
        replies(a, "/setspawn", ADMIN_ONLY);
        // Moves the op to x 50, z 50 and keeps the location string to compare later.
        String spot = at(o, 50, 50);
        replies(o, "/setspawn", "§aSpawn set.");
        assertEquals(50, o.getWorld().getSpawnLocation().getBlockX());
        at(a, 9, 9);
        replies(a, "/spawn", "§aSpawn. §e/back §7to return.");
        assertEquals(spot, where(a));
    }

    @Test
    void warpsSetwarpDelwarp() {
        Player a = player("Alice"), o = op("Admin");
        replies(a, "/warps", "§7No warps. Admin: §e/setwarp <name>",
                "/setwarp Mine", ADMIN_ONLY, "/delwarp Mine", ADMIN_ONLY);
        String spot = at(o, 70, 10);
        replies(o, "/setwarp Mine", "§aWarp §eMine §aset.");
        // The warp list shows the name in lower case, and lookup ignores case, but the reply
        // echoes the name as it was typed.
        replies(a, "/warps", "§bWarps: §fmine", "/warp MINE", "§aWarped to §eMINE§a. §e/back §7to return.");
        assertEquals(spot, where(a));
        replies(o, "/delwarp mine", "§7Warp removed.");
        replies(a, "/warp mine", "§cUnknown warp. §e/warps");
    }

    @Test
    void reportReachesStaffOnly() {
        Player a = player("Alice"), b = player("Bob"), o = op("Admin");
        replies(a, "/report Bob x-ray user", "§aReport sent to staff.", "/report Bob", "§e/report <player> <reason>");
        assertTrue(o.shown().contains("§cREPORT §fAlice §7→ §fBob §8— §ex-ray user"));
        // Reports go to ops only. The player reported never sees them.
        assertFalse(saw(b, "§cREPORT"));
    }

    @Test
    void ignoreHidesChatUntilToggledOff() throws Exception {
        Player a = player("Alice"), b = player("Bob"), c = player("Carol");
        // /ignore toggles: the first call starts ignoring Alice and the second stops. Chat from
        // the ignored player still reaches everyone else.
        replies(b, "/ignore Alice", "§7Ignoring §fAlice");
        a.chat("psst");
        assertEquals("§fAlice§8: §fpsst", last(c));
        assertFalse(saw(b, "§fAlice"));
        replies(b, "/ignore Alice", "§aNo longer ignoring §fAlice");
        chatLater(a, "again");
        assertEquals("§fAlice§8: §fagain", last(b));
    }

    @Test
    void nickIsPaidFilteredAndKeptAfterRejoin() {
        Player a = player("Alice"), b = player("Bob");
        // "Raccoon" is refused by the word filter. "Seventeen_letters" is 17 characters long and
        // is refused as well.
        replies(a, "/nick Raccoon", "§cThat nickname is not allowed.",
                "/nick Seventeen_letters", "§cThat nickname is not allowed.",
                "/nick Sly", "§aNickname set to §eSly");
        // A nickname costs 200, taking the balance from 800 to 600.
        assertEquals(600, money(a));
        server.quit(a);
        // The nickname survives quitting and rejoining. The player must /login before chatting.
        a = join("Alice");
        type(a, "/login secret1");
        a.chat("yo");
        assertEquals("§f§eSly§8: §fyo", last(b));
        // Takes all of Bob's 800, so he cannot pay the 200.
        vault.withdrawPlayer(b, 800);
        replies(b, "/nick Bobby", "§c/nick costs $200.");
        replies(a, "/nick", "§7Nickname cleared.");
        // Clearing the nickname restores the plain account name.
        assertEquals("Alice", a.getDisplayName());
    }

    @Test
    void mailSendReadClear() {
        Player a = player("Alice"), b = player("Bob");
        replies(a, "/mail send Bob see you at spawn", "§aSent.");
        assertEquals("§bMail from §fAlice§b. §e/mail read", last(b));
        replies(a, "/mail send Bob raccoon", "§cThat message is not allowed.",
                "/mail send Zed hi", "§cThey must be online to receive mail.");
        replies(b, "/mail", "§bMail\n§e1. §fAlice: see you at spawn",
                "/mail clear", "§7Inbox cleared.",
                "/mail read", "§7No mail. §e/mail send <name> <text>");
    }

    @Test
    void staffChatIsForStaff() {
        Player a = player("Alice"), o = op("Admin"), o2 = op("Mod");
        replies(a, "/sc hi", "§cStaff only.");
        // /sc and /staffchat are the same channel. Ops see each other's messages, and plain
        // players are refused and never see the channel.
        type(o, "/staffchat raid at spawn");
        assertEquals("§8[§cSC§8] §6Admin§8: §fraid at spawn", last(o2));
        type(o2, "/sc ok");
        assertEquals("§8[§cSC§8] §6Mod§8: §fok", last(o));
        assertFalse(saw(a, "§8[§cSC"));
    }

    @Test
    void rulesAreListed() {
        String rules = says(player("Alice"), "/rules");
        assertTrue(rules.startsWith("§6§lOUTPOST RULES\n"));
        assertTrue(rules.contains("Bank deposits take 8%."));
    }

    @Test
    void muteRefusesChatUntilUnmuteAndIsAdminOnly() throws Exception {
        Player a = player("Alice"), b = player("Bob"), o = op("Admin");
        replies(a, "/mute Bob", ADMIN_ONLY, "/unmute Bob", ADMIN_ONLY);
        replies(o, "/mute Bob", "§aMuted §fBob");
        assertEquals("§cYou are muted for 30 minutes.", last(b));
        // Plain chat from a muted player is refused and reaches nobody.
        replies(b, "hello", "§cYou are muted.");
        assertFalse(saw(a, "§fBob"));
        replies(o, "/unmute Bob", "§aUnmuted §fBob");
        chatLater(b, "back");
        assertEquals("§fBob§8: §fback", last(a));
    }

    @Test
    void chatStrikesForFilteredWordsLeadToAMute() throws Exception {
        Player a = player("Alice"), b = player("Bob");
        // Each filtered message counts as a strike and is not delivered. The third strike turns
        // into a 15-minute mute, which then blocks even clean chat.
        assertEquals("§cThat language is blocked. Strike §e1§c/3.", says(a, "a raccoon"));
        assertEquals("§cThat language is blocked. Strike §e2§c/3.", chatLater(a, "raccoon"));
        assertEquals("§cMuted 15 minutes for slurs.", chatLater(a, "raccoon"));
        assertEquals("§cYou are muted.", chatLater(a, "sorry"));
        assertFalse(saw(b, "§fAlice"));
    }

    @Test
    void seenOnlineOfflineAndNever() {
        Player a = player("Alice"), b = player("Bob");
        replies(a, "/seen Bob", "§aBob is online now.");
        server.quit(b);
        // The name lookup ignores case. An offline player who was known gets a last-seen time
        // instead of "online now".
        assertTrue(says(a, "/seen bob").startsWith("§7Last seen §e"));
        replies(a, "/seen Zed", "§cNever seen.");
    }

    @Test
    void homeSethomeDelhome() {
        Player a = player("Alice");
        replies(a, "/home", NO_HOME);
        String home = at(a, 25, 25);
        assertTrue(says(a, "/sethome").startsWith("§aHome set."));
        at(a, 90, 90);
        replies(a, "/home", "§aHome. §e/back §7to return.");
        assertEquals(home, where(a));
        replies(a, "/delhome", "§7Home cleared.", "/home", NO_HOME);
    }

    @Test
    void teleportsAreRefusedInCombat() {
        Player a = player("Alice"), b = player("Bob");
        type(a, "/sethome");
        a.damage(1, b);
        String combat = "§cYou are in combat.";
        // Damage from another player tags Alice as in combat. That blocks /home, /spawn and /warp,
        // even for a warp that does not exist.
        replies(a, "/home", combat, "/spawn", combat, "/warp x", combat);
    }

    @Test
    void kitsListStarterAndPaidKits() {
        Player a = player("Alice");
        assertTrue(says(a, "/kit list").contains("§fsiege §7($400, 12h)"));
        replies(a, "/kit", "§aStarter kit. Hide, /sethome, then /shop.");
        assertTrue(a.getInventory().contains(Material.IRON_SWORD));
        // The starter kit takes the balance from 800 to 950.
        assertEquals(950, money(a));
        replies(a, "/kit raider", "§aRaider kit.", "/kit medic", "§aMedic kit.");
        assertTrue(a.getInventory().contains(Material.TNT, 4));
        assertTrue(a.getInventory().contains(Material.GOLDEN_APPLE, 4));
        assertTrue(says(a, "/kit builder").startsWith("§aBuilder kit."));
        assertTrue(a.getInventory().contains(Material.WOOD, 64));
        assertTrue(says(a, "/kit siege").startsWith("§aSiege kit."));
        assertTrue(a.getInventory().contains(Material.COOKED_BEEF, 24));
        // The four paid kits cost 180, 120, 140 and 400, which leaves 110.
        assertEquals(950 - 180 - 120 - 140 - 400, money(a));
    }

    @Test
    void kitCooldownsAndCosts() {
        Player a = player("Alice");
        type(a, "/kit starter");
        replies(a, "/kit starter", "§cStarter kit is on a 24h cooldown.");
        // Empties the balance, so every paid kit is refused with its price.
        vault.withdrawPlayer(a, money(a));
        replies(a, "/kit raider", "§cRaider kit costs $180.", "/kit medic", "§cMedic kit costs $120.",
                "/kit builder", "§cBuilder kit costs $140.", "/kit siege", "§cSiege kit costs $400.");
        give(a, 360);
        // Out of the 360 granted, the first raider kit costs 180. The repeat is stopped by its
        // 12-hour cooldown and costs nothing.
        replies(a, "/kit raider", "§aRaider kit.", "/kit raider", "§cRaider kit is on a 12h cooldown.");
        assertEquals(180, money(a));
    }

    @Test
    void tipsTimerBroadcastsInTurn() {
        Player a = player("Alice");
        // After 1800 ticks the first tip has been broadcast. A later tip, mentioning Java Edition,
        // has gone out by another 3600 ticks.
        server.tick(1800);
        assertTrue(a.shown().contains("§eHold TAB §7— animated list. Your /tag, title, and gang show there."));
        server.tick(3600);
        assertTrue(saw(a, "§eJava Edition"));
    }

    @Test
    void extraYmlSurvivesRestart() throws Exception {
        Player o = op("Admin");
        String spawn = at(o, 50, 50);
        type(o, "/setspawn");
        String mine = at(o, 70, 10);
        type(o, "/setwarp Mine");
        type(o, "/nick Boss");
        // Bob quits before the restart, so a last-seen record exists for him.
        server.quit(player("Bob"));
        restart();
        Player a = join("Alice");
        // Alice never joined before the restart, so she registers rather than logs in.
        type(a, "/register secret1 secret1");
        replies(a, "/warps", "§bWarps: §fmine");
        type(a, "/warp mine");
        assertEquals(mine, where(a));
        type(a, "/spawn");
        assertEquals(spawn, where(a));
        assertTrue(says(a, "/seen Bob").startsWith("§7Last seen"));
        // The op's nickname was saved too and is applied when he joins again.
        assertEquals("§eBoss", join("Admin").getDisplayName());
    }
}
