// Stand-in for the game's start (Minecraft with Fabric is not served by any registry here). It does the host's part
// and no more: loads the client entrypoints that fabric.mod.json names, runs 20 client ticks a second, and takes typed
// commands from standard input, one a line:
//   join | leave | key NAME | type TEXT | click X Y [right] [shift] [double] | drag X Y | release X Y | scroll X Y AMOUNT
//   move X Y | open chest ROWS "TITLE" SLOTS.json | open shulker "TITLE" SLOTS.json | hover SLOT | look
//   wait SECONDS | quit
// SLOTS.json is an array, one entry a slot (null for empty): {item, count, lore: [..], enchantments: {name: level},
// name, contents: [..]}.
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.rendering.v1.TooltipComponentCallback;
import net.fabricmc.fabric.api.client.rendering.v1.TooltipDataCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Minecraft's real Main parses launch options and opens the game window. This stub instead drives
 * the client from commands typed on standard input.
 */
public final class Main {
    private static final Pattern OPEN = Pattern.compile("open (chest (\\d+)|shulker) \"([^\"]*)\" (.+)");
    private static final Map<String, Integer> KEYS = Map.of(
            "ESCAPE", 256, "ENTER", 257, "TAB", 258, "BACKSPACE", 259, "SPACE", 32);

