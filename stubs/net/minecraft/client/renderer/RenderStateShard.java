// Stand-in for Minecraft's RenderStateShard, written from sbw_helldiver's calls: named pieces of render state
// with their setup/clear actions (run by nothing here, since nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Supplier;

/**
 * Minecraft's shards switch blending, depth testing, culling, write masks and textures when set
 * up; here the shard constants and the depth, cull, write-mask and texture shards have empty setup
 * and clear actions, and only the shader shard acts.
 */
public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() { setupState.run(); }
    public void clearRenderState() { clearState.run(); }

    @Override public String toString() { return name; }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        private final String functionName;

        /**
         * The function number is ignored; Minecraft's shard passes it to the depth function.
         */
        public DepthTestStateShard(String functionName, int function) {
            super("depth_test", () -> {}, () -> {});
            this.functionName = functionName;
        }

        @Override public String toString() { return name + "[" + functionName + "]"; }
    }

    public static class CullStateShard extends RenderStateShard {
        private final boolean enabled;

        public CullStateShard(boolean enabled) {
            super("cull", () -> {}, () -> {});
            this.enabled = enabled;
        }

        @Override public String toString() { return name + "[" + enabled + "]"; }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor, writeDepth;

        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> {}, () -> {});
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }

        @Override public String toString() { return name + "[writeColor=" + writeColor + ", writeDepth=" + writeDepth + "]"; }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> {});
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final net.minecraft.resources.ResourceLocation texture;

        public TextureStateShard(net.minecraft.resources.ResourceLocation texture) {
            super("texture", () -> {}, () -> {});
            this.texture = texture;
        }

        @Override public String toString() { return name + "[" + texture + "]"; }
    }
}
