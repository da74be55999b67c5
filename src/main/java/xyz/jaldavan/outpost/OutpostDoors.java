/*
 * Keeps four-digit door codes for individual blocks in a list that is saved to doors.yml, and runs
 * a chest-style keypad inventory for setting or entering codes. Each entry point (right-click, the
 * /lock, /unlock and /code commands, lockpicking, block breaks and explosions) first maps the
 * block to the lower half of a door with keyBlock, then finds its lock with a linear scan in at.
 * Keypad state lives in a per-player Session: openPad creates or reuses it, click appends digits
 * and redraws the pad, and submit either stores the code through apply or checks it through
 * tryOpen. Changes to the lock list are written back with save().
 */
package xyz.jaldavan.outpost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.Door;
import org.bukkit.material.MaterialData;
import org.bukkit.material.Openable;

public final class OutpostDoors {
    /**
     * click() recognises a keypad inventory only by comparing the view title with these two
     * strings, so they must stay distinct from every other inventory title.
     */
    public static final String SET_TITLE = "§b✦ Set Door Code";
    public static final String OPEN_TITLE = "§b✦ Door Code";

    /**
     * A saved lock, keyed by world name and the block coordinates of the lower door half; load()
     * keeps only entries whose code has exactly four characters.
     */
    public static final class Lock {
        public String world;
        public int x, y, z;
        public UUID owner;
        public String ownerName;
        public String code;
    }

    /**
     * Keypad state for one player: digits holds at most four typed characters, and setting picks
     * between saving a new code and trying to open the door.
     */
    private static final class Session {
        Lock target;
        Block block;
        boolean setting;
        StringBuilder digits = new StringBuilder();
    }

    private final OutpostPlugin plugin;
    private final List<Lock> locks = new ArrayList<Lock>();
    /**
     * Entries are removed only in submit() once four digits are entered, so closing the pad keeps
     * the session, and reopening it on the same block keeps the digits already typed.
     */
    private final Map<UUID, Session> sessions = new HashMap<UUID, Session>();

