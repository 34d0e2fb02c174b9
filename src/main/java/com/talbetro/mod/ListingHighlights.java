/*
 * Paints listing verdicts on auction and order screens. attach looks at a newly opened container
 * screen and registers per-screen hooks only if it is a listing screen or one of the Panels
 * screens. The hooks tint the judged slots behind the items, draw the Panels overlay and the
 * OrderInvest button on top, and offer clicks to OrderInvest first. drawHighlights judges every
 * slot again on each frame, so it follows page changes without caching anything.
 */
package com.talbetro.mod;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Paints {@link Listings} verdicts on /auction and /orders screens. */
public final class ListingHighlights {
	private ListingHighlights() {
	}

	public static void attach(Minecraft client, Screen screen, int scaledWidth, int scaledHeight) {
		if (!(screen instanceof AbstractContainerScreen<?> abstractScreen)) return;
		Listings.Kind kind = Listings.kindOf(screen);
		boolean sell = abstractScreen instanceof ContainerScreen cs && Panels.isSell(cs);
		boolean collect = Panels.isCollect(abstractScreen);
		boolean storage = Panels.isStorage(abstractScreen);
		// Screens that match none of the four checks get no hooks. The listing kind is read again
		// inside each hook rather than captured here, so sell, collect and storage screens whose
		// title matches neither kind get no highlights.
		if (kind == null && !sell && !collect && !storage) return;
		ScreenEvents.afterBackground(screen).register((s, graphics, mouseX, mouseY, dt) -> {
			AbstractContainerScreen<?> cs = (AbstractContainerScreen<?>) s;
			Listings.Kind k = Listings.kindOf(cs);
			if (k != null) drawHighlights(cs, graphics, k);
		});
		ScreenEvents.afterExtract(screen).register((s, graphics, mouseX, mouseY, dt) -> {
			AbstractContainerScreen<?> cs = (AbstractContainerScreen<?>) s;
			Panels.draw(cs, graphics, Listings.kindOf(cs), mouseX, mouseY);
			OrderInvest.drawButton(cs, graphics, mouseX, mouseY);
		});
		// Returning false cancels the click when OrderInvest reports that it handled it, so the
		// button press never reaches the container.
		ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> {
			if (OrderInvest.click(event.x(), event.y())) return false;
			return true;
		});
	}

	private static void drawHighlights(AbstractContainerScreen<?> screen, GuiGraphicsExtractor graphics, Listings.Kind kind) {
		if (!Settings.get().overlays || !Settings.get().highlights) return;
		if (!(screen.getMenu() instanceof ChestMenu menu)) return;
		int rows = menu.getRowCount();
		int originX = (screen.width - 176) / 2;
		// This follows the vanilla chest layout: 176 wide, 114 plus 18 per row tall, and centred.
		// With 6 rows on a screen 300 high, the panel is 222 tall and originY is (300 - 222) / 2 =
		// 39.
		int originY = (screen.height - (114 + rows * 18)) / 2;
		// Only the chest's own rows*9 slots are judged, so the player inventory slots that follow
		// them in the menu stay plain.
		int slots = Math.min(rows * 9, menu.slots.size());
		for (int i = 0; i < slots; i++) {
			Slot slot = menu.getSlot(i);
			ItemStack stack = slot.getItem();
			if (stack.isEmpty()) continue;
			Listings.Verdict verdict = Listings.judge(kind, stack, ItemKeys.lookup(stack));
			// A null verdict or a colour of 0 means unknown or neutral, and the slot is not
			// painted.
			if (verdict == null || verdict.color() == 0) continue;
			int x = originX + slot.x - 1;
			int y = originY + slot.y - 1;
			int x2 = x + 18;
			int y2 = y + 18;
			boolean mega = verdict.tier() == Listings.Tier.LIME;
			// The tint keeps the verdict's RGB with alpha 0x33 for the lime tier and 0x22
			// otherwise. Four 1-pixel strips then trace an 18-pixel border one pixel outside the
			// item, and lime adds inner top and bottom lines.
			int fill = mega ? 0x33000000 : 0x22000000;
			graphics.fill(x, y, x2, y2, (verdict.color() & 0x00FFFFFF) | fill);
			graphics.fill(x, y, x2, y + 1, verdict.color());
			graphics.fill(x, y2 - 1, x2, y2, verdict.color());
			graphics.fill(x, y, x + 1, y2, verdict.color());
			graphics.fill(x2 - 1, y, x2, y2, verdict.color());
			if (mega) {
				graphics.fill(x + 1, y + 1, x2 - 1, y + 2, verdict.color());
				graphics.fill(x + 1, y2 - 2, x2 - 1, y2 - 1, verdict.color());
			}
		}
	}
}
