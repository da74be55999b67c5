// The stand-in server's start: loads the Vault stand-in and every jar in plugins/, then reads console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File plugins = new File("plugins");
        ProfileService profiles = ProfileService.start();
        pointSkinsAt(profiles.url(), new File(plugins, "Outpost/config.yml"));
        Server server = new Server(plugins, System.out);
        server.addPlugin(new VaultStandin(), "Vault", "1.7");
        File[] jars = plugins.listFiles();
        if (jars != null) {
            for (File jar : jars) {
                if (!jar.getName().endsWith(".jar")) continue;
                server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Main.class.getClassLoader()));
            }
        }
        System.out.println("[server] ready: join NAME | NAME: text or /command | tick [N] | stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Charset.forName("UTF-8")));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) {
                server.shutdown();
            } else if (line.startsWith("join ")) {
                server.join(line.substring(5).trim());
            } else if (line.equals("tick") || line.startsWith("tick ")) {
                // Server time moves only when a tick line is read, by one tick or by the number
                // given after it, unlike a Bukkit server, which ticks on its own about twenty
                // times a second.
                server.tick(line.equals("tick") ? 1 : Integer.parseInt(line.substring(5).trim()));
            } else if (line.indexOf(':') > 0) {
                Player p = server.getPlayerExact(line.substring(0, line.indexOf(':')).trim());
                if (p == null) System.out.println("[server] no such player online");
                else p.chat(line.substring(line.indexOf(':') + 1).trim());
            } else {
                System.out.println("[server] unknown line; try: join NAME | NAME: text or /command | tick [N] | stop");
            }
        }
        server.shutdown();
        profiles.stop();
    }

    /** Points the plug-in's four skin settings at the profile stand-in before it loads, and says so. */
    public static void pointSkinsAt(String url, File config) throws java.io.IOException {
        YamlConfiguration y = YamlConfiguration.loadConfiguration(config);
        for (String key : new String[] {"ashcon-url", "mojang-url", "session-url", "mineskin-url"}) y.set("skins." + key, url);
        System.out.println("[server] profile stand-in at " + url + ": skins.ashcon-url, mojang-url, session-url and mineskin-url in " + config + " point at it");
        config.getParentFile().mkdirs();
        y.save(config);
    }
}
