/*
 * Routes every player command this executor receives to the right handler, using the command's
 * registered name in lowercase. Most names go to subsystems reached through the plugin, such as
 * menus, life, extra, doors and admin. The rest are handled here: selling, prices, the daily
 * reward, jobs, bounties, the auction, repairs, paid heals and the night skip. These paid actions
 * go through the plugin's economy and store. The branches are checked from top to bottom, so where
 * a name is tested decides which handler wins. Several delegates are asked whether they claim a
 * name before the later local branches run.
 */
package xyz.jaldavan.outpost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/** /menu /coords /sell /price /shop /daily /heal /feed /repair /echest /backpack /jobs /ah /bounty. */
public final class OutpostCommands implements CommandExecutor {

    /**
     * Job ids that /jobs join accepts, matched against the player's argument after it is
     * lowercased. The chosen string is stored as-is in the player's data.job.
     */
    private static final String[] JOBS =
            {"miner", "lumber", "hunter", "farmer", "fisher", "digger", "printer", "hitman", "raider", "trader"};

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. /daily compares the time since
     * the last claim with this value.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Money charged through charge() before healing. The help text prints 140, 55 and 160 as fixed
     * text rather than reading these fields.
     */
    private static final double HEAL_COST = 140;
    private static final double FEED_COST = 55;
    private static final double REPAIR_HAND = 160;
    /**
     * Cost of /repair all, which covers the main-hand item and the armor slots. REPAIR_HAND covers
     * the main hand only.
     */
    private static final double REPAIR_ALL = 750;
    /**
     * Cost of /night, taken only after the combat and time-of-day checks pass.
     */
    private static final double NIGHT_COST = 280;

    /**
     * Source of every subsystem this class calls (economy, store, menus, life, extra and so on).
     */
    private final OutpostPlugin plugin;

    public OutpostCommands(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Bukkit calls this for each command registered to this executor. Returning true means the
     * command was handled. Returning false makes Bukkit show the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Console and command-block senders get a message, and returning true stops the usage text
        // from also appearing.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        Player player = (Player) sender;
        // cmd.getName() is the registered command name, not the alias typed. Lowercasing with
        // Locale.US keeps comparisons stable under locales such as Turkish, where "I" would
        // lowercase to a dotless i.
        String name = cmd.getName().toLowerCase(Locale.US);

        // /outpost alone, or with any argument other than help or reload, opens the main menu.
        if (name.equals("outpost")) {
            if (args.length > 0 && args[0].equalsIgnoreCase("help")) {
                return help(player);
            }
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                // Reloading is limited to players that OutpostAdmin.isAdmin accepts. Other players
                // get a refusal and nothing is reloaded.
                if (!OutpostAdmin.isAdmin(player)) {
                    player.sendMessage("\u00a7cAdmin only.");
                    return true;
                }
                plugin.reloadOutpost();
                player.sendMessage("\u00a7aReloaded plugins/Outpost/config.yml. Farming, Guard, and features updated.");
                return true;
            }
            plugin.menus().menu(player);
            return true;
        }

        if (name.equals("menu")) {
            plugin.menus().menu(player);
            return true;
        }

        if (name.equals("printers")) {
            plugin.menus().printers(player);
            return true;
        }

        if (name.equals("gang")) {
            return plugin.life().gang(player, args);
        }

        if (name.equals("lotto")) {
            return plugin.life().lotto(player, args);
        }

        // Reads the stored wanted level and shows it out of 5. Nothing is changed here.
        if (name.equals("wanted")) {
            player.sendMessage("\u00a74Wanted \u00a7c" + plugin.store().data(player).wanted
                    + "\u00a77/5. Kills raise it. Death drops it.");
            return true;
        }

        // /hit shares the bounty handler. Unlike /bounty, which opens the bounty menu when given
        // no arguments, /hit with no arguments prints the list as chat text.
        if (name.equals("hit")) {
            return bounty(player, args);
        }

        if (name.equals("crate")) {
            return plugin.life().crate(player);
        }

        if (name.equals("titles")) {
            return plugin.life().titles(player, args);
        }

        if (name.equals("bank") || name.equals("atm")) {
            return plugin.life().bank(player, args);
        }

        if (name.equals("skin") || name.equals("skins")) {
            return plugin.skins().command(player, args);
        }

        if (name.equals("duel")) {
            return plugin.life().duel(player, args);
        }

        if (name.equals("track")) {
            return plugin.life().track(player, args);
        }

        if (name.equals("admin") || name.equals("oa")) {
            return plugin.admin().handle(player, args);
        }

