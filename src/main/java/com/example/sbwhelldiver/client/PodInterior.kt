/*
 * Draws the opened interior of a hellpod as a circular hole cut into what is already on screen.
 * render turns the pod's phase and age into an openness factor and then runs three disk passes in
 * order: the first marks the opening in one stencil bit, the second pushes those pixels to the far
 * plane and paints them, and the third draws a floor that only appears inside the mark. Every GL
 * setting it touches is read first and restored in a finally block.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferUploader
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.GameRenderer
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11

object PodInterior {

    fun render(pod: AbstractHellpodEntity, partial: Float, pose: PoseStack) {
        // Openness runs from 0 (closed) to 1 (open); while deploying it rises after a delay:
        // phaseAge plus partial of 3 gives 0, 6.5 gives 0.5 and 10 or more gives 1.
        val openness = when (pod.phase) {
            AbstractHellpodEntity.Phase.DEPLOYING ->
                ((pod.phaseAge + partial - 3) / 7f)
                    .coerceIn(0f, 1f)

            AbstractHellpodEntity.Phase.ACTIVE -> 1f
            // With retractTicks 20, phaseAge 9 gives (20 - 9 - 2) / 9 = 1 and phaseAge 18 gives 0,
            // so the opening closes near the end of retraction.
            AbstractHellpodEntity.Phase.RETRACTING ->
                ((pod.retractTicks - pod.phaseAge - partial - 2) / 9f)
                    .coerceIn(0f, 1f)

            AbstractHellpodEntity.Phase.DESTROYED -> 1f
            // A spent pod closes over 8 ticks: age 4 gives 0.5 and age 8 gives 0.
            AbstractHellpodEntity.Phase.SPENT ->
                (1f - (pod.phaseAge + partial) / 8f).coerceIn(0f, 1f)

            else -> 0f
        }
        // Returning before any state is read leaves GL untouched for closed pods and for any phase
        // not listed above.
        if (openness <= 0f) return

        // The stencil test below needs a stencil buffer on the main render target.
        with(Minecraft.m_91087_().m_91385_()) { if (!isStencilEnabled) enableStencil() }

        // One stencil bit serves as reference, read mask and write mask, so the passes ignore and
        // keep the other stencil bits.
        val cockpitContour = 0x80
        val stencilWasEnabled = GL11.glIsEnabled(GL11.GL_STENCIL_TEST)
        val cullWasEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE)
        val blendWasEnabled = GL11.glIsEnabled(GL11.GL_BLEND)
        val depthTestWasEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST)
        val depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC)
        val depthMaskWasWritable = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK)
        // Saved as two doubles because the second pass pins the range to the far plane and both
        // the third pass and the finally block put it back.
        val depthRange = BufferUtils.createDoubleBuffer(2).also { GL11.glGetDoublev(GL11.GL_DEPTH_RANGE, it) }
        val colorWriteMask = BufferUtils.createByteBuffer(4).also { GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, it) }
        // Stencil state is changed directly through GL11, so save it to restore afterwards.
        val oldStencilFunction = GL11.glGetInteger(GL11.GL_STENCIL_FUNC)
        val oldStencilReference = GL11.glGetInteger(GL11.GL_STENCIL_REF)
        val oldStencilValueMask = GL11.glGetInteger(GL11.GL_STENCIL_VALUE_MASK)
        val oldStencilWriteMask = GL11.glGetInteger(GL11.GL_STENCIL_WRITEMASK)
        val oldStencilFail = GL11.glGetInteger(GL11.GL_STENCIL_FAIL)
        val oldDepthFail = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_FAIL)
        val oldDepthPass = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_PASS)
        val oldStencilClearValue = GL11.glGetInteger(GL11.GL_STENCIL_CLEAR_VALUE)
        val oldShader = RenderSystem.getShader()

        try {
            RenderSystem.setShader { GameRenderer.m_172811_() }

            RenderSystem.disableCull()
            RenderSystem.disableBlend()
            RenderSystem.enableDepthTest()
            GL11.glEnable(GL11.GL_STENCIL_TEST)
            // The write mask is set before the clear, so glClear resets only the 0x80 bit to 0.
            GL11.glStencilMask(cockpitContour)
            GL11.glClearStencil(0)
            GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT)
            GL11.glStencilFunc(GL11.GL_ALWAYS, cockpitContour, cockpitContour)
            // Only disk fragments that pass the LEQUAL depth test write the bit, so the opening is
            // not marked where nearer geometry already covers it.
            GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE)
            RenderSystem.colorMask(false, false, false, false)
            RenderSystem.depthMask(false)
            RenderSystem.depthFunc(GL11.GL_LEQUAL)

            // Mark the opening in the stencil buffer without writing color or depth.
            val contourScale = 0.79f * openness
            disk(pose, contourScale, 0.12f, 0, 0, 0)

            // Fill the marked pixels at the far plane so the interior shows through the opening.
            GL11.glStencilMask(0)
            GL11.glStencilFunc(GL11.GL_EQUAL, cockpitContour, cockpitContour)
            GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP)
            RenderSystem.depthMask(true)
            RenderSystem.depthFunc(GL11.GL_ALWAYS)
            // Range 1 to 1 gives every fragment far-plane depth, and ALWAYS with depth writes on
            // overwrites the stored depth inside the opening, so nothing drawn there earlier can
            // hide the floor.
            GL11.glDepthRange(1.0, 1.0)
            RenderSystem.colorMask(true, true, true, true)
            disk(pose, contourScale, 0.12f, 18, 23, 20)

            // Draw the floor below the opening, still restricted to the marked pixels.
            GL11.glDepthRange(depthRange.get(0), depthRange.get(1))
            RenderSystem.depthFunc(GL11.GL_LEQUAL)
            RenderSystem.colorMask(true, true, true, true)
            // The floor is wider and lower than the opening, but stencil EQUAL still limits it to
            // the marked pixels.
            disk(pose, 1.05f, -3.7f, 18, 23, 20)
        } finally {
            // Restore every OpenGL setting changed above.
            GL11.glDepthRange(depthRange.get(0), depthRange.get(1))
            RenderSystem.depthMask(depthMaskWasWritable)
            RenderSystem.depthFunc(depthFunction)
            RenderSystem.colorMask(
                colorWriteMask.get(0).toInt() != 0,
                colorWriteMask.get(1).toInt() != 0,
                colorWriteMask.get(2).toInt() != 0,
                colorWriteMask.get(3).toInt() != 0
            )
            GL11.glStencilMask(oldStencilWriteMask)
            GL11.glStencilFunc(oldStencilFunction, oldStencilReference, oldStencilValueMask)
            GL11.glStencilOp(oldStencilFail, oldDepthFail, oldDepthPass)
            GL11.glClearStencil(oldStencilClearValue)
            if (!stencilWasEnabled) GL11.glDisable(GL11.GL_STENCIL_TEST)
            if (cullWasEnabled) RenderSystem.enableCull() else RenderSystem.disableCull()
            if (blendWasEnabled) RenderSystem.enableBlend() else RenderSystem.disableBlend()
            if (depthTestWasEnabled) RenderSystem.enableDepthTest() else RenderSystem.disableDepthTest()
            RenderSystem.setShader { oldShader }
        }
    }

    /**
     * Builds a flat opaque disk as a triangle fan: a center vertex, then 33 rim vertices where i =
     * 32 repeats angle 2π to close the fan; i = 0 sits at (0, height, radius). Each call hands its
     * buffer to BufferUploader, using the state render set just before.
     */
    private fun disk(pose: PoseStack, radius: Float, height: Float, r: Int, g: Int, b: Int) {
        val tesselator = Tesselator.m_85913_()
        val buffer = tesselator.m_85915_()
        val matrix = pose.m_85850_().m_252922_()
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_)
        buffer.m_252986_(matrix, 0f, height, 0f)
            .m_6122_(r, g, b, 0xFF).m_5752_()
        for (i in 0..32) {
            val angle = i * Math.PI * 2 / 32
            buffer.m_252986_(matrix, (kotlin.math.sin(angle) * radius).toFloat(), height, (kotlin.math.cos(angle) * radius).toFloat())
                .m_6122_(r, g, b, 0xFF).m_5752_()
        }
        BufferUploader.m_231202_(buffer.m_231175_())
    }
}
