/*
 * Tests the life features built on LifeSteps: gangs with chat, home and bank; the lotto and its
 * timed draw; payday; crates; titles and custom tags; the taxed bank; duels; and kill streaks with
 * wanted stars and tracking. It also checks that this state is kept across a restart. replies
 * takes pairs of a command and its expected reply, says returns a command's reply as one string,
 * and menu names the open menu. Players start with $800 in their wallet, as the payday and bank
 * tests show.
 */
package xyz.jaldavan.outpost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Host;

class OutpostLifeTest extends LifeSteps {

    @Test
    void gangMenuCreateJoinChatHomeBankLeave() {
        Player a = player("Alice"), b = player("Bob");
        // The hyphen is dropped from Red-Fox, and founding costs 500, so 800 becomes 300.
        assertTrue(says(a, "/gang create Red-Fox").contains("§5Gang §fRedFox §7was founded by §fAlice"));
        assertEquals(300, money(a));
        type(b, "/gang");
        assertEquals("§5✦ Gangs", menu(b));
        // Slot 10 of the gangs menu joins the only gang.
        Host.click(b, 10);
        assertTrue(b.shown().contains("§aJoined §5RedFox§a."));
        type(b, "/gc hi all");
        assertEquals("§5[RedFox] §fBob§8: §dhi all", last(a));
        type(a, "/gang chat yo");
        assertEquals("§5[RedFox] §fAlice§8: §dyo", last(b));
        // at gives the spot at 40, 40 as text; the home set there is where /gang home later sends
        // Bob.
        String home = at(a, 40, 40);
        replies(a, "/gang sethome", "§aGang home set. Not a claim.");
        type(b, "/gang home");
        assertEquals(home, where(b));
        replies(b, "/gang bank deposit 100", "§aDeposited. Gang bank §e$100.00");
        replies(a, "/gang bank withdraw 60", "§aWithdrew. Gang bank §e$40.00");
        // Alice has 300 + 60 = 360, and Bob 800 - 100 = 700.
        assertEquals(360, money(a));
        assertEquals(700, money(b));
        replies(b, "/gang leave", "§7You left the gang.");
        // The leader leaving disbands the gang, so gang chat is refused afterwards.
        assertTrue(says(a, "/gang leave").contains("§5Gang §fRedFox §7disbanded."));
        replies(a, "/gc hi", "§cJoin a gang first.");
    }

    @Test
    void gangRulesAndCost() {
        Player a = player("Alice"), b = player("Bob"), c = player("Carol");
        // a-b keeps only two letters and Thirteenchars has thirteen, so both fall outside 3-12.
        replies(a, "/gang create a-b", "§cGang name 3-12 letters.",
                "/gang create Thirteenchars", "§cGang name 3-12 letters.");
        vault.withdrawPlayer(c, 400);
        replies(c, "/gang create Crew", "§cNeed $500 to start a gang.");
        // A refused founding charges nothing.
        assertEquals(400, money(c));
        type(a, "/gang create Crew");
        replies(a, "/gang create Other", "§cLeave your gang first.");
        // Gang names match regardless of case.
        replies(b, "/gang create crew", "§cThat gang exists.",
                "/gang join Nope", "§cNo gang by that name.",
                "/gang join crew", "§aJoined §5Crew§a.",
                "/gang sethome", "§cLeader only.",
                "/gang home", "§cNo gang home.",
                "/gang bank withdraw 5", "§cGang bank is short.",
                "/gang bank deposit -5", "§cAmount > 0.");
    }

    @Test
    void aDisbandingLeaderBanksTheGangBankAndFormerMembersStayOutOfALaterSameNamedGang() {
        Player a = player("Alice"), b = player("Bob"), c = player("Carol");
        type(a, "/gang create Crew");
        type(b, "/gang join Crew");
        type(b, "/gang bank deposit 100");
        // When the leader leaves, the gang bank moves into the leader's personal bank, which the
        // next line empties.
        assertTrue(says(a, "/gang leave").startsWith("§aGang bank §e$100.00 §amoved to your bank."));
        replies(a, "/bank withdraw 100", "§aWithdrew §e$100.00§a. Bank: §e$0.00");
        type(c, "/gang create Crew");
        type(c, "/gang bank deposit 100");
        // Bob was a member of the old Crew, not of Carol's new one, so he can neither withdraw nor
        // chat, and his wallet stays 700.
        replies(b, "/gang bank withdraw 100", "§cJoin a gang first.", "/gc hi", "§cJoin a gang first.");
        assertEquals(700, money(b));
    }

