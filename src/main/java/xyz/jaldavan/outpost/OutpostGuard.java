/*
 * Watches player, block, entity and inventory events, scores suspicious players with weighted
 * violation points, and cancels or caps actions that pass fixed limits. Most rate checks count
 * into per-player or server-wide maps that the repeating task in start clears on each run, so
 * limits such as 22 breaks or 220 hopper moves apply per timer period. The same task decays points
 * on every tenth run and sweeps entities. Player checks go through skip, which exempts staff,
 * flying or creative players and anyone inside a grace window, and through flag, which raises
 * points, keeps a rolling log, alerts staff and kicks at a threshold. Movement checks remember the
 * last supported location so setback can return a player there.
 */
package xyz.jaldavan.outpost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/**
 * Outpost Guard - anti-cheat + lag control.
 *
 * Movement: fly (hovering), speed (horizontal velocity), blink (huge single move),
 *   setback to the last ground spot + grace after teleports / pearls.
 * Combat: reach, aura rate.
 * Exploits: entity portal chest/minecarts, creative inventory outside creative, nested shulkers,
 *   book crashes, ender-pearl cooldown.
 * Lag: hopper rate cap, chunk spawn caps (entities/TNT/items/monsters), wither cap,
 *   redstone counter, entity sweep.
 * Admin: /ping, /tps, /online, /ac, chat and command flood, join flood per IP.
 */
public final class OutpostGuard implements Listener {

    private final OutpostPlugin plugin;
    private final Map<UUID, Integer> vl = new HashMap<>();       // violation level
    /**
     * Maps a player to the epoch-millisecond deadline until which skip exempts them; written by
     * grace and removed on quit.
     */
    private final Map<UUID, Long> grace = new HashMap<>();
    /**
     * Start location of the last move made while the player had support; setback returns players
     * here.
     */
    private final Map<UUID, Location> ground = new HashMap<>();
    private final Map<UUID, Integer> air = new HashMap<>();      // consecutive moves in air
    /**
     * Epoch-millisecond time of each player's last accepted ender-pearl throw.
     */
    private final Map<UUID, Long> pearl = new HashMap<>();
    private final Map<UUID, Long> chatAt = new ConcurrentHashMap<>(); // async chat threads
    /**
     * Commands counted in the current window, paired with cmdAt below, which holds that window's
     * start time; onCmd uses both.
     */
    private final Map<UUID, Integer> cmds = new HashMap<>();
    private final Map<UUID, Long> cmdAt = new HashMap<>();
    private final Map<UUID, Integer> breaks = new HashMap<>();   // break rate (nuker)
    private final Map<UUID, Integer> places = new HashMap<>();
    private final Map<UUID, Integer> hits = new HashMap<>();     // aura rate
    /**
     * Time of the last staff alert per player, so flag broadcasts at most once every 2.5 seconds
     * for each player.
     */
    private final Map<UUID, Long> lastAlert = new HashMap<>();
    private final Map<String, Integer> joins = new HashMap<>();  // ip join burst
    private final List<String> log = new ArrayList<String>();      // recent flags for /ac
    /**
     * Redstone events per chunk, keyed by the chunk's "x,z" coordinates and cleared on every timer
     * run.
     */
    private final Map<String, Integer> redstone = new HashMap<>();
    /**
     * Item moves counted across all hoppers on the server since the last timer run.
     */
    private int hopperMoves;
    /**
     * Counts timer runs not skipped by quiet; it drives the work done on every 10th and every
     * 120th run.
     */
    private int sweep;

    public OutpostGuard(OutpostPlugin plugin) { this.plugin = plugin; }

