// Stand-in for Minecraft's GameRenderer, written from sbw_helldiver's calls: the main camera and the core
// shaders (none are loaded by the stand-in, so the position-colour shader stays null). render() is one frame:
// the camera is placed and the HUD drawn; the level itself draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class GameRenderer {
    private static ShaderInstance positionColorShader;
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }

    public void render(float partialTick, long nanoTime, boolean renderLevel) {
        Minecraft mc = Minecraft.getInstance();
        if (renderLevel && mc.getLevel() != null && mc.getCameraEntity() != null)
            mainCamera.setup(mc.getLevel(), mc.getCameraEntity(), !mc.getOptions().getCameraType().isFirstPerson(), false, partialTick);
        if (!mc.getOptions().getHideGui()) mc.gui.render(new GuiGraphics(), partialTick);
    }
    public Camera m_109153_() { return getMainCamera(); }

    public static ShaderInstance getPositionColorShader() { return positionColorShader; }
    public static ShaderInstance m_172811_() { return getPositionColorShader(); }
}