    @Test
    void lottoTicketsPotAndTheDrawPaysTheWinner() {
        Player a = player("Alice"), b = player("Bob");
        // A ticket costs 25, which goes to the pot.
        assertTrue(says(a, "/lotto").startsWith("§aTicket bought. Pot §e$25.00"));
        type(b, "/lotto");
        replies(a, "/lotto pot", "§6Lotto pot: §e$50.00 §7tickets §f2");
        // 15 minutes of ticks reach the draw.
        server.tick(20 * 60 * 15);
        assertTrue(a.shown().stream().anyMatch(s -> s.matches("§6LOTTO §e(Alice|Bob) §7won §e\\$50\\.00§7\\.")));
        // Both got a payday of 40 on the way; the pot went to one of them.
        assertEquals(1600 + 80, money(a) + money(b));
        // The draw empties the pot and resets the ticket count.
        replies(a, "/lotto pot", "§6Lotto pot: §e$0.00 §7tickets §f0");
    }

    @Test
    void anOfflineWinnersPotCarriesOver() {
        Player a = player("Alice"), b = player("Bob"), c = player("Carol");
        type(a, "/lotto");
        type(b, "/lotto");
        server.quit(a);
        server.quit(b);
        server.tick(20 * 60 * 15);
        // Both ticket holders quit before the draw, so the pot and both tickets stay.
        assertTrue(c.shown().contains("§6LOTTO winner is offline. The pot carries over to the next draw."));
        replies(c, "/lotto pot", "§6Lotto pot: §e$50.00 §7tickets §f2");
    }

    @Test
    void paydayTimerPaysEveryoneOnline() {
        Player a = player("Alice");
        // One second short of 8 minutes nothing has been paid; the last 20 ticks trigger the $40
        // payday.
        server.tick(20 * 60 * 8 - 20);
        assertEquals(800, money(a));
        server.tick(20);
        assertTrue(a.shown().contains("§aPayday: §e$40.00 §7(attendance)."));
        assertEquals(840, money(a));
    }

    @Test
    void crateIsFreeOnceADayThenPaid() {
        Player a = player("Alice");
        // The wallet is emptied, since the first spin of the day needs no money.
        vault.withdrawPlayer(a, 800);
        assertTrue(says(a, "/crate").startsWith("§6CRATE"));
        vault.withdrawPlayer(a, money(a));
        // With the free spin used and no cash, a second spin is refused; 250 pays for one.
        replies(a, "/crate", "§cDaily crate is free once. Extra spins are $250.");
        give(a, 250);
        assertTrue(says(a, "/crate").startsWith("§6CRATE"));
        assertTrue(money(a) < 250, "paid 250 and at most won 200 back");
    }

    @Test
    void titlesMenuBuyAndChatPrefix() {
        Player a = player("Alice"), b = player("Bob");
        type(a, "/titles");
        assertEquals("§e✦ Titles", menu(a));
        // Slot 11 buys Kingpin for 400, taking the wallet from 800 to 400.
        Host.click(a, 11);
        assertTrue(a.shown().contains("§aTitle set: §eKingpin"));
        assertEquals(400, money(a));
        replies(a, "/titles oligarch", "§cNeed $2,500.00.", "/titles King", "§cUnknown title.");
        // 100 more makes the 500 a gang needs, so the chat line shows title, then gang, then name.
        give(a, 100);
        type(a, "/gang create Crew");
        a.chat("hello");
        assertEquals("§8[§eKingpin§8] §5[Crew] §fAlice§8: §fhello", last(b));
        op("Owner").chat("hi");
        // Owner, an op, chats with the OWNER prefix.
        assertEquals("§6§l[OWNER] §fOwner§8: §fhi", last(b));
    }

    @Test
    void tagSetReplaceClearAndRules() {
        Player a = player("Alice");
        assertTrue(says(a, "/tag").contains("§6$1,000,000"));
        replies(a, "/tag Boss", "§cNeed $1,000,000.00 in your wallet.",
                "/tag a§b", "§c3-10 letters/numbers. No slurs. No color codes.");
        // 800 + 1,249,200 makes 1,250,000: the first tag takes 1,000,000 and switching to Chief
        // takes the other 250,000, leaving 0.
        give(a, 1_249_200);
        // The ! is dropped from Boss!.
        assertTrue(says(a, "/tag Boss!").contains("§6Alice §7bought the chat tag §8[§6Boss§8]§7."));
        type(a, "/tag Chief");
        assertEquals(0, money(a));
        assertTrue(says(a, "/tag").startsWith("§6Tag: §e[Chief]"));
        assertTrue(says(a, "/tag clear").startsWith("§7Custom tag cleared."));
        assertTrue(says(a, "/tag").startsWith("§e/tag <text>"));
    }

