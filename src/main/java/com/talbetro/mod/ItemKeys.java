package com.talbetro.mod;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Maps a stack to a market catalogue key. Enchanted gear is only priced
 * when its enchants match a curated gear key; anything else enchanted
 * returns null rather than the bare item's price.
 */
public final class ItemKeys {
    // Items that are never priced by their bare key.
    private static final Set<String> SKIP = Set.of("firework_rocket", "potion", "splash_potion", "lingering_potion");

    private ItemKeys() {}
    // Curated key -> item id path.
    private static final Map<String, String> GEAR_ITEMS = new LinkedHashMap<>();
    // Curated key -> display name.
    private static final Map<String, String> GEAR_NAMES = new LinkedHashMap<>();
    static {
        gear("diamond_helmet_p4", "diamond_helmet", "Diamond Helmet P4");
        gear("diamond_chestplate_p4", "diamond_chestplate", "Diamond Chestplate P4");
        gear("diamond_leggings_bp4", "diamond_leggings", "Diamond Leggings BP4");
        gear("diamond_boots_bp4", "diamond_boots", "Diamond Boots BP4");
        gear("netherite_helmet_p4", "netherite_helmet", "Netherite Helmet P4");
        gear("netherite_chestplate_p4", "netherite_chestplate", "Netherite Chestplate P4");
        gear("netherite_leggings_bp4", "netherite_leggings", "Netherite Leggings BP4");
        gear("netherite_boots_bp4", "netherite_boots", "Netherite Boots BP4");
        gear("diamond_sword_kb2", "diamond_sword", "Diamond Sword KB2");
        gear("diamond_sword_kb1", "diamond_sword", "Diamond Sword KB1");
        gear("diamond_sword_kb1_sharp5", "diamond_sword", "Diamond Sword KB1 Sharp 5");
        gear("netherite_sword_kb2", "netherite_sword", "Netherite Sword KB2");
        gear("trident", "trident", "Trident Riptide 3 Impaling 5");
        gear("turtle_master", "splash_potion", "Turtle Master");
        // Each flight duration is its own rocket key.
        gear("firework_rocket_fd1", "firework_rocket", "Firework Rocket FD1");
        gear("firework_rocket_fd2", "firework_rocket", "Firework Rocket FD2");
        gear("firework_rocket_fd3", "firework_rocket", "Firework Rocket FD3");
        gear("tnt_minecart", "tnt_minecart", "Minecart with TNT");
        gear("swift_sneak_3", "enchanted_book", "Swift Sneak 3 Book");
    }
    private static void gear(String key, String item, String name) {
        GEAR_ITEMS.put(key, item);
        GEAR_NAMES.put(key, name);
    }

