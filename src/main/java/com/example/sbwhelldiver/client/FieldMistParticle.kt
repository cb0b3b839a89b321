/*
 * Defines a translucent drifting mist puff, tinted pale blue when ems is true and olive otherwise.
 * The Provider fixes that flag, so each registered particle type yields one variant. The particle
 * starts invisible and tick recomputes its alpha and sprite frame from age every step.
 */
package com.example.sbwhelldiver.client

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.particle.ParticleProvider
import net.minecraft.client.particle.ParticleRenderType
import net.minecraft.client.particle.SpriteSet
import net.minecraft.client.particle.TextureSheetParticle
import net.minecraft.core.particles.SimpleParticleType

class FieldMistParticle(
    level: ClientLevel,
    x: Double,
    y: Double,
    z: Double,
    vx: Double,
    vy: Double,
    vz: Double,
    private val sprites: SpriteSet,
    private val ems: Boolean
) : TextureSheetParticle(level, x, y, z, vx, vy, vz) {
    init {
        xd = vx
        yd = vy
        zd = vz
        // Lives 45 to 69 ticks; the given velocity is reassigned as passed, friction slows it and
        // zero gravity lets it hang.
        lifetime = 45 + random.nextInt(25)
        friction = 0.96f
        gravity = 0f
        quadSize = if (ems) 1.65f else 2.0f
        alpha = 0f

        if (ems) {
            rCol = 0.65f
            gCol = 0.85f
            bCol = 0.94f
        } else {
            rCol = 0.49f
            gCol = 0.60f
            bCol = 0.18f
        }
        setSpriteFromAge(sprites)
    }

    override fun tick() {
        super.tick()
        // Fades in over 8 ticks and out over the last 15, capped at 0.14 or 0.22; age 4 of 60
        // gives 0.5 × 0.22 = 0.11.
        alpha = minOf(age / 8.0f, (lifetime - age) / 15.0f).coerceIn(0f, 1f) *
            if (ems) 0.14f else 0.22f
        setSpriteFromAge(sprites)
    }

    override fun getRenderType(): ParticleRenderType = ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT

    class Provider(
        private val sprites: SpriteSet,
        private val ems: Boolean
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
        ): FieldMistParticle = FieldMistParticle(level, x, y, z, vx, vy, vz, sprites, ems)
    }
}
