/*
 * Defines a fixed catalogue of enchanted relic items, builds them as ItemStacks, recognizes them
 * again from their lore, and applies per-item effects when one player hits another in melee.
 * create writes the relic key as the last lore line, keyOf finds it again by scanning the lore,
 * and applyMelee uses that key to pick one effect. Effects change the damage event, add potion
 * effects, set the victim's velocity, heal the attacker or move money through the plugin economy.
 * Relics whose key has no branch in applyMelee get no melee effect here.
 */
package xyz.jaldavan.outpost;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Custom relics and their melee hit effects. */
final class OutpostWeapons {

    static final String SHOP_TITLE = "Outpost Weapons";
    /**
     * Written as a yellow lore line on every created relic. keyOf does not look for it, because
     * identification rests on the key line alone.
     */
    static final String LORE_MARK = "Outpost relic";

    /**
     * One catalogue entry. enchants and levels are parallel arrays that create pairs by index, so
     * levels needs at least as many entries as enchants.
     */
    static final class Relic {
        final String key;
        final String name;
        final String blurb;
        final Material material;
        final double price;
        final org.bukkit.enchantments.Enchantment[] enchants;
        final int[] levels;

        Relic(String key, String name, String blurb, Material material, double price,
                org.bukkit.enchantments.Enchantment[] enchants, int[] levels) {
            this.key = key;
            this.name = name;
            this.blurb = blurb;
            this.material = material;
            this.price = price;
            this.enchants = enchants;
            this.levels = levels;
        }
    }

