/*
 * Runs a Bukkit plugin that builds its feature modules, loads their saved data, binds a fixed list
 * of command labels to one shared executor, and starts the modules' repeating tasks; on disable it
 * saves or shuts down the modules one by one. Each module is built with a reference to the plugin
 * and reaches the others through the accessor methods, so all shared state flows through this
 * instance and the static INST handle. The class is also the main event listener: most handlers
 * first refuse players the login module has not cleared, then pass the event to modules in a fixed
 * order. Several handlers stop at the first module that reports it handled the event. It also
 * holds the random-teleport and /back helpers, job pay, death looting and bounties, guarding of
 * the menu star item, and buying from shop menus by reading item lore.
 */
package xyz.jaldavan.outpost;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/**
 * Acts as both the plugin and a listener, and registers itself for events in onEnable.
 */
public final class OutpostPlugin extends JavaPlugin implements Listener {

  /**
   * Set at the start of onEnable and cleared at the start of onDisable, so instance() returns null
   * outside that window.
   */
  private static OutpostPlugin INST;

  /**
   * Every module field is assigned only in onEnable and stays null until then. onDisable
   * null-checks each one before saving, so it copes with modules that were never built.
   */
  private OutpostEconomy economy;
  private OutpostStore store;
  private OutpostHarvest harvest;
  private OutpostPrinters printers;
  private OutpostMenus menus;
  private OutpostAdmin admin;
  private OutpostLife life;
  private OutpostBoard board;
  private OutpostAuth auth;
  private OutpostExtra extra;
  private OutpostGoods goods;
  private OutpostDoors doors;
  private OutpostTutorial tutorial;
  private OutpostSafes safes;
  private OutpostDrops drops;
  private OutpostTrade trade;
  private OutpostPack2 pack2;
  private OutpostBases bases;
  private OutpostGuard guard;

  /**
   * Built and loaded before any other module is created, so settings are in place when the modules
   * are constructed.
   */
  private OutpostConfig config;
  private OutpostFeatures features;
  private OutpostArmor armor;
  private OutpostSkins skins;

  /**
   * Used only by randomOffset to pick wild teleport spots.
   */
  private final Random random = new Random();

