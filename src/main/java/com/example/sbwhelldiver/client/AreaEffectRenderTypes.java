/*
 * Defines two custom render types, one for a volumetric field and one for a flame jet, each drawn
 * with its own shader held in a static field. Both types read those fields through suppliers, so
 * registerShaders must fill them before either type draws with a real shader, and isReady tells
 * callers when both have arrived.
 */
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

/** Custom shader-backed render types for area effects. */
public final class AreaEffectRenderTypes extends RenderType {
    private static ShaderInstance mistShader;
    private static ShaderInstance jetShader;

    private AreaEffectRenderTypes() {
        super("unused", DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }

    public static final RenderType JET = jet();
    /**
     * Both constants are built during class initialization, while the shader fields are still
     * null, so the suppliers read the fields at draw time instead of capturing their values.
     */
    public static final RenderType MIST = effect("field_volume", () -> mistShader, true);

    private static RenderType effect(String name, Supplier<ShaderInstance> shader, boolean translucent) {
        return m_173215_("sbw_" + name, DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 1 << 18, false, translucent,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(shader))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));
    }

    /**
     * Builds the same kind of state as effect, but with a smaller 1 << 16 (65536) buffer, the
     * non-translucent flag and one extra m_110663_ shard that the mist type does not set.
     */
    private static RenderType jet() {
        return m_173215_("sbw_flame_jet", DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 1 << 16, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> jetShader))
                        .m_110685_(f_110139_)
                        .m_110663_(f_110113_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));
    }

    /**
     * Clears both fields first, so isReady stays false until the new shaders' callbacks run. If
     * building a ShaderInstance throws IOException, the fields that were not yet filled stay null.
     */
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        mistShader = null;
        jetShader = null;
        event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("sbw_helldiver", "field_volume"),
                DefaultVertexFormat.f_85818_), shader -> mistShader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("sbw_helldiver", "flame_jet"),
                DefaultVertexFormat.f_85818_), shader -> jetShader = shader);
    }

    public static ShaderInstance jetShader() { return jetShader; }
    public static boolean isReady() { return mistShader != null && jetShader != null; }
}
