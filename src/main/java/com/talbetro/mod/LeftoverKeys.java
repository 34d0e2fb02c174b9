package com.talbetro.mod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The leftover key set, loaded from the bundled leftover-keys.txt, plus
 * the rules for dropped keys and leftover gear.
 */
public final class LeftoverKeys {
    private LeftoverKeys() {}
    public static final Set<String> KEYS = load();

    private static Set<String> load() {
        Set<String> out = new HashSet<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                LeftoverKeys.class.getResourceAsStream("/leftover-keys.txt"), StandardCharsets.UTF_8))) {
            String line; while ((line = r.readLine()) != null) { line = line.trim(); if (!line.isEmpty()) out.add(line); }
        } catch (Exception ignored) {}
        return Collections.unmodifiableSet(out);
    }

    // Buckets that are not dropped.
    private static final Set<String> KEEP_BUCKETS = Set.of(
            "bucket", "water_bucket", "lava_bucket", "milk_bucket", "powder_snow_bucket");

    private static final Set<String> DROPPED_EXACT = Set.of(
            "dark_oak_boat", "copper_shovel", "copper_hoe", "iron_hoe", "feather",
            "nether_sprouts", "dead_fire_coral", "waxed_exposed_lightning_rod",
            "gray_harness",
            "bundle",
            "potion", "lingering_potion",
            "written_book", "goat_horn", "dragon_egg", "blue_egg", "brown_egg",
            "sponge", "wet_sponge");

    // Dyed colour blocks, plus plain terracotta.
    private static final Pattern COLOR_BLOCK = Pattern.compile(
            "^(?:(?:white|orange|magenta|light_blue|yellow|lime|pink|gray|light_gray"
            + "|cyan|purple|blue|brown|green|red|black)"
            + "_(?:concrete|concrete_powder|wool|terracotta|glazed_terracotta"
            + "|stained_glass|stained_glass_pane|carpet)"
            + "|terracotta)$");

    public static boolean isColorBlock(String key) {
        if (key == null || key.isEmpty()) return false;
        String k = key.toLowerCase(Locale.ROOT).replace(' ', '_').replace("minecraft:", "");
        return COLOR_BLOCK.matcher(k).matches() || k.contains("stained_glass");
    }

    /**
     * True for keys that are never treated as leftovers: the exact drop
     * list, colour blocks, music discs, chest boats and rafts, bundles and
     * buckets other than the kept ones.
     */
    public static boolean dropped(String key) {
        if (key == null || key.isEmpty()) return false;
        String k = key.toLowerCase(Locale.ROOT);
        if (DROPPED_EXACT.contains(k) || isColorBlock(k)) return true;
        if (k.startsWith("music_disc_")) return true;
        if (k.endsWith("_chest_boat") || k.endsWith("_chest_raft")) return true;
        if (k.endsWith("_bundle")) return true;
        return k.endsWith("_bucket") && !KEEP_BUCKETS.contains(k);
    }

    // Curated gear keys, which are not leftovers.
    private static final Set<String> FREQUENT_GEAR = Set.of(
        "diamond_helmet_p4","diamond_chestplate_p4","diamond_leggings_bp4","diamond_boots_bp4","netherite_helmet_p4","netherite_chestplate_p4","netherite_leggings_bp4","netherite_boots_bp4","diamond_sword_kb2","diamond_sword_kb1","diamond_sword_kb1_sharp5","netherite_sword_kb2","turtle_master");

    private static final String[] GEAR_PIECES = {
        "diamond_pickaxe","diamond_shovel","diamond_axe","diamond_sword","diamond_spear",
        "diamond_helmet","diamond_chestplate","diamond_leggings","diamond_boots",
        "netherite_pickaxe","netherite_shovel","netherite_axe","netherite_sword","netherite_spear",
        "netherite_helmet","netherite_chestplate","netherite_leggings","netherite_boots"};

    /** True for diamond or netherite gear keys that aren't curated gear. */
    public static boolean catalogGearLeftover(String key) {
        if (key == null || key.isEmpty() || FREQUENT_GEAR.contains(key)) return false;
        for (String piece : GEAR_PIECES)
            if (key.equals(piece) || key.startsWith(piece + "_")) return true;
        return false;
    }

    /** True for non-dropped keys that are leftover gear or in the key set. */
    public static boolean isLeftover(String key) {
        if (key == null || dropped(key)) return false;
        if (catalogGearLeftover(key)) return true;
        return KEYS.contains(key);
    }
}
