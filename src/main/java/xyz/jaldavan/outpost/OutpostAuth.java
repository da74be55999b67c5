/*
 * Locks players behind a password using register, login, changepass and unregister commands.
 * Accounts are kept in auth.yml in the plug-in's data folder, and in-memory sessions are kept per
 * UUID. Each account is a random 16-byte salt and a SHA-256 digest of the salt text followed by
 * the password, both stored as lowercase hex. Accounts are keyed by lowercase player name while
 * sessions are keyed by UUID. onJoin drops any session, so each join starts locked until a
 * successful register or login, which also calls plugin.authed.
 */
package xyz.jaldavan.outpost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;

/** /register /login /changepass /unregister. Players stay locked until they log in or register. */
public final class OutpostAuth {
    /**
     * Minimum password length, checked at register and changepass but not at login or unregister.
     */
    private static final int MIN_LENGTH = 4;
    /** Namespaced form of the commands, as in "/outpost:login". */
    private static final String PREFIX = "outpost:";

    private final OutpostPlugin plugin;
    /**
     * Source of the random salt bytes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Accounts by lowercase name: [salt, hash], both hex. Only touched from the main thread
     * (commands, join, load, save).
     */
    private final Map<String, String[]> accounts = new HashMap<>();
    /** Players logged in this session. Read on every move and from the async chat thread. */
    private final Set<UUID> sessions = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

