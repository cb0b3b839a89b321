// Stand-in for Minecraft's Window, written from sbw_helldiver's calls. No native window: the handle is 0.
package com.mojang.blaze3d.platform;

public class Window {
    private final long window;
    private int framebufferWidth, framebufferHeight;
    private int guiScaledWidth, guiScaledHeight;

    public Window(long window, int framebufferWidth, int framebufferHeight) {
        this.window = window;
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
