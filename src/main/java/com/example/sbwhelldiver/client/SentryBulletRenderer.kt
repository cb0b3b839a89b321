/*
 * Draws each sentry bullet as a short tracer: the projectile model is moved, turned to the motion
 * vector and stretched along it, with a tail length derived from speed and distance travelled
 * since launch. When the sbw_helldiver.clientSmokeTest system property is true, the same render
 * also measures the drawn geometry through BoundsConsumer and compares decoded spawn motion with
 * ClientSmokeTest.bulletSpawnMotion, counting progress in companion state shared by all renderer
 * instances.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity
import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleVecUtils
import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.SentryBulletEntity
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

/**
 * Renders sentry bullets with the Superb Warfare projectile model, stretched into a tracer
 * along the bullet's velocity and tinted with the projectile's synced color.
 */
class SentryBulletRenderer(context: EntityRendererProvider.Context) :
    EntityRenderer<ProjectileEntity>(context) {

    override fun m_5478_(entity: ProjectileEntity): ResourceLocation =
        TEXTURE

    /**
     * Returns true for every bullet without consulting the frustum or the coordinates.
     */
    override fun m_5523_(
        entity: ProjectileEntity,
        frustum: Frustum,
        x: Double,
        y: Double,
        z: Double
    ): Boolean = true

    /**
     * Returns 15 whatever the entity or block position.
     */
    override fun m_6086_(entity: ProjectileEntity, pos: BlockPos): Int = 15

    override fun m_7392_(
        entity: ProjectileEntity,
        entityYaw: Float,
        partialTick: Float,
        poseStack: PoseStack,
        buffer: MultiBufferSource,
        packedLight: Int
    ) {
        val model = entity.modelInstance ?: return
        val motion = entity.m_20184_()
        // Near-zero motion draws nothing, since the normalized direction and the yaw and pitch
        // below need a nonzero vector.
        if (motion.m_82556_() < 1.0e-8) return
        val motionLength = motion.m_82553_()
        // origin and direction are in the current pose space and only feed trailCenter, the center
        // the smoke test expects.
        val origin = poseStack.m_85850_().m_252922_().transformPosition(Vector3f())
        val direction = poseStack.m_85850_().m_252922_()
            .transformDirection(Vector3f(motion.m_82541_().m_252839_()))
        // Projectiles that are not SentryBulletEntity, or lack a launchPosition, fall back to
        // m_20182_.
        val launch = (entity as? SentryBulletEntity)?.launchPosition ?: entity.m_20182_()
        // Distance covered along the flight direction since launch.
        val travel = entity.m_20318_(partialTick)
            .m_82546_(launch)
            .m_82526_(motion.m_82541_())
            .coerceAtLeast(0.0)
        // Tail is 0.7 × speed / 4, capped by travel but never below 0.15: speed 4 with travel 0.3
        // gives 0.3, and with travel 0.05 gives 0.15.
        val tail = (0.7 * motionLength / 4.0).coerceAtMost(travel.coerceAtLeast(0.15)).toFloat()
        // The tracer spans from tip back to tip - tail; with travel 0.05 and tail 0.15, tip is 0.1
        // and the back end lands on the launch point, while once travel reaches tail, tip is 0.
        val tip = (tail - travel).coerceAtLeast(0.0).toFloat()
        val trailCenter = Vector3f(origin)
            .add(Vector3f(direction).mul(tip - tail / 2))

        poseStack.m_85836_()
        try {
            val forward = motion.m_82541_().m_82490_(tip.toDouble())
            poseStack.m_85837_(forward.f_82479_, forward.f_82480_, forward.f_82481_)
            poseStack.m_252781_(Axis.f_252436_.m_252977_(VehicleVecUtils.getYRotFromVector(motion).toFloat()))
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-VehicleVecUtils.getXRotFromVector(motion).toFloat()))
            // The 0.12 cross-section, tail × 4 length and -0.125 offset are what the smoke test
            // checks against trailCenter.
            poseStack.m_85841_(0.12f, 0.12f, tail * 4)
            poseStack.m_85837_(0.0, -0.125, -0.125)

            val entityData = entity.m_20088_()
            val vertexConsumer = buffer.m_6299_(
                RenderType.m_110436_(TEXTURE, 15f, 15f)
            )
            model.renderToBuffer(
                poseStack,
                vertexConsumer,
                packedLight,
                OverlayTexture.f_118083_,
                (entityData.m_135370_(ProjectileEntity.COLOR_R) as Number).toFloat(),
                (entityData.m_135370_(ProjectileEntity.COLOR_G) as Number).toFloat(),
                (entityData.m_135370_(ProjectileEntity.COLOR_B) as Number).toFloat(),
                1f
            )
            // Up to 24 rendered tracers are checked in total, and the first 5 also log their
            // motion.
            if (java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest") &&
                checkedVertices < 24
            ) {
                if (checkedVertices < 5) {
                    LOGGER.info(
                        "TRACER_MOTION_STATE: tick={} pos={} velocity={}",
                        entity.f_19797_,
                        entity.m_20182_(),
                        motion
                    )
                }
                val boundsConsumer = BoundsConsumer()
                // BoundsConsumer keeps only vertex positions, so the check compares the drawn box
                // center with trailCenter within 2e-5 blocks.
                model.renderToBuffer(
                    poseStack,
                    boundsConsumer,
                    packedLight,
                    OverlayTexture.f_118083_,
                    1f,
                    1f,
                    1f,
                    1f,
                    true
                )
                val center = boundsConsumer.center()
                check(center.distance(trailCenter) < 2.0e-5f) {
                    "Visible tracer is off its projectile path by ${center.distance(trailCenter)} blocks"
                }
                checkedVertices++
                if (checkedVertices == 24) {
                    LOGGER.info("TRACER_GEOMETRY_PASSED: 24 live tracers stay on their path and trail their bullet tip")
                }
            }
            // Smoke test: the spawn velocity decoded on the client must match the server's.
            if (
                java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest") &&
                checkedSpawnMotion.size < 8 &&
                entity.m_19879_() !in checkedSpawnMotion
            ) {
                // If either value is missing the id is not recorded, so the bullet is tried again
                // on a later frame.
                val serverMotion = ClientSmokeTest.bulletSpawnMotion[entity.m_19879_()]
                val decodedMotion = (entity as? SentryBulletEntity)?.initialSpawnMotion
                if (serverMotion != null && decodedMotion != null) {
                    check(serverMotion.m_82554_(decodedMotion) < 1.0e-8) {
                        "Spawned bullet velocity was clipped: server=$serverMotion decoded=$decodedMotion"
                    }
                    // Each entity id is verified once, and 8 distinct bullets finish the test.
                    checkedSpawnMotion += entity.m_19879_()
                    if (checkedSpawnMotion.size == 8) {
                        LOGGER.info("BULLET_SPAWN_MOTION_PASSED: decoded full-speed spawn data matches the server without clipping")
                    }
                }
            }
        } finally {
            // Popped in finally so a failed check still leaves the pose stack balanced.
            poseStack.m_85849_()
        }
    }

    /**
     * Tracks the axis-aligned min and max of every vertex position it receives and ignores every
     * other attribute.
     */
    private class BoundsConsumer : VertexConsumer {
        /**
         * Infinite starting corners let the first vertex set both; with no vertices the center is
         * NaN and the distance check fails.
         */
        private val min = Vector3f(Float.POSITIVE_INFINITY)
        private val max = Vector3f(Float.NEGATIVE_INFINITY)

        override fun m_5483_(x: Double, y: Double, z: Double): VertexConsumer {
            val point = Vector3f(x.toFloat(), y.toFloat(), z.toFloat())
            min.min(point)
            max.max(point)
            return this
        }

        override fun m_6122_(r: Int, g: Int, b: Int, a: Int) = this
        override fun m_7421_(u: Float, v: Float) = this
        override fun m_7122_(u: Int, v: Int) = this
        override fun m_7120_(u: Int, v: Int) = this
        override fun m_5601_(x: Float, y: Float, z: Float) = this
        override fun m_5752_() {}
        override fun m_7404_(r: Int, g: Int, b: Int, a: Int) {}
        override fun m_141991_() {}

        fun center(): Vector3f = Vector3f(min).add(max).mul(0.5f)
    }

    companion object {
        private val TEXTURE = ResourceLocation(
            "superbwarfare",
            "textures/bedrock/projectile/projectile.png"
        )
        /**
         * Counts tracers already checked; only this class changes it, and every renderer instance
         * shares it for the life of the process.
         */
        var checkedVertices = 0
            private set
        /**
         * Entity ids whose spawn motion matched, in insertion order; its size caps checking at 8
         * bullets.
         */
        val checkedSpawnMotion = linkedSetOf<Int>()
    }
}