    public OutpostAuth(OutpostPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File f = file();
        // With no file, for example on a first start, no accounts are loaded.
        if (!f.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        if (!y.isConfigurationSection("accounts")) return;
        // Keys are lowercased on load, so an entry written as "Alex" still matches the player key
        // "alex".
        for (String k : y.getConfigurationSection("accounts").getKeys(false)) {
            String salt = y.getString("accounts." + k + ".salt");
            String hash = y.getString("accounts." + k + ".hash");
            // Entries missing either half are skipped, so that name can register again.
            if (salt != null && hash != null) accounts.put(k.toLowerCase(Locale.US), new String[]{salt, hash});
        }
    }

    public void save() {
        // A fresh config is built from the map each time, so accounts removed from the map
        // disappear from the file.
        YamlConfiguration y = new YamlConfiguration();
        for (Map.Entry<String, String[]> e : accounts.entrySet()) {
            y.set("accounts." + e.getKey() + ".salt", e.getValue()[0]);
            y.set("accounts." + e.getKey() + ".hash", e.getValue()[1]);
        }
        try { y.save(file()); } catch (IOException e) {}
    }

    public boolean ready(Player p) {
        // Logged in means this UUID is in the session set.
        return sessions.contains(p.getUniqueId());
    }

    public void onJoin(Player p) {
        // The session is cleared on join as well as on quit, so every join starts locked. The
        // message depends on whether the name has an account.
        sessions.remove(p.getUniqueId());
        if (accounts.containsKey(key(p))) p.sendMessage("§eWelcome back. §6/login <password>");
        else p.sendMessage("§eLock your name: §6/register <password> <password>");
    }

    public void quit(Player p) {
        sessions.remove(p.getUniqueId());
    }

    public boolean isAuthCommand(String label) {
        if (label == null) return false;
        // Both "login" and the namespaced "outpost:login" count, in any case.
        String l = strip(label.toLowerCase(Locale.US));
        return l.equals("register") || l.equals("login") || l.equals("changepass") || l.equals("unregister");
    }

    public boolean handle(Player p, String alias, String[] args) {
        String cmd = strip(alias.toLowerCase(Locale.US));
        String name = key(p);
        // The account is looked up once and used by every branch. Null means the name is not
        // registered.
        String[] acc = accounts.get(name);
        if (cmd.equals("register")) {
            if (ready(p)) { p.sendMessage("§cYou are already logged in."); return true; }
            if (acc != null) { p.sendMessage("§cAlready registered. §e/login <password>"); return true; }
            if (args.length < 2) { p.sendMessage("§e/register <password> <password>"); return true; }
            if (!args[0].equals(args[1])) { p.sendMessage("§cPasswords do not match."); return true; }
            if (args[0].length() < MIN_LENGTH) { p.sendMessage("§cPassword too short. At least " + MIN_LENGTH + " characters."); return true; }
            // The new account is saved right away, so it survives a restart.
            accounts.put(name, account(args[0]));
            save();
            sessions.add(p.getUniqueId());
            p.sendMessage("§aRegistered. Your name is locked.");
            // plugin.authed runs only after the session is added.
            plugin.authed(p);
            return true;
        }
        if (cmd.equals("login")) {
            if (ready(p)) { p.sendMessage("§cYou are already logged in."); return true; }
            if (acc == null) { p.sendMessage("§cNot registered. §e/register <password> <password>"); return true; }
            if (args.length < 1) { p.sendMessage("§e/login <password>"); return true; }
            // A wrong password only gets a message, and the player stays locked.
            if (!matches(acc, args[0])) { p.sendMessage("§cWrong password."); return true; }
            sessions.add(p.getUniqueId());
            p.sendMessage("§aLogged in.");
            plugin.authed(p);
            return true;
        }
        if (cmd.equals("changepass")) {
            if (acc == null) { p.sendMessage("§cNot registered. §e/register <password> <password>"); return true; }
            // An unregistered name sees the register hint first, and a registered one must be
            // logged in to change the password.
            if (!ready(p)) { p.sendMessage("§c/login first."); return true; }
            if (args.length < 2) { p.sendMessage("§e/changepass <old> <new>"); return true; }
            if (!matches(acc, args[0])) { p.sendMessage("§cWrong password."); return true; }
            if (args[1].length() < MIN_LENGTH) { p.sendMessage("§cPassword too short. At least " + MIN_LENGTH + " characters."); return true; }
            // Each change draws a fresh salt along with the new hash.
            accounts.put(name, account(args[1]));
            save();
            p.sendMessage("§aPassword changed.");
            return true;
        }
        if (cmd.equals("unregister")) {
            if (acc == null) { p.sendMessage("§cNot registered."); return true; }
            if (!ready(p)) { p.sendMessage("§c/login first."); return true; }
            if (args.length < 1) { p.sendMessage("§e/unregister <password>"); return true; }
            if (!matches(acc, args[0])) { p.sendMessage("§cWrong password."); return true; }
            accounts.remove(name);
            save();
            // The session ends with the account, so the player is locked until they register again.
            sessions.remove(p.getUniqueId());
            p.sendMessage("§aUnregistered. §e/register <password> <password> §7to play.");
            return true;
        }
        // False means the alias is not one of the four auth commands.
        return false;
    }

    public static void denyBadName(PlayerLoginEvent e) {
        // The login event is refused with the filter's kick reason when the name is blocked,
        // before the player joins.
        if (OutpostFilter.isBlocked(e.getPlayer().getName())) {
            e.disallow(PlayerLoginEvent.Result.KICK_OTHER, OutpostFilter.kickReason());
        }
    }

    private static String strip(String label) {
        // Only one leading "outpost:" is removed.
        return label.startsWith(PREFIX) ? label.substring(PREFIX.length()) : label;
    }

    private static String key(Player p) {
        // Names that differ only in case share one account.
        return p.getName().toLowerCase(Locale.US);
    }

    private String[] account(String password) {
        // 16 salt bytes become 32 hex characters.
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        String s = hex(salt);
        // The hex text, not the raw bytes, is what gets hashed, so matches hashes the stored hex
        // string the same way.
        return new String[]{s, hash(s, password)};
    }

    private static boolean matches(String[] acc, String password) {
        // MessageDigest.isEqual compares the two hex digests as UTF-8 bytes without stopping at
        // the first byte that differs.
        return MessageDigest.isEqual(acc[1].getBytes(StandardCharsets.UTF_8),
                hash(acc[0], password).getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The salt text comes before the password in the hashed input.
            return hex(md.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this exception is not
            // expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder out = new StringBuilder();
        // "& 0xff" turns the signed byte into a value from 0 to 255, so -1 prints as "ff".
        for (int i = 0; i < b.length; i++) out.append(String.format("%02x", b[i] & 0xff));
        return out.toString();
    }

    private File file() {
        return new File(plugin.getDataFolder(), "auth.yml");
    }
}
