/*
 * Reads the plugin's config.yml from the data folder into typed fields for farming rewards,
 * economy rates, feature switches and skin-lookup base addresses, then exposes them through plain
 * getters. load() writes a default file when none exists, applies a one-time economy migration
 * keyed on economy.pack, reads every key with a fallback and clamps numbers into their allowed
 * ranges. Until load() runs, the getters return the field initialisers; afterwards they return the
 * values from the latest load.
 */
package xyz.jaldavan.outpost;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class OutpostConfig {

    private final OutpostPlugin plugin;
    private FileConfiguration yaml;

    /**
     * The field initialisers match the fallbacks in load and the values in writeDefaults. A new
     * key needs the same default in all three places.
     */
    private double farmerPay = 4.0;
    private double ripeBonus = 2.0;
    private double cropSellMul = 10.0;
    private double extraDrop = 0.22;
    private boolean fever = true;
    /**
     * In milliseconds; load raises any value under 500 to 500.
     */
    private long feverWindow = 4000L;

    private double shopMarkup = 1.20;
    private double sellHaircut = 0.80;
    private double daily = 400.0;
    private double deathTax = 0.16;
    private double depositTax = 0.08;

    private boolean guard = true;
    private boolean graves = true;
    private boolean scarecrow = true;
    private boolean moonshine = true;
    private boolean broker = true;
    private boolean storm = true;
    private boolean hunterFlare = true;
    private boolean harvestKing = true;
    private boolean sower = true;
    private boolean ledger = true;

    private String ashconUrl = "https://api.ashcon.app";
    private String mojangUrl = "https://api.mojang.com";
    private String sessionUrl = "https://sessionserver.mojang.com";
    private String mineskinUrl = "https://api.mineskin.org";

    public OutpostConfig(OutpostPlugin plugin) { this.plugin = plugin; }

    public void load() {
        File file = new File(plugin.getDataFolder(), "config.yml");
        // A missing file is first written with defaults, so the load below normally sees every
        // key. A failed write is ignored, and the reads then fall back to defaults.
        if (!file.exists()) writeDefaults(file);
        yaml = YamlConfiguration.loadConfiguration(file);

        // A missing pack key reads as 0. Below 3, four economy values are overwritten with the
        // current defaults, pack is set to 3 and the file is saved, so this runs only once.
        // Deposit-tax and all other user values are kept. If the save fails, the migration runs
        // again on the next load.
        if (yaml.getInt("economy.pack", 0) < 3) {
            yaml.set("economy.shop-markup", 1.20);
            yaml.set("economy.sell-haircut", 0.80);
            yaml.set("economy.daily", 400.0);
            yaml.set("economy.death-tax", 0.16);
            yaml.set("economy.pack", 3);
            try { yaml.save(file); } catch (IOException ignored) { }
            plugin.getLogger().info("Economy pack 3: shops 1.20x, sells 0.80x, daily $400.");
        }

        // Each read falls back to the field default when the key is absent.
        farmerPay = yaml.getDouble("farming.farmer-pay", 4.0);
        ripeBonus = yaml.getDouble("farming.ripe-bonus", 2.0);
        cropSellMul = yaml.getDouble("farming.crop-sell-multiplier", 10.0);
        extraDrop = yaml.getDouble("farming.extra-drop-chance", 0.22);
        fever = yaml.getBoolean("farming.fever", true);
        feverWindow = yaml.getLong("farming.fever-window-ms", 4000L);

        shopMarkup = yaml.getDouble("economy.shop-markup", 1.20);
        sellHaircut = yaml.getDouble("economy.sell-haircut", 0.80);
        daily = yaml.getDouble("economy.daily", 400.0);
        deathTax = yaml.getDouble("economy.death-tax", 0.16);
        depositTax = yaml.getDouble("economy.deposit-tax", 0.08);

        guard = yaml.getBoolean("guard.enabled", true);
        graves = yaml.getBoolean("features.graves", true);
        scarecrow = yaml.getBoolean("features.scarecrow", true);
        moonshine = yaml.getBoolean("features.moonshine", true);
        broker = yaml.getBoolean("features.broker", true);
        storm = yaml.getBoolean("features.storm", true);
        hunterFlare = yaml.getBoolean("features.hunter-flare", true);
        harvestKing = yaml.getBoolean("features.harvest-king", true);
        sower = yaml.getBoolean("features.sower", true);
        ledger = yaml.getBoolean("features.ledger", true);

        // Base addresses of the skin lookups, without a trailing slash.
        ashconUrl = yaml.getString("skins.ashcon-url", "https://api.ashcon.app");
        mojangUrl = yaml.getString("skins.mojang-url", "https://api.mojang.com");
        sessionUrl = yaml.getString("skins.session-url", "https://sessionserver.mojang.com");
        mineskinUrl = yaml.getString("skins.mineskin-url", "https://api.mineskin.org");

        // Clamping comes after reading, so a getter never returns an out-of-range value. Pay and
        // daily must be at least 0, ripe bonus, sell multiplier and markup at least 1, extra-drop
        // chance 0 to 1, haircut 0.05 to 1, death tax 0 to 0.9 and deposit tax 0 to 0.5. For
        // example, a sell-haircut of 1.5 becomes 1.0, and 0.01 becomes 0.05.
        if (farmerPay < 0) farmerPay = 0;
        if (ripeBonus < 1) ripeBonus = 1;
        if (cropSellMul < 1) cropSellMul = 1;
        if (extraDrop < 0) extraDrop = 0;
        if (extraDrop > 1) extraDrop = 1;
        if (shopMarkup < 1.0) shopMarkup = 1.0;
        if (sellHaircut < 0.05) sellHaircut = 0.05;
        if (sellHaircut > 1.0) sellHaircut = 1.0;
        if (daily < 0) daily = 0;
        if (deathTax < 0) deathTax = 0;
        if (deathTax > 0.9) deathTax = 0.9;
        if (depositTax < 0) depositTax = 0;
        if (depositTax > 0.5) depositTax = 0.5;
        if (feverWindow < 500) feverWindow = 500L;
    }

    /**
     * Plain reads of the last loaded values. load() must run first for the file's values to take
     * effect.
     */
    public double farmerPay() { return farmerPay; }
    public double ripeBonus() { return ripeBonus; }
    public double cropSellMul() { return cropSellMul; }
    public double extraDrop() { return extraDrop; }
    public boolean fever() { return fever; }
    public long feverWindow() { return feverWindow; }
    public double shopMarkup() { return shopMarkup; }
    public double sellHaircut() { return sellHaircut; }
    public double daily() { return daily; }
    public double deathTax() { return deathTax; }
    public double depositTax() { return depositTax; }
    public boolean guard() { return guard; }
    public boolean graves() { return graves; }
    public boolean scarecrow() { return scarecrow; }
    public boolean moonshine() { return moonshine; }
    public boolean broker() { return broker; }
    public boolean storm() { return storm; }
    public boolean hunterFlare() { return hunterFlare; }
    public boolean harvestKing() { return harvestKing; }
    public boolean sower() { return sower; }
    public boolean ledger() { return ledger; }
    public String ashconUrl() { return ashconUrl; }
    public String mojangUrl() { return mojangUrl; }
    public String sessionUrl() { return sessionUrl; }
    public String mineskinUrl() { return mineskinUrl; }

    /**
     * Writes every key at its default, including economy.pack 3, so a fresh file skips the
     * migration. An IOException is swallowed and leaves no file behind.
     */
    private void writeDefaults(File file) {
        YamlConfiguration y = new YamlConfiguration();
        y.set("farming.farmer-pay", 4.0);
        y.set("farming.ripe-bonus", 2.0);
        y.set("farming.crop-sell-multiplier", 10.0);
        y.set("farming.extra-drop-chance", 0.22);
        y.set("farming.fever", true);
        y.set("farming.fever-window-ms", 4000L);
        y.set("economy.shop-markup", 1.20);
        y.set("economy.sell-haircut", 0.80);
        y.set("economy.daily", 400.0);
        y.set("economy.death-tax", 0.16);
        y.set("economy.deposit-tax", 0.08);
        y.set("economy.pack", 3);
        y.set("guard.enabled", true);
        y.set("features.graves", true);
        y.set("features.scarecrow", true);
        y.set("features.moonshine", true);
        y.set("features.broker", true);
        y.set("features.storm", true);
        y.set("features.hunter-flare", true);
        y.set("features.harvest-king", true);
        y.set("features.sower", true);
        y.set("features.ledger", true);
        y.set("skins.ashcon-url", "https://api.ashcon.app");
        y.set("skins.mojang-url", "https://api.mojang.com");
        y.set("skins.session-url", "https://sessionserver.mojang.com");
        y.set("skins.mineskin-url", "https://api.mineskin.org");
        try { y.save(file); } catch (IOException ignored) { }
    }
}
