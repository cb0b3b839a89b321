// Stand-in for Minecraft's GameRenderer, written from sbw_helldiver's calls: the main camera and the core
// shaders (none are loaded by the stand-in, so the position-colour shader stays null).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static ShaderInstance positionColorShader;
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }
    public Camera m_109153_() { return getMainCamera(); }

    public static ShaderInstance getPositionColorShader() { return positionColorShader; }
    public static ShaderInstance m_172811_() { return getPositionColorShader(); }
}