    private final Minecraft mc = Minecraft.getInstance();
    private final ScheduledExecutorService client = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Render thread");
        t.setDaemon(true);
        return t;
    });

    /** Loads the mods' client entrypoints and starts the 20-a-second client ticks. */
    public Main(Path gameDir) throws Exception {
        System.setProperty("fabric.gameDir", gameDir.toString());
        // Fabric's loader runs the client entrypoints itself while the game starts. Here they run
        // once on the tick thread, and ticking starts only after they finish.
        onClient(() -> FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient));
        // Ticks run on a fixed 50 ms schedule on one daemon thread. Minecraft's render loop
        // instead runs as many ticks as the elapsed time calls for.
        client.scheduleAtFixedRate(mc::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        Main game = new Main(gameDir);
        System.out.println("Game started. Commands: join, leave, key NAME, type TEXT, click X Y [right] [shift] [double], drag X Y,"
                + " release X Y, scroll X Y AMOUNT, move X Y, open chest ROWS|shulker \"TITLE\" SLOTS.json, hover SLOT,"
                + " look, wait SECONDS, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit")) break;
            if (line.isEmpty()) continue;
            try {
                String out = game.command(line);
                if (!out.isEmpty()) System.out.print(out.endsWith("\n") ? out : out + "\n");
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        System.exit(0);
    }

    /** Runs on the client thread and waits for it, as input and frames do in the game. */
    public <T> T onClient(java.util.concurrent.Callable<T> task) throws Exception {
        return client.submit(task).get();
    }

    private void onClient(Runnable task) throws Exception {
        client.submit(task).get();
    }

    /** One typed command; answers what it prints. */
    public String command(String line) throws Exception {
        String[] w = line.split(" ");
        switch (w[0]) {
            case "join" -> onClient(() -> mc.join(new ServerData("Donut SMP", "donutsmp.example")));
            case "leave" -> onClient(mc::leave);
            case "key" -> {
                String name = w[1].toUpperCase();
                int key = KEYS.getOrDefault(name, (int) name.charAt(0));
                onClient(() -> mc.keyPress(key));
            }
            case "type" -> onClient(() -> line.substring(5).codePoints().forEach(mc::typeChar));
            case "click" -> onClient(() -> mc.click(num(w[1]), num(w[2]), line.contains(" right") ? 1 : 0, line.contains(" shift"),
                    line.contains(" double")));
            case "drag" -> onClient(() -> mc.drag(num(w[1]), num(w[2])));
            case "release" -> onClient(() -> mc.release(num(w[1]), num(w[2])));
            case "scroll" -> onClient(() -> mc.scroll(num(w[1]), num(w[2]), num(w[3])));
            case "move" -> onClient(() -> mc.moveMouse(num(w[1]), num(w[2])));
            case "open" -> open(line);
            case "hover" -> {
                return onClient(() -> tooltip(((AbstractContainerScreen<?>) mc.gui.screen()).getMenu()
                        .getSlot(Integer.parseInt(w[1])).getItem()));
            }
            case "look" -> {
                return onClient(() -> mc.extractFrame().screenText());
            }
            case "wait" -> Thread.sleep((long) (num(w[1]) * 1000));
            default -> throw new IllegalArgumentException("unknown command " + w[0]);
        }
        return "";
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /** The server opening a container with these slots. */
    private void open(String line) throws Exception {
        Matcher m = OPEN.matcher(line);
        if (!m.matches()) throw new IllegalArgumentException("open chest ROWS|shulker \"TITLE\" SLOTS.json");
        List<ItemStack> items = stacks(JsonParser.parseString(Files.readString(Path.of(m.group(4)))).getAsJsonArray());
        Component title = Component.literal(m.group(3));
        onClient(() -> mc.gui.setScreen(m.group(2) == null
                ? new ShulkerBoxScreen(new ShulkerBoxMenu(items), title)
                : new ContainerScreen(new ChestMenu(items, Integer.parseInt(m.group(2))), title)));
    }

    private static List<ItemStack> stacks(JsonArray slots) {
        List<ItemStack> out = new ArrayList<>();
        for (JsonElement el : slots) out.add(el.isJsonNull() ? ItemStack.EMPTY : stack(el.getAsJsonObject()));
        return out;
    }

    private static ItemStack stack(JsonObject o) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(o.get("item").getAsString()));
        ItemStack stack = new ItemStack(item, o.has("count") ? o.get("count").getAsInt() : 1);
        if (o.has("name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(o.get("name").getAsString()));
        if (o.has("lore")) {
            List<Component> lines = new ArrayList<>();
            for (JsonElement l : o.getAsJsonArray("lore")) lines.add(Component.literal(l.getAsString()));
            stack.set(DataComponents.LORE, new ItemLore(lines));
        }
        if (o.has("enchantments")) {
            Map<String, Integer> levels = new LinkedHashMap<>();
            o.getAsJsonObject("enchantments").entrySet().forEach(e -> levels.put(e.getKey(), e.getValue().getAsInt()));
            stack.set(item.id().getPath().equals("enchanted_book") ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS,
                    new ItemEnchantments(levels));
        }
        if (o.has("contents")) stack.set(DataComponents.CONTAINER, new ItemContainerContents(stacks(o.getAsJsonArray("contents"))));
        return stack;
    }

    /** A stack's tooltip as the game builds it: its name, the lines Fabric's listeners add, then their images. */
    public static String tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // Only the name comes before the listeners' lines. Minecraft's tooltip also lists lore,
        // enchantments and other component lines before the callback runs.
        lines.add(stack.getHoverName());
        for (ItemTooltipCallback l : ItemTooltipCallback.EVENT.listeners())
            l.getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        StringBuilder out = new StringBuilder();
        for (Component line : lines) out.append(line.getString()).append('\n');
        List<TooltipComponent> data = new ArrayList<>();
        for (TooltipDataCallback l : TooltipDataCallback.EVENT.listeners()) l.appendTooltipData(stack, data);
        var font = Minecraft.getInstance().font;
        for (TooltipComponent d : data) {
            for (TooltipComponentCallback l : TooltipComponentCallback.EVENT.listeners()) {
                ClientTooltipComponent image = l.getComponent(d);
                if (image == null) continue;
                GuiGraphicsExtractor g = new GuiGraphicsExtractor();
                image.extractImage(font, 0, 0, image.getWidth(font), image.getHeight(font), g);
                // Each image is reduced to the text it draws, each line tagged "[chart]", where
                // the game would show the drawn image.
                for (GuiGraphicsExtractor.Drawn t : g.drawn()) if (t.kind().equals("text")) out.append("[chart] ").append(t.text()).append('\n');
                break;
            }
        }
        return out.toString();
    }
}
