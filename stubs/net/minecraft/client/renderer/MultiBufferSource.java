// Stand-in for Minecraft's MultiBufferSource, written from sbw_helldiver's calls.
// The mod implements m_6299_, so that spelling is the abstract one and getBuffer delegates to it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);
    default VertexConsumer getBuffer(RenderType type) { return m_6299_(type); }

    static BufferSource immediate(BufferBuilder builder) { return new BufferSource(builder, Map.of()); }
    static BufferSource m_109898_(BufferBuilder builder) { return immediate(builder); }

    /** Gives each render type a builder (the shared one unless the type has its own) and ends batches; nothing is drawn. */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        protected final Map<RenderType, BufferBuilder> fixedBuffers;
        private final Map<RenderType, BufferBuilder> started = new HashMap<>();

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.builder = builder;
            this.fixedBuffers = fixedBuffers;
        }

        @Override public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder b = started.get(type);
            if (b != null) return b;
            b = fixedBuffers.getOrDefault(type, builder);
            if (b == builder) for (RenderType open : new java.util.ArrayList<>(started.keySet()))
                if (started.get(open) == builder) endBatch(open);
            b.begin(type.mode(), type.format());
            started.put(type, b);
            return b;
        }

        public void endBatch() {
            for (RenderType type : new java.util.ArrayList<>(started.keySet())) endBatch(type);
        }
        public void m_109911_() { endBatch(); }

        public void endBatch(RenderType type) {
            BufferBuilder b = started.remove(type);
            if (b == null) return;
            type.setupRenderState();
            b.end();
            type.clearRenderState();
        }
        public void m_109912_(RenderType type) { endBatch(type); }
    }
}
