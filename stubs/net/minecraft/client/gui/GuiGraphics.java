// Stand-in for Minecraft's GuiGraphics, written from sbw_helldiver's calls. Draws nothing; keeps the pose
// stack the mod transforms and returns the text end positions the real one does.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }

    /**
     * The real flush draws the pending batched buffers; nothing is batched here, so it does
     * nothing.
     */
    public void flush() {}
    public void m_280262_() { flush(); }

    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void m_280509_(int x1, int y1, int x2, int y2, int color) { fill(x1, y1, x2, y2, color); }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return text == null ? 0 : x + font.width(text) + (shadow ? 1 : 0);
    }
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return drawString(font, text, x, y, color, shadow);
    }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.width(text) + (shadow ? 1 : 0);
    }
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text, x, y, color, shadow);
    }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }
    public void m_280137_(Font font, String text, int x, int y, int color) { drawCenteredString(font, text, x, y, color); }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        blit(texture, x, y, width, height, u, v, width, height, texWidth, texHeight);
    }
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int texWidth, int texHeight) {}
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int texWidth, int texHeight) {
        blit(texture, x, y, width, height, u, v, uWidth, vHeight, texWidth, texHeight);
    }
}
