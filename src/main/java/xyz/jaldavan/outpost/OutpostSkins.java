/*
 * Gives players custom skins by looking up a premium account's textures by name, or by having a
 * remote service sign a PNG URL, then saving the result in the player store and swapping it onto
 * the live game profile. Network work runs on an async task; each result is handed back to the
 * main thread with runTask, which then touches the player, the store and the profile. apply
 * changes the textures property through reflection, and refresh makes other clients re-fetch the
 * profile by re-sending the tab entry and hiding then showing the player. Two concurrent maps are
 * shared across these threads: a per-name texture cache and per-player cooldown timestamps.
 */
package xyz.jaldavan.outpost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class OutpostSkins implements Listener {
   private static final String[] PRESETS = new String[]{"Notch", "jeb_", "Dinnerbone", "Grumm", "Dream", "Technoblade", "Grian", "MumboJumbo", "CaptainSparklez", "Ph1LzA"};
   private static final long COOLDOWN_MS = 8000L;
   /**
    * Sent when the texture was stored but the reflective profile swap threw or was given an empty
    * value.
    */
   private static final String APPLY_FAILED = "§cThe skin was saved, but this server could not apply it.";
   private final OutpostPlugin plugin;
   /**
    * Maps a lower-cased account name to {value, signature}; only successful lookups are put here
    * and nothing in this class removes entries, so a name is fetched from the network at most once
    * while the object lives.
    */
   private final Map<String, String[]> cache = new ConcurrentHashMap<String, String[]>();
   /**
    * Holds the time in milliseconds of each player's last accepted skin request; cooling reads and
    * updates it.
    */
   private final Map<UUID, Long> cooldown = new ConcurrentHashMap<UUID, Long>();

   public OutpostSkins(OutpostPlugin plugin) {
      this.plugin = plugin;
   }

   public static String[] presets() {
      return PRESETS;
   }

   /**
    * MONITOR priority runs this after other join handlers, and the 20-tick delay lets the player
    * finish joining before the profile is touched.
    */
   @EventHandler(
      priority = EventPriority.MONITOR
   )
   public void onJoin(PlayerJoinEvent event) {
      final Player player = event.getPlayer();
      Bukkit.getScheduler().runTaskLater(this.plugin, new Runnable() {
         public void run() {
            // The player may leave during the delay, so a departed player is skipped.
            if (player.isOnline()) {
               OutpostSkins.this.applySaved(player);
            }

         }
      }, 20L);
   }

   /**
    * A stored texture value is applied directly with no network call. Otherwise the stored skin
    * name, or else the player's own name, is looked up silently, with no messages and no cooldown,
    * because fromCommand is false.
    */
   public void applySaved(Player player) {
      OutpostStore.PlayerData data = this.plugin.store().data(player);
      if (data.skinValue != null && !data.skinValue.isEmpty()) {
         this.apply(player, data.skinValue, data.skinSignature);
      } else {
         this.fetchName(player, data.skinName != null && !data.skinName.isEmpty() ? data.skinName : player.getName(), false);
      }
   }

   /**
    * Checks run in order: no arguments opens the menu, "help" prints usage, "reset", "clear" or
    * "steve" resets, "url" signs a PNG, and any other first word is treated as an account name.
    * Every branch returns true, so Bukkit never prints the command's usage text.
    */
   public boolean command(Player player, String[] args) {
      if (args.length == 0) {
         this.plugin.menus().skins(player);
         player.sendMessage("§e/skin <premiumName> §7  §e/skin url <png> §7  §e/skin reset");
         return true;
      } else if (args[0].equalsIgnoreCase("help")) {
         player.sendMessage("§6Skins work in offline mode. Copy a Minecraft account, or a PNG via Mineskin.");
         player.sendMessage("§e/skin Notch §7  §e/skin url https://...png §7  §e/skin reset");
         return true;
      } else if (!args[0].equalsIgnoreCase("reset") && !args[0].equalsIgnoreCase("clear") && !args[0].equalsIgnoreCase("steve")) {
         if (args[0].equalsIgnoreCase("url")) {
            if (args.length < 2) {
               player.sendMessage("§e/skin url https://example.com/skin.png");
               return true;
            } else {
               return this.fetchUrl(player, args[1]);
            }
         } else {
            return this.fetchName(player, args[0], true);
         }
      } else {
         return this.reset(player);
      }
   }

   /**
    * Unknown actions are ignored. The substring drops the 10-character "skin-name-" prefix, so
    * "skin-name-Alex_1" looks up "Alex_1".
    */
   public void fromMenu(Player player, String action) {
      if (action.equals("skin-reset")) {
         this.reset(player);
      } else if (action.equals("skin-self")) {
         this.fetchName(player, player.getName(), true);
      } else if (action.startsWith("skin-name-")) {
         this.fetchName(player, action.substring(10), true);
      }

   }

   /**
    * Returns true, and tells the player the wait, while the last accepted request is under 8
    * seconds old. Otherwise it records now as the new timestamp, so a refused attempt does not
    * restart the wait.
    */
   private boolean cooling(Player player) {
      Long last = this.cooldown.get(player.getUniqueId());
      long now = System.currentTimeMillis();
      if (last != null && now - last < COOLDOWN_MS) {
         // Rounds the remaining time up to whole seconds: last=1000 and now=4500 leave 4500 ms,
         // and (4500+999)/1000 gives 5.
         long remaining = (COOLDOWN_MS - (now - last) + 999L) / 1000L;
         player.sendMessage("§cWait §e" + remaining + "s §cbefore another skin.");
         return true;
      } else {
         this.cooldown.put(player.getUniqueId(), now);
         return false;
      }
   }

   /**
    * The cooldown applies before anything is cleared. The stored value and signature are emptied
    * and saved first, so a failed Steve lookup still leaves no custom texture for the next join.
    * The follow-up fetch passes false, so it neither checks the cooldown again nor reports a
    * failed lookup.
    */
   private boolean reset(Player player) {
      if (this.cooling(player)) {
         return true;
      } else {
         OutpostStore.PlayerData data = this.plugin.store().data(player);
         data.skinName = "Steve";
         data.skinValue = "";
         data.skinSignature = "";
         this.plugin.store().savePlayer(player);
         player.sendMessage("§7Skin cleared. Loading Steve…");
         this.fetchName(player, "Steve", false);
         return true;
      }
   }

   /**
    * Accepts 1 to 16 letters, digits or underscores; anything else is rejected before any network
    * call, with a message only for command callers. Only command callers are subject to the
    * cooldown and get progress messages.
    */
   private boolean fetchName(final Player player, final String name, final boolean fromCommand) {
      if (name != null && name.length() >= 1 && name.length() <= 16 && name.matches("[A-Za-z0-9_]+")) {
         if (fromCommand && this.cooling(player)) {
            return true;
         } else {
            if (fromCommand) {
               player.sendMessage("§7Looking up §e" + name + "§7…");
            }

            // Locale.US keeps lower-casing stable whatever the server's default locale is, so
            // "Alex_1" and "ALEX_1" share one cache entry.
            final String key = name.toLowerCase(Locale.US);
            Bukkit.getScheduler().runTaskAsynchronously(this.plugin, new Runnable() {
               public void run() {
                  // This runs off the main thread, so only the concurrent cache and network calls
                  // are touched here; failures are not cached and will be retried.
                  String[] found = OutpostSkins.this.cache.get(key);
                  if (found == null) {
                     found = OutpostSkins.this.lookupName(name);
                     if (found != null) {
                        OutpostSkins.this.cache.put(key, found);
                     }
                  }

                  final String[] result = found;
                  // Hops back to the main thread before using the player or the store, and checks
                  // that the player is still online because the lookup may take seconds.
                  Bukkit.getScheduler().runTask(OutpostSkins.this.plugin, new Runnable() {
                     public void run() {
                        if (player.isOnline()) {
                           if (result == null) {
                              if (fromCommand) {
                                 player.sendMessage("§cNo premium skin for §e" + name + "§c. Try another name or §e/skin url <png>§c.");
                              }

                           } else {
                              boolean applied = OutpostSkins.this.saveAndApply(player, name, result[0], result[1]);
                              if (fromCommand) {
                                 player.sendMessage(applied ? "§aSkin set to §e" + name + "§a. Others see it now. Relog if you still look like Steve." : APPLY_FAILED);
                              }

                           }
                        }
                     }
                  });
               }
            });
            return true;
         }
      } else {
         if (fromCommand) {
            player.sendMessage("§cThat is not a Minecraft name.");
         }

         return true;
      }
   }

   /**
    * Only http or https addresses are accepted, and the cooldown is checked after that test, so a
    * malformed URL costs no wait. Unlike name lookups, URL results are never cached, and the
    * player always gets a message.
    */
   private boolean fetchUrl(final Player player, final String url) {
      if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
         if (this.cooling(player)) {
            return true;
         } else {
            player.sendMessage("§7Uploading skin… this can take a few seconds.");
            Bukkit.getScheduler().runTaskAsynchronously(this.plugin, new Runnable() {
               public void run() {
                  final String[] found = OutpostSkins.this.lookupUrl(url);
                  Bukkit.getScheduler().runTask(OutpostSkins.this.plugin, new Runnable() {
                     public void run() {
                        if (player.isOnline()) {
                           if (found == null) {
                              player.sendMessage("§cCould not sign that PNG. Use a 64×64 skin PNG, or §e/skin <premiumName>§c.");
                           } else {
                              boolean applied = OutpostSkins.this.saveAndApply(player, "url", found[0], found[1]);
                              player.sendMessage(applied ? "§aCustom skin applied. Relog if you still look like Steve to yourself." : APPLY_FAILED);
                           }
                        }
                     }
                  });
               }
            });
            return true;
         }
      } else {
         player.sendMessage("§cNeed an http(s) PNG URL.");
         return true;
      }
   }

   // Returns false when this server's profile could not take the skin; it stays saved all the same.
   private boolean saveAndApply(Player player, String name, String value, String signature) {
      OutpostStore.PlayerData data = this.plugin.store().data(player);
      // Null arguments are stored as empty strings, so the saved fields are never null. The save
      // happens before apply, so the texture survives a failed swap.
      data.skinName = name == null ? "" : name;
      data.skinValue = value == null ? "" : value;
      data.skinSignature = signature == null ? "" : signature;
      this.plugin.store().savePlayer(player);
      return this.apply(player, value, signature);
   }

   // Replaces the "textures" property on the player's game profile via reflection.
   public boolean apply(Player player, String value, String signature) {
      // An empty value is refused because a textures property must carry data; this is also why a
      // cleared store falls through to a name lookup in applySaved.
      if (player != null && value != null && !value.isEmpty()) {
         try {
            Method getHandle = player.getClass().getMethod("getHandle");
            Object handle = getHandle.invoke(player);
            Object profile = handle.getClass().getMethod("getProfile").invoke(handle);
            Object properties = profile.getClass().getMethod("getProperties").invoke(profile);
            // Removing every existing textures entry before the put leaves the profile with
            // exactly one texture.
            properties.getClass().getMethod("removeAll", Object.class).invoke(properties, "textures");
            Class<?> property = Class.forName("com.mojang.authlib.properties.Property");
            Object texture;
            // A signed property uses the three-argument constructor; without a signature the
            // two-argument one is used.
            if (signature != null && !signature.isEmpty()) {
               texture = property.getConstructor(String.class, String.class, String.class).newInstance("textures", value, signature);
            } else {
               texture = property.getConstructor(String.class, String.class).newInstance("textures", value);
            }

            properties.getClass().getMethod("put", Object.class, Object.class).invoke(properties, "textures", texture);
            this.refresh(player);
            // True only means the profile was changed; refresh swallows its own failures, so other
            // clients may still show the old skin.
            return true;
         } catch (Throwable e) {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * The order matters: the tab entry is removed, the player is hidden from everyone else, and the
    * entry is re-added with the new profile. The show waits 2 ticks, so clients re-spawn the
    * player from the updated entry instead of reusing the old one.
    */
   private void refresh(Player player) {
      this.bumpTab(player, false);
      // Iterates over an array copy of the online players.
      for (Player other : Bukkit.getOnlinePlayers().toArray(new Player[0])) {
         if (!other.equals(player)) {
            try {
               other.hidePlayer(player);
            } catch (Throwable ignored) {
            }
         }
      }

      this.bumpTab(player, true);
      final Player target = player;
      Bukkit.getScheduler().runTaskLater(this.plugin, new Runnable() {
         public void run() {
            if (target.isOnline()) {
               for (Player other : Bukkit.getOnlinePlayers().toArray(new Player[0])) {
                  if (!other.equals(target)) {
                     try {
                        other.showPlayer(target);
                     } catch (Throwable ignored) {
                     }
                  }
               }

            }
         }
      }, 2L);
   }

   // Sends a versioned NMS player-info packet to everyone so the tab list entry is removed or re-added.
   private void bumpTab(Player player, boolean added) {
      try {
         String server = Bukkit.getServer().getClass().getPackage().getName();
         String version = server.substring(server.lastIndexOf(46) + 1);
         String nms = "net.minecraft.server." + version;
         Object handle = player.getClass().getMethod("getHandle").invoke(player);
         Class actionClass = Class.forName(nms + ".PacketPlayOutPlayerInfo$EnumPlayerInfoAction");
         Class<?> packetClass = Class.forName(nms + ".PacketPlayOutPlayerInfo");
         Class<?> entityClass = Class.forName(nms + ".EntityPlayer");
         Object action = Enum.valueOf(actionClass, added ? "ADD_PLAYER" : "REMOVE_PLAYER");
         // The packet constructor takes an array of player entities, so a one-element array of the
         // right component type is built to match it.
         Object players = Array.newInstance(entityClass, 1);
         Array.set(players, 0, handle);
         Constructor<?> ctor = packetClass.getConstructor(actionClass, players.getClass());
         Object packet = ctor.newInstance(action, players);
         Class<?> packetBase = Class.forName(nms + ".Packet");
         Method send = null;

         for (Player other : Bukkit.getOnlinePlayers().toArray(new Player[0])) {
            Object h = other.getClass().getMethod("getHandle").invoke(other);
            Object connection = h.getClass().getField("playerConnection").get(h);
            // The send method is looked up once on the first connection and reused for the rest.
            if (send == null) {
               send = connection.getClass().getMethod("sendPacket", packetBase);
            }

            send.invoke(connection, packet);
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Tries the ashcon endpoint first, which returns the textures in one request. Otherwise it
    * makes two calls: name to id, then id without dashes to the session profile. The
    * unsigned=false query asks for the signature as well; a missing id returns null.
    */
   private String[] lookupName(String name) {
      String[] fromAshcon = parseTextures(httpGet(this.plugin.config().ashconUrl() + "/mojang/v2/user/" + url(name)));
      if (fromAshcon != null) {
         return fromAshcon;
      } else {
         String body = httpGet(this.plugin.config().mojangUrl() + "/users/profiles/minecraft/" + url(name));
         String id = quoted(body, "id");
         if (id != null && !id.isEmpty()) {
            String profile = httpGet(this.plugin.config().sessionUrl() + "/session/minecraft/profile/" + id.replace("-", "") + "?unsigned=false");
            return parseTextures(profile);
         } else {
            return null;
         }
      }
   }

   private String[] lookupUrl(String url) {
      // Backslashes are escaped before quotes, so the backslashes added for quotes are not
      // doubled: a"b becomes a\"b inside the JSON string.
      String body = "{\"url\":\"" + url.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"visibility\":0}";
      String response = httpPost(this.plugin.config().mineskinUrl() + "/generate/url", body, "application/json");
      String[] parsed = parseTextures(response);
      if (parsed != null) {
         return parsed;
      } else {
         // If the JSON request yields no texture, the same URL is sent again as a form-encoded
         // body.
         response = httpPost(this.plugin.config().mineskinUrl() + "/generate/url", "url=" + url(url) + "&visibility=0", "application/x-www-form-urlencoded");
         return parseTextures(response);
      }
   }

   /**
    * Takes the first "value" and "signature" strings anywhere in the text and returns {value,
    * signature}, with an empty signature when none is found. Returns null if the value is missing
    * or empty.
    */
   private static String[] parseTextures(String json) {
      if (json != null && !json.isEmpty()) {
         String value = quoted(json, "value");
         String signature = quoted(json, "signature");
         return value != null && !value.isEmpty() ? new String[]{value, signature == null ? "" : signature} : null;
      } else {
         return null;
      }
   }

   // Minimal extraction of the first string value for a key from raw JSON text.
   private static String quoted(String json, String key) {
      if (json == null) {
         return null;
      } else {
         String needle = "\"" + key + "\"";
         int at = json.indexOf(needle);
         if (at < 0) {
            return null;
         } else {
            int colon = json.indexOf(58, at + needle.length());
            if (colon < 0) {
               return null;
            } else {
               int start = colon + 1;

               while(start < json.length() && json.charAt(start) <= ' ') {
                  ++start;
               }

               if (start < json.length() && json.charAt(start) == '"') {
                  StringBuilder out = new StringBuilder();

                  for(int i = start + 1; i < json.length(); ++i) {
                     char c = json.charAt(i);
                     if (c == '\\' && i + 1 < json.length()) {
                        ++i;
                        out.append(json.charAt(i));
                     } else {
                        if (c == '"') {
                           return out.toString();
                        }

                        out.append(c);
                     }
                  }

                  return null;
               } else {
                  return null;
               }
            }
         }
      }
   }

   /**
    * Encodes the text as UTF-8 form data and falls back to the raw text if encoding throws.
    */
   private static String url(String s) {
      try {
         return URLEncoder.encode(s, "UTF-8");
      } catch (Exception e) {
         return s;
      }
   }

   private static String httpGet(String address) {
      return http("GET", address, null, null);
   }

   private static String httpPost(String address, String body, String contentType) {
      return http("POST", address, body, contentType);
   }

   /**
    * Returns the UTF-8 body only for a 2xx status. A non-2xx status still reads and closes the
    * error stream, but the body is discarded and null is returned, as it is for a missing stream
    * or any exception. The connection is disconnected in every case.
    */
   private static String http(String method, String address, String body, String contentType) {
      HttpURLConnection conn = null;

      String text;
      try {
         conn = (HttpURLConnection)(new URL(address)).openConnection();
         conn.setRequestMethod(method);
         conn.setConnectTimeout(10000);
         conn.setReadTimeout(20000);
         conn.setInstanceFollowRedirects(true);
         conn.setRequestProperty("User-Agent", "Outpost/2.6.5 (https://plugin.example)");
         conn.setRequestProperty("Accept", "application/json");
         if (body != null) {
            byte[] raw = body.getBytes(Charset.forName("UTF-8"));
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Content-Length is the UTF-8 byte count, not the character count, so non-ASCII bodies
            // are sized correctly.
            conn.setRequestProperty("Content-Length", Integer.toString(raw.length));
            conn.getOutputStream().write(raw);
         }

         int code = conn.getResponseCode();
         InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
         if (stream == null) {
            return null;
         }

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[2048];

         int read;
         while((read = stream.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
         }

         stream.close();
         if (code < 200 || code >= 300) {
            return null;
         }

         text = new String(out.toByteArray(), Charset.forName("UTF-8"));
      } catch (Exception e) {
         return null;
      } finally {
         if (conn != null) {
            conn.disconnect();
         }

      }

      return text;
   }
}