    /**
     * Keys must start with "outpost:", because keyOf recognizes only lore lines with that prefix.
     * They should also be unique, since BY_KEY keeps only the last entry for a repeated key.
     */
    static final Relic[] ALL = new Relic[] {
            new Relic("outpost:blade", "Anarchy Blade", "Lifesteal on hit. Unbreaking VI.", Material.DIAMOND_SWORD, 6200,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.DAMAGE_ALL,
                            org.bukkit.enchantments.Enchantment.DURABILITY,
                            org.bukkit.enchantments.Enchantment.FIRE_ASPECT},
                    new int[] {3, 6, 1}),
            new Relic("outpost:pick", "Vein Pick", "Always vein-mines ores. Unbreaking VI.", Material.DIAMOND_PICKAXE, 4500,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.DIG_SPEED,
                            org.bukkit.enchantments.Enchantment.DURABILITY,
                            org.bukkit.enchantments.Enchantment.LOOT_BONUS_BLOCKS},
                    new int[] {4, 6, 2}),
            new Relic("outpost:axe", "Timber Axe", "Always fells trees. Unbreaking VI.", Material.DIAMOND_AXE, 4000,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.DIG_SPEED,
                            org.bukkit.enchantments.Enchantment.DURABILITY},
                    new int[] {5, 6}),
            new Relic("outpost:bow", "Raid Bow", "Arrows pop a small blast. Unbreaking V.", Material.BOW, 5500,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.ARROW_DAMAGE,
                            org.bukkit.enchantments.Enchantment.ARROW_KNOCKBACK,
                            org.bukkit.enchantments.Enchantment.ARROW_INFINITE,
                            org.bukkit.enchantments.Enchantment.DURABILITY},
                    new int[] {3, 1, 1, 5}),
            new Relic("outpost:fang", "Poison Fang", "Poisons whoever you cut. Unbreaking V.", Material.IRON_SWORD, 2200,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.DAMAGE_ALL,
                            org.bukkit.enchantments.Enchantment.DURABILITY},
                    new int[] {2, 5}),
            new Relic("outpost:club", "Knockback Club", "Sends people flying. Unbreaking IV.", Material.WOOD_SWORD, 1100,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.KNOCKBACK,
                            org.bukkit.enchantments.Enchantment.DURABILITY},
                    new int[] {3, 4}),
            new Relic("outpost:wand", "Sell Wand", "Right-click sells your hand. Sneak sells all.", Material.BLAZE_ROD, 1800,
                    new org.bukkit.enchantments.Enchantment[] {org.bukkit.enchantments.Enchantment.DURABILITY},
                    new int[] {5}),
            new Relic("outpost:siphon", "Siphon Dagger", "Heavy lifesteal, lighter hits. Unbreaking VI.", Material.GOLD_SWORD, 3000,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.DAMAGE_ALL,
                            org.bukkit.enchantments.Enchantment.DURABILITY},
                    new int[] {1, 6}),
            new Relic("outpost:hammer", "Thunder Hammer", "Lightning on hit. Unbreaking VI.", Material.IRON_AXE, 5200,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.DAMAGE_ALL,
                            org.bukkit.enchantments.Enchantment.KNOCKBACK,
                            org.bukkit.enchantments.Enchantment.DURABILITY},
                    new int[] {3, 1, 6}),
            new Relic("outpost:ice", "Ice Blade", "Slows whoever you cut. Unbreaking VI.", Material.DIAMOND_SWORD, 4200,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.DAMAGE_ALL,
                            org.bukkit.enchantments.Enchantment.DURABILITY},
                    new int[] {2, 6}),
            new Relic("outpost:exe", "Executioner", "Bonus damage below 6 hearts. Unbreaking VI.", Material.DIAMOND_AXE, 6000,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.DAMAGE_ALL,
                            org.bukkit.enchantments.Enchantment.FIRE_ASPECT,
                            org.bukkit.enchantments.Enchantment.DURABILITY},
                    new int[] {2, 1, 6}),
            new Relic("outpost:hook", "Hook Bow", "Pulls the target toward you. Unbreaking V.", Material.BOW, 4800,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.ARROW_DAMAGE,
                            org.bukkit.enchantments.Enchantment.ARROW_KNOCKBACK,
                            org.bukkit.enchantments.Enchantment.DURABILITY},
                    new int[] {2, 1, 5}),
            new Relic("outpost:plate", "Fortress Plate", "Prot IV, Thorns II, Unbreaking VIII. Costs a fortune.", Material.DIAMOND_CHESTPLATE, 14000,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.PROTECTION_ENVIRONMENTAL,
                            org.bukkit.enchantments.Enchantment.THORNS,
                            org.bukkit.enchantments.Enchantment.DURABILITY},
                    new int[] {4, 2, 8}),
            new Relic("outpost:helm", "Garrison Helm", "Prot IV, Unbreaking VIII. Lasts a war.", Material.DIAMOND_HELMET, 9000,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.PROTECTION_ENVIRONMENTAL,
                            org.bukkit.enchantments.Enchantment.DURABILITY,
                            org.bukkit.enchantments.Enchantment.OXYGEN},
                    new int[] {4, 8, 3}),
            new Relic("outpost:siege", "Siege Axe", "Sharp V, Unbreaking VII. Bonus vs players.", Material.DIAMOND_AXE, 8500,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.DAMAGE_ALL,
                            org.bukkit.enchantments.Enchantment.DURABILITY,
                            org.bukkit.enchantments.Enchantment.DIG_SPEED},
                    new int[] {5, 7, 3}),
            new Relic("outpost:payday", "Payday Pick", "+$2 per ore you break. Unbreaking V.", Material.IRON_PICKAXE, 2800,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.DIG_SPEED,
                            org.bukkit.enchantments.Enchantment.DURABILITY,
                            org.bukkit.enchantments.Enchantment.LOOT_BONUS_BLOCKS},
                    new int[] {3, 5, 1}),
            new Relic("outpost:cutlass", "Outlaw Cutlass", "Steals $80 from their wallet on hit.", Material.IRON_SWORD, 3400,
                    new org.bukkit.enchantments.Enchantment[] {
                            org.bukkit.enchantments.Enchantment.DAMAGE_ALL,
                            org.bukkit.enchantments.Enchantment.DURABILITY},
                    new int[] {3, 5})
    };

    /**
     * Filled once by the static block below. This works because ALL is declared earlier in the
     * class and is therefore initialized first.
     */
    private static final java.util.Map<String, Relic> BY_KEY = new java.util.HashMap<String, Relic>();

    static {
        for (int i = 0; i < ALL.length; i++) {
            BY_KEY.put(ALL[i].key, ALL[i]);
        }
    }

    static Relic byKey(String key) {
        // A null key returns null without a lookup, and an unknown key also yields null.
        return key == null ? null : BY_KEY.get(key);
    }

    /**
     * Builds a fresh single item on each call from the entry's material, name, lore and enchants.
     */
    static ItemStack create(Relic r) {
        ItemStack item = new ItemStack(r.material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6" + r.name);
            // The lore order is blurb, marker, then key. The key goes last in dark grey (§8), and
            // keyOf strips that code to read it back.
            java.util.List<String> lore = java.util.Arrays.asList(
                    "§7" + r.blurb,
                    "§e" + LORE_MARK,
                    "§8" + r.key);
            meta.setLore(lore);
            for (int i = 0; i < r.enchants.length; i++) {
                // The true argument lifts the vanilla level cap, which is what allows levels such
                // as Unbreaking VIII or Protection IV alongside them.
                meta.addEnchant(r.enchants[i], r.levels[i], true);
            }
            // HIDE_ATTRIBUTES keeps attribute-modifier lines such as attack damage out of the
            // tooltip.
            meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        if (r.key.equals("outpost:bow")) {
            return item;
        }
        return item;
    }

    /**
     * Scans every lore line, removes the §8, §7 and §e codes, and returns the first line that then
     * starts with "outpost:". For example, "§8outpost:fang" gives "outpost:fang". The lore key,
     * not the display name or material, identifies a relic, so a renamed item keeps its effect.
     * Returns null for no item, no meta, no lore or no match.
     */
    static String keyOf(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return null;
        java.util.List<String> lore = stack.getItemMeta().getLore();
        if (lore == null) return null;
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i);
            if (line == null) continue;
            String clean = line.replace("§8", "").replace("§7", "").replace("§e", "").trim();
            if (clean.startsWith("outpost:")) return clean;
        }
        return null;
    }

    static boolean isRelic(ItemStack stack, String key) {
        // A null result from keyOf compares unequal, giving false. The key argument itself must
        // not be null.
        return key.equals(keyOf(stack));
    }

    /**
     * Reads the attacker's main hand and runs at most one branch. Some branches change the event's
     * base damage with setDamage, which feeds into getFinalDamage, while others only read
     * getFinalDamage.
     */
    static void applyMelee(Player attacker, Player victim, org.bukkit.event.entity.EntityDamageByEntityEvent e) {
        ItemStack hand = attacker.getInventory().getItemInMainHand();
        String key = keyOf(hand);
        if (key == null) return;
        if (key.equals("outpost:blade")) {
            // Heals 18% of the final damage, so a hit of 10 final damage heals 1.8 health, or 0.9
            // hearts.
            heal(attacker, e.getFinalDamage() * 0.18);
        } else if (key.equals("outpost:siphon")) {
            // Cuts the base damage to 85% with a floor of 1.0, then heals 32% of the final damage
            // measured after that cut. A base of 8 becomes 6.8, which heals about 2.18 if nothing
            // else reduces it. Swapping these two lines would heal from the uncut value.
            e.setDamage(Math.max(1.0, e.getDamage() * 0.85));
            heal(attacker, e.getFinalDamage() * 0.32);
        } else if (key.equals("outpost:fang")) {
            // Poison for 80 ticks (4 s) at amplifier 1, which is level II. The true flag forces it
            // over any poison already active.
            victim.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 80, 1), true);
        } else if (key.equals("outpost:club")) {
            // Pushes the victim away from the attacker, falling back to the attacker's facing when
            // the two are under 0.1 blocks apart. Y is set to 0.35 before normalizing, so the lift
            // shrinks with distance. At 2 blocks along x the vector (2, 0.35, 0) normalizes to
            // about (0.985, 0.172, 0), and times 1.85 that is about (1.82, 0.32, 0).
            org.bukkit.util.Vector v = victim.getLocation().toVector().subtract(attacker.getLocation().toVector());
            if (v.lengthSquared() < 0.01) v = attacker.getLocation().getDirection();
            v.setY(0.35);
            if (v.lengthSquared() > 0) {
                victim.setVelocity(v.normalize().multiply(1.85));
            }
        } else if (key.equals("outpost:hammer")) {
            // strikeLightningEffect shows lightning without its damage or fire, so the hit itself
            // comes from the 2.0 added to the base damage.
            victim.getWorld().strikeLightningEffect(victim.getLocation());
            e.setDamage(e.getDamage() + 2.0);
        } else if (key.equals("outpost:ice")) {
            // Slowness II for 60 ticks (3 s), forced over any existing slowness.
            victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 60, 1), true);
        } else if (key.equals("outpost:exe")) {
            // Tests the health left after this hit, where 12.0 health is six hearts. A victim at
            // 18 taking 7 final damage would be left at 11, so the base damage is multiplied by
            // 1.35.
            if (victim.getHealth() - e.getFinalDamage() <= 12.0) {
                e.setDamage(e.getDamage() * 1.35);
            }
        } else if (key.equals("outpost:hook")) {
            // Points from the victim toward the attacker, and nothing happens within about 0.22
            // blocks (squared length 0.05). Y is set to 0.25 after normalizing and scaling, so
            // unlike the club the lift is the same at any distance.
            org.bukkit.util.Vector v = attacker.getLocation().toVector().subtract(victim.getLocation().toVector());
            if (v.lengthSquared() > 0.05) {
                victim.setVelocity(v.normalize().multiply(1.2).setY(0.25));
            }
        } else if (key.equals("outpost:siege")) {
            // A flat 15% increase to base damage against any player hit.
            e.setDamage(e.getDamage() * 1.15);
        } else if (key.equals("outpost:cutlass")) {
            steal(attacker, victim, 80);
        }
    }

    /**
     * Moves the smaller of cap and the victim's balance. A balance of 50 with cap 80 moves 50, and
     * a balance of zero or less moves nothing. The deposit happens only when withdraw succeeds, so
     * a refused withdrawal creates no money. Returns quietly when the plugin instance is absent or
     * the economy is not ready.
     */
    private static void steal(Player attacker, Player victim, double cap) {
        OutpostPlugin plugin = OutpostPlugin.instance();
        if (plugin == null || !plugin.economy().ready() || cap <= 0) return;
        double amt = Math.min(cap, plugin.economy().balance(victim));
        if (amt <= 0) return;
        if (plugin.economy().withdraw(victim, amt)) {
            plugin.economy().deposit(attacker, amt);
            attacker.sendMessage("§aCutlass lifted §e" + plugin.economy().format(amt) + "§a.");
        }
    }

    /**
     * Ignores non-positive amounts and clamps the result to the player's maximum, because Bukkit's
     * setHealth rejects values above maximum health.
     */
    private static void heal(Player p, double amount) {
        if (amount <= 0) return;
        p.setHealth(Math.min(p.getMaxHealth(), p.getHealth() + amount));
    }
}
