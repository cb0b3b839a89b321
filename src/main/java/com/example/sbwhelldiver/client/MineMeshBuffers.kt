package com.example.sbwhelldiver.client

import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.resources.ResourceLocation

object MineMeshBuffers {
    /**
     * Wraps a buffer source for mine meshes. While a shader pack is active,
     * requests for triangle-mode buffers are redirected to a buffer for the given
     * texture, fed through [TriangleQuads]; all other requests pass through.
     */
    fun wrap(source: MultiBufferSource, texture: ResourceLocation): Wrapped =
        Wrapped(source, texture, ShaderPackCompat.active())

    /**
     * Only one triangle adapter is open at a time; every new buffer request flushes the previous
     * one first.
     */
    class Wrapped(
        private val source: MultiBufferSource,
        private val texture: ResourceLocation,
        private val enabled: Boolean,
    ) : MultiBufferSource {
        private var pending: TriangleQuads? = null

        override fun m_6299_(type: RenderType): VertexConsumer {
            // Flushing before the next request keeps the adapter's queued vertices from ending up
            // after another buffer's vertices.
            finish()
            if (!enabled || type.m_173186_() != VertexFormat.Mode.TRIANGLES) {
                return source.m_6299_(type)
            }
            // Triangle meshes are sent through TriangleQuads into an entity-cutout-style buffer
            // for the given texture instead of the requested type.
            return TriangleQuads(source.m_6299_(RenderType.m_110458_(texture)))
                .also { pending = it }
        }

        // Callers must call this after the last request, or the final adapter's pending vertices
        // are never flushed.
        fun finish() {
            pending?.flush()
            pending = null
        }
    }
}