    @Test
    void bankMenuButtonsAndTypedDepositWithdrawWithTax() {
        Player a = player("Alice");
        type(a, "/atm");
        assertEquals("§d✦ Outpost Bank", menu(a));
        Host.click(a, 10);
        // Slot 10 deposits 100; the 8% tax takes 8, so 92 is banked.
        assertTrue(a.shown().contains("§aBanked §e$92.00§a after §c8% tax §e$8.00§a. Bank: §e$92.00"));
        Host.click(a, 23);
        // Slot 23 withdraws the whole 92: 800 - 100 + 92 = 792.
        assertEquals(792, money(a));
        a.closeInventory();
        // The wallet goes to 792 - 500 = 292 and the bank to 460. Withdrawing 60 leaves 352 in the
        // wallet and 400 in the bank, so 401 and 353 exceed them.
        replies(a, "/bank deposit 500", "§aBanked §e$460.00§a after §c8% tax §e$40.00§a. Bank: §e$460.00",
                "/bank withdraw 60", "§aWithdrew §e$60.00§a. Bank: §e$400.00",
                "/bank withdraw 401", "§cBank only has §e$400.00",
                "/bank deposit 0.999", "§cMinimum 1.",
                "/bank deposit lots", "§cAmount must be a number, or §eall§c.",
                "/bank deposit 353", "§cNot enough wallet cash. Wallet: §e$352.00");
    }

    @Test
    void duelRequestAndAccept() {
        Player a = player("Alice"), b = player("Bob");
        replies(b, "/duel accept", "§cNo duel request.");
        // Challenging oneself is refused.
        replies(a, "/duel Alice", "§cName an online player.", "/duel Bob", "§7Duel sent.");
        assertEquals("§cAlice §7wants a duel. §e/duel accept", last(b));
        assertTrue(says(b, "/duel accept").contains("§cDUEL §fAlice §7vs §fBob"));
        assertEquals("§cFight. No claims. Winner takes bragging rights.", last(a));
    }

    @Test
    void killsRaiseStreakWantedAndPayThenTrackFindsTheKiller() {
        Player a = player("Alice"), b = player("Bob"), c = player("Carol");
        // Bob's wallet is emptied, and he is then killed three times, one tick apart.
        vault.withdrawPlayer(b, 800);
        for (int i = 1; i <= 3; i++) {
            b.damage(100, a);
            server.tick(1);
        }
        assertTrue(a.shown().contains("§aKill payout: §e$150.00§a."));
        assertTrue(a.shown().contains("§aKill payout: §e$250.00 §7(3 streak)§a."));
        assertTrue(a.shown().contains("§eAlice §7is on a §c3 §7kill streak."));
        // Payouts of 150, 200 and 250 grow with the streak, and the expected total includes
        // another 400 on top.
        assertEquals(800 + 150 + 200 + 250 + 400, money(a));
        // Three kills take Alice to the five-star cap.
        replies(a, "/wanted", "§4Wanted §c5§7/5. Kills raise it. Death drops it.");
        // Bob has no bounty and no stars, so he cannot be tracked.
        replies(c, "/track Bob", "§cNo bounty or wanted stars on them.");
        String spot = at(a, 30, 30);
        replies(c, "/track Alice", "§aCompass locked on §fAlice§a.");
        assertEquals(spot, c.getCompassTarget().toString());
        // Tracking costs Carol 50, taking her from 800 to 750.
        assertEquals(750, money(c));
    }

    @Test
    void lifeYmlSurvivesRestart() throws Exception {
        Player a = player("Alice");
        type(a, "/gang create Crew");
        String home = at(a, 20, 20);
        type(a, "/gang sethome");
        type(a, "/gang bank deposit 100");
        type(a, "/lotto");
        // The lotto pot, gang bank and gang home must survive the restart, after which Alice has
        // to join and log in again.
        restart();
        a = join("Alice");
        type(a, "/login secret1");
        replies(a, "/lotto pot", "§6Lotto pot: §e$25.00 §7tickets §f1");
        assertTrue(says(a, "/gang bank").startsWith("§5Gang bank §e$100.00"));
        type(a, "/gang home");
        assertEquals(home, where(a));
    }
}
