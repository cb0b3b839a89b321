/*
 * Registers nine simple particle types under sbw_helldiver: gas and EMS clouds, three shell
 * casings, a hellpod jet and three flame effects.
 */
package com.example.sbwhelldiver.init

import net.minecraft.core.particles.SimpleParticleType
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries

object ModParticles {
    /**
     * PARTICLES has no explicit type and is inferred from create. Like the other registers, it
     * must be attached to the mod event bus before any field resolves.
     */
    val PARTICLES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "sbw_helldiver")

    /**
     * The false argument leaves the override-limiter flag off, so these particles obey the
     * client's normal particle limits.
     */
    val GAS_CLOUD = PARTICLES.register("gas_cloud") { SimpleParticleType(false) }
    val EMS_CLOUD = PARTICLES.register("ems_cloud") { SimpleParticleType(false) }
     val MACHINE_GUN_CASING = PARTICLES.register("machine_gun_casing") { SimpleParticleType(false) }
     val GATLING_CASING = PARTICLES.register("gatling_casing") { SimpleParticleType(false) }
     val CANNON_CASING = PARTICLES.register("cannon_casing") { SimpleParticleType(false) }
     val HELLPOD_JET = PARTICLES.register("hellpod_jet") { SimpleParticleType(false) }
    val FLAME_STREAM = PARTICLES.register("flame_stream") { SimpleParticleType(false) }
    val IGNITION_SMOKE = PARTICLES.register("ignition_smoke") { SimpleParticleType(false) }
    val FLAME_SOOT = PARTICLES.register("flame_soot") { SimpleParticleType(false) }
}
