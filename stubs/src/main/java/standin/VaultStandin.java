// Stand-in for the Vault plug-in with an economy plug-in behind it: an in-memory Economy, balances per player.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers itself as the Economy service on enable and keeps balances only in memory, keyed by
 * player id, so a player never paid reads 0; deposit and withdraw are synchronized around their
 * read-then-write.
 */
public class VaultStandin extends JavaPlugin implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<UUID, Double>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        Double b = balances.get(player.getUniqueId());
        return b == null ? 0D : b;
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(0, getBalance(player), false, "Cannot deposit negative funds");
        balances.put(player.getUniqueId(), getBalance(player) + amount);
        return new EconomyResponse(amount, getBalance(player), true, null);
    }

    /** Fails when the player is short, leaving the balance as it was. */
    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(0, getBalance(player), false, "Cannot withdraw negative funds");
        if (!has(player, amount)) return new EconomyResponse(0, getBalance(player), false, "Insufficient funds");
        balances.put(player.getUniqueId(), getBalance(player) - amount);
        return new EconomyResponse(amount, getBalance(player), true, null);
    }

    @Override
    public String format(double amount) { return String.format(Locale.US, "$%,.2f", amount); }
}