    /**
     * The market item for this stack, or null if it can't be priced.
     */
    public static MarketItem lookup(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!"minecraft".equals(id.getNamespace())) return null;
        String path = id.getPath();
        if (path.equals("firework_rocket")) {
            int d = flightDuration(stack);
            return d >= 1 && d <= 3 ? MarketData.item("firework_rocket_fd" + d) : null;
        }
        if (path.equals("enchanted_book")) {
            ItemEnchantments stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
            if (stored != null && level(stored, "swift_sneak") >= 3) return MarketData.item("swift_sneak_3");
            return null;
        }
        // Sponges prefer the per-stack key when perStack is set, else the
        // single-item key, falling back to the other one.
        if (path.equals("sponge") || path.equals("wet_sponge")) {
            MarketItem stacked = MarketData.item(path + "_x64");
            if (Settings.get().perStack && stacked != null) return stacked;
            MarketItem single = MarketData.item(path);
            return single != null ? single : stacked;
        }
        ItemEnchantments enchants = stack.get(DataComponents.ENCHANTMENTS);
        if (enchants != null && !enchants.isEmpty()) {
            // Enchanted items are only priced as curated gear.
            String gear = gearKey(path, enchants);
            return gear == null ? null : MarketData.item(gear);
        }
        // Unenchanted items use their own key; SKIP items, tridents and
        // elytras are not priced bare.
        if (SKIP.contains(path) || path.equals("trident") || path.equals("elytra")) return null;
        return MarketData.item(path);
    }
    // Flight duration from the fireworks component when available, otherwise
    // searched for in the components' string form. 0 when not found.
    private static int flightDuration(ItemStack stack) {
        try {
            Fireworks f = stack.get(DataComponents.FIREWORKS);
            if (f != null) {
                int d = f.flightDuration();
                if (d >= 1 && d <= 3) return d;
            }
        } catch (Throwable ignored) {}
        String c = stack.getComponents().toString().toLowerCase(Locale.ROOT);
        for (int d = 3; d >= 1; d--) {
            if (c.contains("flight_duration=" + d) || c.contains("flight_duration:" + d)
                    || c.contains("flightduration=" + d) || c.contains("flight duration: " + d)
                    || c.contains("flight duration " + d)) return d;
        }
        return 0;
    }
    private static boolean flightDuration3(ItemStack stack) {
        try {
            Fireworks f = stack.get(DataComponents.FIREWORKS);
            if (f != null && f.flightDuration() == 3) return true;
        } catch (Throwable ignored) {}
        String c = stack.getComponents().toString().toLowerCase(Locale.ROOT);
        return c.contains("flight_duration=3") || c.contains("flight_duration:3")
                || c.contains("flightduration=3") || c.contains("flight duration: 3");
    }

    private static boolean lasting(ItemEnchantments e) {
        return level(e, "unbreaking") >= 3 && level(e, "mending") >= 1;
    }
    // Curated gear key for these enchants, or null when they don't match one.
    private static String gearKey(String path, ItemEnchantments e) {
        if (path.equals("elytra"))
            return lasting(e) ? "elytra" : null;
        boolean armor = path.endsWith("_helmet") || path.endsWith("_chestplate")
                || path.endsWith("_leggings") || path.endsWith("_boots");
        if (!path.startsWith("diamond_") && !path.startsWith("netherite_") && !path.endsWith("_sword") && !path.equals("trident"))
            return null;
        if (armor) {
            if (path.endsWith("_helmet") || path.endsWith("_chestplate")) {
                boolean base = level(e, "protection") >= 4 && lasting(e);
                if (path.equals("netherite_helmet"))
                    base &= level(e, "respiration") >= 3 && level(e, "aqua_affinity") >= 1;
                return base ? path + "_p4" : null;
            }
            return level(e, "blast_protection") >= 4 && lasting(e) ? path + "_bp4" : null;
        }
        if (path.endsWith("_sword")) {
            int kb = level(e, "knockback");
            if (kb >= 2) return path + "_kb2";
            if (kb == 1) return level(e, "sharpness") >= 5 ? path + "_kb1_sharp5" : path + "_kb1";
            return null;
        }
        if (path.equals("trident"))
            return level(e, "riptide") >= 3 && level(e, "impaling") >= 5 && lasting(e) ? "trident" : null;
        return null;
    }
    private static int level(ItemEnchantments e, String name) {
        Identifier want = Identifier.withDefaultNamespace(name);
        for (Holder<Enchantment> h : e.keySet())
            if (h.is(want)) return e.getLevel(h);
        return 0;
    }

    /**
     * A stack of the item behind a market key, or EMPTY when the key
     * doesn't resolve to a registered item.
     */
    public static ItemStack stackFor(String key) {
        if (key == null || key.isBlank()) return ItemStack.EMPTY;
        String path = GEAR_ITEMS.get(key);                // curated gear first
        if (path == null) path = resolveItemPath(key);
        Identifier id = Identifier.tryParse("minecraft:" + path);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        try {
            Item it = BuiltInRegistries.ITEM.getValue(id);
            return new ItemStack(it);
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }
    private static String resolveItemPath(String key) {
        // Item id path for a key: potion keys map to splash_potion, stacked
        // keys drop their _x64 suffix, and keys with enchant suffixes map to
        // the gear base they start with.
        String k = key.replace("_x64", "");
        if (k.startsWith("potion_") || k.equals("turtle_master")) return "splash_potion";
        if (k.equals("swift_sneak_3")) return "enchanted_book";
        String[] bases = {"netherite_helmet", "netherite_chestplate", "netherite_leggings",
                "netherite_boots", "netherite_pickaxe", "netherite_shovel", "netherite_axe",
                "netherite_sword", "netherite_spear", "diamond_helmet", "diamond_chestplate",
                "diamond_leggings", "diamond_boots", "diamond_pickaxe", "diamond_shovel",
                "diamond_axe", "diamond_sword", "diamond_spear", "iron_helmet", "iron_chestplate",
                "iron_leggings", "iron_boots", "firework_rocket", "enchanted_book", "trident",
                "shield"};
        for (String b : bases) if (k.equals(b) || k.startsWith(b + "_")) return b;
        return k;
    }

    /**
     * A readable name for a market key, e.g. diamond_sword_eff5_u3_m1 →
     * "Eff5 Unb 3 M1 Diamond Sword". Keys without a decodable enchant
     * suffix use their curated name, then the item's name, then the key.
     */
    public static String name(String key) {
        if (key == null || key.isEmpty()) return "";
        String el = enchantLabel(key);
        if (!el.isEmpty()) return el + " " + pretty(resolveItemPath(key));
        String gear = GEAR_NAMES.get(key);
        if (gear != null) return gear;
        ItemStack st = stackFor(key);
        return st.isEmpty() ? pretty(key.replace("_x64", "")) : st.getHoverName().getString();
    }
    // Label for the key's enchant suffix, or "" when any token is not a
    // known enchant code with a level.
    private static String enchantLabel(String key) {
        String k = key.replace("_x64", "");
        String base = resolveItemPath(k);
        if (!k.startsWith(base + "_")) return "";
        String[] toks = k.substring(base.length() + 1).split("_");
        StringBuilder pretty = new StringBuilder();
        for (String tok : toks) {
            if (tok.equals("bare")) continue;
            String p = enchantToken(tok);
            if (p.isEmpty()) return "";
            if (pretty.length() > 0) pretty.append(' ');
            pretty.append(p);
        }
        String label = pretty.toString();
        // plain P4/BP4 armor keys carry the Unb 3 M1 roll too
        if (label.equals("BP4") && (k.endsWith("_boots_bp4") || k.endsWith("_leggings_bp4")))
            return "BP4 Unb 3 M1";
        if (label.equals("P4") && (k.endsWith("_helmet_p4") || k.endsWith("_chestplate_p4")))
            return "P4 Unb 3 M1";
        return label;
    }
    private static String enchantToken(String tok) {
        int i = tok.length();
        while (i > 0 && Character.isDigit(tok.charAt(i - 1))) i--;
        if (i == 0 || i == tok.length()) return "";
        String code = tok.substring(0, i), lv = tok.substring(i);
        return switch (code) {
            case "p" -> "P" + lv;              case "bp" -> "BP" + lv;
            case "ff" -> "FF" + lv;            case "u" -> "Unb " + lv;
            case "m" -> "M" + lv;              case "r" -> "R" + lv;
            case "sharp" -> "Sharp " + lv;     case "kb" -> "KB" + lv;
            case "loot" -> "Loot" + lv;        case "sweep" -> "Sweep" + lv;
            case "fort" -> "Fort" + lv;        case "riptide" -> "Riptide " + lv;
            case "aa" -> "AA" + lv;            case "eff" -> "Eff" + lv;
            case "ds" -> "DS" + lv;            case "ss" -> "SS" + lv;
            case "sw" -> "SW" + lv;            case "fa" -> "FA" + lv;
            case "st" -> "ST" + lv;  case "lunge" -> "Lunge" + lv;
            case "s" -> "S" + lv;
            default -> "";
        };
    }
    private static String pretty(String key) {
        StringBuilder out = new StringBuilder();
        for (String part : key.split("_")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return out.toString();
    }
}
