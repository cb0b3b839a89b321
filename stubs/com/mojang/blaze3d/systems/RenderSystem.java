// Stand-in for Minecraft's RenderSystem, written from sbw_helldiver's calls.
// Keeps the render state the mod sets and reads back; issues no GL calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix3f;
import org.lwjgl.opengl.GL11;

public class RenderSystem {
    private static boolean blend, cull = true, depthTest, depthMask = true;
    private static final boolean[] colorMask = {true, true, true, true};
    private static int depthFunc = GL11.GL_LEQUAL;
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static float fogStart, fogEnd = 1f;
    private static final Matrix3f inverseViewRotation = new Matrix3f();
    private static ShaderInstance shader;

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    /**
     * Records nothing, so the blend function cannot be read back as other state here can.
     */
    public static void defaultBlendFunc() {}
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void depthMask(boolean write) { depthMask = write; }
    public static void depthFunc(int func) { depthFunc = func; }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
        colorMask[0] = r; colorMask[1] = g; colorMask[2] = b; colorMask[3] = a;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }

    public static void setShaderFogStart(float start) { fogStart = start; }
    public static float getShaderFogStart() { return fogStart; }
    public static void setShaderFogEnd(float end) { fogEnd = end; }
    public static float getShaderFogEnd() { return fogEnd; }

    /**
     * Always the identity in this stub because nothing sets it; Minecraft updates it from the
     * camera every frame.
     */
    public static Matrix3f getInverseViewRotationMatrix() { return inverseViewRotation; }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static ShaderInstance getShader() { return shader; }
}
