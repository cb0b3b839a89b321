/*
 * Simulates and draws a spent brass casing on the client, sized by one of three kinds. Each tick
 * saves the previous angles, lets the base particle move it, then tumbles it while airborne or
 * lays it flat once grounded. Drawing blends between the saved and current angles and position,
 * and builds an eight-sided capped cylinder out of quads. The provider creates one particle per
 * spawn for a fixed kind and sprite set. When the smoke-test system property is set, creation,
 * landing, drawing and early flight distances are tallied in shared companion counters, and a
 * failed distance check throws.
 */
package com.example.sbwhelldiver.client

import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Camera
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.particle.Particle
import net.minecraft.client.particle.ParticleProvider
import net.minecraft.client.particle.ParticleRenderType
import net.minecraft.client.particle.SpriteSet
import net.minecraft.client.particle.TextureSheetParticle
import net.minecraft.core.particles.SimpleParticleType
import net.minecraft.util.Mth
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class CasingParticle(
    level: ClientLevel,
    x: Double,
    y: Double,
    z: Double,
    velocityX: Double,
    velocityY: Double,
    velocityZ: Double,
    sprites: SpriteSet,
    private val kind: Kind,
) : TextureSheetParticle(level, x, y, z) {
    /**
     * Sizes are in blocks: radius sets the box, the ground lift and the barrel width, and length
     * is the distance between the two caps.
     */
    enum class Kind(val radius: Float, val length: Float) {
        MACHINE_GUN(radius = 0.013f, length = 0.105f),
        GATLING(radius = 0.017f, length = 0.140f),
        CANNON(radius = 0.033f, length = 0.290f),
    }

    /**
     * Machine gun rounds start at 90 degrees pitch and face along their horizontal velocity; other
     * kinds get random angles in [0, 360).
     */
    private var pitch = if (kind == Kind.MACHINE_GUN) 90f else f_107223_.m_188501_() * 360f
    private var previousPitch = pitch
    private var yaw = if (kind == Kind.MACHINE_GUN) {
        // atan2(-z, x): a velocity of (0, y, 1) gives -90 degrees.
        Math.toDegrees(kotlin.math.atan2(-velocityZ, velocityX)).toFloat()
    } else {
        f_107223_.m_188501_() * 360f
    }
    private var previousYaw = yaw
    private var landed = false
    /**
     * The spawn point is kept for the smoke-test distance checks in the tick.
     */
    private val launchX = x
    private val launchY = y
    private val launchZ = z

    init {
        f_107215_ = velocityX
        f_107216_ = velocityY
        f_107217_ = velocityZ
        f_107225_ = 100
        f_107226_ = 0.8f
        f_172258_ = 0.94f
        // Both sides of the box are twice the radius, for example 0.066 for CANNON.
        m_107250_(kind.radius * 2f, kind.radius * 2f)
        m_108335_(sprites)
        if (probe) {
            created[kind] = (created[kind] ?: 0) + 1
        }
    }

    override fun m_5989_() {
        // Saved before the base tick so that drawing can blend the last and current angles.
        previousPitch = pitch
        previousYaw = yaw
        super.m_5989_()
        // When f_107224_ reaches 2, a machine gun casing must be more than 0.2 blocks horizontally
        // from its spawn point; otherwise check throws IllegalStateException.
        if (probe && kind == Kind.MACHINE_GUN && f_107224_ == 2) {
            val horizontalDistance = kotlin.math.hypot(f_107212_ - launchX, f_107214_ - launchZ)
            check(horizontalDistance > 0.2) {
                "Machine gun casing failed to clear its receiver: $horizontalDistance"
            }
            machineGunThrown++
        }
        // When f_107224_ reaches 6, a cannon case must still be unlanded, more than 0.12 above its
        // spawn height and more than 0.2 away horizontally.
        if (probe && kind == Kind.CANNON && f_107224_ == 6) {
            val rise = f_107213_ - launchY
            val horizontalDistance = kotlin.math.hypot(f_107212_ - launchX, f_107214_ - launchZ)
            check(!landed && rise > 0.12 && horizontalDistance > 0.2) {
                "Cannon case failed to leave its port: rise=$rise, horizontal=$horizontalDistance"
            }
            cannonThrown++
        }
        // While f_107218_ is set, the casing lies flat at 90 degrees pitch and stops spinning;
        // only the first such tick adds to grounded.
        if (f_107218_) {
            pitch = 90f
            if (!landed) {
                landed = true
                if (probe) {
                    grounded[kind] = (grounded[kind] ?: 0) + 1
                }
            }
        } else {
            // Airborne tumble per tick is 31 degrees of pitch and 13 of yaw, and the angles are
            // never wrapped.
            pitch += 31f
            yaw += 13f
        }
    }

    override fun m_7556_(): ParticleRenderType =
        ParticleRenderType.f_107430_

    override fun m_5744_(buffer: VertexConsumer, camera: Camera, partialTick: Float) {
        if (probe) {
            rendered += kind
        }
        // Yaw is applied before pitch, and both are converted from degrees to radians.
        val rotation = Quaternionf()
            .rotateY(Mth.m_14179_(partialTick, previousYaw, yaw) * (PI.toFloat() / 180f))
            .rotateX(Mth.m_14179_(partialTick, previousPitch, pitch) * (PI.toFloat() / 180f))
        // Position is blended between the previous and current values and made relative to the
        // camera.
        val center = Vector3f(
            (Mth.m_14139_(partialTick.toDouble(), f_107209_, f_107212_) - camera.m_90583_().f_82479_).toFloat(),
            (Mth.m_14139_(partialTick.toDouble(), f_107210_, f_107213_) - camera.m_90583_().f_82480_ +
                // Casings other than an airborne machine gun round are lifted by their radius.
                if (kind == Kind.MACHINE_GUN && !landed) {
                    0.0
                } else {
                    // For example, a cannon case is raised by 0.033 + 0.002 = 0.035.
                    kind.radius + 0.002
                }).toFloat(),
            (Mth.m_14139_(partialTick.toDouble(), f_107211_, f_107214_) - camera.m_90583_().f_82481_).toFloat(),
        )
        val light = m_6355_(partialTick)
        val halfLength = kind.length / 2f
        // Eight 45-degree segments each add a side quad, a ring of the top cap, a sunken top disk
        // slice and a bottom triangle.
        for (part in 0 until 8) {
            val startAngle = Math.PI * 2.0 * part / 8.0
            val endAngle = Math.PI * 2.0 * (part + 1) / 8.0
            val startX = cos(startAngle).toFloat() * kind.radius
            val startZ = sin(startAngle).toFloat() * kind.radius
            val endX = cos(endAngle).toFloat() * kind.radius
            val endZ = sin(endAngle).toFloat() * kind.radius
            // Alternating tints of 1 and 0.8 make the eight facets visible.
            val side = if (part % 2 == 0) 1f else 0.8f
            renderFace(rotation, center, buffer, light,
                Vector3f(startX, -halfLength, startZ), Vector3f(endX, -halfLength, endZ),
                Vector3f(endX, halfLength, endZ), Vector3f(startX, halfLength, startZ), side)
            // The closed tapered end cap gives the brass no hollow, dark opening.
            renderFace(rotation, center, buffer, light,
                Vector3f(startX, halfLength, startZ), Vector3f(endX, halfLength, endZ),
                Vector3f(endX * 0.65f, halfLength, endZ * 0.65f),
                Vector3f(startX * 0.65f, halfLength, startZ * 0.65f), 1f)
            // The inner disk sits half a radius below the top and is tinted 0.25; repeating the
            // centre point turns the quad into a triangle.
            renderFace(rotation, center, buffer, light,
                Vector3f(startX * 0.65f, halfLength - kind.radius * 0.5f, startZ * 0.65f),
                Vector3f(endX * 0.65f, halfLength - kind.radius * 0.5f, endZ * 0.65f),
                Vector3f(0f, halfLength - kind.radius * 0.5f, 0f),
                Vector3f(0f, halfLength - kind.radius * 0.5f, 0f), 0.25f)
            // The bottom triangle lists the rim points end before start, the reverse of the faces
            // above, and is tinted 0.7.
            renderFace(rotation, center, buffer, light,
                Vector3f(endX, -halfLength, endZ), Vector3f(startX, -halfLength, startZ),
                Vector3f(0f, -halfLength, 0f), Vector3f(0f, -halfLength, 0f), 0.7f)
        }
    }

    private fun renderVertex(
        rotation: Quaternionf,
        center: Vector3f,
        buffer: VertexConsumer,
        light: Int,
        point: Vector3f,
        u: Float,
        v: Float,
        tint: Float,
    ) {
        // Rotating and adding change the point in place, which each caller allows by passing a
        // freshly built vector.
        point.rotate(rotation).add(center)
        buffer.m_5483_(point.x.toDouble(), point.y.toDouble(), point.z.toDouble()).m_7421_(u, v)
            .m_85950_(tint, tint, tint, 1f).m_85969_(light).m_5752_()
    }

    private fun renderFace(
        rotation: Quaternionf,
        center: Vector3f,
        buffer: VertexConsumer,
        light: Int,
        first: Vector3f,
        second: Vector3f,
        third: Vector3f,
        fourth: Vector3f,
        tint: Float,
    ) {
        // Corners go out in the order first, fourth, third, second, matched to the four UV
        // corners, so each face spans the whole sprite.
        renderVertex(rotation, center, buffer, light, first, m_5970_(), m_5950_(), tint)
        renderVertex(rotation, center, buffer, light, fourth, m_5970_(), m_5951_(), tint)
        renderVertex(rotation, center, buffer, light, third, m_5952_(), m_5951_(), tint)
        renderVertex(rotation, center, buffer, light, second, m_5952_(), m_5950_(), tint)
    }

    internal class Provider(
        private val sprites: SpriteSet,
        private val kind: Kind,
    ) : ParticleProvider<SimpleParticleType> {
        override fun m_6966_(
            type: SimpleParticleType,
            level: ClientLevel,
            x: Double,
            y: Double,
            z: Double,
            xSpeed: Double,
            ySpeed: Double,
            zSpeed: Double,
        ): Particle = CasingParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites, kind)
    }

    companion object {
        // Smoke-test counters, only tracked when the clientSmokeTest property is set.
        private val probe = java.lang.Boolean.getBoolean("sbw_helldiver.clientSmokeTest")
        val created = mutableMapOf<Kind, Int>()
        val grounded = mutableMapOf<Kind, Int>()
        /**
         * Holds each kind that has been drawn at least once.
         */
        val rendered = mutableSetOf<Kind>()
        /**
         * Only this class changes the thrown counts, adding one for each passed check.
         */
        var machineGunThrown = 0
            private set
        var cannonThrown = 0
            private set
    }
}
