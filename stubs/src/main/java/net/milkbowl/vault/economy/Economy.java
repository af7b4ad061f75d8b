// Stand-in for Vault plus an economy plug-in (not the real ones): balances kept in memory. A withdrawal
// takes the money for real and is refused when the balance is short; each change is printed.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return change(player, -amount); }

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return change(player, amount); }

    private EconomyResponse change(OfflinePlayer player, double delta) {
        double balance = getBalance(player);
        if (balance + delta < 0)
            return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
        balances.put(player.getUniqueId(), balance + delta);
        Bukkit.getServer().print(String.format("[economy] %s %+,.2f, balance %,.2f", player.getName(), delta, balance + delta));
        return new EconomyResponse(Math.abs(delta), balance + delta, EconomyResponse.ResponseType.SUCCESS, null);
    }
}
