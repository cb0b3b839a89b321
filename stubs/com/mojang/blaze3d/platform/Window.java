// Stand-in for Minecraft's Window, written from sbw_helldiver's calls. The window is a real GLFW window on GLFW's
// null platform (the stand-in client has no display): its handle is one GLFW accepts, and since no input ever
// reaches it, GLFW reports every key and mouse button on it as released. Nothing is drawn.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class Window {
    private final long window;
    private int framebufferWidth, framebufferHeight;
    private int guiScaledWidth, guiScaledHeight;

    /** Initialises GLFW (once) and opens a hidden window with no graphics context. */
    public Window(int framebufferWidth, int framebufferHeight) {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not initialise its null platform");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        this.window = GLFW.glfwCreateWindow(framebufferWidth, framebufferHeight, "Minecraft", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("GLFW could not create the window");
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        setGuiScale(1.0);
    }

    public long getWindow() { return window; }

    public int calculateScale(int wanted, boolean forceUnicode) {
        int i = 1;
        while (i != wanted && i < framebufferWidth && i < framebufferHeight
                && framebufferWidth / (i + 1) >= 320 && framebufferHeight / (i + 1) >= 240) i++;
        if (forceUnicode && i % 2 != 0) i++;
        return i;
    }

    public void setGuiScale(double scale) {
        int w = (int) (framebufferWidth / scale), h = (int) (framebufferHeight / scale);
        guiScaledWidth = framebufferWidth / scale > w ? w + 1 : w;
        guiScaledHeight = framebufferHeight / scale > h ? h + 1 : h;
    }

    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int m_85445_() { return getGuiScaledWidth(); }
    public int getGuiScaledHeight() { return guiScaledHeight; }
    public int m_85446_() { return getGuiScaledHeight(); }
}
