// Stand-in for simplebedrockmodel's BedrockModelRenderTypes, written from sbw_helldiver's calls.
package com.github.mcmodderanchor.simplebedrockmodel.v1.client.renderer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class BedrockModelRenderTypes {
    private BedrockModelRenderTypes() {}

    /** The cutout type used for poly-mesh parts: the entity cutout type of the texture. */
    public static RenderType polyMeshCutout(ResourceLocation texture) { return RenderType.m_110458_(texture); }
}
