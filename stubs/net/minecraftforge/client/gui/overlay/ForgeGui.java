// Stand-in for Forge's ForgeGui, written from sbw_helldiver's calls: the in-game HUD, which draws the registered
// overlays in order (the mod's overlays ignore the gui argument).
package net.minecraftforge.client.gui.overlay;

import com.mojang.blaze3d.platform.Window;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui {
    private List<NamedGuiOverlay> overlays = List.of();

    /** Takes the overlays the mods registered, as Forge's overlay manager does at start-up. */
    public void setOverlays(List<NamedGuiOverlay> overlays) { this.overlays = List.copyOf(overlays); }
    public List<NamedGuiOverlay> getOverlays() { return overlays; }

    /** One HUD frame: every overlay whose RenderGuiOverlayEvent.Pre is not cancelled draws. */
    public void render(GuiGraphics graphics, float partialTick) {
        Window window = Minecraft.getInstance().getWindow();
        for (NamedGuiOverlay overlay : overlays) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, graphics, partialTick, overlay))) continue;
            // No RenderGuiOverlayEvent.Post follows, unlike Forge.
            overlay.overlay().render(this, graphics, partialTick, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
