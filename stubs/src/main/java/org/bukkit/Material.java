// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Material {
    // Blocks (ids below 256). true = solid, false = not solid.
    AIR(0, 0, true, false), STONE(true), GRASS(true), DIRT(true), COBBLESTONE(true), WOOD(true),
    SAPLING(false), BEDROCK(true), WATER(false), STATIONARY_WATER(false), LAVA(false),
    STATIONARY_LAVA(false), SAND(true), GRAVEL(true), GOLD_ORE(true), IRON_ORE(true), COAL_ORE(true),
    LOG(true), LEAVES(true), SPONGE(true), GLASS(true), LAPIS_ORE(true), LAPIS_BLOCK(true),
    DISPENSER(true), SANDSTONE(true), NOTE_BLOCK(true), PISTON_STICKY_BASE(true), WEB(false),
    LONG_GRASS(false), DEAD_BUSH(false), PISTON_BASE(true), PISTON_EXTENSION(true), WOOL(true),
    YELLOW_FLOWER(false), RED_ROSE(false), BROWN_MUSHROOM(false), RED_MUSHROOM(false),
    GOLD_BLOCK(true), IRON_BLOCK(true), STEP(true), BRICK(true), TNT(true), BOOKSHELF(true),
    MOSSY_COBBLESTONE(true), OBSIDIAN(true), TORCH(false), FIRE(false), MOB_SPAWNER(true),
    CHEST(true), DIAMOND_ORE(true), DIAMOND_BLOCK(true), WORKBENCH(true), CROPS(false), SOIL(true),
    FURNACE(true), BURNING_FURNACE(true), SIGN_POST(true), WOODEN_DOOR(true), LADDER(false),
    WALL_SIGN(true), LEVER(false), STONE_PLATE(true), IRON_DOOR_BLOCK(true), REDSTONE_ORE(true),
    GLOWING_REDSTONE_ORE(true), REDSTONE_TORCH_ON(false), STONE_BUTTON(false), SNOW(false),
    ICE(true), SNOW_BLOCK(true), CACTUS(true), CLAY(true), SUGAR_CANE_BLOCK(false), JUKEBOX(true),
    FENCE(true), PUMPKIN(true), NETHERRACK(true), SOUL_SAND(true), GLOWSTONE(true), PORTAL(false),
    TRAP_DOOR(true), MONSTER_EGGS(true), SMOOTH_BRICK(true), IRON_FENCE(true), THIN_GLASS(true),
    MELON_BLOCK(true), PUMPKIN_STEM(false), MELON_STEM(false), VINE(false), FENCE_GATE(true),
    MYCEL(true), WATER_LILY(false), NETHER_BRICK(true), NETHER_WARTS(false), ENCHANTMENT_TABLE(true),
    BREWING_STAND(true), ENDER_PORTAL_FRAME(true), ENDER_STONE(true), DRAGON_EGG(true), COCOA(false),
    EMERALD_ORE(true), ENDER_CHEST(true), TRIPWIRE_HOOK(false), EMERALD_BLOCK(true), BEACON(true),
    CARROT(false), POTATO(false), WOOD_BUTTON(false), ANVIL(true), REDSTONE_BLOCK(true),
    QUARTZ_ORE(true), HOPPER(true), QUARTZ_BLOCK(true), DROPPER(true), STAINED_CLAY(true),
    STAINED_GLASS_PANE(true), LOG_2(true), SLIME_BLOCK(true), BARRIER(true), IRON_TRAPDOOR(true),
    PRISMARINE(true), SEA_LANTERN(true), HARD_CLAY(true), COAL_BLOCK(true), PACKED_ICE(true),
    DOUBLE_PLANT(false), PURPUR_BLOCK(true), END_BRICKS(true), END_GATEWAY(false), MAGMA(true),
    NETHER_WART_BLOCK(true), RED_NETHER_BRICK(true), BONE_BLOCK(true), OBSERVER(true),
    CONCRETE(true), CONCRETE_POWDER(true),
    // Items (ids from 256). () = stack of 64; (n) = stack of n; (1, d) = one per stack, durability d.
    IRON_SPADE(1, 250), IRON_PICKAXE(1, 250), IRON_AXE(1, 250), FLINT_AND_STEEL(1, 64), APPLE(),
    BOW(1, 384), ARROW(), COAL(), DIAMOND(), IRON_INGOT(), GOLD_INGOT(), IRON_SWORD(1, 250),
    WOOD_SWORD(1, 59), DIAMOND_SWORD(1, 1561), DIAMOND_SPADE(1, 1561), DIAMOND_PICKAXE(1, 1561),
    DIAMOND_AXE(1, 1561), STICK(), BOWL(), MUSHROOM_SOUP(1), GOLD_SWORD(1, 32), STRING(), FEATHER(),
    SULPHUR(), DIAMOND_HOE(1, 1561), GOLD_HOE(1, 32), SEEDS(), WHEAT(), BREAD(),
    LEATHER_HELMET(1, 55), LEATHER_CHESTPLATE(1, 80), LEATHER_LEGGINGS(1, 75), LEATHER_BOOTS(1, 65),
    CHAINMAIL_HELMET(1, 165), CHAINMAIL_CHESTPLATE(1, 240), CHAINMAIL_LEGGINGS(1, 225),
    CHAINMAIL_BOOTS(1, 195), IRON_HELMET(1, 165), IRON_CHESTPLATE(1, 240), IRON_LEGGINGS(1, 225),
    IRON_BOOTS(1, 195), DIAMOND_HELMET(1, 363), DIAMOND_CHESTPLATE(1, 528), DIAMOND_LEGGINGS(1, 495),
    DIAMOND_BOOTS(1, 429), GOLD_HELMET(1, 77), GOLD_CHESTPLATE(1, 112), GOLD_LEGGINGS(1, 105),
    GOLD_BOOTS(1, 91), FLINT(), PORK(), GRILLED_PORK(), PAINTING(), GOLDEN_APPLE(), SIGN(16),
    WOOD_DOOR(), BUCKET(16), WATER_BUCKET(1), LAVA_BUCKET(1), SADDLE(1), REDSTONE(), SNOW_BALL(16),
    LEATHER(), MILK_BUCKET(1), CLAY_BALL(), SUGAR_CANE(), PAPER(), BOOK(), SLIME_BALL(), EGG(16),
    COMPASS(), FISHING_ROD(1, 64), WATCH(), GLOWSTONE_DUST(), RAW_FISH(), COOKED_FISH(), INK_SACK(),
    BONE(), SUGAR(), CAKE(1), BED(1), DIODE(), COOKIE(), MAP(), SHEARS(1, 238), MELON(),
    PUMPKIN_SEEDS(), MELON_SEEDS(), RAW_BEEF(), COOKED_BEEF(), RAW_CHICKEN(), COOKED_CHICKEN(),
    ROTTEN_FLESH(), ENDER_PEARL(16), BLAZE_ROD(), GHAST_TEAR(), GOLD_NUGGET(), NETHER_STALK(),
    POTION(1), GLASS_BOTTLE(), SPIDER_EYE(), FERMENTED_SPIDER_EYE(), BLAZE_POWDER(), MAGMA_CREAM(),
    BREWING_STAND_ITEM(), EYE_OF_ENDER(), SPECKLED_MELON(), MONSTER_EGG(), EXP_BOTTLE(), FIREBALL(),
    BOOK_AND_QUILL(1), WRITTEN_BOOK(1), EMERALD(), ITEM_FRAME(), FLOWER_POT_ITEM(), CARROT_ITEM(),
    POTATO_ITEM(), BAKED_POTATO(), POISONOUS_POTATO(), EMPTY_MAP(), GOLDEN_CARROT(), SKULL_ITEM(),
    NETHER_STAR(), PUMPKIN_PIE(), FIREWORK(), FIREWORK_CHARGE(), ENCHANTED_BOOK(1),
    REDSTONE_COMPARATOR(), NETHER_BRICK_ITEM(), QUARTZ(), PRISMARINE_SHARD(), PRISMARINE_CRYSTALS(),
    COOKED_RABBIT(), RABBIT_FOOT(), RABBIT_HIDE(), ARMOR_STAND(16), NAME_TAG(), MUTTON(),
    COOKED_MUTTON(), BANNER(16), CHORUS_FRUIT(), CHORUS_FRUIT_POPPED(), BEETROOT_SOUP(1),
    SHIELD(1, 336), ELYTRA(1, 432), TOTEM(1), SHULKER_SHELL();

    private static final Map<String, Material> BY_NAME = new HashMap<String, Material>();
    static {
        for (Material m : values()) BY_NAME.put(m.name(), m);
    }

    private final int maxStack;
    private final short durability;
    private final boolean block;
    private final boolean solid;

    Material(int maxStack, int durability, boolean block, boolean solid) {
        this.maxStack = maxStack;
        this.durability = (short) durability;
        this.block = block;
        this.solid = solid;
    }

    Material(boolean solid) { this(64, 0, true, solid); }
    Material(int maxStack, int durability) { this(maxStack, durability, false, false); }
    Material(int maxStack) { this(maxStack, 0, false, false); }
    Material() { this(64, 0, false, false); }

    public int getMaxStackSize() { return maxStack; }
    public short getMaxDurability() { return durability; }
    public boolean isBlock() { return block; }
    public boolean isSolid() { return solid; }

    public static Material matchMaterial(String name) {
        // A null name gives null here. Bukkit rejects it with an IllegalArgumentException.
        if (name == null) return null;
        // Trimming first means " stone " finds STONE in this stub. Bukkit does not trim: it turns
        // the spaces into underscores, giving "_STONE_", and finds nothing.
        String key = name.trim().toUpperCase(Locale.ENGLISH);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        // Hyphens become underscores here, so "iron-ingot" gives IRON_INGOT. Bukkit deletes every
        // non-word character instead, so that name becomes IRONINGOT and matches nothing, while
        // "stone!" matches STONE there but not here.
        key = key.replaceAll("[\\s-]+", "_");
        return BY_NAME.get(key);
    }
}
