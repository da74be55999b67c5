// Stand-in for Vault's EconomyResponse: only the members the Outpost plug-in calls.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public final double amount;
    public final double balance;
    public final String errorMessage;
    private final boolean success;

    public EconomyResponse(double amount, double balance, boolean success, String errorMessage) {
        this.amount = amount; this.balance = balance; this.success = success; this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() { return success; }
}
