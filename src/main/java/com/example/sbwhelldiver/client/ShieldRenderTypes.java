package com.example.sbwhelldiver.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

/**
 * The shield's energy render type, backed by its own shader. Extends RenderType
 * only to reach its protected factory and state shards.
 */
public final class ShieldRenderTypes extends RenderType {
    /**
     * Never called; exists only so the class can extend RenderType, whose constructor arguments
     * here carry no meaning.
     */
    private ShieldRenderTypes() {
        super("unused", DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {});
    }

    /** Null until the shader registers. */
    private static ShaderInstance shader;

    /**
     * Reads the shader through a supplier on each use, so the shard picks up whichever instance
     * the latest registration stored, and sees null before that.
     */
    public static final RenderType ENERGY = m_173215_(
            "sbw_shield_energy", DefaultVertexFormat.f_85818_,
            VertexFormat.Mode.QUADS, 256 * 1024, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                    .m_110685_(f_110139_)
                    .m_110663_(f_110113_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    /** Null unless the shader has loaded. */
    public static ShaderInstance shader() {
        return shader;
    }

    /**
     * Call once per shader registration pass; the callback stores the loaded instance, so shader()
     * stays null if loading fails.
     */
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // Clearing first keeps a stale instance from outliving a reload whose registration never
        // reports back.
        shader = null; // drop the previous instance before registering again
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("sbw_helldiver", "shield_energy"),
                        DefaultVertexFormat.f_85818_),
                s -> shader = s);
    }
}
