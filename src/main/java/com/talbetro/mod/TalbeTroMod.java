/*
 * Starts the client side of the mod: it loads the settings, then registers four key mappings, a
 * per-tick handler, a join hook, five HUD elements, two tooltip hooks and a screen hook. On every
 * client tick the handler first advances the market data and the alert and update checkers, then
 * drains the presses counted on each key. The key mappings are kept in static fields, so `tick`
 * and the key-name helpers can reach them after start-up.
 */
package com.talbetro.mod;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.TooltipComponentCallback;
import net.fabricmc.fabric.api.client.rendering.v1.TooltipDataCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** The mod's start: settings, keys, and every tick, HUD, tooltip and screen hook. */
public final class TalbeTroMod implements ClientModInitializer {
    /**
     * These stay null until `onInitializeClient` runs, which is why the name helpers check for
     * null.
     */
    private static KeyMapping dashboardKey, chatKey, chatTypeKey, overlaysKey;

    @Override
    public void onInitializeClient() {
        Settings.load();
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("talbetro", "main"));
        // These are only default keys the player can rebind; `chatKeyName` and `chatTypeKeyName`
        // report the current binding.
        dashboardKey = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.talbetro.dashboard", 77, category)); // M
        chatKey = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.talbetro.chat", 89, category));           // Y
        chatTypeKey = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.talbetro.chat_type", 74, category));  // J
        overlaysKey = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.talbetro.overlays", 72, category));   // H

        ClientTickEvents.END_CLIENT_TICK.register(TalbeTroMod::tick);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ModUpdate.onJoin(client));

        // `addLast` appends, so the elements draw in this order and the chat box ends up over the
        // others.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("talbetro", "portfolio"), PortfolioHud::render);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("talbetro", "swings"), MarketHud::swings);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("talbetro", "watchlist"), MarketHud::watchlist);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("talbetro", "market"), MarketHud::market);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("talbetro", "chat"), LiveChat::render);

        ItemTooltipCallback.EVENT.register(PriceTooltip::append);
        // Tooltips take two steps: this adds a `PriceGraph` as tooltip data whenever
        // `PriceGraph.of` returns one for the stack, and the callback below turns that data into
        // its drawable `View`.
        TooltipDataCallback.EVENT.register((stack, data) -> {
            TooltipComponent graph = PriceGraph.of(stack);
            if (graph != null) data.add(graph);
        });
        // Returning null for any other data leaves it to other handlers.
        TooltipComponentCallback.EVENT.register(data -> data instanceof PriceGraph graph ? new PriceGraph.View(graph) : null);
        // Runs after every screen's init, so `ListingHighlights` can attach to each newly opened
        // screen.
        ScreenEvents.AFTER_INIT.register(ListingHighlights::attach);
    }

    /**
     * The checkers run before the keys are read, in the order listed.
     */
    private static void tick(Minecraft mc) {
        MarketData.tick();
        Alerts.tick(mc);
        BulkAlerts.tick(mc);
        InvAlerts.tick(mc);
        OrderInvest.tick(mc);
        ModUpdate.tick(mc);
        LiveChat.tick();
        while (dashboardKey.consumeClick()) mc.gui.setScreen(new MarketScreen());
        while (chatKey.consumeClick()) {
            // The toggle is saved at once so it persists, and two presses in one tick cancel each
            // other out.
            Settings.get().chatShown = !Settings.get().chatShown;
            Settings.save();
        }
        while (chatTypeKey.consumeClick()) mc.gui.setScreen(new ChatScreen());
        while (overlaysKey.consumeClick()) {
            // With overlays off, `Hud.hidden` reports every HUD as hidden until the key is pressed
            // again.
            Settings.get().overlays = !Settings.get().overlays;
            Settings.save();
        }
    }

    /** The current name of the key that shows or hides the chat box. */
    public static String chatKeyName() {
        // Before start-up there is no mapping, so the default key's letter is shown.
        return chatKey == null ? "Y" : chatKey.getTranslatedKeyMessage().getString();
    }

    /** The current name of the key that opens the chat to type. */
    public static String chatTypeKeyName() {
        return chatTypeKey == null ? "J" : chatTypeKey.getTranslatedKeyMessage().getString();
    }
}