    public void start() {
        // every second: reset rate counters; every 10s decay VL, every 120s sweep entities
        Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            public void run() {
                // While the guard is disabled nothing is reset and sweep does not advance, so the
                // 10/120 schedule resumes where it stopped.
                if (quiet()) return;
                breaks.clear(); places.clear(); hits.clear(); redstone.clear(); hopperMoves = 0;
                cmds.clear();
                // sweep++ tests the value before incrementing, so decay, the join reset and the
                // low-TPS sweep happen on runs 1, 11, 21 and so on. Below 17.5 TPS that sweep is
                // the aggressive one, which also removes items.
                if (sweep++ % 10 == 0) { decay(); joins.clear();
                    if (tps() < 17.5) cullLag(true);
                }
                // This test sees the incremented value, so the gentle sweep happens on the 120th
                // run, the 240th run and so on.
                if (sweep % 120 == 0) cullLag(false);
            }
        }, 20L, 20L);
    }

    /**
     * Exempts the player from checks for ms milliseconds from now. A later call replaces the
     * earlier deadline rather than extending it. Null players are ignored.
     */
    public void grace(Player pl, long ms) { if (pl != null) grace.put(pl.getUniqueId(), System.currentTimeMillis()+ms); }

    static boolean wearingElytra(Player player) {
        if (player == null) return false;
        ItemStack chestplate = player.getInventory().getChestplate();
        return chestplate != null && chestplate.getType() == Material.ELYTRA;
    }
    /**
     * Counts as using wings while gliding, or while wearing an elytra and not reported as on the
     * ground.
     */
    static boolean usingWings(Player player) { return player != null && (player.isGliding() || (wearingElytra(player) && !player.isOnGround())); }

    /**
     * Locale.US keeps a dot as the decimal separator, so 19.84 prints as 19.8.
     */
    public String tpsLabel() { return String.format(Locale.US, "%.1f", tps()); }
    public List<String> log() { return log; }
    /**
     * Handles the guard's chat commands by name. Returns true for ping, tps, lag, online, list, ac
     * and guard, and false for any other name so other handlers can take it.
     */
    public boolean command(Player player, String command, String[] args) {
        if (command.equals("ping")) { player.sendMessage("\u00a76Ping \u00a7f"+ping(player)+"ms  \u00a77TPS \u00a7a"+tpsLabel()); return true; }
        if (command.equals("tps") || command.equals("lag")) {
            player.sendMessage("\u00a76TPS \u00a7a"+tpsLabel()+"  \u00a77Entities \u00a7f"+entities()+"  \u00a77Players \u00a7f"+Bukkit.getOnlinePlayers().size());
            if (OutpostAdmin.isAdmin(player)) player.sendMessage("\u00a77Guard is watching fly, speed, reach, nuker, dupes, hoppers, TNT.");
            return true;
        }
        if (command.equals("online") || command.equals("list")) {
            // The header counts every online player, including vanished ones that the loop below
            // hides from non-staff.
            StringBuilder line = new StringBuilder("\u00a76Online \u00a7f").append(Bukkit.getOnlinePlayers().size()).append("\u00a77: ");
            boolean first = true;
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (plugin.admin().vanished(other) && !OutpostAdmin.isAdmin(player)) continue;
                if (!first) line.append("\u00a78, ");
                first = false;
                line.append("\u00a76").append(plugin.board().tabLabel(other));
            }
            player.sendMessage(line.toString());
            return true;
        }
        if (command.equals("ac") || command.equals("guard")) {
            if (!OutpostAdmin.isAdmin(player)) { player.sendMessage("\u00a7cStaff only."); return true; }
            player.sendMessage("\u00a7cOutpost Guard  \u00a77last "+log.size()+" flags. TPS \u00a7a"+tpsLabel());
            // Shows at most the newest 12 of the up to 40 entries that flag keeps, for example
            // entries 28 to 39 of a full log.
            for (int i=Math.max(0,log.size()-12);i<log.size();i++) player.sendMessage("\u00a78- \u00a77"+log.get(i));
            // The sweep argument forces the aggressive pass, which also removes excess items and
            // broadcasts a notice.
            if (args.length>0 && args[0].equalsIgnoreCase("sweep")) { cullLag(true); player.sendMessage("\u00a7aLag sweep ran."); }
            return true;
        }
        return false;
    }

    /* ================= MOVEMENT ================= */

    public void onMove(PlayerMoveEvent e) {
        // Thresholds below apply to the raw deltas of a single move event, not to a rate per
        // second.
        Player pl = e.getPlayer();
        if (skip(pl) || e.getTo()==null || e.getFrom()==null) return;

        Location from = e.getFrom(), to = e.getTo();
        double dx = to.getX()-from.getX(), dy = to.getY()-from.getY(), dz = to.getZ()-from.getZ();
        double horiz = Math.sqrt(dx*dx + dz*dz);

        // Support is checked a quarter block under the destination. solid also counts water, lava,
        // ladders, vines and webs, so swimming or climbing resets the air counter.
        boolean solid = pl.isOnGround() || solid(to.clone().subtract(0,0.25,0).getBlock());
        boolean movingGlider = pl.isGliding() || (wearingElytra(pl) && !solid);
        // A player wearing an elytra who drops more than 0.05 blocks in one move with no support
        // is switched to gliding. Any failure from setGliding is swallowed.
        if (wearingElytra(pl) && !pl.isGliding() && dy < -0.05 && !solid) {
            try { pl.setGliding(true); movingGlider = true; } catch (Throwable ignored) {}
        }

        // The ground spot is the move's start, not its end, so a setback lands where the player
        // last had support.
        if (solid) { air.put(pl.getUniqueId(),0); ground.put(pl.getUniqueId(), from.clone()); }
        else air.put(pl.getUniqueId(), (air.get(pl.getUniqueId())==null?1:air.get(pl.getUniqueId())+1));

        // BLINK: huge single move; gliding allows a larger jump
        double maxHoriz = movingGlider ? 24.0 : 8.5;
        // Example: dx 6 and dz 8 give horiz 10, which is above the 8.5 limit on foot, so a
        // weight-2 blink is flagged and the move is undone. Gliders are allowed up to 24.
        if (horiz > maxHoriz) { flag(pl,"blink",2); setback(pl,e); return; }

        // SPEED (horizontal)
        double base = movingGlider ? 16.0 : 1.55;
        // The vehicle floor is applied before the potion bonus, so the two stack.
        if (pl.isInsideVehicle()) base = Math.max(base, 3.4);
        if (pl.hasPotionEffect(PotionEffectType.SPEED)) {
            // The bonus uses amplifier+1, so Speed II (amplifier 1) adds 0.9 and raises the
            // on-foot limit from 1.55 to 2.45.
            int amp=0; for (PotionEffect ef : pl.getActivePotionEffects()) if (ef.getType().equals(PotionEffectType.SPEED)) { amp = ef.getAmplifier()+1; break; }
            base += 0.45*amp;
        }
        if (horiz > base) {
            flag(pl,"speed",1);
            // Speed only sets a player back once their points reach 6, so each isolated overshoot
            // just adds one point.
            if (vlOf(pl)>=6) setback(pl,e);
        }

        // FLY: long airtime without falling
        int a = air.get(pl.getUniqueId())==null?0:air.get(pl.getUniqueId());
        // Fly needs more than 46 consecutive unsupported moves while falling no faster than 0.06
        // per move, above y 1 and outside liquid. Gliders and riders are excluded.
        if (!movingGlider && !pl.isInsideVehicle() && a > 46 && dy > -0.06 && to.getY()>1 && !to.getBlock().isLiquid()) { flag(pl,"fly",2); if (vlOf(pl)>=5) setback(pl,e); }
    }

    /**
     * Resolves the attacker from a direct hit or from a projectile a player shot. Only player
     * victims are checked.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled=true)
    public void onHit(EntityDamageByEntityEvent e) {
        Player atk=null;
        if (e.getDamager() instanceof Player) atk=(Player)e.getDamager();
        else if (e.getDamager() instanceof Projectile) { ProjectileSource s=((Projectile)e.getDamager()).getShooter(); if (s instanceof Player) atk=(Player)s; }
        if (atk==null || skip(atk) || !(e.getEntity() instanceof Player)) return;
        // Distance is measured between the two entities' base locations.
        double dist = atk.getLocation().distance(e.getEntity().getLocation());
        if (e.getDamager() instanceof Projectile) { /* no reach check for projectiles */ }
        else if (dist > 5.4) { flag(atk,"reach",2); if (vlOf(atk)>=8) e.setCancelled(true); }
        // aura: too many fast hits
        int h = hits.get(atk.getUniqueId())==null?1:hits.get(atk.getUniqueId())+1; hits.put(atk.getUniqueId(),h);
        // hits also counts projectile hits and is reset on every timer run, so the 17th hit within
        // one period is flagged and cancelled, as is every hit after it until the reset.
        if (h > 16) { flag(atk,"aura",2); e.setCancelled(true); }
        if (e.getEntity() instanceof Player) {
            // The victim is always a player here, and the particles appear one block above their
            // feet.
            e.getEntity().getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, e.getEntity().getLocation().add(0,1,0), 4, 0.2,0.3,0.2, 0);
        }
    }

    /* ================= NUKER / FAST BUILD ================= */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled=true)
    public void onBreak(BlockBreakEvent e) {
        Player pl=e.getPlayer(); if (skip(pl)) return;
        int b = breaks.get(pl.getUniqueId())==null?1:breaks.get(pl.getUniqueId())+1; breaks.put(pl.getUniqueId(),b);
        // The 23rd break since the last timer run, and every break after it, is cancelled and
        // flagged. Cancelled breaks still count.
        if (b > 22) { flag(pl,"nuker",2); e.setCancelled(true); }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled=true)
    public void onPlace(BlockPlaceEvent e) {
        Player pl=e.getPlayer(); if (skip(pl)) return;
        int c = places.get(pl.getUniqueId())==null?1:places.get(pl.getUniqueId())+1; places.put(pl.getUniqueId(),c);
        if (c > 16) { flag(pl,"fastplace",1); e.setCancelled(true); }
        // The stack in hand is clamped whether or not the place was cancelled.
        trim(e.getItemInHand());
    }

    /* ================= ITEM DUPE & LIMITS ================= */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled=true)
    public void onCreative(InventoryCreativeEvent e) {
        if (quiet()) return;
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player pl=(Player)e.getWhoClicked();
        // A weight of 4 alone reaches the alert threshold in flag, so staff hear of the first
        // offence unless this player triggered an alert in the last 2.5 seconds.
        if (pl.getGameMode()!=GameMode.CREATIVE) { e.setCancelled(true); flag(pl,"creative-dupe",4); }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled=true)
    public void onClick(InventoryClickEvent e) {
        if (quiet()) return;
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player pl=(Player)e.getWhoClicked();
        // Both the clicked slot and the cursor are clamped before the shulker test looks at them.
        trim(e.getCurrentItem()); trim(e.getCursor());
        // nested shulker
        ItemStack c=e.getCurrentItem(), cu=e.getCursor();
        // Cancels when both the slot item and the cursor item are shulker-named materials.
        if (nestedShulker(c,cu) || nestedShulker(cu,c)) { e.setCancelled(true); pl.sendMessage("\u00a7cNo nested shulkers."); }
        // no inventory clicks while dead or locked
        if (pl.isDead() || plugin.locked(pl)) e.setCancelled(true);
    }

    /* ================= BOOK CRASH ================= */
    @EventHandler
    public void onBook(PlayerEditBookEvent e) {
        if (quiet()) return;
        BookMeta m=e.getNewBookMeta();
        if (m==null) return;
        // More than 50 pages is refused with weight 2. Each page is then limited to 900 characters
        // and 12 opening braces, with weight 3.
        if (m.getPageCount()>50) { e.setCancelled(true); flag(e.getPlayer(),"book",2); return; }
        for (String pg : m.getPages()) {
            if (pg==null) continue;
            if (pg.length()>900 || count(pg,'{')>12) { e.setCancelled(true); flag(e.getPlayer(),"crash-book",3); return; }
        }
    }

    /* ================= ENTITY PORTAL ABUSE ================= */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled=true)
    public void onEntityPortal(EntityPortalEvent e) {
        if (quiet()) return;
        Entity en=e.getEntity();
        // Chest-carrying horses, chest, hopper and TNT minecarts, and armor stands are kept out of
        // portals. Other entities pass.
        if (en instanceof ChestedHorse && ((ChestedHorse)en).isCarryingChest()) { e.setCancelled(true); }
        EntityType t=en.getType();
        if (t==EntityType.MINECART_CHEST || t==EntityType.MINECART_HOPPER || t==EntityType.MINECART_TNT
                || t==EntityType.ARMOR_STAND) e.setCancelled(true);
    }

    // teleport / portal grace
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled=true)
    public void onPortal(PlayerPortalEvent e) { if (quiet()) return; e.getPlayer().closeInventory(); grace(e.getPlayer(), 2000); }
    /**
     * Teleports get 2.5 seconds of grace and portals 2 seconds, and both close the open inventory
     * first. MONITOR priority sets the grace after the other listeners have run.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled=true)
    public void onTeleport(PlayerTeleportEvent e) { if (quiet()) return; e.getPlayer().closeInventory(); grace(e.getPlayer(), 2500); }

    /* ================= PEARL ================= */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled=true)
    public void onPearl(ProjectileLaunchEvent e) {
        if (e.getEntityType()!=EntityType.ENDER_PEARL) return;
        if (!(e.getEntity().getShooter() instanceof Player)) return;
        Player pl=(Player)e.getEntity().getShooter(); if (skip(pl)) return;
        Long last=pearl.get(pl.getUniqueId()); long now=System.currentTimeMillis();
        // Only accepted throws update the timestamp, so a blocked throw does not restart the 900
        // ms cooldown.
        if (last!=null && now-last<900) { e.setCancelled(true); pl.sendMessage("\u00a7cPearl cooldown."); return; }
        pearl.put(pl.getUniqueId(), now);
        // An accepted pearl also exempts the thrower for 1.8 seconds, covering the flight and the
        // landing.
        grace(pl, 1800);
    }

    /* ================= LAG: ENTITY / REDSTONE / HOPPER ================= */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled=true)
    public void onSpawn(EntitySpawnEvent e) {
        if (quiet()) return;
        Entity en=e.getEntity(); if (en.getWorld()==null) return;
        int tnt=0, items=0, all=0;
        // Counts the entities already in the spawning entity's chunk, with primed TNT and dropped
        // items counted separately.
        Entity[] near=en.getLocation().getChunk().getEntities();
        for (int i=0;i<near.length;i++) { all++; if (near[i].getType()==EntityType.PRIMED_TNT) tnt++; if (near[i] instanceof Item) items++; }
        // The TNT and item caps are checked first. After them, any non-player spawn is refused
        // once the chunk holds 90 entities, for example a zombie in a chunk holding 95.
        if (en.getType()==EntityType.PRIMED_TNT && tnt>=18) { e.setCancelled(true); return; }
        if (en instanceof Item && items>=70) { e.setCancelled(true); return; }
        if (all>=90 && !(en instanceof Player)) { e.setCancelled(true); }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled=true)
    public void onMob(CreatureSpawnEvent e) {
        if (quiet()) return;
        // Only spawner and natural spawns face the per-chunk cap of 28 monsters. Spawns for any
        // other reason skip it.
        if (e.getSpawnReason()==CreatureSpawnEvent.SpawnReason.SPAWNER || e.getSpawnReason()==CreatureSpawnEvent.SpawnReason.NATURAL) {
            int cnt=0; Entity[] near=e.getLocation().getChunk().getEntities();
            for (int i=0;i<near.length;i++) if (near[i] instanceof Monster) cnt++;
            if (cnt>=28) e.setCancelled(true);
        }
        if (e.getEntityType()==EntityType.WITHER) {
            // Withers are capped at three per world whatever the spawn reason, counted by scanning
            // all of the world's entities.
            int w=0; for (Entity en : e.getEntity().getWorld().getEntities()) if (en.getType()==EntityType.WITHER) w++;
            if (w>=3) e.setCancelled(true);
        }
    }

    @EventHandler
    public void onRedstone(BlockRedstoneEvent e) {
        if (quiet()) return;
        // Chunk coordinates form the key, so chunk 3,-7 becomes "3,-7".
        String k=e.getBlock().getChunk().getX()+","+e.getBlock().getChunk().getZ();
        Integer c=redstone.get(k); int n=c==null?1:c+1; redstone.put(k,n);
        // Past 48 changes in one chunk within a timer period, the new current is forced back to
        // the old one, so the block keeps its state.
        if (n>48) e.setNewCurrent(e.getOldCurrent()); // cap
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled=true)
    public void onHopper(InventoryMoveItemEvent e) {
        if (quiet()) return;
        hopperMoves++;
        // Every move counts, cancelled or not. Hopper transfers stop server-wide once 220 have
        // happened this period, or while TPS is under 16; tps() is recomputed on each event.
        if (hopperMoves > 220 || tps() < 16.0) e.setCancelled(true);
    }

    /* ================= DROP / CHAT / CMD ================= */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled=true)
    public void onDrop(PlayerDropItemEvent e) {
        if (quiet()) return;
        trim(e.getItemDrop().getItemStack());
        // After trim, a negative amount has become 1, so only zero-size stacks are refused.
        if (e.getItemDrop().getItemStack().getAmount()<=0) e.setCancelled(true);
    }

    /**
     * LOWEST priority runs this before the other chat listeners, and this event may fire off the
     * main thread.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        if (quiet()) return;
        if (OutpostAdmin.isAdmin(e.getPlayer())) return;
        Long last=chatAt.get(e.getPlayer().getUniqueId()); long now=System.currentTimeMillis();
        // Messages from non-staff sent less than 700 ms after their last accepted message are
        // cancelled. Rejected messages do not move the timestamp.
        if (last!=null && now-last<700) { e.setCancelled(true); e.getPlayer().sendMessage("\u00a7cSlow chat."); return; }
        chatAt.put(e.getPlayer().getUniqueId(), now);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCmd(PlayerCommandPreprocessEvent e) {
        if (quiet()) return;
        Player pl=e.getPlayer(); if (OutpostAdmin.isAdmin(pl)) return;
        Integer c=cmds.get(pl.getUniqueId()); int n=c==null?1:c+1; cmds.put(pl.getUniqueId(),n);
        Long last=cmdAt.get(pl.getUniqueId()); long now=System.currentTimeMillis();
        // A window opens on the first command, or once 3 seconds have passed since the current
        // window began. The command that opens a window resets the count to 1 and always passes.
        if (last==null||now-last>3000) { cmdAt.put(pl.getUniqueId(),now); cmds.put(pl.getUniqueId(),1); return; }
        // The timer also clears cmds on every run, so the count restarts at 1 each period. A
        // cancel therefore needs an 11th command within one period and within the 3-second window.
        if (n>10) { e.setCancelled(true); pl.sendMessage("\u00a7cCommand flood."); }
    }

    /* ================= LOGIN ALT BURST ================= */
    @EventHandler
    public void onLogin(PlayerLoginEvent e) {
        if (quiet()) return;
        // A missing address falls back to the single key "x", so all such logins share one
        // counter.
        String ip=e.getAddress()==null?"x":e.getAddress().getHostAddress();
        Integer c=joins.get(ip); int n=c==null?1:c+1; joins.put(ip,n);
        // joins is cleared on every tenth timer run, together with decay, so the 7th login from
        // one address within that span is refused.
        if (n>6) { e.disallow(PlayerLoginEvent.Result.KICK_OTHER,"Outpost Guard: join flood."); }
    }

    /**
     * Drops the leaving player's violation, grace, ground, air and pearl entries.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) { UUID u=e.getPlayer().getUniqueId(); vl.remove(u); grace.remove(u); ground.remove(u); air.remove(u); pearl.remove(u); e.getPlayer().closeInventory(); }

    /* ================= LAG SWEEP ================= */
    public void cullLag(boolean agg) {
        // In each world, entities are counted in iteration order, so the first 180 items, 80 orbs
        // and 28 primed TNT stay and any later ones are collected for removal.
        for (World w : Bukkit.getWorlds()) {
            int items=0, orbs=0, tnt=0;
            List<Entity> rem=new ArrayList<Entity>();
            for (Entity en : w.getEntities()) {
                // Items are removed only on an aggressive pass; orbs and TNT are culled on every
                // pass.
                if (en instanceof Item) { items++; if (agg && items>180) rem.add(en); }
                else if (en instanceof ExperienceOrb) { orbs++; if (orbs>80) rem.add(en); }
                else if (en.getType()==EntityType.PRIMED_TNT) { tnt++; if (tnt>28) rem.add(en); }
            }
            // Removal waits until the scan has finished, so entities leaving do not change the
            // counts above.
            for (int i=0;i<rem.size();i++) rem.get(i).remove();
        }
        // Only the aggressive pass announces itself.
        if (agg) Bukkit.broadcastMessage("\u00a78[\u00a76LAG\u00a78] \u00a77Outpost swept extra items / TNT to keep TPS up.");
    }

    /* ================= HELPERS ================= */
    private void decay() { Iterator<Map.Entry<UUID,Integer>> it=vl.entrySet().iterator(); while(it.hasNext()){ Map.Entry<UUID,Integer> e=it.next(); int n=e.getValue()-1; if(n<=0)it.remove(); else e.setValue(n); } }

    /**
     * Adds weight w to the player's points. Example: a fly flag (weight 2) on top of 3 points
     * gives 5, which is at least 4, so staff are alerted unless this player's last alert was under
     * 2.5 seconds ago.
     */
    private void flag(Player pl, String check, int w) {
        int n = vlOf(pl)+w; vl.put(pl.getUniqueId(), n);
        String line = pl.getName()+" \u00a78"+check+" \u00a77VL "+n;
        // Once the log holds more than 40 entries, the oldest one is removed from the front.
        log.add(line); if (log.size()>40) log.remove(0);
        Long last=lastAlert.get(pl.getUniqueId()); long now=System.currentTimeMillis();
        if (n>=4 && (last==null||now-last>2500)) { lastAlert.put(pl.getUniqueId(),now);
            for (Player s : Bukkit.getOnlinePlayers()) {
                if (OutpostAdmin.isAdmin(s)) s.sendMessage("\u00a78[\u00a7cAC\u00a78] \u00a7f"+line);
            }
        }
        // Reaching 14 kicks a non-staff player and clears their points, so they return with a
        // count of zero. Staff are never kicked.
        if (n>=14 && !OutpostAdmin.isAdmin(pl)) {
            pl.kickPlayer("\u00a7cOutpost Guard\n\u00a77Movement / packets looked illegal.");
            vl.remove(pl.getUniqueId());
        }
    }

    /**
     * Sends the move to the stored ground spot, or back to its start if no spot was stored, and
     * zeroes velocity and fall distance so no momentum or fall damage carries over.
     */
    private void setback(Player pl, PlayerMoveEvent e) {
        Location g=ground.get(pl.getUniqueId());
        if (g==null) g=e.getFrom();
        e.setTo(g); pl.setVelocity(new Vector(0,0,0)); pl.setFallDistance(0);
    }

    /**
     * The guard counts as off only when a config exists and disables it. With no config loaded,
     * checks run.
     */
    private boolean quiet() { return plugin.config()!=null && !plugin.config().guard(); }
    private boolean skip(Player pl) {
        if (quiet()) return true;
        if (pl==null || OutpostAdmin.isAdmin(pl) || plugin.locked(pl)) return true;
        // Players who are allowed to fly, are flying, or are in creative or spectator mode are
        // exempt from every check that calls skip.
        if (pl.getAllowFlight() || pl.isFlying() || pl.getGameMode()==GameMode.CREATIVE || pl.getGameMode()==GameMode.SPECTATOR) return true;
        // Grace lasts while the current time is before the stored deadline.
        Long g=grace.get(pl.getUniqueId()); return g!=null && System.currentTimeMillis()<g;
    }
    private int vlOf(Player pl) { Integer n=vl.get(pl.getUniqueId()); return n==null?0:n; }
    /**
     * A null block counts as no support.
     */
    private static boolean solid(Block b) { if (b==null) return false; Material m=b.getType(); return m.isSolid()||m==Material.WATER||m==Material.STATIONARY_WATER||m==Material.LAVA||m==Material.STATIONARY_LAVA||m==Material.LADDER||m==Material.VINE||m==Material.WEB; }
    private static boolean nestedShulker(ItemStack a, ItemStack b) { return a!=null && b!=null && isShulker(a.getType()) && isShulker(b.getType()); }
    /**
     * Matches any material whose enum name contains SHULKER.
     */
    private static boolean isShulker(Material m) { return m!=null && m.name().contains("SHULKER"); }
    /**
     * Clamps oversized stacks to the material's maximum, so 99 of a 64-max item becomes 64, and
     * sets negative amounts to 1. Null and air are left alone.
     */
    private static void trim(ItemStack it) { if (it==null || it.getType()==Material.AIR) return; int max=it.getMaxStackSize(); if (max>0 && it.getAmount()>max) it.setAmount(max); if (it.getAmount()<0) it.setAmount(1); }
    private static int count(String s, char c) { int n=0; for (int i=0;i<s.length();i++) if (s.charAt(i)==c) n++; return n; }
    /**
     * Reads the server's TPS by calling spigot().getTPS() through reflection and takes the first
     * value, capped at 20. Any exception, or a null or empty result, yields 20, which never
     * triggers the lag limits.
     */
    private double tps() { try { Object s=Bukkit.getServer().getClass().getMethod("spigot").invoke(Bukkit.getServer()); double[] t=(double[])s.getClass().getMethod("getTPS").invoke(s); return t!=null&&t.length>0?Math.min(20,t[0]):20; } catch(Exception e){ return 20; } }
    /**
     * Sums the entity counts of every world the server returns.
     */
    private int entities() { int n=0; for (World w : Bukkit.getWorlds()) n+=w.getEntities().size(); return n; }
    /**
     * Reads the ping field of the player's server handle by reflection, and returns -1 if either
     * lookup fails.
     */
    public static int ping(Player pl) { try { Object h=pl.getClass().getMethod("getHandle").invoke(pl); return h.getClass().getField("ping").getInt(h); } catch(Exception e){ return -1; } }
}