        // Auth is asked first whether the name is one of its commands, so those names never reach
        // the branches below.
        if (plugin.auth().isAuthCommand(name)) {
            return plugin.auth().handle(player, name, args);
        }

        if (name.equals("spawn")) {
            return plugin.extra().spawn(player);
        }
        if (name.equals("setspawn")) {
            return plugin.extra().setSpawn(player);
        }
        if (name.equals("warp") || name.equals("warps")) {
            return plugin.extra().warp(player, args);
        }
        if (name.equals("setwarp")) {
            return plugin.extra().setWarp(player, args);
        }
        if (name.equals("delwarp")) {
            return plugin.extra().delWarp(player, args);
        }
        if (name.equals("report")) {
            return plugin.extra().report(player, args);
        }
        if (name.equals("ignore")) {
            return plugin.extra().ignore(player, args);
        }
        if (name.equals("nick")) {
            return plugin.extra().nick(player, args);
        }
        if (name.equals("mail")) {
            return plugin.extra().mail(player, args);
        }
        if (name.equals("sc") || name.equals("staffchat")) {
            return plugin.extra().staffChat(player, args);
        }
        if (name.equals("rules")) {
            return plugin.extra().rules(player);
        }
        if (name.equals("mute")) {
            return plugin.extra().mute(player, args, true);
        }
        if (name.equals("unmute")) {
            return plugin.extra().mute(player, args, false);
        }
        if (name.equals("seen")) {
            return plugin.extra().seen(player, args);
        }
        if (name.equals("back")) {
            return plugin.back(player);
        }
        if (name.equals("tag")) {
            return plugin.life().tag(player, args);
        }
        if (name.equals("lock")) {
            return plugin.doors().lockCommand(player, args);
        }
        if (name.equals("unlock")) {
            return plugin.doors().unlockCommand(player);
        }
        if (name.equals("code")) {
            return plugin.doors().codeCommand(player, args);
        }
        if (name.equals("tutorial")) {
            plugin.tutorial().open(player, 0);
            return true;
        }

        if (name.equals("home")) {
            return plugin.extra().home(player);
        }
        if (name.equals("sethome")) {
            return plugin.extra().sethome(player);
        }
        if (name.equals("delhome")) {
            return plugin.extra().delhome(player);
        }
        if (name.equals("kit")) {
            return plugin.extra().kit(player, args);
        }
        if (name.equals("base")) {
            plugin.bases().open(player);
            return true;
        }
        // Every name not matched above is offered to the guard. It returns true when it handled
        // the name, ending dispatch here. Because this runs before the sell, heal and repair
        // branches, a name the guard claims never reaches them.
        if (plugin.guard().command(player, name, args)) {
            return true;
        }
        if (name.equals("trade")) {
            return plugin.trade().handle(player, args);
        }
        // Same pattern as the guard: pack2 and then features each get a chance to claim any
        // remaining name. Moving these calls changes which handler wins.
        if (plugin.pack2().command(player, name, args)) {
            return true;
        }
        if (plugin.features().command(player, name, args)) {
            return true;
        }

        if (name.equals("sell")) {
            return sell(player, args);
        }
        if (name.equals("sellall")) {
            return sellAll(player);
        }

        if (name.equals("price")) {
            return price(player, args);
        }

        if (name.equals("daily")) {
            return daily(player);
        }

        if (name.equals("jobs")) {
            // /jobs with no arguments opens the jobs GUI. Any arguments go to jobs() for info,
            // join or leave.
            if (args.length == 0) {
                plugin.menus().jobs(player);
                return true;
            }
            return jobs(player, args);
        }

        if (name.equals("wild")) {
            return plugin.wild(player);
        }

        if (name.equals("playtime")) {
            return playtime(player);
        }

        if (name.equals("bounty")) {
            // /bounty alone opens the bounty menu. With arguments it places a bounty through
            // bounty().
            if (args.length == 0) {
                plugin.menus().bounties(player);
                return true;
            }
            return bounty(player, args);
        }

        if (name.equals("shop")) {
            return shop(player);
        }

        if (name.equals("ah")) {
            return auction(player, args);
        }

        if (name.equals("trash")) {
            // A fresh 36-slot inventory that this class keeps no reference to. The items placed in
            // it are not stored anywhere by this code.
            player.openInventory(Bukkit.createInventory(player, 36, "Outpost Trash"));
            player.sendMessage("\u00a77Close the chest to dump those items. They are gone.");
            return true;
        }

        if (name.equals("pvp")) {
            player.sendMessage("\u00a7cPvP is always on. This is Outpost anarchy. No claims. No toggle.");
            return true;
        }

