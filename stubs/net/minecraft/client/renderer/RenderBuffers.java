// Stand-in for Minecraft's RenderBuffers, written from sbw_helldiver's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

/**
 * Unlike Minecraft's, all types share one builder.
 */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new BufferBuilder(256));

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public MultiBufferSource.BufferSource m_110104_() { return bufferSource(); }
}
