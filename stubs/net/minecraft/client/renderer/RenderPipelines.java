// Stand-in for Minecraft's RenderPipelines (the game is not served by any registry): only names the pipeline.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final String GUI_TEXTURED = "gui_textured";

    private RenderPipelines() {}
}
