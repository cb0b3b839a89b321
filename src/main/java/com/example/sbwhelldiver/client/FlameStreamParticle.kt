package com.example.sbwhelldiver.client

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.particle.ParticleProvider
import net.minecraft.client.particle.ParticleRenderType
import net.minecraft.client.particle.SpriteSet
import net.minecraft.client.particle.TextureSheetParticle
import net.minecraft.core.particles.SimpleParticleType

/**
 * One class for the flame sentry's three particle looks: the burning stream at the nozzle, the
 * white smoke puffed out while igniting ([soot]), and the black soot shed by lobbed flames
 * ([soot] and [lobbed]).
 */
class FlameStreamParticle(
    level: ClientLevel,
    x: Double,
    y: Double,
    z: Double,
    vx: Double,
    vy: Double,
    vz: Double,
    private val sprites: SpriteSet,
    private val soot: Boolean,
    private val lobbed: Boolean,
) : TextureSheetParticle(level, x, y, z, vx, vy, vz) {
    private val peakAlpha: Float
    private val startSize: Float

    init {
        // Assigned again so the particle moves at exactly the given velocity, not the one the base
        // constructor derives from it.
        xd = vx
        yd = vy
        zd = vz
        // Default for flame tongues. The smoke branches set a negative value, which makes them
        // rise.
        gravity = 0f
        if (!soot) {
            // A short-lived flame tongue: 6..9 ticks, yellow-white at first.
            lifetime = 6 + random.nextInt(4)
            friction = 0.9f
            startSize = 0.35f
            peakAlpha = 0.9f
            rCol = 1.0f
            gCol = 0.82f
            bCol = 0.45f
        } else if (!lobbed) {
            // Ignition smoke: pale grey puffs that drift with the barrel's breath.
            lifetime = 24 + random.nextInt(12)
            friction = 0.92f
            gravity = -0.004f
            startSize = 0.22f
            peakAlpha = 0.45f
            rCol = 0.86f
            gCol = 0.86f
            bCol = 0.84f
        } else {
            // Soot from lobbed flames: dark, slowly rising and spreading.
            lifetime = 30 + random.nextInt(16)
            friction = 0.9f
            gravity = -0.006f
            startSize = 0.45f
            peakAlpha = 0.55f
            rCol = 0.10f
            gCol = 0.09f
            bCol = 0.08f
        }
        quadSize = startSize
        alpha = peakAlpha
        setSpriteFromAge(sprites)
    }

    override fun tick() {
        super.tick()
        // progress runs from 0 to 1 over the particle's life.
        val progress = age.toFloat() / lifetime
        if (!soot) {
            // The flame cools from yellow to deep orange and fades out over its last half.
            gCol = 0.82f - 0.5f * progress
            bCol = 0.45f * (1f - progress)
            // The fade is quadratic, so at half life alpha is still 75% of peak.
            alpha = peakAlpha * (1f - progress * progress)
            // The tongue grows to 2.5 times its starting size.
            quadSize = startSize * (1f + 1.5f * progress)
        } else {
            // Smoke swells to three times its size and fades in over 3 ticks and out to nothing.
            alpha = peakAlpha * minOf(age / 3f, 1f - progress).coerceIn(0f, 1f)
            quadSize = startSize * (1f + 2f * progress)
        }
        setSpriteFromAge(sprites)
    }

    override fun getRenderType(): ParticleRenderType = ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT

    /**
     * lobbed defaults to false, so only a provider built with true makes the dark soot.
     */
    class Provider(
        private val sprites: SpriteSet,
        private val soot: Boolean,
        private val lobbed: Boolean = false,
    ) : ParticleProvider<SimpleParticleType> {
        override fun createParticle(
            type: SimpleParticleType,
            level: ClientLevel,
            x: Double,
            y: Double,
            z: Double,
            vx: Double,
            vy: Double,
            vz: Double
        ): FlameStreamParticle = FlameStreamParticle(level, x, y, z, vx, vy, vz, sprites, soot, lobbed)
    }
}
