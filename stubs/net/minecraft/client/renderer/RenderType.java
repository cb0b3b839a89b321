// Stand-in for Minecraft's RenderType, written from sbw_helldiver's calls: a named vertex format, mode and
// state. Factories give one shared instance per texture, as the real memoized ones do.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> SHARED = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    protected static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }
    protected static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                          boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return create(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * Minecraft's types differ in vertex format, buffer size, shader, lightmap and overlay state;
     * each one made here uses the same format, quads, buffer size 256 and crumbling on, with no
     * shader, and every translucent one takes the translucent transparency shard, where
     * Minecraft's lightning, eyes and energy swirl blend in other ways.
     */
    private static RenderType shared(String name, ResourceLocation texture, boolean translucent) {
        return SHARED.computeIfAbsent(name + (texture == null ? "" : "[" + texture + "]"), key -> {
            CompositeState.CompositeStateBuilder b = CompositeState.builder();
            if (texture != null) b.setTextureState(new TextureStateShard(texture));
            if (translucent) b.setTransparencyState(f_110139_);
            return create(name, DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 256, true, translucent, b.createCompositeState(true));
        });
    }

    public static RenderType cutout() { return shared("cutout", null, false); }
    public static RenderType m_110463_() { return cutout(); }
    public static RenderType lightning() { return shared("lightning", null, true); }
    public static RenderType m_110502_() { return lightning(); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return shared("entity_cutout_no_cull", texture, false); }
    public static RenderType m_110458_(ResourceLocation texture) { return entityCutoutNoCull(texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return shared("entity_translucent", texture, true); }
    public static RenderType m_110473_(ResourceLocation texture) { return entityTranslucent(texture); }
    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return shared("entity_translucent_emissive", texture, true); }
    public static RenderType m_234338_(ResourceLocation texture) { return entityTranslucentEmissive(texture); }
    public static RenderType eyes(ResourceLocation texture) { return shared("eyes", texture, true); }
    /**
     * Minecraft's energySwirl makes a new type per call and scrolls the texture by u and v; here u
     * and v only join the cache key, so (t, 0.5f, 0.25f) is stored under energy_swirl[0.5,0.25][t]
     * and every new pair stays cached.
     */
    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        return shared("energy_swirl[" + u + "," + v + "]", texture, true);
    }
    public static RenderType m_110436_(ResourceLocation texture, float u, float v) { return energySwirl(texture, u, v); }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public VertexFormat.Mode m_173186_() { return mode(); }
    public int bufferSize() { return bufferSize; }

    @Override public String toString() {
        return "RenderType[" + name + ":" + format + ", " + mode + ", " + bufferSize + ", crumbling=" + affectsCrumbling + ", sort=" + sortOnUpload + "]";
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override public String toString() { return super.toString() + state; }
    }

    public static final class CompositeState {
        final List<RenderStateShard> shards;
        private final boolean outline;

        CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }
        public static CompositeStateBuilder m_110628_() { return builder(); }

        @Override public String toString() { return "CompositeState[" + shards + ", outline=" + outline + "]"; }

        /**
         * Only six of Minecraft's state slots have setters here; there is none for lightmap,
         * overlay or output state.
         */
        public static class CompositeStateBuilder {
            private ShaderStateShard shader;
            private TextureStateShard texture;
            private TransparencyStateShard transparency;
            private DepthTestStateShard depthTest;
            private CullStateShard cull;
            private WriteMaskStateShard writeMask;

            CompositeStateBuilder() {}

            public CompositeStateBuilder setShaderState(ShaderStateShard s) { shader = s; return this; }
            public CompositeStateBuilder m_173292_(ShaderStateShard s) { return setShaderState(s); }
            public CompositeStateBuilder setTextureState(TextureStateShard s) { texture = s; return this; }
            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { transparency = s; return this; }
            public CompositeStateBuilder m_110685_(TransparencyStateShard s) { return setTransparencyState(s); }
            public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) { depthTest = s; return this; }
            public CompositeStateBuilder m_110663_(DepthTestStateShard s) { return setDepthTestState(s); }
            public CompositeStateBuilder setCullState(CullStateShard s) { cull = s; return this; }
            public CompositeStateBuilder m_110661_(CullStateShard s) { return setCullState(s); }
            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { writeMask = s; return this; }
            public CompositeStateBuilder m_110687_(WriteMaskStateShard s) { return setWriteMaskState(s); }

            public CompositeState createCompositeState(boolean outline) {
                List<RenderStateShard> list = new java.util.ArrayList<>();
                for (RenderStateShard s : new RenderStateShard[]{shader, texture, transparency, depthTest, cull, writeMask})
                    if (s != null) list.add(s);
                return new CompositeState(List.copyOf(list), outline);
            }
            public CompositeState m_110691_(boolean outline) { return createCompositeState(outline); }
        }
    }
}
