// Stand-in for Minecraft's OverlayTexture, written from sbw_helldiver's calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);
    public static final int f_118083_ = NO_OVERLAY;

    public static int pack(int u, int v) { return u | v << 16; }
}
