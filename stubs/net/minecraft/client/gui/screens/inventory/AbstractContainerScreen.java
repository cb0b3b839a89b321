// Stand-in for Minecraft's AbstractContainerScreen, written from sbw_helldiver's calls. Lays the panel out
// like the real one (centred leftPos/topPos, default label positions); draws nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97728_;
    protected int f_97729_;
    protected int f_97730_;
    protected int f_97731_;
    protected final T f_97732_;
    protected final Component f_169604_;
    protected int f_97735_;
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = Component.translatable("container.inventory");
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = f_97727_ - 94;
    }

    @Override protected void init() {
        f_97735_ = (width - f_97726_) / 2;
        f_97736_ = (height - f_97727_) / 2;
    }

    /**
     * The real render also draws slots, the hover highlight and the carried item in the translated
     * pose; here only labels are.
     */
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushPose();
        graphics.pose().translate((float) f_97735_, (float) f_97736_, 0f);
        m_280003_(graphics, mouseX, mouseY);
        graphics.pose().popPose();
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false);
        graphics.drawString(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
    }

    /**
     * The real method draws the hovered slot's item tooltip; here it does nothing.
     */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {}

    @Override public boolean isPauseScreen() { return false; }
}