  @Override
  public void onEnable() {
    INST = this;
    if (!getDataFolder().exists()) {
      getDataFolder().mkdirs();
    }
    config = new OutpostConfig(this);
    config.load();

    economy = new OutpostEconomy(this);
    store = new OutpostStore(this);
    harvest = new OutpostHarvest(this);
    printers = new OutpostPrinters(this);
    goods = new OutpostGoods(this);
    doors = new OutpostDoors(this);
    tutorial = new OutpostTutorial(this);
    safes = new OutpostSafes(this);
    drops = new OutpostDrops(this);
    trade = new OutpostTrade(this);
    pack2 = new OutpostPack2(this);
    bases = new OutpostBases(this);
    menus = new OutpostMenus(this);
    admin = new OutpostAdmin(this);
    life = new OutpostLife(this);
    board = new OutpostBoard(this);
    auth = new OutpostAuth(this);
    extra = new OutpostExtra(this);
    guard = new OutpostGuard(this);
    features = new OutpostFeatures(this);
    armor = new OutpostArmor(this);
    skins = new OutpostSkins(this);

    // These load calls run only after every module object exists, so a load step can reach any
    // other module through the accessors without getting null.
    store.loadShared();
    printers.load();
    life.load();
    auth.load();
    extra.load();
    doors.load();
    safes.load();
    bases.load();
    features.load();

    // Deferred with runTask, so the hook runs on the first server tick, after this enable pass,
    // instead of during onEnable.
    Bukkit.getScheduler().runTask(this, new Runnable() {
      @Override
      public void run() {
        if (economy.hook()) {
          getLogger().info("Vault economy hooked.");
        } else {
          getLogger().warning("Vault economy not ready. /sell /price /daily /shop /ah need Vault + Essentials.");
        }
      }
    });

    // One executor serves every label. A label that getCommand cannot find returns null and is
    // skipped, so it does not throw.
    OutpostCommands commands = new OutpostCommands(this);
    String[] names = new String[] {
        "outpost", "sell", "sellall", "price", "daily", "jobs", "wild", "playtime", "bounty", "shop", "ah", "trash",
        "pvp", "condense", "heal", "feed", "repair", "echest", "weapons", "backpack", "night", "coords",
        "menu", "printers", "gang", "lotto", "wanted", "hit", "crate",
        "titles", "bank", "atm", "duel", "track",
        "admin", "oa", "register", "login", "changepass", "unregister", "spawn", "setspawn", "warp", "warps", "setwarp",
        "delwarp", "report", "ignore", "nick", "mail", "sc", "staffchat", "rules", "mute", "unmute", "seen",
        "back", "tag", "lock", "unlock", "code", "tutorial", "home", "sethome", "delhome", "kit", "trade",
        "contracts", "contract", "slots", "slot", "casino", "koth", "gc", "base",
        "ping", "tps", "lag", "online", "list", "ac", "guard", "harvest", "broker", "ledger", "armor", "skin", "skins"
    };
    for (int i = 0; i < names.length; i++) {
      if (getCommand(names[i]) != null) {
        getCommand(names[i]).setExecutor(commands);
      }
    }

    // The guard module gets its own registration here, and it also receives move events through
    // the onMove call below, after the lock checks.
    getServer().getPluginManager().registerEvents(this, this);
    getServer().getPluginManager().registerEvents(guard, this);
    getServer().getPluginManager().registerEvents(skins, this);

    // Start calls come after listener registration. applyGameRules also runs once here so the
    // rules hold before the first timer run.
    board.start();
    printers.start();
    life.start();
    extra.start();
    drops.start();
    pack2.start();
    guard.start();
    features.start();
    armor.start();
    OutpostPlaytest.start(this);
    applyGameRules();

    // First runs 40 ticks (2 s) after enabling, then every 100 ticks (5 s). Each run sets the game
    // rules again on every loaded world, including worlds loaded later, and gives the star to each
    // online player.
    Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
      @Override
      public void run() {
        applyGameRules();
        for (Player p : Bukkit.getOnlinePlayers()) {
          OutpostMenuStar.give(p);
        }
      }
    }, 40L, 100L);

    getLogger().info("Outpost anarchy 2.6.6 is on. Playtest ends August 31, 2026. Hosted by Outpost.");
  }

  public static OutpostPlugin instance() {
    return INST;
  }

  @Override
  public void onDisable() {
    // Cleared before any save runs, so static callers see null while the modules shut down.
    INST = null;
    if (store != null) {
      store.saveAll();
    }
    if (printers != null) {
      printers.shutdown();
    }
    if (life != null) {
      life.save();
    }
    if (extra != null) {
      extra.save();
    }
    if (auth != null) {
      auth.save();
    }
    if (doors != null) {
      doors.save();
    }
    if (pack2 != null) {
      pack2.shutdown();
    }
    if (safes != null) {
      safes.save();
    }
    if (bases != null) {
      bases.save();
    }
    if (features != null) {
      features.save();
    }
  }

  public OutpostConfig config() {
    return config;
  }

  public OutpostFeatures features() {
    return features;
  }

  /**
   * Only the config is read again. Module data such as printers, doors and safes stays as it is in
   * memory.
   */
  public void reloadOutpost() {
    config.load();
    getLogger().info("Reloaded plugins/Outpost/config.yml");
  }

  public OutpostArmor armor() {
    return armor;
  }

  public OutpostBases bases() {
    return bases;
  }

  public OutpostGuard guard() {
    return guard;
  }

  public OutpostEconomy economy() {
    return economy;
  }

  public OutpostStore store() {
    return store;
  }

  public OutpostPrinters printers() {
    return printers;
  }

  public OutpostMenus menus() {
    return menus;
  }

  public OutpostAdmin admin() {
    return admin;
  }

  public OutpostLife life() {
    return life;
  }

  public OutpostBoard board() {
    return board;
  }

  public OutpostAuth auth() {
    return auth;
  }

  public OutpostExtra extra() {
    return extra;
  }

  public OutpostGoods goods() {
    return goods;
  }

  public OutpostDoors doors() {
    return doors;
  }

  public OutpostTutorial tutorial() {
    return tutorial;
  }

  public OutpostSafes safes() {
    return safes;
  }

  public OutpostTrade trade() {
    return trade;
  }

  public OutpostPack2 pack2() {
    return pack2;
  }

  public OutpostSkins skins() {
    return skins;
  }

  public void authed(final Player p) {
    tutorial.startIfNew(p);
  }

  /**
   * Keep inventory is forced off here and again in onDeath. randomTickSpeed 6 is twice the default
   * of 3, so random-tick growth such as crops runs about twice as fast.
   */
  public void applyGameRules() {
    for (final World world : Bukkit.getWorlds()) {
      world.setGameRuleValue("keepInventory", "false");
      world.setGameRuleValue("randomTickSpeed", "6");
    }
  }

  /**
   * Overwrites the single stored /back point with the player's current position, world name, yaw
   * and pitch. wild and back call it just before they teleport.
   */
  public void remember(Player p) {
    Location l = p.getLocation();
    OutpostStore.PlayerData d = store.data(p);
    d.backWorld = l.getWorld().getName();
    d.backX = l.getX();
    d.backY = l.getY();
    d.backZ = l.getZ();
    d.backYaw = l.getYaw();
    d.backPitch = l.getPitch();
  }

  /**
   * Always returns true, so a command caller never prints usage. Each failure is told to the
   * player by message. Refused while the store marks the player as in combat.
   */
  public boolean back(Player p) {
    if (store.inCombat(p)) {
      p.sendMessage("§cYou are in combat.");
      return true;
    }
    OutpostStore.PlayerData d = store.data(p);
    // A null or empty world name means no point has been stored yet.
    if (d.backWorld == null || d.backWorld.isEmpty()) {
      p.sendMessage("§cNo /back point. Use §e/wild §cfirst.");
      return true;
    }
    // Null when the stored world is no longer loaded under that name.
    World w = Bukkit.getWorld(d.backWorld);
    if (w == null) {
      p.sendMessage("§cThat world is gone.");
      return true;
    }
    Location to = new Location(w, d.backX, d.backY, d.backZ, d.backYaw, d.backPitch);
    // The current spot is stored before teleporting, so a second /back swaps the player between
    // the two points.
    remember(p);
    p.teleport(to);
    p.sendMessage("§aReturned. §e/back §7again swaps.");
    return true;
  }

  /**
   * False while auth is not yet built; after that, true for any player the auth module does not
   * report as ready.
   */
  public boolean locked(Player p) {
    return auth != null && !auth.ready(p);
  }

  /**
   * Refused in combat and for 45 s (45000 ms) after the last successful wild teleport. Tries up to
   * 16 random columns around the world spawn and gives up with a message if all of them are
   * unsuitable.
   */
  public boolean wild(Player p) {
    if (store.inCombat(p)) {
      p.sendMessage("§cYou are in combat. Wait a few seconds.");
      return true;
    }
    OutpostStore.PlayerData d = store.data(p);
    if (System.currentTimeMillis() - d.wildAt < 45000L) {
      p.sendMessage("§c/wild is on cooldown.");
      return true;
    }
    World w = p.getWorld();
    Location spawn = w.getSpawnLocation();
    for (int i = 0; i < 16; i++) {
      int x = spawn.getBlockX() + randomOffset();
      int z = spawn.getBlockZ() + randomOffset();
      int y = w.getHighestBlockYAt(x, z);
      // The server may give the air just above the surface as the highest block; the surface is
      // then the block under it.
      Block under = w.getBlockAt(x, y, z);
      if (under.getType() == Material.AIR) {
        under = under.getRelative(0, -1, 0);
      }
      // Only these surface types are rejected. Any other block counts as a landing spot.
      if (under.getType() == Material.LAVA || under.getType() == Material.STATIONARY_LAVA
          || under.getType() == Material.WATER || under.getType() == Material.STATIONARY_WATER
          || under.getType() == Material.FIRE || under.getType() == Material.CACTUS) {
        continue;
      }
      // Adding 0.5 centres the player on the block. Yaw is kept and pitch is set to 0 so the view
      // is level.
      Location dest = new Location(w, x + 0.5D, y + 1, z + 0.5D, p.getLocation().getYaw(), 0F);
      remember(p);
      p.teleport(dest);
      // The cooldown is stamped only after a successful teleport, so failed searches and refusals
      // do not start it.
      d.wildAt = System.currentTimeMillis();
      p.sendMessage("§aRTP: §f" + x + " " + (y + 1) + " " + z + " §7— §e/back §7returns you.");
      return true;
    }
    p.sendMessage("§cCould not find a safe wild spot. Try again.");
    return true;
  }

  /**
   * Returns a magnitude from 800 to 2999 with a random sign. For example, nextInt giving 1000 and
   * nextBoolean false gives -1800, so each axis lands 800 to 2999 blocks from spawn.
   */
  private int randomOffset() {
    int v = 800 + random.nextInt(2200);
    return random.nextBoolean() ? v : -v;
  }

  @EventHandler
  public void onJoin(final PlayerJoinEvent e) {
    final Player p = e.getPlayer();
    // Creates the player's data before the other modules read it, and starts this session's clock
    // (data kept in memory since an earlier quit would otherwise count the time offline).
    store.data(p).joinedAt = System.currentTimeMillis();
    admin.apply(p);
    admin.hideFrom(p);
    extra.applyNick(p);
    extra.seen(p);
    board.show(p);
    auth.onJoin(p);
    // The star is given 5 ticks (a quarter second) later, after the join event and the module join
    // steps have finished, instead of during the event.
    Bukkit.getScheduler().runTaskLater(this, new Runnable() {
      @Override
      public void run() {
        OutpostMenuStar.give(p);
      }
    }, 5L);
    // Title timings are in ticks: 0.5 s fade in, 2.5 s shown, 0.5 s fade out.
    p.sendTitle("§6§lOUTPOST", "§cANARCHY  §ehold TAB", 10, 50, 10);
    e.setJoinMessage("§8[§c+§8] §f" + p.getName());
    p.sendMessage("§6§lOUTPOST §cANARCHY §7— Java and Eagler share this world.");
    p.sendMessage("§eHold §6TAB §7— tags, titles, and gangs show in the list. Hearts too.");
    p.sendMessage("§eRight-click the §6✦ MENU §estar. §e/shop §7  §e/base §7  §e/online");
    // Catching Throwable keeps the join handler going if this server's API lacks the particle or
    // the method.
    try {
      p.getWorld().spawnParticle(Particle.TOTEM, p.getLocation().add(0, 1, 0), 28, 0.4D, 0.7D, 0.4D, 0.08D);
    } catch (Throwable ignored) {
    }
    // hasPlayedBefore is false only on a first join. If the economy is not ready, the $800 is
    // skipped and never retried.
    if (!p.hasPlayedBefore()) {
      p.sendMessage("§aNew here: §e/kit starter §7then §e/sethome§7. Hide printers. PvP is on.");
      if (economy.ready()) {
        economy.deposit(p, 800D);
        p.sendMessage("§aWelcome cash: §e$800§a. Buy a Bronze printer.");
      }
    }
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent e) {
    Player p = e.getPlayer();
    e.setQuitMessage("§8[§c-§8] §f" + p.getName());
    // The health check skips players who are already dead. Setting health to 0 makes the server
    // run its death handling, so onDeath pays out looting and bounties for the combat logger.
    if (store.inCombat(p) && p.getHealth() > 0D) {
      Bukkit.broadcastMessage("§c" + p.getName() + " §7combat-logged and died.");
      p.setHealth(0D);
    }
    extra.seen(p);
    auth.quit(p);
    admin.quit(p);
    board.hide(p);
    // Saved last, after the other modules have updated this player's data.
    store.savePlayer(p);
  }

  /**
   * HIGHEST priority runs after lower-priority listeners. The playtest check goes first, and the
   * name check runs only on logins that are still allowed, so one denial does not overwrite
   * another.
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onLogin(PlayerLoginEvent e) {
    OutpostPlaytest.deny(e);
    if (e.getResult() != PlayerLoginEvent.Result.ALLOWED) {
      return;
    }
    OutpostAuth.denyBadName(e);
  }

  @EventHandler
  public void onMove(PlayerMoveEvent e) {
    if (e.getTo() == null || e.getFrom() == null) {
      return;
    }
    Player p = e.getPlayer();
    // Compares block coordinates only, so turning the head or moving within one block does not
    // count as a move.
    boolean moved = e.getFrom().getBlockX() != e.getTo().getBlockX()
        || e.getFrom().getBlockY() != e.getTo().getBlockY()
        || e.getFrom().getBlockZ() != e.getTo().getBlockZ();
    if (locked(p) || admin.frozen(p)) {
      if (moved) {
        // Locked or frozen players can still look around, but any step into another block is
        // undone by snapping back to the starting position.
        e.setTo(e.getFrom());
      }
      return;
    }
    if (moved && goods != null) {
      goods.checkMine(p);
    }
    if (guard != null) {
      guard.onMove(e);
    }
  }

  /**
   * A survival or adventure player wearing an elytra cannot toggle flight. A flight toggle in
   * mid-air is turned into gliding instead, and guard.grace is told (4000 here, 3000 on glide
   * toggles, 5000 on firework use).
   */
  @EventHandler(priority = EventPriority.HIGH)
  public void onToggleFlight(PlayerToggleFlightEvent e) {
    Player p = e.getPlayer();
    if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) {
      return;
    }
    if (!OutpostGuard.wearingElytra(p)) {
      return;
    }
    e.setCancelled(true);
    p.setFlying(false);
    if (!p.isOnGround()) {
      // Catching Throwable keeps the handler working on a server whose API lacks setGliding.
      try {
        p.setGliding(true);
      } catch (Throwable ignored) {
      }
      if (guard != null) {
        guard.grace(p, 4000L);
      }
    }
  }

  /**
   * With ignoreCancelled false, this still runs when another listener has cancelled the toggle. It
   * un-cancels only glide starts and leaves glide stops as other listeners set them.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onGlide(EntityToggleGlideEvent e) {
    if (!(e.getEntity() instanceof Player)) {
      return;
    }
    Player p = (Player) e.getEntity();
    if (e.isGliding()) {
      e.setCancelled(false);
      if (guard != null) {
        guard.grace(p, 3000L);
      }
    }
  }

  @EventHandler
  public void onCommand(PlayerCommandPreprocessEvent e) {
    // Cuts the leading slash and any arguments and lowercases the rest, so "/Login secret" gives
    // the label "login". Locked players may run only the labels the auth module accepts.
    String msg = e.getMessage();
    if (msg.startsWith("/")) {
      msg = msg.substring(1);
    }
    int s = msg.indexOf(' ');
    if (s > 0) {
      msg = msg.substring(0, s);
    }
    String label = msg.toLowerCase();
    Player p = e.getPlayer();
    if (locked(p) && !auth.isAuthCommand(label)) {
      e.setCancelled(true);
      p.sendMessage("§c/login or /register first.");
    }
  }

  @EventHandler
  public void onDrop(PlayerDropItemEvent e) {
    // The star can never be dropped, and locked players cannot drop anything. In both cases the
    // star is given again so the hotbar stays in step.
    if (locked(e.getPlayer()) || OutpostMenuStar.isStar(e.getItemDrop().getItemStack())) {
      e.setCancelled(true);
      OutpostMenuStar.give(e.getPlayer());
    }
  }

  @EventHandler
  public void onPickup(PlayerPickupItemEvent e) {
    if (locked(e.getPlayer())) {
      e.setCancelled(true);
      return;
    }
    // Any star lying on the ground is removed instead of picked up, and the player gets their own
    // star through give.
    if (OutpostMenuStar.isStar(e.getItem().getItemStack())) {
      e.setCancelled(true);
      e.getItem().remove();
      OutpostMenuStar.give(e.getPlayer());
    }
  }

  /**
   * MONITOR with ignoreCancelled runs after onPrinterBreak (HIGH) and skips breaks cancelled
   * there, so a broken printer never earns job pay here.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent e) {
    Player p = e.getPlayer();
    if (locked(p)) {
      e.setCancelled(true);
      return;
    }
    Material broke = e.getBlock().getType();
    if (broke == Material.DIAMOND_ORE || broke == Material.EMERALD_ORE) {
      Bukkit.broadcastMessage("§b" + p.getName() + " §7found §e" + OutpostEconomy.pretty(broke) + "§7.");
    }
    doors.breakBlock(e.getBlock());
    // When the safes module claims the block, it is set to air directly.
    if (safes.breakBlock(p, e.getBlock())) {
      e.getBlock().setType(Material.AIR);
    }
    harvest.onBreak(e);
    if (OutpostHarvest.isCrop(broke)) {
      features.onCrop(p, e.getBlock());
    }
    // A payday relic in the main hand adds 2 for each ore on top of any job pay.
    if (OutpostHarvest.isOre(broke) && OutpostWeapons.isRelic(p.getInventory().getItemInMainHand(), "outpost:payday") && economy.ready()) {
      economy.deposit(p, 2D);
    }
    // job is expected to be non-null; an empty string means no job, and nothing below runs.
    String job = store.data(p).job;
    if (job.isEmpty() || !economy.ready()) {
      return;
    }
    // Base pay is 2.2 for a miner, 0.9 for a lumber job, a configured value for a farmer and 0.4
    // for a digger, then multiplied by jobMult. For example, farmerPay 1.0, ripeBonus 2, farmMult
    // 1.5 and jobMult 1.2 give 1.0 × 2 × 1.5 × 1.2 = 3.6.
    double pay = 0D;
    if (job.equals("miner") && OutpostHarvest.isOre(broke)) {
      pay = 2.2D;
      store.addJobXp(p, "miner", 1);
      // Only miner ore breaks count toward the pack2 "mine" progress.
      pack2.progress(p, "mine", 1D);
    } else if (job.equals("lumber") && OutpostHarvest.isLog(broke)) {
      pay = 0.9D;
      store.addJobXp(p, "lumber", 1);
    } else if (job.equals("farmer") && OutpostHarvest.isCrop(broke)) {
      pay = config.farmerPay();
      if (OutpostHarvest.ripe(e.getBlock())) {
        pay *= config.ripeBonus();
      }
      store.addJobXp(p, "farmer", 1);
      pay *= armor.farmMult(p);
    } else if (job.equals("digger")
        && (broke == Material.DIRT || broke == Material.GRASS || broke == Material.SAND || broke == Material.GRAVEL
            || broke == Material.SOUL_SAND)) {
      pay = 0.4D;
      store.addJobXp(p, "digger", 1);
    }
    if (pay > 0D) {
      economy.deposit(p, pay * store.jobMult(p));
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPrinterBreak(BlockBreakEvent e) {
    // When bases reports it handled the break, printers are not checked.
    if (bases.onBreak(e)) {
      return;
    }
    if (printers.breakBlock(e.getPlayer(), e.getBlock())) {
      // Cancelling stops the vanilla break and its drops, and the MONITOR onBreak skips the
      // cancelled event. The block is then cleared by hand.
      e.setCancelled(true);
      e.getBlock().setType(Material.AIR);
    }
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBaseDamage(BlockDamageEvent e) {
    bases.onDamage(e);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent e) {
    if (locked(e.getPlayer())) {
      e.setCancelled(true);
      return;
    }
    // Printer items are checked first and never reach bases, features or safes. A refused printer
    // placement cancels the event.
    String key = OutpostPrinters.keyOf(e.getItemInHand());
    if (key != null) {
      if (!printers.place(e.getPlayer(), e.getBlock(), key)) {
        e.setCancelled(true);
      }
      return;
    }
    if (bases.onPlace(e)) {
      return;
    }
    if (features.onPlace(e)) {
      return;
    }
    String gkey = OutpostGoods.keyOf(e.getItemInHand());
    // Any goods key containing "safe" must be accepted by the safes module, or the placement is
    // cancelled.
    if (gkey != null && gkey.contains("safe") && !safes.place(e.getPlayer(), e.getBlock(), gkey)) {
      e.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onKill(EntityDeathEvent e) {
    Player killer = e.getEntity().getKiller();
    if (killer != null && economy.ready()) {
      String job = store.data(killer).job;
      // Only non-player kills pay hunters: 2 × jobMult and 2 job XP. Player kills are handled in
      // onDeath.
      if ("hunter".equals(job) && e.getEntityType() != EntityType.PLAYER) {
        economy.deposit(killer, 2D * store.jobMult(killer));
        store.addJobXp(killer, "hunter", 2);
      }
    }
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onFish(PlayerFishEvent e) {
    // When goods handles the fishing event, no fisher pay is given for it.
    if (goods.fish(e)) {
      return;
    }
    // Only an actual catch pays: 4 × jobMult and 2 job XP for fishers.
    if (e.getState() != PlayerFishEvent.State.CAUGHT_FISH) {
      return;
    }
    String job = store.data(e.getPlayer()).job;
    if ("fisher".equals(job) && economy.ready()) {
      economy.deposit(e.getPlayer(), 4D * store.jobMult(e.getPlayer()));
      store.addJobXp(e.getPlayer(), "fisher", 2);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onHit(EntityDamageByEntityEvent e) {
    // Handles only player victims hit by a player, either directly or with a projectile that
    // player shot.
    if (!(e.getEntity() instanceof Player)) {
      return;
    }
    Player victim = (Player) e.getEntity();
    Player attacker = damagerOf(e);
    if (attacker == null) {
      return;
    }
    if (admin.god(victim)) {
      e.setCancelled(true);
      return;
    }
    // Both sides are marked in combat, which blocks wild and back and makes quitting fatal.
    store.markCombat(victim);
    store.markCombat(attacker);
    if (e.getDamager() instanceof Player) {
      OutpostWeapons.applyMelee(attacker, victim, e);
      armor.onHit(attacker, victim, e);
    } else if (OutpostWeapons.isRelic(attacker.getInventory().getItemInMainHand(), "outpost:hook")) {
      Vector pull = attacker.getLocation().toVector().subtract(victim.getLocation().toVector());
      // A squared length of 0.05 is a distance of about 0.22. Below it the vector is not
      // normalised, which avoids scaling a near-zero direction.
      if (pull.lengthSquared() > 0.05D) {
        victim.setVelocity(pull.normalize().multiply(1.25D).setY(0.28D));
      }
    }
  }

  /**
   * Returns the attacking player for direct hits or player-shot projectiles. It returns null for
   * mobs and for damage from any other source.
   */
  private static Player damagerOf(EntityDamageByEntityEvent e) {
    if (e.getDamager() instanceof Player) {
      return (Player) e.getDamager();
    }
    if (e.getDamager() instanceof Projectile) {
      ProjectileSource shooter = ((Projectile) e.getDamager()).getShooter();
      if (shooter instanceof Player) {
        return (Player) shooter;
      }
    }
    return null;
  }

  @EventHandler
  public void onShoot(EntityShootBowEvent e) {
    if (!(e.getEntity() instanceof Player)) {
      return;
    }
    // Tags the projectile with a hidden custom name that onArrowHit reads back.
    if (OutpostWeapons.isRelic(e.getBow(), "outpost:bow")) {
      e.getProjectile().setCustomName("outpost:bow");
      e.getProjectile().setCustomNameVisible(false);
    }
  }

  @EventHandler
  public void onArrowHit(ProjectileHitEvent e) {
    if (e.getEntity() == null || e.getEntity().getCustomName() == null) {
      return;
    }
    if (!"outpost:bow".equals(e.getEntity().getCustomName())) {
      return;
    }
    Location loc = e.getEntity().getLocation();
    // Power 1.35, no fire, blocks broken. The projectile is then removed so it cannot hit again.
    loc.getWorld().createExplosion(loc.getX(), loc.getY(), loc.getZ(), 1.35F, false, true);
    e.getEntity().remove();
  }

  @EventHandler
  public void onUse(PlayerInteractEvent e) {
    // Off-hand events are skipped so each click is handled once. A null hand is let through.
    if (e.getHand() != null && e.getHand() != EquipmentSlot.HAND) {
      return;
    }
    if (e.getAction() == null || !e.getAction().name().contains("RIGHT_CLICK")) {
      return;
    }
    ItemStack held = e.getItem();
    // This elytra boost step runs before the lock check.
    if (held != null && held.getType() == Material.FIREWORK && OutpostGuard.wearingElytra(e.getPlayer())) {
      if (guard != null) {
        guard.grace(e.getPlayer(), 5000L);
      }
      try {
        e.getPlayer().setGliding(true);
      } catch (Throwable ignored) {
      }
    }
    if (locked(e.getPlayer())) {
      e.setCancelled(true);
      return;
    }
    // Printers are checked before lockpicks, doors, safes and held items, so clicking a printer
    // never uses the item in hand.
    if (e.getClickedBlock() != null && e.getAction() != null && e.getAction().name().contains("RIGHT_CLICK")
        && printers.interact(e.getPlayer(), e.getClickedBlock())) {
      e.setCancelled(true);
      return;
    }
    String gkey = OutpostGoods.keyOf(e.getItem());
    // A lockpick tries doors first, then safes that belong to someone else. One pick is used up
    // only on success: a stack of 3 becomes 2, and the last one clears the main hand.
    if (gkey != null && gkey.contains("lockpick") && e.getClickedBlock() != null) {
      boolean ok = false;
      if (OutpostDoors.isDoor(e.getClickedBlock().getType())) {
        ok = doors.tryPick(e.getPlayer());
      } else if (safes.isForeign(e.getPlayer(), e.getClickedBlock())) {
        ok = safes.interact(e.getPlayer(), e.getClickedBlock(), true);
      }
      if (ok) {
        e.setCancelled(true);
        ItemStack pickItem = e.getItem();
        if (pickItem != null) {
          if (pickItem.getAmount() <= 1) {
            e.getPlayer().getInventory().setItemInMainHand(null);
          } else {
            pickItem.setAmount(pickItem.getAmount() - 1);
          }
        }
        return;
      }
    }
    if (e.getClickedBlock() != null && OutpostDoors.isDoor(e.getClickedBlock().getType())) {
      // A held codepad item makes the doors module take the code path for this door click.
      boolean code = gkey != null && gkey.contains("codepad");
      if (doors.interact(e.getPlayer(), e.getClickedBlock(), code)) {
        e.setCancelled(true);
        return;
      }
    }
    if (e.getClickedBlock() != null && safes.interact(e.getPlayer(), e.getClickedBlock(), false)) {
      e.setCancelled(true);
      return;
    }
    ItemStack hand = e.getItem();
    if (OutpostMenuStar.isStar(hand)) {
      e.setCancelled(true);
      menus.menu(e.getPlayer());
      return;
    }
    // Sneaking with any item in hand first tries to set off C4. Only a successful detonation stops
    // the chain.
    if (hand != null && e.getPlayer().isSneaking() && goods.detonateC4(e.getPlayer())) {
      e.setCancelled(true);
      return;
    }
    // Bases and features return without cancelling here; they decide on cancelling themselves.
    if (bases.onUse(e)) {
      return;
    }
    if (features.use(e)) {
      return;
    }
    if (goods.use(e.getPlayer(), hand)) {
      e.setCancelled(true);
      return;
    }
    // The wand sells: sneaking sells the inventory with the arguments shown, and otherwise sells
    // the item in hand.
    if (!OutpostWeapons.isRelic(hand, "outpost:wand")) {
      return;
    }
    e.setCancelled(true);
    if (e.getPlayer().isSneaking()) {
      economy.sellInventory(e.getPlayer(), null, -1);
    } else {
      economy.sellHand(e.getPlayer());
    }
  }

  @EventHandler
  public void onDeath(PlayerDeathEvent e) {
    final Player dead = e.getEntity();
    Player killer = dead.getKiller();
    // Kill credit and pack2 "kill" progress need a killer other than the dead player.
    if (killer != null && killer != dead) {
      life.onKill(killer, dead);
      pack2.progress(killer, "kill", 1D);
    }
    // takeBounty runs on every death, even with no killer. Payment needs a different player as
    // killer and a ready economy; the broadcast shows the bounty without the perk.
    double bounty = store.takeBounty(dead.getUniqueId());
    if (bounty > 0D && killer != null && killer != dead && economy.ready()) {
      double perk = OutpostGear.bountyCash(killer);
      economy.deposit(killer, bounty + perk);
      Bukkit.broadcastMessage("§c" + killer.getName() + " §7claimed the §e" + economy.format(bounty) + " §7bounty on §f" + dead.getName() + "§7.");
      if (perk > 0D) {
        killer.sendMessage("§aBounty Marker: §e+" + economy.format(perk));
      }
    }
    if (killer != null && killer != dead && economy.ready()) {
      // Takes deathTax of the balance, floored to cents. A balance of 1234.567 at 0.1 gives
      // floor(12345.67) / 100 = 123.45, and the thief bonus is then added.
      double taken = Math.floor(economy.balance(dead) * config.deathTax() * 100D) / 100D;
      taken += pack2.thiefBonus(killer, taken);
      // Nothing moves when the amount is under 1, and the killer is paid only after the withdrawal
      // from the dead player succeeds.
      if (taken >= 1D && economy.withdraw(dead, taken)) {
        economy.deposit(killer, taken);
        Bukkit.broadcastMessage("§c" + killer.getName() + " §7looted §e" + economy.format(taken) + " §7from §f" + dead.getName() + "§7.");
      }
      pack2.onDeath(dead, dead.getLocation());
      // Damage value 3 on a skull item is the player-head variant. The head drops only on kills by
      // another player.
      ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
      ItemMeta im = head.getItemMeta();
      if (im instanceof SkullMeta) {
        SkullMeta sm = (SkullMeta) im;
        sm.setOwner(dead.getName());
        sm.setDisplayName("§e" + dead.getName() + "'s head");
        head.setItemMeta(sm);
      }
      dead.getWorld().dropItemNaturally(dead.getLocation(), head);
    }
    e.setKeepInventory(false);
    try {
      dead.getWorld().spawnParticle(Particle.EXPLOSION_NORMAL, dead.getLocation().add(0, 1, 0), 8, 0.3D, 0.4D, 0.3D, 0.02D);
      dead.getWorld().spawnParticle(Particle.REDSTONE, dead.getLocation().add(0, 1, 0), 18, 0.4D, 0.5D, 0.4D, 0D);
    } catch (Throwable ignored) {
    }
    // The dead player's keepInv flag is cleared on every death. Stars are handled by stripDrops
    // before features sees the drop list.
    OutpostStore.PlayerData dd = store.data(dead);
    dd.keepInv = false;
    OutpostMenuStar.stripDrops(e.getDrops());
    features.onDeath(e);
    // Insurance is used up once it pays. The payout uses the balance after looting: max(100,
    // floor(15%)), so 2000 gives 300 and 400 gives 60, raised to 100.
    if (dd.insurance && economy.ready()) {
      dd.insurance = false;
      double back = Math.max(100D, Math.floor(economy.balance(dead) * 0.15D));
      economy.deposit(dead, back);
      dead.sendMessage("§aLoot insurance paid §e" + economy.format(back) + "§a. Items still dropped. Keep inventory is off.");
    }
    store.savePlayer(dead);
  }

  @EventHandler
  public void onExplode(EntityExplodeEvent e) {
    // Bases gets the whole event before doors and printers get its block list. Block explosions
    // below follow the same order.
    bases.onExplode(e);
    doors.explode(e.blockList());
    printers.explode(e.blockList());
  }

  @EventHandler
  public void onBlockExplode(BlockExplodeEvent e) {
    bases.onBlockExplode(e);
    doors.explode(e.blockList());
    printers.explode(e.blockList());
  }

  @EventHandler
  public void onChunkLoad(ChunkLoadEvent e) {
    printers.onChunk(e.getChunk());
  }

  @EventHandler
  public void onRespawn(PlayerRespawnEvent e) {
    final Player p = e.getPlayer();
    // Given one tick later, once the respawn has finished, instead of during the event.
    Bukkit.getScheduler().runTask(this, new Runnable() {
      @Override
      public void run() {
        OutpostMenuStar.give(p);
      }
    });
  }

  @EventHandler
  public void onSleep(PlayerBedEnterEvent e) {
    final World w = e.getPlayer().getWorld();
    // Counts players in that world 60 ticks (3 s) after each bed entry, and each entry schedules
    // its own check. With 5 players, 3 sleeping passes (6 ≥ 5) and 2 does not (4 < 5).
    Bukkit.getScheduler().runTaskLater(this, new Runnable() {
      @Override
      public void run() {
        int pl = 0;
        int slept = 0;
        for (Player p : w.getPlayers()) {
          pl++;
          if (p.isSleeping()) {
            slept++;
          }
        }
        if (pl > 0 && slept * 2 >= pl) {
          w.setTime(0L);
          w.setStorm(false);
          Bukkit.broadcastMessage("§eHalf the server slept. Night skipped.");
        }
      }
    }, 60L);
  }

  /**
   * Runs on the async chat thread, so the module calls here run off the main thread. Checks go in
   * order: lock, mute, then filter, where a blocked message also gives a strike.
   */
  @EventHandler
  public void onChat(AsyncPlayerChatEvent e) {
    Player p = e.getPlayer();
    if (locked(p)) {
      e.setCancelled(true);
      p.sendMessage("§c/login or /register first.");
      return;
    }
    if (extra.isMuted(p)) {
      e.setCancelled(true);
      p.sendMessage("§cYou are muted.");
      return;
    }
    if (OutpostFilter.isBlocked(e.getMessage())) {
      e.setCancelled(true);
      extra.strike(p);
      return;
    }
    Iterator<Player> it = e.getRecipients().iterator();
    while (it.hasNext()) {
      // Removes each recipient who hides the sender, as extra.hidden reports for that pair.
      if (extra.hidden(it.next(), p)) {
        it.remove();
      }
    }
    String lifePrefix = life.chatPrefix(p);
    // The format is a String.format pattern: %1$s is the name and %2$s the message. A literal % in
    // the prefix is doubled, so "100%" becomes "100%%" and does not break formatting.
    e.setFormat(lifePrefix.replace("%", "%%") + "§f%1$s§8: §f%2$s");
  }

  @EventHandler
  public void onStarGuard(InventoryClickEvent e) {
    if (!(e.getWhoClicked() instanceof Player)) {
      return;
    }
    Player p = (Player) e.getWhoClicked();
    // getHotbarButton is -1 unless a number key was pressed, so only a key aimed at the star's
    // slot matches here.
    if (OutpostMenuStar.isStar(e.getCursor()) || e.getHotbarButton() == OutpostMenuStar.SLOT) {
      e.setCancelled(true);
      OutpostMenuStar.give(p);
      return;
    }
    if (OutpostMenuStar.isStar(e.getCurrentItem())) {
      e.setCancelled(true);
      // Right-clicking the star in an inventory closes that inventory and opens the menu. Any
      // other click just gives the star again.
      if (e.isRightClick()) {
        p.closeInventory();
        menus.menu(p);
      } else {
        OutpostMenuStar.give(p);
      }
      return;
    }
    // Hotbar slot 8 is reserved for the menu star.
    if (e.getClickedInventory() != null && e.getClickedInventory().equals(p.getInventory()) && e.getSlot() == OutpostMenuStar.SLOT) {
      e.setCancelled(true);
      OutpostMenuStar.give(p);
    }
  }

  @EventHandler
  public void onStarDrag(InventoryDragEvent e) {
    // Cancels any drag that starts with or carries the star.
    if (OutpostMenuStar.isStar(e.getOldCursor()) || OutpostMenuStar.isStar(e.getCursor())) {
      e.setCancelled(true);
    }
  }

  @EventHandler
  public void onStarSwap(PlayerSwapHandItemsEvent e) {
    // Stops the hand-swap key from moving the star into or out of the off hand.
    if (OutpostMenuStar.isStar(e.getMainHandItem()) || OutpostMenuStar.isStar(e.getOffHandItem())) {
      e.setCancelled(true);
      OutpostMenuStar.give(e.getPlayer());
    }
  }

  @EventHandler
  public void onShopClick(InventoryClickEvent e) {
    // The first module that claims the click ends the chain, so the order decides who wins. This
    // runs at the same priority as onStarGuard, so neither handler can rely on running first.
    if (tutorial.click(e)) {
      return;
    }
    if (doors.click(e)) {
      return;
    }
    if (safes.click(e)) {
      return;
    }
    if (trade.click(e)) {
      return;
    }
    if (printers.click(e)) {
      return;
    }
    if (admin.click(e)) {
      return;
    }
    if (pack2.click(e)) {
      return;
    }
    if (features.click(e)) {
      return;
    }
    if (menus.click(e)) {
      return;
    }
    if (e.getView() == null || e.getView().getTitle() == null) {
      return;
    }
    String title = e.getView().getTitle();
    boolean shop = title.equals("Outpost Shop") || title.equals("Outpost Weapons") || title.equals("Outpost Armor");
    if (!shop) {
      return;
    }
    // Every click in these three views is cancelled before anything else, so items can never be
    // taken out of a shop view.
    e.setCancelled(true);
    if (!(e.getWhoClicked() instanceof Player)) {
      return;
    }
    Player p = (Player) e.getWhoClicked();
    ItemStack pick = e.getCurrentItem();
    if (pick == null || pick.getType() == Material.AIR) {
      return;
    }
    ItemMeta im = pick.getItemMeta();
    if (im == null || im.getLore() == null) {
      return;
    }
    List<String> lore = im.getLore();
    if (lore == null || lore.isEmpty()) {
      return;
    }
    // The last lore line, with §8 removed, is tried as a menu navigation label before being
    // treated as a purchase.
    String lastLine = lore.get(lore.size() - 1).replace("§8", "").trim();
    if (menus.nav(p, lastLine)) {
      return;
    }
    // A purchase needs "Outpost shop" in the last lore line, and the price comes from the first
    // line.
    if (lore.isEmpty() || !lore.get(lore.size() - 1).contains("Outpost shop")) {
      return;
    }
    double price = parseShopPrice(lore.get(0));
    if (price <= 0D) {
      return;
    }
    // A shift-click in the general shop buys 4; weapons and armor always buy 1. Each buy withdraws
    // on its own and stops at the first failure, so money for only 2 gives 2 items and the
    // refusal, with no summary message.
    int buys = title.equals("Outpost Weapons") || title.equals("Outpost Armor") ? 1 : (e.isShiftClick() ? 4 : 1);
    for (int i = 0; i < buys; i++) {
      if (!economy.ready() || !economy.withdraw(p, price)) {
        p.sendMessage("§cYou cannot afford that. Balance: §e" + (economy.ready() ? economy.format(economy.balance(p)) : "0"));
        return;
      }
      // The key is resolved as a relic first, then as an armor piece. Any other item is bought as
      // a plain stack of the same type and amount, without the display item's meta.
      String key = OutpostWeapons.keyOf(pick);
      OutpostWeapons.Relic relic = OutpostWeapons.byKey(key);
      ItemStack give;
      OutpostArmor.Piece apiece = OutpostArmor.byKey(key);
      if (relic != null) {
        give = OutpostWeapons.create(relic);
      } else if (apiece != null) {
        give = OutpostArmor.create(apiece);
      } else {
        give = new ItemStack(pick.getType(), pick.getAmount());
      }
      OutpostCommands.give(p, give);
    }
    // Reached only when every buy in the loop succeeded, so amount × buys is exactly what was
    // bought.
    p.sendMessage("§aBought §f" + (pick.getAmount() * buys) + " " + OutpostEconomy.pretty(pick.getType()) + " §afor §e"
        + economy.format(price * buys) + "§a.");
  }

  @EventHandler
  public void onClose(InventoryCloseEvent e) {
    if (e.getView() == null || e.getView().getTitle() == null) {
      return;
    }
    // Trade gets every titled close, before the safe and pack checks.
    trade.close(e);
    String title = e.getView().getTitle();
    if (title.equals("Outpost Safe Pack") && e.getPlayer() instanceof Player && safes.isStashOpen((Player) e.getPlayer())) {
      safes.closeStash((Player) e.getPlayer(), e.getInventory().getContents());
      return;
    }
    boolean pack1 = title.equals("Outpost Pack");
    boolean pack2close = title.equals("Outpost Pack 2");
    if (!pack1 && !pack2close) {
      return;
    }
    if (!(e.getPlayer() instanceof Player)) {
      return;
    }
    Player p = (Player) e.getPlayer();
    // Copies the open inventory into the stored array. Slots past the inventory's size become
    // null, so a 27-slot array with an 18-slot view loses slots 18–26. Any star is dropped from
    // the stored contents.
    ItemStack[] save = pack1 ? store.data(p).pack : store.data(p).pack2;
    ItemStack[] cur = e.getInventory().getContents();
    for (int i = 0; i < save.length; i++) {
      ItemStack s = i < cur.length ? cur[i] : null;
      save[i] = OutpostMenuStar.isStar(s) ? null : s;
    }
    store.savePlayer(p);
    // The star is given after saving because any star placed in the pack was not stored.
    OutpostMenuStar.give(p);
  }

  private double parseShopPrice(String lore1) {
    if (lore1 == null) {
      return 0D;
    }
    // Drops colour codes, then keeps only digits and dots from the first lore line, so
    // "§7Price: §e$1,250.50" parses as 1250.5. Text with no digits, or with a second dot (as in
    // "v1.2 $3.50" becoming "1.23.50"), fails to parse and returns 0, and the caller then ignores
    // the click.
    String digits = lore1.replaceAll("§.", "").replaceAll("[^0-9.]", "");
    try {
      return Double.parseDouble(digits);
    } catch (NumberFormatException ex) {
      return 0D;
    }
  }
}