        if (name.equals("condense")) {
            return condense(player);
        }

        if (name.equals("heal")) {
            return heal(player);
        }
        if (name.equals("feed")) {
            return feed(player);
        }
        if (name.equals("repair")) {
            return repair(player, args);
        }
        if (name.equals("echest")) {
            // Opens the player's own ender chest directly, with no cost or combat check.
            player.openInventory(player.getEnderChest());
            return true;
        }
        if (name.equals("weapons")) {
            return weapons(player);
        }
        if (name.equals("armor")) {
            plugin.armor().open(player);
            return true;
        }
        if (name.equals("backpack")) {
            return backpack(player);
        }
        if (name.equals("night")) {
            return night(player);
        }

        if (name.equals("coords")) {
            // Uses block coordinates, so fractional positions are floored, for example x -3.4
            // shows as -4.
            Location at = player.getLocation();
            player.sendMessage("\u00a7e" + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ()
                    + " \u00a77in \u00a7f" + at.getWorld().getName());
            return true;
        }

        // No branch matched and no delegate claimed the name, so Bukkit falls back to the usage
        // text.
        return false;
    }

    /**
     * Prints a fixed help page. It adds an admin line only for admins and ends with the wallet
     * balance, or a warning when the economy is not hooked.
     */
    private boolean help(Player player) {
        player.sendMessage("\u00a76\u00a7lOUTPOST \u00a7cANARCHY \u00a77\u2014 no claims. Raid, sell, print, run.");
        player.sendMessage("\u00a7eHotbar star \u00a77opens /menu.  \u00a7e/shop \u00a77opens a submenu: raid, gear, farms, crates.");
        player.sendMessage("\u00a7e/menu \u00a77hub GUI  \u00a7e/sell \u00a77  \u00a7e/price \u00a77  \u00a7e/shop \u00a77  \u00a7e/weapons \u00a77Payday Pick + Cutlass");
        player.sendMessage("\u00a7e/base \u00a77shack + bunker + HP walls  \u00a7e/jobs \u00a77payday  \u00a7e/printers \u00a77DarkRP cash");
        player.sendMessage("\u00a7e/gang \u00a77  \u00a7e/lotto \u00a77  \u00a7e/crate \u00a77  \u00a7e/titles \u00a77  \u00a7e/tag \u00a77$1M  \u00a7e/bank");
        player.sendMessage("\u00a7e/skin Notch \u00a77or \u00a7e/skin url <png> \u00a77\u2014 works offline and on Eagler.");
        player.sendMessage("\u00a7e/wild \u00a77then \u00a7e/back \u00a77  \u00a7e/home \u00a77  \u00a7e/kit starter \u00a77  \u00a7e/trade");
        player.sendMessage("\u00a7e/lock 1234 \u00a77  \u00a7e/tutorial \u00a77  lockpicks + safes + airdrops");
        player.sendMessage("\u00a7e/slots \u00a77  \u00a7e/contracts \u00a77  \u00a7e/koth \u00a77  \u00a7e/gc \u00a77gang chat  \u00a7e/kit siege");
        player.sendMessage("\u00a7e/harvest \u00a77king  \u00a7e/broker \u00a77crop window  \u00a7e/ledger \u00a77cash kill streaks");
        player.sendMessage("§6Gear trinkets stay in your inventory. Cheaper shops. Better sells. Kills pay.");
        // The configured daily amount is cast to int, so 250.75 is shown as $250. The actual
        // reward in daily() is not truncated and is also multiplied by gear.
        player.sendMessage("\u00a7e/daily \u00a77$" + (int) plugin.config().daily()
                + "  \u00a7e/heal \u00a77$140  \u00a7e/feed \u00a77$55  \u00a7e/repair \u00a77$160  \u00a7e/bp \u00a77  \u00a7e/ec");
        player.sendMessage("\u00a7e/register \u00a77  \u00a7e/login \u00a77  \u00a7e/spawn \u00a77  \u00a7e/warp \u00a77  \u00a7e/mail \u00a77  \u00a7e/nick");
        player.sendMessage("\u00a7eHold TAB \u00a77animated list with your §6/tag §7and titles.");
        player.sendMessage("\u00a7e/online \u00a77  \u00a7e/ping \u00a77  \u00a7e/tps \u00a77  Guard watches dupes, fly, lag.");
        player.sendMessage("\u00a7e/report \u00a77  \u00a7e/ignore \u00a77  \u00a7e/rules \u00a77  \u00a7e/seen \u00a77  sneak+pick = one ore");
        player.sendMessage("\u00a7cPvP on. Keep inventory OFF. No slurs. Hosted by Outpost.");
        if (OutpostAdmin.isAdmin(player)) {
            player.sendMessage("\u00a76Admin: \u00a7e/admin \u00a77staff desk  \u00a7e/oa help");
        }
        if (plugin.economy().ready()) {
            player.sendMessage("\u00a7aWallet: \u00a7e" + plugin.economy().format(plugin.economy().balance(player)));
        } else {
            player.sendMessage("\u00a7cVault economy is not hooked yet. Restart once after Essentials loads.");
        }
        return true;
    }

    /**
     * /sell and /sell hand sell the held stack. /sell all sells everything priced. /sell <item>
     * [amount] sells that material from the whole inventory.
     */
    private boolean sell(Player player, String[] args) {
        if (!plugin.economy().ready()) {
            player.sendMessage("\u00a7cEconomy is not ready. Is Vault + Essentials on?");
            return true;
        }
        // An empty argument list is checked first, so args[0] is only read when at least one
        // argument exists.
        if (args.length == 0 || args[0].equalsIgnoreCase("hand")) {
            plugin.economy().sellHand(player);
            return true;
        }
        if (args[0].equalsIgnoreCase("all")) {
            return sellAll(player);
        }

        Material want = plugin.economy().match(args[0]);
        if (want == null) {
            player.sendMessage("\u00a7cUnknown item. Hold it and type \u00a7e/price\u00a7c, or \u00a7e/sell hand\u00a7c.");
            return true;
        }
        // -1 is passed when no amount is given. Any parsed number, including zero or negatives, is
        // passed on unchanged, because no range check is made here.
        int amount = -1;
        if (args.length > 1) {
            try {
                amount = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                player.sendMessage("\u00a7cAmount must be a number.");
                return true;
            }
        }
        // A result of 0 means nothing was sold, either because the player holds none of the item
        // or because it has no price. One message covers both cases.
        if (plugin.economy().sellInventory(player, want, amount) == 0) {
            player.sendMessage("\u00a7cYou have no " + OutpostEconomy.pretty(want)
                    + " to sell, or it has no price.");
        }
        return true;
    }

    private boolean sellAll(Player player) {
        if (!plugin.economy().ready()) {
            player.sendMessage("\u00a7cEconomy is not ready.");
            return true;
        }
        // Passes null as the material with -1 as the amount, which is how this class asks
        // sellInventory for every priced item.
        if (plugin.economy().sellInventory(player, null, -1) == 0) {
            player.sendMessage("\u00a7cNothing in your inventory has a sell price.");
        }
        return true;
    }

    /**
     * With no argument, it quotes the held stack at its real size. With an item name, it quotes a
     * single item. For example, holding 32 cobblestone priced at 0.5 shows 0.5 each and 16 for 32.
     */
    private boolean price(Player player, String[] args) {
        Material type;
        int amount = 1;
        if (args.length == 0) {
            ItemStack held = player.getInventory().getItemInMainHand();
            if (held == null || held.getType() == Material.AIR) {
                player.sendMessage("\u00a7eHold an item or type \u00a7f/price cobblestone\u00a7e.");
                return true;
            }
            type = held.getType();
            amount = held.getAmount();
        } else {
            type = plugin.economy().match(args[0]);
            if (type == null) {
                player.sendMessage("\u00a7cUnknown item.");
                return true;
            }
        }
        // priceOf returns a boxed Double, and null means the material has no sell price.
        Double single = plugin.economy().priceOf(type);
        if (single == null) {
            player.sendMessage("\u00a7c" + OutpostEconomy.pretty(type) + " has no sell price yet.");
            return true;
        }
        player.sendMessage("\u00a7e" + OutpostEconomy.pretty(type) + "\u00a77: \u00a7a"
                + plugin.economy().format(single) + " \u00a77each, \u00a7a"
                + plugin.economy().format(single * amount) + " \u00a77for \u00a7f" + amount + "\u00a77.");
        return true;
    }

    /**
     * The cooldown is a rolling 24 hours from the last claim, not a calendar day. For example, a
     * claim at 10:00 and a retry at 16:00 leaves 86,400,000 − 21,600,000 ms, shown as "18h 0m".
     */
    private boolean daily(Player player) {
        if (!plugin.economy().ready()) {
            player.sendMessage("\u00a7cEconomy is not ready.");
            return true;
        }
        OutpostStore.PlayerData data = plugin.store().data(player);
        long now = System.currentTimeMillis();
        // A lastDaily that was never set is far in the past, so the first claim always passes this
        // check.
        if (now - data.lastDaily < DAY) {
            long left = DAY - (now - data.lastDaily);
            player.sendMessage("\u00a7cDaily already claimed. Come back in \u00a7e" + formatDuration(left) + "\u00a7c.");
            return true;
        }
        // The claim time is recorded before paying. The reward is the configured daily amount
        // times the gear multiplier, and the data is saved after the deposit.
        data.lastDaily = now;
        double reward = plugin.config().daily() * OutpostGear.dailyMul(player);
        plugin.economy().deposit(player, reward);
        plugin.store().savePlayer(player);
        player.sendMessage("\u00a7aDaily claimed: \u00a7e" + plugin.economy().format(reward)
                + "\u00a7a. See you tomorrow.");
        return true;
    }

    /**
     * Handles info, leave and join on the player's stored job. Any other input gets the usage
     * line.
     */
    private boolean jobs(Player player, String[] args) {
        OutpostStore.PlayerData data = plugin.store().data(player);
        if (args.length == 0 || args[0].equalsIgnoreCase("info")) {
            plugin.menus().jobs(player);
            player.sendMessage("\u00a77Current: \u00a7f" + OutpostStore.jobLabel(data.job)
                    + " \u00a77Lv" + plugin.store().jobLevel(player));
            return true;
        }
        if (args[0].equalsIgnoreCase("leave")) {
            // Leaving stores an empty string rather than null, and jobLabel receives that value on
            // the next info.
            data.job = "";
            plugin.store().savePlayer(player);
            player.sendMessage("\u00a77You left your job.");
            return true;
        }
        // join without a job name falls through to the usage line below.
        if (args[0].equalsIgnoreCase("join") && args.length > 1) {
            String pick = args[1].toLowerCase(Locale.US);
            if (!Arrays.asList(JOBS).contains(pick)) {
                player.sendMessage("\u00a7cJobs: " + String.join(" ", JOBS) + ".");
                return true;
            }
            data.job = pick;
            plugin.store().savePlayer(player);
            player.sendMessage("\u00a7aJoined \u00a7e" + pick + "\u00a7a. Break, hunt, farm, or fish and get paid.");
            return true;
        }
        player.sendMessage("\u00a7e/jobs join <name> \u00a77or \u00a7e/jobs leave");
        return true;
    }

    private boolean playtime(Player player) {
        // The stored playtime goes through formatDuration, so it is treated as milliseconds.
        player.sendMessage("\u00a77Playtime: \u00a7e" + formatDuration(plugin.store().playtime(player)));
        return true;
    }

    /**
     * Without arguments, it lists every bounty. With a player and an amount, it checks in this
     * order: economy ready, target online, amount numeric, amount at least 10, and payment taken.
     * Only then is the bounty added.
     */
    private boolean bounty(Player player, String[] args) {
        if (args.length == 0) {
            if (plugin.store().allBounties().isEmpty()) {
                player.sendMessage("\u00a77No bounties. \u00a7e/bounty <player> <amount>");
                return true;
            }
            player.sendMessage("\u00a7bBounties");
            for (Map.Entry<UUID, Double> entry : plugin.store().allBounties().entrySet()) {
                // Uses the last known name of each bounty holder. A UUID with no known name is
                // printed as the raw UUID string.
                String name = Bukkit.getOfflinePlayer(entry.getKey()).getName();
                player.sendMessage("\u00a7e" + (name == null ? entry.getKey().toString() : name)
                        + " \u00a77\u2014 \u00a7a" + plugin.economy().format(entry.getValue()));
            }
            return true;
        }
        if (args.length < 2) {
            player.sendMessage("\u00a7e/bounty <player> <amount>");
            return true;
        }
        if (!plugin.economy().ready()) {
            player.sendMessage("\u00a7cEconomy is not ready.");
            return true;
        }
        // Needs an exact, case-insensitive match with an online player's name. Partial names are
        // not matched.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage("\u00a7cThat player is not online.");
            return true;
        }
        double amount;
        try {
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage("\u00a7cAmount must be a number.");
            return true;
        }
        if (amount < 10) {
            player.sendMessage("\u00a7cMinimum bounty is 10.");
            return true;
        }
        // Money is withdrawn before the bounty is recorded, so a failed withdrawal never adds a
        // bounty.
        if (!plugin.economy().withdraw(player, amount)) {
            player.sendMessage("\u00a7cYou cannot afford that.");
            return true;
        }
        // addBounty adds to any existing amount. The broadcast reads the new total back, so two 50
        // bounties show "total 100".
        plugin.store().addBounty(target.getUniqueId(), amount);
        Bukkit.broadcastMessage("\u00a7cBounty: \u00a7e" + plugin.economy().format(amount)
                + " \u00a7con \u00a7f" + target.getName() + " \u00a77(total \u00a7e"
                + plugin.economy().format(plugin.store().bounty(target.getUniqueId())) + "\u00a77).");
        return true;
    }

    /** /shop opens the hub. */
    private boolean shop(Player player) {
        plugin.menus().shopHub(player);
        return true;
    }
    /** Relic shop GUI; each icon shows its price on top of its lore. */
    private boolean weapons(Player player) {
        // Builds a 36-slot view with one icon per relic, placed in slot order from 0. Clicks on
        // these icons are not handled in this method.
        Inventory menu = Bukkit.createInventory(player, 36, "Outpost Weapons");
        int slot = 0;
        for (OutpostWeapons.Relic relic : OutpostWeapons.ALL) {
            ItemStack icon = OutpostWeapons.create(relic);
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.getLore();
                if (lore == null) {
                    // getLore may return null. An empty list stands in so the copy below always
                    // works.
                    lore = Arrays.asList();
                }
                // Copies into an ArrayList because a list from Arrays.asList cannot grow. The
                // price line goes at index 0 and the shop footer at the end.
                List<String> next = new ArrayList<>(lore);
                next.add(0, "\u00a7eBuy for \u00a7a" + plugin.economy().format(relic.price));
                next.add("\u00a77Outpost shop");
                meta.setLore(next);
                icon.setItemMeta(meta);
            }
            menu.setItem(slot++, icon);
        }
        // Decoration is applied after the relics are placed.
        plugin.menus().chrome(menu);
        player.openInventory(menu);
        player.sendMessage("\u00a76Relics. \u00a77Click to buy. These are the custom Outpost weapons.");
        return true;
    }

    private boolean backpack(Player player) {
        // Fills a 27-slot view from the saved pack, copying at most 27 entries even if the saved
        // array is longer. This method only fills the view and does not write the pack back.
        Inventory view = Bukkit.createInventory(player, 27, "Outpost Pack");
        ItemStack[] saved = plugin.store().data(player).pack;
        for (int i = 0; i < saved.length && i < 27; i++) {
            view.setItem(i, saved[i]);
        }
        player.openInventory(view);
        player.sendMessage("\u00a77Backpack. Close it to save. Not claim-protected \u2014 hide it or lose it.");
        return true;
    }

    /**
     * The combat check comes before charge(), so a refused heal costs nothing. A successful heal
     * sets full health and puts out fire.
     */
    private boolean heal(Player player) {
        if (plugin.store().inCombat(player)) {
            player.sendMessage("\u00a7cYou are in combat.");
            return true;
        }
        if (!charge(player, HEAL_COST)) {
            return true;
        }
        player.setHealth(player.getMaxHealth());
        player.setFireTicks(0);
        player.sendMessage("\u00a7aHealed for \u00a7e" + plugin.economy().format(HEAL_COST) + "\u00a7a.");
        return true;
    }

    /**
     * Unlike heal, repair and night, feeding has no combat check. It sets both food and saturation
     * to 20.
     */
    private boolean feed(Player player) {
        if (!charge(player, FEED_COST)) {
            return true;
        }
        player.setFoodLevel(20);
        player.setSaturation(20);
        player.sendMessage("\u00a7aFed for \u00a7e" + plugin.economy().format(FEED_COST) + "\u00a7a.");
        return true;
    }

    @SuppressWarnings("deprecation")
    private boolean repair(Player player, String[] args) {
        // The mode is chosen before anything else, so the cost is known before charging. "all" in
        // any letter case selects the full repair.
        boolean all = args.length > 0 && args[0].equalsIgnoreCase("all");
        double cost = all ? REPAIR_ALL : REPAIR_HAND;
        if (plugin.store().inCombat(player)) {
            player.sendMessage("\u00a7cYou are in combat.");
            return true;
        }
        // Charges up front and refunds if nothing was fixed. For example, /repair all with one
        // worn sword and undamaged armor fixes 1 item and keeps the 750.
        if (!charge(player, cost)) {
            return true;
        }
        int count = 0;
        if (all) {
            PlayerInventory inv = player.getInventory();
            count += fix(inv.getItemInMainHand());
            ItemStack[] armor = inv.getArmorContents();
            for (int i = 0; i < armor.length; i++) {
                count += fix(armor[i]);
            }
            // Writing the array back makes the durability changes stick whether getArmorContents
            // returned the live stacks or copies.
            inv.setArmorContents(armor);
        } else {
            count += fix(player.getInventory().getItemInMainHand());
        }
        if (count == 0) {
            plugin.economy().deposit(player, cost);
            player.sendMessage("\u00a7cNothing to repair. Refunded.");
            return true;
        }
        player.sendMessage("\u00a7aRepaired \u00a7f" + count + " \u00a7aitem(s) for \u00a7e"
                + plugin.economy().format(cost) + "\u00a7a.");
        return true;
    }

    @SuppressWarnings("deprecation")
    private int fix(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            return 0;
        }
        if (stack.getType().getMaxDurability() > 0 && stack.getDurability() > 0) {
            stack.setDurability((short) 0);
            return 1;
        }
        return 0;
    }

    /**
     * Refuses during combat or when the world time is below 12500 ticks, which counts as day. Only
     * after both checks does it charge, set the time to 0, clear any storm and announce the skip
     * to everyone.
     */
    private boolean night(Player player) {
        if (plugin.store().inCombat(player)) {
            player.sendMessage("\u00a7cYou are in combat.");
            return true;
        }
        World world = player.getWorld();
        if (world.getTime() < 12500) {
            player.sendMessage("\u00a7cIt is already day.");
            return true;
        }
        if (!charge(player, NIGHT_COST)) {
            return true;
        }
        world.setTime(0);
        world.setStorm(false);
        Bukkit.broadcastMessage("\u00a7e" + player.getName() + " \u00a77paid to skip the night.");
        return true;
    }

    /**
     * Shared payment step for heal, feed, repair and night. It returns false after telling the
     * player why, and callers then return true without acting. It fails when the economy is not
     * ready or the withdrawal is refused.
     */
    private boolean charge(Player player, double cost) {
        if (!plugin.economy().ready()) {
            player.sendMessage("\u00a7cEconomy is not ready.");
            return false;
        }
        if (!plugin.economy().withdraw(player, cost)) {
            player.sendMessage("\u00a7cNeed \u00a7e" + plugin.economy().format(cost)
                    + "\u00a7c. Balance: \u00a7e" + plugin.economy().format(plugin.economy().balance(player)));
            return false;
        }
        return true;
    }

    /** /ah: list listings, sell the held item, or buy (or reclaim your own) by id. */
    private boolean auction(Player player, String[] args) {
        // No argument or "list" prints every listing with its id. Sell and buy need a second
        // argument and otherwise fall to the usage line.
        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            List<OutpostStore.Listing> listings = plugin.store().listings();
            if (listings.isEmpty()) {
                player.sendMessage("\u00a77Auction is empty. Hold an item: \u00a7e/ah sell <price>");
                return true;
            }
            player.sendMessage("\u00a7bAuction");
            for (OutpostStore.Listing row : listings) {
                player.sendMessage("\u00a7e#" + row.id + " \u00a7f" + row.amount + " " + OutpostEconomy.pretty(row.material)
                        + " \u00a77by \u00a7f" + row.sellerName + " \u00a77for \u00a7a"
                        + plugin.economy().format(row.price) + " \u00a78\u2014 /ah buy " + row.id);
            }
            return true;
        }
        if (args[0].equalsIgnoreCase("sell") && args.length > 1) {
            if (!plugin.economy().ready()) {
                player.sendMessage("\u00a7cEconomy is not ready.");
                return true;
            }
            ItemStack held = player.getInventory().getItemInMainHand();
            // The menu star item cannot be listed.
            if (held == null || held.getType() == Material.AIR || OutpostMenuStar.isStar(held)) {
                player.sendMessage("\u00a7cHold the item you want to sell.");
                return true;
            }
            double price;
            try {
                price = Double.parseDouble(args[1]);
            } catch (NumberFormatException e) {
                player.sendMessage("\u00a7cPrice must be a number.");
                return true;
            }
            if (price < 1) {
                player.sendMessage("\u00a7cPrice must be at least 1.");
                return true;
            }
            // The held stack is cloned before the hand is cleared, so the listing keeps its own
            // copy of the item.
            ItemStack stack = held.clone();
            player.getInventory().setItemInMainHand(null);
            OutpostStore.Listing row = plugin.store().addListing(player, stack, price);
            player.sendMessage("\u00a7aListed \u00a7f" + stack.getAmount() + " "
                    + OutpostEconomy.pretty(stack.getType()) + " \u00a7aas \u00a7e#" + row.id
                    + " \u00a7afor \u00a7e" + plugin.economy().format(price) + "\u00a7a.");
            return true;
        }
        if (args[0].equalsIgnoreCase("buy") && args.length > 1) {
            int id;
            try {
                id = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                player.sendMessage("\u00a7cUse the listing number from \u00a7e/ah\u00a7c.");
                return true;
            }
            OutpostStore.Listing row = plugin.store().findListing(id);
            if (row == null) {
                player.sendMessage("\u00a7cThat listing is gone.");
                return true;
            }
            // A seller buying their own listing gets it back for free.
            if (row.seller.equals(player.getUniqueId())) {
                plugin.store().takeListing(id);
                give(player, row);
                player.sendMessage("\u00a77You took your listing back.");
                return true;
            }
            // A missing economy and an unaffordable price share one message. The listing is taken
            // only after payment succeeds, so a failed purchase leaves it for others.
            if (!plugin.economy().ready() || !plugin.economy().withdraw(player, row.price)) {
                player.sendMessage("\u00a7cYou cannot afford that.");
                return true;
            }
            plugin.store().takeListing(id);
            // The seller is paid even when offline; only the message needs them online.
            plugin.economy().deposit(Bukkit.getOfflinePlayer(row.seller), row.price);
            Player seller = Bukkit.getPlayer(row.seller);
            if (seller != null) {
                seller.sendMessage("\u00a7a" + player.getName() + " bought your \u00a7e#" + row.id
                        + " \u00a7afor \u00a7e" + plugin.economy().format(row.price) + "\u00a7a.");
            }
            give(player, row);
            player.sendMessage("\u00a7aBought \u00a7e#" + row.id + " \u00a7afor \u00a7e"
                    + plugin.economy().format(row.price) + "\u00a7a.");
            return true;
        }
        player.sendMessage("\u00a7e/ah \u00a77list  \u00a7e/ah sell <price> \u00a77  \u00a7e/ah buy <id>");
        return true;
    }

    @SuppressWarnings("deprecation")
    private void give(Player player, OutpostStore.Listing row) {
        // Listings saved before whole stacks were kept are rebuilt from type, amount and data.
        give(player, row.item != null ? row.item.clone() : new ItemStack(row.material, row.amount, row.data));
    }

    static void give(Player player, ItemStack stack) {
        // addItem returns the parts that did not fit. Each one drops at the player's feet, so
        // nothing given through here is lost when the inventory is full.
        for (ItemStack spill : player.getInventory().addItem(stack).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), spill);
        }
    }

    /** Compress every nine ingots or gems into their storage block. */
    private boolean condense(Player player) {
        // Sums the blocks made across all seven material pairs. A total of 0 means no material
        // reached 9.
        int total = 0;
        total += compact(player, Material.IRON_INGOT, Material.IRON_BLOCK);
        total += compact(player, Material.GOLD_INGOT, Material.GOLD_BLOCK);
        total += compact(player, Material.DIAMOND, Material.DIAMOND_BLOCK);
        total += compact(player, Material.EMERALD, Material.EMERALD_BLOCK);
        total += compact(player, Material.REDSTONE, Material.REDSTONE_BLOCK);
        total += compact(player, Material.COAL, Material.COAL_BLOCK);
        total += compact(player, Material.SLIME_BALL, Material.SLIME_BLOCK);
        if (total == 0) {
            player.sendMessage("\u00a7cNeed 9 of an ingot or gem to make a block.");
            return true;
        }
        player.sendMessage("\u00a7aCondensed \u00a7f" + total + " \u00a7ablock(s).");
        return true;
    }

    /**
     * Counts every stack of the item, makes count / 9 blocks, and removes exactly nine per block.
     * For example, 20 ingots make 2 blocks, remove 18 and leave 2.
     */
    private int compact(Player player, Material item, Material block) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == item) {
                count += stack.getAmount();
            }
        }
        int full = count / 9;
        if (full <= 0) {
            return 0;
        }
        int remove = full * 9;
        // Walks the slots in order, taking from each until the amount to remove is used up. For
        // example, stacks of 5 and 15 with 18 to remove: the first is cleared, leaving 13 to take,
        // and the second drops to 2.
        for (int i = 0; i < player.getInventory().getSize() && remove > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack == null || stack.getType() != item) {
                continue;
            }
            int take = Math.min(stack.getAmount(), remove);
            remove -= take;
            if (take == stack.getAmount()) {
                player.getInventory().setItem(i, null);
            } else {
                stack.setAmount(stack.getAmount() - take);
            }
        }
        // The blocks are added only after the ingots are removed, so the slots just freed can hold
        // them. Blocks that still do not fit drop at the player's feet.
        give(player, new ItemStack(block, full));
        return full;
    }

    /**
     * Negative input clamps to 0. Hours are shown with minutes only, minutes with seconds, and
     * otherwise seconds alone. For example, 3,725,000 ms is "1h 2m", 125,000 is "2m 5s" and 9,000
     * is "9s".
     */
    static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }
}