    public OutpostDoors(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Clears the list first so a reload replaces the locks rather than adding to them; a missing
     * file or a missing locks section leaves the list empty.
     */
    public void load() {
        locks.clear();
        File file = file();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
        if (!c.isConfigurationSection("locks")) {
            return;
        }
        for (String key : c.getConfigurationSection("locks").getKeys(false)) {
            String p = "locks." + key;
            Lock lock = new Lock();
            lock.world = c.getString(p + ".world");
            lock.x = c.getInt(p + ".x");
            lock.y = c.getInt(p + ".y");
            lock.z = c.getInt(p + ".z");
            lock.ownerName = c.getString(p + ".name", "unknown");
            lock.code = c.getString(p + ".code", "");
            // An owner that is not a valid UUID makes fromString throw, and that entry is skipped.
            try {
                lock.owner = UUID.fromString(c.getString(p + ".owner", ""));
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (lock.code.length() == 4) {
                locks.add(lock);
            }
        }
    }

    /**
     * Rebuilds the whole file from the list, using list indexes as keys; after the second of three
     * locks is removed, the remaining two are written as locks.0 and locks.1.
     */
    public void save() {
        YamlConfiguration c = new YamlConfiguration();
        for (int i = 0; i < locks.size(); i++) {
            Lock lock = locks.get(i);
            String p = "locks." + i;
            c.set(p + ".world", lock.world);
            c.set(p + ".x", lock.x);
            c.set(p + ".y", lock.y);
            c.set(p + ".z", lock.z);
            c.set(p + ".owner", lock.owner.toString());
            c.set(p + ".name", lock.ownerName);
            c.set(p + ".code", lock.code);
        }
        // A failed write is logged, and the in-memory locks and the file can diverge until the
        // next save.
        try {
            c.save(file());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save doors.yml: " + e.getMessage());
        }
    }

    /**
     * Matches by enum name so one check covers every door, trapdoor and gate name; "SPRUCE_DOOR"
     * and "TRAP_DOOR" match through the _DOOR suffix, while "IRON_DOOR_BLOCK" and "IRON_TRAPDOOR"
     * need their explicit checks. Returns false for null.
     */
    public static boolean isDoor(Material m) {
        if (m == null) {
            return false;
        }
        String n = m.name();
        return n.equals("WOODEN_DOOR") || n.equals("IRON_DOOR_BLOCK") || n.endsWith("_DOOR")
                || n.equals("TRAP_DOOR") || n.equals("IRON_TRAPDOOR")
                || n.equals("FENCE_GATE") || n.endsWith("_FENCE_GATE");
    }

    /**
     * Returns true when it handled the click (message, keypad or door opened) and false for
     * non-doors and unlocked doors opened without sneaking. Sneaking opens the set-code pad for an
     * unlocked door or the owner's own lock; otherwise the owner gets the door opened and anyone
     * else gets the entry pad.
     */
    public boolean interact(Player player, Block block, boolean sneak) {
        if (block == null || !isDoor(block.getType())) {
            return false;
        }
        Block main = keyBlock(block);
        Lock lock = at(main);
        if (sneak) {
            if (lock != null && !lock.owner.equals(player.getUniqueId())) {
                player.sendMessage("§cThis door already has a code. Break it or guess.");
                return true;
            }
            openPad(player, main, true);
            return true;
        }
        if (lock == null) {
            return false;
        }
        if (lock.owner.equals(player.getUniqueId())) {
            openBriefly(main);
            player.sendMessage("§aOwner access.");
            return true;
        }
        openPad(player, main, false);
        return true;
    }

    public boolean lockCommand(Player player, String[] args) {
        // Only the block the player is looking at within 5 blocks counts.
        Block look = player.getTargetBlock(null, 5);
        if (look == null || !isDoor(look.getType())) {
            player.sendMessage("§cLook at a door, trapdoor, or gate.");
            return true;
        }
        if (args.length == 0 || !args[0].matches("\\d{4}")) {
            player.sendMessage("§e/lock 1234 §7— four digits. Or buy a Code Pad in /shop.");
            return true;
        }
        Block main = keyBlock(look);
        Lock existing = at(main);
        if (existing != null && !existing.owner.equals(player.getUniqueId())) {
            player.sendMessage("§cSomeone else locked this.");
            return true;
        }
        // Only a new lock is charged $150; the owner changing their own code pays nothing.
        if (existing == null) {
            if (!plugin.economy().withdraw(player, 150D)) {
                player.sendMessage("§cFirst lock costs $150, or use a Code Pad.");
                return true;
            }
        }
        apply(player, main, args[0]);
        player.sendMessage("§aDoor locked. Code §e" + args[0] + "§a. Others use the keypad or §e/code " + args[0]);
        return true;
    }

    public boolean unlockCommand(Player player) {
        Block look = player.getTargetBlock(null, 5);
        if (look == null || !isDoor(look.getType())) {
            player.sendMessage("§cLook at a locked door.");
            return true;
        }
        Block main = keyBlock(look);
        Lock lock = at(main);
        if (lock == null) {
            player.sendMessage("§7That door is not locked.");
            return true;
        }
        // Admins can remove any lock, but owners can remove only their own.
        if (!lock.owner.equals(player.getUniqueId()) && !OutpostAdmin.isAdmin(player)) {
            player.sendMessage("§cNot your lock. Blow the door or guess the code.");
            return true;
        }
        locks.remove(lock);
        save();
        player.sendMessage("§aLock removed.");
        return true;
    }

    /**
     * Returns false when no door is targeted or it has no lock, and true otherwise. Math.random()
     * < 0.42 gives a 42% success chance; success opens the door briefly and failure broadcasts an
     * alarm and shows the owner a title if they are online.
     */
    public boolean tryPick(Player player) {
        Block look = player.getTargetBlock(null, 5);
        if (look == null || !isDoor(look.getType())) {
            return false;
        }
        Block main = keyBlock(look);
        Lock lock = at(main);
        if (lock == null) {
            player.sendMessage("§7No lock on that door.");
            return false;
        }
        if (lock.owner.equals(player.getUniqueId())) {
            player.sendMessage("§7That's your door. Just open it.");
            return true;
        }
        if (Math.random() < 0.42) {
            openBriefly(main);
            Bukkit.broadcastMessage("§c" + player.getName() + " §7picked §f" + lock.ownerName + "§7's door.");
            player.sendMessage("§aLockpicked.");
        } else {
            player.sendMessage("§cThe pick snapped. Alarm.");
            Bukkit.broadcastMessage("§4ALARM §7" + lock.ownerName + "'s door is being picked.");
            Player owner = Bukkit.getPlayer(lock.owner);
            if (owner != null) {
                owner.sendTitle("§cDOOR PICK", "§f" + player.getName(), 5, 40, 10);
            }
        }
        return true;
    }

    public boolean codeCommand(Player player, String[] args) {
        // The code format is checked before the target block, so a malformed code gets the usage
        // message even when no door is targeted.
        if (args.length == 0 || !args[0].matches("\\d{4}")) {
            player.sendMessage("§e/code 1234 §7while looking at a locked door.");
            return true;
        }
        Block look = player.getTargetBlock(null, 5);
        if (look == null || !isDoor(look.getType())) {
            player.sendMessage("§cLook at a locked door.");
            return true;
        }
        tryOpen(player, keyBlock(look), args[0]);
        return true;
    }

    /**
     * Returns false only for inventories that are not keypads. Every click inside a keypad is
     * cancelled so the button items can't be taken out.
     */
    public boolean click(InventoryClickEvent event) {
        if (event.getView() == null || event.getView().getTitle() == null) {
            return false;
        }
        String title = event.getView().getTitle();
        if (!title.equals(SET_TITLE) && !title.equals(OPEN_TITLE)) {
            return false;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return true;
        }
        Player player = (Player) event.getWhoClicked();
        ItemStack cur = event.getCurrentItem();
        if (cur == null || !cur.hasItemMeta() || cur.getItemMeta().getDisplayName() == null) {
            return true;
        }
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            player.closeInventory();
            return true;
        }
        // Buttons are identified by display name: control words first, then a single digit after
        // the colour codes are stripped, so "§e7" gives "7". The paper display "§61···" strips to
        // "1···", which is four characters and is ignored.
        String name = cur.getItemMeta().getDisplayName();
        if (name.contains("Clear")) {
            session.digits.setLength(0);
            openPad(player, session.block, session.setting);
            return true;
        }
        if (name.contains("Close")) {
            player.closeInventory();
            return true;
        }
        if (name.contains("Enter")) {
            submit(player, session);
            return true;
        }
        String digit = name.replace("§e", "").replace("§6", "").trim();
        // A fifth digit is ignored, which keeps the code at most four characters.
        if (digit.length() == 1 && Character.isDigit(digit.charAt(0)) && session.digits.length() < 4) {
            session.digits.append(digit);
            openPad(player, session.block, session.setting);
        }
        return true;
    }

    /**
     * Breaking either half of a door removes the lock stored on the lower half.
     */
    public void breakBlock(Block block) {
        if (block == null || !isDoor(block.getType())) {
            return;
        }
        Block main = keyBlock(block);
        Lock lock = at(main);
        if (lock != null) {
            locks.remove(lock);
            save();
        }
    }

    /**
     * Removes the locks of all exploded door blocks and saves once at the end; when both halves
     * are in the list, the second lookup finds nothing, so nothing is removed twice.
     */
    public void explode(List<Block> blocks) {
        boolean changed = false;
        for (int i = 0; i < blocks.size(); i++) {
            Block block = blocks.get(i);
            if (isDoor(block.getType())) {
                Lock lock = at(keyBlock(block));
                if (lock != null) {
                    locks.remove(lock);
                    changed = true;
                }
            }
        }
        if (changed) {
            save();
        }
    }

    private void submit(Player player, Session session) {
        String code = session.digits.toString();
        // With fewer than four digits the session and pad stay open so the player can keep typing.
        if (code.length() != 4) {
            player.sendMessage("§cNeed 4 digits.");
            return;
        }
        if (session.setting) {
            // Someone else may have locked the door while the pad was open.
            Lock lock = at(session.block);
            if (lock != null && !lock.owner.equals(player.getUniqueId())) {
                player.sendMessage("§cThis door already has a code. Break it or guess.");
                return;
            }
            apply(player, session.block, code);
            consumePad(player);
            sessions.remove(player.getUniqueId());
            player.closeInventory();
            player.sendMessage("§aCode set to §e" + code + "§a. Remember it.");
            return;
        }
        // In entry mode the session is dropped before the code is checked, so after a wrong code
        // the next pad starts empty.
        sessions.remove(player.getUniqueId());
        player.closeInventory();
        tryOpen(player, session.block, code);
    }

    /**
     * The code must match exactly as a string; the result is only reported to the player.
     */
    private void tryOpen(Player player, Block block, String code) {
        Lock lock = at(block);
        if (lock == null) {
            player.sendMessage("§7No lock.");
            return;
        }
        if (!lock.code.equals(code)) {
            player.sendMessage("§cWrong code.");
            return;
        }
        openBriefly(block);
        player.sendMessage("§aCode accepted.");
    }

    /**
     * Updates the existing lock in place when there is one, otherwise adds a new lock at the
     * block, and always makes the caller the owner; callers check ownership before calling. Saves
     * straight away.
     */
    private void apply(Player player, Block main, String code) {
        Lock lock = at(main);
        if (lock == null) {
            lock = new Lock();
            lock.world = main.getWorld().getName();
            lock.x = main.getX();
            lock.y = main.getY();
            lock.z = main.getZ();
            locks.add(lock);
        }
        lock.owner = player.getUniqueId();
        lock.ownerName = player.getName();
        lock.code = code;
        save();
    }

    /**
     * Called again after every keypress to redraw the pad. A new session is made when there is
     * none or it points at another block; reopening on the same block keeps the typed digits.
     */
    private void openPad(Player player, Block block, boolean setting) {
        Session s = sessions.get(player.getUniqueId());
        if (s == null || s.block == null || !same(s.block, block)) {
            s = new Session();
            s.block = block;
            s.setting = setting;
            sessions.put(player.getUniqueId(), s);
        }
        s.setting = setting;
        s.block = block;
        // 45 slots give five rows of nine: the code display is top centre in slot 4, digits 1–9
        // sit in columns 1–3 of rows 2–4, and Clear, 0, Enter and Close share the bottom row.
        Inventory inv = Bukkit.createInventory(player, 45, setting ? SET_TITLE : OPEN_TITLE);
        String shown = s.digits.toString();
        // Pads the display with dots, so "12" is shown as "12··".
        while (shown.length() < 4) {
            shown = shown + "·";
        }
        button(inv, 4, Material.PAPER, "§6" + shown, "§7Four digits.");
        button(inv, 19, Material.STONE_BUTTON, "§e1", "");
        button(inv, 20, Material.STONE_BUTTON, "§e2", "");
        button(inv, 21, Material.STONE_BUTTON, "§e3", "");
        button(inv, 28, Material.STONE_BUTTON, "§e4", "");
        button(inv, 29, Material.STONE_BUTTON, "§e5", "");
        button(inv, 30, Material.STONE_BUTTON, "§e6", "");
        button(inv, 37, Material.STONE_BUTTON, "§e7", "");
        button(inv, 38, Material.STONE_BUTTON, "§e8", "");
        button(inv, 39, Material.STONE_BUTTON, "§e9", "");
        button(inv, 36, Material.REDSTONE, "§cClear", "§7Start over.");
        button(inv, 40, Material.STONE_BUTTON, "§e0", "");
        button(inv, 42, Material.EMERALD, "§aEnter", setting ? "§7Save this code." : "§7Open the door.");
        button(inv, 44, Material.BARRIER, "§cClose", "§7Close pad.");
        player.openInventory(inv);
    }

    // Opens the door (both halves) and shuts it again after 80 ticks.
    private void openBriefly(final Block main) {
        setOpen(main, true);
        Block other = otherHalf(main);
        if (other != null) {
            setOpen(other, true);
        }
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                // The door may have been broken or replaced during the delay, and then nothing is
                // closed.
                if (!isDoor(main.getType())) {
                    return;
                }
                setOpen(main, false);
                Block other2 = otherHalf(main);
                if (other2 != null) {
                    setOpen(other2, false);
                }
            }
        }, 80L);
    }

    /**
     * Uses the legacy MaterialData API; a block whose data is not Openable is left as it is.
     * update(true, true) forces the state onto the block and applies physics.
     */
    private void setOpen(Block block, boolean open) {
        BlockState state = block.getState();
        MaterialData data = state.getData();
        if (!(data instanceof Openable)) {
            return;
        }
        Openable openable = (Openable) data;
        openable.setOpen(open);
        state.setData((MaterialData) openable);
        state.update(true, true);
    }

    // Locks are stored on the lower half of a door.
    private Block keyBlock(Block block) {
        // Trapdoors and gates have no halves and are returned unchanged.
        if (block.getState().getData() instanceof Door && ((Door) block.getState().getData()).isTopHalf()) {
            return block.getRelative(BlockFace.DOWN);
        }
        return block;
    }

    /**
     * Returns null for anything that is not a two-block door, such as trapdoors and gates, so
     * callers toggle only the one block.
     */
    private Block otherHalf(Block block) {
        if (!(block.getState().getData() instanceof Door)) {
            return null;
        }
        return block.getRelative(((Door) block.getState().getData()).isTopHalf() ? BlockFace.DOWN : BlockFace.UP);
    }

    /**
     * Compares world names and coordinates and returns the first match, or null.
     */
    private Lock at(Block block) {
        for (int i = 0; i < locks.size(); i++) {
            Lock lock = locks.get(i);
            if (lock.world.equals(block.getWorld().getName())
                    && lock.x == block.getX()
                    && lock.y == block.getY()
                    && lock.z == block.getZ()) {
                return lock;
            }
        }
        return null;
    }

    /**
     * Compares World objects, while at() compares world names.
     */
    private boolean same(Block a, Block b) {
        return a.getWorld().equals(b.getWorld())
                && a.getX() == b.getX()
                && a.getY() == b.getY()
                && a.getZ() == b.getZ();
    }

    /**
     * Takes one item from the main hand only if it resolves to the "codepad" goods key, clearing
     * the slot when it was the last one. Otherwise nothing is taken.
     */
    private void consumePad(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (OutpostGoods.byKey(OutpostGoods.keyOf(hand)) == null) {
            return;
        }
        if (!"codepad".equals(OutpostGoods.byKey(OutpostGoods.keyOf(hand)).key)) {
            return;
        }
        if (hand.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
        } else {
            hand.setAmount(hand.getAmount() - 1);
        }
    }

    /**
     * Lore is set only when non-empty, so the digit buttons carry just a name.
     */
    private void button(Inventory inv, int slot, Material material, String name, String lore) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) {
                List<String> lines = new ArrayList<String>();
                lines.add(lore);
                meta.setLore(lines);
            }
            item.setItemMeta(meta);
        }
        inv.setItem(slot, item);
    }

    private File file() {
        return new File(plugin.getDataFolder(), "doors.yml");
    }
}
