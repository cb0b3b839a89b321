package com.example.sbwhelldiver.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

/**
 * Render types for the Tesla Tower's effects, each backed by its own shader.
 * Extends RenderType only to reach its protected factory and state shards.
 */
public final class TeslaRenderTypes extends RenderType {
    /**
     * Never called; present only so the class can extend RenderType for its protected members.
     */
    private TeslaRenderTypes() {
        super("tesla_unused", DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {});
    }

    /** The lightning arc itself. */
    public static final RenderType ARC = light("tesla_arc", () -> TeslaRenderTypes.arcShader);

    /** The impact plasma ball. */
    public static final RenderType PLASMA = light("tesla_plasma", () -> TeslaRenderTypes.plasmaShader);

    /** Null until each shader registers. */
    private static ShaderInstance arcShader;
    /**
     * Both fields are set only by the registration callbacks below, and both are cleared together
     * at the start of each pass.
     */
    private static ShaderInstance plasmaShader;

    /**
     * The two shaders register independently, so one can load while the other does not; isReady()
     * reports that case.
     */
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // Reset both before re-registering so isReady() cannot report a shader left over from an
        // earlier pass.
        arcShader = null; // drop the previous instances before registering again
        plasmaShader = null;
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("sbw_helldiver", "tesla_arc"),
                        DefaultVertexFormat.f_85818_),
                s -> arcShader = s);
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("sbw_helldiver", "tesla_plasma"),
                        DefaultVertexFormat.f_85818_),
                s -> plasmaShader = s);
    }

    /** True when both shaders have loaded. */
    public static boolean isReady() {
        return arcShader != null && plasmaShader != null;
    }

    /**
     * Shared builder for both effects; the name is prefixed with "sbw_", so "tesla_arc" becomes
     * "sbw_tesla_arc". Unlike the shield type, it sets no depth state shard.
     */
    private static RenderType light(String name, Supplier<ShaderInstance> shader) {
        return m_173215_("sbw_" + name, DefaultVertexFormat.f_85818_,
                VertexFormat.Mode.QUADS, 256 * 1024, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(shader))
                        .m_110685_(f_110136_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));
    }
}
