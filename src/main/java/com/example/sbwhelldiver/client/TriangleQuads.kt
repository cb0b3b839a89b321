/*
 * Adapts a vertex stream into triangles and writes each as a quad. The attribute setters only
 * record the current values; each vertex-ending call snapshots them into one of three slots. Every
 * third vertex triggers a zero-area test, and a surviving triangle is written as four vertices.
 * They go through `bulk` when `PackedEntityVertices.create` returns one, and straight to `out`
 * otherwise. Callers must finish with `flush`, which both checks that no partial triangle remains
 * and flushes `bulk`.
 */
package com.example.sbwhelldiver.client

import com.mojang.blaze3d.vertex.VertexConsumer

/**
 * Collects vertices into triangles and writes each non-degenerate triangle as a quad whose
 * last vertex is repeated.
 */
internal class TriangleQuads(private val out: VertexConsumer) : VertexConsumer {
    /**
     * This can be null, and `emit` and `flush` both branch on that.
     */
    private val bulk = PackedEntityVertices.create(out)

    /**
     * The current attributes start as opaque white with an upward normal. Each setter overwrites
     * only its own values, so unset attributes carry over to the next vertex.
     */
    private var x = 0.0
    private var y = 0.0
    private var z = 0.0
    private var r = 255
    private var g = 255
    private var b = 255
    private var a = 255
    private var u = 0f
    private var v = 0f
    private var ou = 0
    private var ov = 0
    private var lu = 0
    private var lv = 0
    private var nx = 0f
    private var ny = 1f
    private var nz = 0f
    /**
     * This counts every vertex since construction, and count % 3 picks the slot. It is never
     * reset.
     */
    private var count = 0

    private val position = Array(3) { FloatArray(3) }
    private val color = Array(3) { FloatArray(4) }
    private val uv = Array(3) { FloatArray(2) }
    private val normal = Array(3) { FloatArray(3) }
    /**
     * Per slot: [0] is the overlay pair and [1] is the light pair, each packed as u | v << 16. [2]
     * is RGBA with red in the low byte, so opaque red is 0xFF0000FF.
     */
    private val packed = Array(3) { IntArray(3) }

    override fun m_5483_(posX: Double, posY: Double, posZ: Double): VertexConsumer {
        x = posX
        y = posY
        z = posZ
        return this
    }

    override fun m_6122_(red: Int, green: Int, blue: Int, alpha: Int): VertexConsumer {
        r = red
        g = green
        b = blue
        a = alpha
        return this
    }

    override fun m_7421_(u: Float, v: Float): VertexConsumer {
        this.u = u
        this.v = v
        return this
    }

    override fun m_7122_(u: Int, v: Int): VertexConsumer {
        ou = u
        ov = v
        return this
    }

    override fun m_7120_(u: Int, v: Int): VertexConsumer {
        lu = u
        lv = v
        return this
    }

    override fun m_5601_(normalX: Float, normalY: Float, normalZ: Float): VertexConsumer {
        nx = normalX
        ny = normalY
        nz = normalZ
        return this
    }

    /**
     * The `bulk` path takes the packed colour int, while the fallback passes the float channels.
     */
    private fun emit(index: Int) {
        val vertex = position[index]
        val colors = color[index]
        val texture = uv[index]
        val light = packed[index]
        if (bulk == null) {
            out.m_5954_(
                vertex[0],
                vertex[1],
                vertex[2],
                colors[0],
                colors[1],
                colors[2],
                colors[3],
                texture[0],
                texture[1],
                light[0],
                light[1],
                normal[index][0],
                normal[index][1],
                normal[index][2]
            )
            return
        }
        bulk.vertex(
            vertex[0],
            vertex[1],
            vertex[2],
            light[2],
            texture[0],
            texture[1],
            light[0],
            light[1],
            normal[index][0],
            normal[index][1],
            normal[index][2],
        )
    }

    /**
     * Vertices of an unfinished triangle are never emitted; `check` throws if any are pending.
     */
    fun flush() {
        check(count % 3 == 0) { "Incomplete mine mesh triangle" }
        bulk?.flush()
    }

    override fun m_5752_() {
        val index = count % 3
        position[index][0] = x.toFloat()
        position[index][1] = y.toFloat()
        position[index][2] = z.toFloat()
        color[index][0] = r / 255f
        color[index][1] = g / 255f
        color[index][2] = b / 255f
        color[index][3] = a / 255f
        uv[index][0] = u
        uv[index][1] = v
        normal[index][0] = nx
        normal[index][1] = ny
        normal[index][2] = nz
        packed[index][0] = ou or (ov shl 16)
        packed[index][1] = lu or (lv shl 16)
        packed[index][2] = (r and 0xff) or ((g and 0xff) shl 8) or ((b and 0xff) shl 16) or ((a and 0xff) shl 24)
        completeVertex(index)
    }

    override fun m_5954_(
        posX: Float,
        posY: Float,
        posZ: Float,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float,
        u: Float,
        v: Float,
        overlay: Int,
        light: Int,
        normalX: Float,
        normalY: Float,
        normalZ: Float,
    ) {
        val index = count % 3
        position[index][0] = posX
        position[index][1] = posY
        position[index][2] = posZ
        color[index][0] = red
        color[index][1] = green
        color[index][2] = blue
        color[index][3] = alpha
        uv[index][0] = u
        uv[index][1] = v
        normal[index][0] = normalX
        normal[index][1] = normalY
        normal[index][2] = normalZ
        packed[index][0] = overlay
        packed[index][1] = light
        // Channels are truncated when converted, so 0.5 becomes 127.
        packed[index][2] = ((red * 255f).toInt() and 0xff) or
            (((green * 255f).toInt() and 0xff) shl 8) or
            (((blue * 255f).toInt() and 0xff) shl 16) or
            (((alpha * 255f).toInt() and 0xff) shl 24)
        completeVertex(index)
    }

    private fun completeVertex(index: Int) {
        // The count is bumped before the test, so a triangle that is dropped still advances the
        // slot cycle.
        count++
        if (index != 2) return

        val a = position[0]
        val b = position[1]
        val c = position[2]
        val ux = b[0] - a[0]
        val uy = b[1] - a[1]
        val uz = b[2] - a[2]
        val vx = c[0] - a[0]
        val vy = c[1] - a[1]
        val vz = c[2] - a[2]
        val normalX = uy * vz - uz * vy
        val normalY = uz * vx - ux * vz
        // This is (b − a) × (c − a); its squared length is (2·area)², so triangles with an area of
        // about 5e-9 or less are dropped. It is used only for that test, and each vertex keeps its
        // own stored normal.
        val normalZ = ux * vy - uy * vx
        // Skip degenerate (zero-area) triangles.
        if (normalX * normalX + normalY * normalY + normalZ * normalZ <= 1.0e-16f) return

        // Repeat the last vertex so the triangle fills a quad.
        emit(0)
        emit(1)
        emit(2)
        emit(2)
    }

    /**
     * Stores colour through the same setter used by the per-vertex path.
     */
    override fun m_7404_(red: Int, green: Int, blue: Int, alpha: Int) {
        m_6122_(red, green, blue, alpha)
    }

    override fun m_141991_() = Unit
}
