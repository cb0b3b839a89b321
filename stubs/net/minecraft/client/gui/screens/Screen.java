// Stand-in for Minecraft's Screen, written from sbw_helldiver's calls. Draws nothing.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component f_96539_;
    protected Font f_96547_;
    public int width, height;

    protected Screen(Component title) { this.f_96539_ = title; }

    /**
     * Unlike the real one, this keeps no Minecraft reference and clears no widgets.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96547_ = minecraft.f_91062_;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {}

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public void m_280273_(GuiGraphics graphics) {}

    public boolean isPauseScreen() { return true; }

    public void removed() {}
}
