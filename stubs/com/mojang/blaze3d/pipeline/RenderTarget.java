// Stand-in for Minecraft's RenderTarget, written from sbw_helldiver's calls. No GL objects: ids stay 0.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83920_;
    protected int depthBufferId;
    private boolean stencilEnabled;

    public RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    public int getDepthTextureId() { return depthBufferId; }
    public int m_83980_() { return getDepthTextureId(); }

    public void enableStencil() { stencilEnabled = true; }
    public boolean isStencilEnabled() { return stencilEnabled; }
}
