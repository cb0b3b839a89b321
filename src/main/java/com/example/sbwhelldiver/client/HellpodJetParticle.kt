package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.init.ModParticles
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Camera
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.particle.ParticleProvider
import net.minecraft.client.particle.ParticleRenderType
import net.minecraft.client.particle.SpriteSet
import net.minecraft.client.particle.TextureSheetParticle
import net.minecraft.core.particles.SimpleParticleType
import net.minecraft.world.phys.Vec3

/**
 * Retro-rocket exhaust of a braking hellpod: short flame tongues from each nozzle, and on every
 * other tick a smoke puff that alternates between white and black.
 */
class HellpodJetParticle(
    level: ClientLevel,
    x: Double,
    y: Double,
    z: Double,
    vx: Double,
    vy: Double,
    vz: Double,
    private val sprites: SpriteSet,
) : TextureSheetParticle(level, x, y, z, vx, vy, vz) {
    /**
     * These are var because becomeSmoke replaces the flame values after construction.
     */
    private var smoke = false
    private var peakAlpha = 0.95f
    private var startSize = 0.55f

    init {
        xd = vx
        yd = vy
        zd = vz
        // Flame tongues live 4..6 ticks and lose most of their speed to friction.
        lifetime = 4 + random.nextInt(3)
        friction = 0.78f
        gravity = 0f
        quadSize = startSize
        alpha = peakAlpha
        rCol = 1.0f
        gCol = 0.78f
        bCol = 0.42f
        setSpriteFromAge(sprites)
        // Every particle is counted here, including those later turned into smoke.
        created++
    }

    /** Turns this particle into a slow, swelling smoke puff. */
    private fun becomeSmoke(white: Boolean) {
        smoke = true
        // This is called straight after creation, so the new lifetime counts from age 0.
        lifetime = 28 + random.nextInt(14)
        friction = 0.9f
        gravity = -0.004f
        startSize = 0.9f
        peakAlpha = if (white) 0.5f else 0.6f
        quadSize = startSize
        alpha = peakAlpha
        val shade = if (white) 0.88f else 0.12f
        rCol = shade
        gCol = shade
        bCol = shade * 0.96f
        setSpriteFromAge(sprites)
    }

    override fun tick() {
        super.tick()
        val progress = age.toFloat() / lifetime
        if (smoke) {
            // Smoke fades linearly and swells to 3.5 times its starting size.
            alpha = peakAlpha * (1f - progress)
            quadSize = startSize * (1f + 2.5f * progress)
        } else {
            // The tongue cools towards orange and shrinks as it fades.
            gCol = 0.78f - 0.45f * progress
            bCol = 0.42f * (1f - progress)
            alpha = peakAlpha * (1f - progress)
            // The tongue shrinks to 60% by the end of its life.
            quadSize = startSize * (1f - 0.4f * progress)
        }
        setSpriteFromAge(sprites)
    }

    override fun m_5744_(buffer: VertexConsumer, camera: Camera, partialTick: Float) {
        rendered++
        super.m_5744_(buffer, camera, partialTick)
    }

    override fun getRenderType(): ParticleRenderType = ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT

    class Provider(private val sprites: SpriteSet) : ParticleProvider<SimpleParticleType> {
        override fun createParticle(
            type: SimpleParticleType,
            level: ClientLevel,
            x: Double,
            y: Double,
            z: Double,
            vx: Double,
            vy: Double,
            vz: Double
        ): HellpodJetParticle = HellpodJetParticle(level, x, y, z, vx, vy, vz, sprites)
    }

    companion object {
        /** Counters read by the beacon client smoke test. */
        var created = 0
            private set
        var rendered = 0
            private set
        var whiteSmoke = 0
            private set
        var blackSmoke = 0
            private set
        private var nextWhite = true

        /**
         * Nozzle positions and directions are profile vectors in the pod's frame, turned by its
         * yaw. The pod's own motion is added so the exhaust leaves with it.
         */
        private fun spawn(entity: AbstractHellpodEntity, nozzle: Vec3, flight: Vec3, partial: Float, speed: Double): HellpodJetParticle? {
            // Degrees to radians, negated so the profile vectors turn the same way as the pod.
            val yaw = -entity.yRot * 0.017453292f
            val at = entity.getPosition(partial).add(nozzle.m_82524_(yaw))
            // The pod's move over the last tick, added so the exhaust keeps up with a falling pod.
            val motion = entity.position().subtract(entity.getPosition(0f))
            val velocity = flight.m_82524_(yaw).normalize().scale(speed).add(motion)
            return Minecraft.getInstance().particleEngine.createParticle(
                ModParticles.HELLPOD_JET.get(), at.x, at.y, at.z, velocity.x, velocity.y, velocity.z,
            ) as? HellpodJetParticle
        }

        /** One flame tongue; [sample] 0..2 spreads the three tongues of a tick along the pod's path. */
        fun emit(entity: AbstractHellpodEntity, nozzle: Vec3, sample: Int, flight: Vec3) {
            // Samples 0, 1 and 2 sit at 1/3, 2/3 and 1 of the tick. Speed is 0.8 to 1.1.
            spawn(entity, nozzle, flight, (sample + 1) / 3f, 0.8 + entity.random.nextDouble() * 0.3)
        }

        fun emitSmoke(entity: AbstractHellpodEntity, nozzle: Vec3, flight: Vec3) {
            // Puffs leave at the pod's current position at a slow 0.35.
            val puff = spawn(entity, nozzle, flight, 1f, 0.35) ?: return
            val white = nextWhite
            // The alternation is shared by all pods, not kept per pod.
            nextWhite = !nextWhite
            puff.becomeSmoke(white)
            // Only puffs that actually spawned are counted.
            if (white) whiteSmoke++ else blackSmoke++
        }
    }
}
