/*
 * Draws a cannon shell as a stretched, tinted model pointing along its velocity, and during a
 * client smoke test checks that the drawn geometry stays on the shell's path. The render method
 * works out a trail length and centre offset from how far the shell has moved since launch and
 * builds the pose from them. When the smoke-test property is set, the same pose is also rendered
 * into a vertex-bounds collector, and the collector's centre is compared with the expected centre
 * for the first 24 frames across all shells.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleVecUtils
import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.SentryCannonShellEntity
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.math.Axis
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceLocation
import org.joml.Vector3f

class SentryCannonShellRenderer(context: EntityRendererProvider.Context) :
    EntityRenderer<SmallCannonShellEntity>(context) {

    override fun m_5478_(entity: SmallCannonShellEntity): ResourceLocation = TEXTURE

    /**
     * Returns true for any frustum and position, so shells are never culled.
     */
    override fun m_5523_(
        entity: SmallCannonShellEntity,
        frustum: Frustum,
        x: Double,
        y: Double,
        z: Double
    ): Boolean = true

    /**
     * Gives every shell the same light value of 15, whatever its position.
     */
    override fun m_6086_(entity: SmallCannonShellEntity, pos: BlockPos): Int = 15

    override fun m_7392_(
        entity: SmallCannonShellEntity,
        yaw: Float,
        partial: Float,
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int
    ) {
        // An unset property reads as null, and Kotlin's nullable toBoolean turns that into false,
        // so this only runs when the property is explicitly true.
        if (System.getProperty("sbw_helldiver.clientSmokeTest").toBoolean() && entity is SentryCannonShellEntity) {
            ClientSmokeTest.verifyCannonSpawn(entity)
        }

        val model = entity.modelInstance ?: return
        val velocity = entity.m_20184_()
        // A near-zero velocity has no usable direction for the normalizing and rotation below, so
        // such a shell is not drawn.
        if (velocity.m_82556_() < 1.0E-8) return

        // Other shell types have no launch point, so they fall back to the current position.
        val launchPosition = (entity as? SentryCannonShellEntity)?.launchPosition ?: entity.m_20182_()
        val renderedPosition = entity.m_20318_(partial)
        // Projects the offset since launch onto the flight direction, so sideways drift does not
        // count and backward offsets clamp to 0.
        val distanceTravelled = renderedPosition.m_82546_(launchPosition).m_82526_(velocity.m_82541_()).coerceAtLeast(0.0)
        // The trail never extends back past the launch point, so a fresh shell is shorter and pushed forward
        val length = minOf(0.35 * velocity.m_82553_(), distanceTravelled.coerceAtLeast(0.15)).toFloat()
        // With speed 4 and distanceTravelled 0, length is 0.15, offset 0.15 and the centre is
        // +0.075 ahead. With distanceTravelled 10, length is 1.4, offset 0 and the centre is -0.7,
        // behind the shell.
        val offset = (length - distanceTravelled).coerceAtLeast(0.0).toFloat()
        val renderedCenter = offset - length / 2f
        // The expected centre is computed with the pose as it stands before the push, so it is the
        // world-relative target for the smoke-test comparison.
        val expectedCenter = pose.m_85850_().m_252922_()
            .transformPosition(Vector3f(velocity.m_82541_().m_82490_(renderedCenter.toDouble()).m_252839_()))

        // Pop sits in finally so that a failed check cannot leave the pose stack unbalanced.
        pose.m_85836_()
        try {
            val shift = velocity.m_82541_().m_82490_(renderedCenter.toDouble())
            pose.m_85837_(shift.f_82479_, shift.f_82480_, shift.f_82481_)
            pose.m_252781_(Axis.f_252436_.m_252977_(VehicleVecUtils.getYRotFromVector(velocity).toFloat()))
            pose.m_252781_(Axis.f_252529_.m_252977_(-VehicleVecUtils.getXRotFromVector(velocity).toFloat()))
            // The shift below comes after this scale, so in world terms it moves 0.25 × 0.3 along
            // the rotated local Y axis.
            pose.m_85841_(0.3f, 0.3f, length * 2f)
            pose.m_85837_(0.0, -0.25, 0.0)
            model.renderToBuffer(
                pose,
                buffers.m_6299_(RenderType.m_110436_(TEXTURE, 15f, 15f)),
                light,
                OverlayTexture.f_118083_,
                1f, 222f / 255f, 39f / 255f, 1f
            )
            // checkedVertices is shared by all shells, so at most 24 frames are checked in total.
            if (System.getProperty("sbw_helldiver.clientSmokeTest").toBoolean() && checkedVertices < 24) {
                // Compare the rendered geometry's center with where the shell should be drawn
                val bounds = BoundsConsumer()
                // These vertices go to the bounds collector, not to the screen.
                model.renderToBuffer(pose, bounds, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f, true)
                val offPathError = bounds.center().distance(expectedCenter)
                check(offPathError < 0.00003f) { "Cannon shell is off its actual path by $offPathError blocks" }
                checkedVertices += 1
                if (checkedVertices == 24) {
                    LOGGER.info("CANNON_GEOMETRY_PASSED: 24 live shell frames stay on the ballistic path despite a displaced handheld render offset")
                }
            }
        } finally {
            pose.m_85849_()
        }
    }

    // Collects only the bounding box of the vertex positions it receives
    private class BoundsConsumer : VertexConsumer {
        /**
         * Starting at opposite infinities lets the first vertex set both corners.
         */
        private val min = Vector3f(Float.POSITIVE_INFINITY)
        private val max = Vector3f(Float.NEGATIVE_INFINITY)

        override fun m_5483_(x: Double, y: Double, z: Double): VertexConsumer {
            val point = Vector3f(x.toFloat(), y.toFloat(), z.toFloat())
            min.min(point)
            max.max(point)
            return this
        }

        /**
         * If no vertex has arrived, infinity plus negative infinity gives a NaN centre.
         */
        fun center(): Vector3f = Vector3f(min).add(max).mul(0.5f)

        /**
         * Colour, UV, overlay, light and normal data are ignored, since only positions matter.
         */
        override fun m_6122_(r: Int, g: Int, b: Int, a: Int): VertexConsumer = this
        override fun m_7421_(u: Float, v: Float): VertexConsumer = this
        override fun m_7122_(u: Int, v: Int): VertexConsumer = this
        override fun m_7120_(u: Int, v: Int): VertexConsumer = this
        override fun m_5601_(x: Float, y: Float, z: Float): VertexConsumer = this
        override fun m_5752_() = Unit
        override fun m_7404_(r: Int, g: Int, b: Int, a: Int) = Unit
        override fun m_141991_() = Unit
    }

    companion object {
        private val TEXTURE = ResourceLocation("superbwarfare", "textures/bedrock/projectile/small_cannon_shell.png")
        /**
         * Counts frames that passed the check; other code can read it, but only this class writes
         * it.
         */
        var checkedVertices = 0
            private set
    }
}
