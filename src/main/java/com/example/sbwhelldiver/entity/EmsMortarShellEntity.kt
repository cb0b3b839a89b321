/*
 * Mortar shell whose server-side impact runs a sentry explosion sized by the ems_mortar_sentry
 * config's inner radius, then spawns an EMS mortar field at the impact point.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity
import com.example.sbwhelldiver.config.TurretConfigs
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

class EmsMortarShellEntity(
    type: EntityType<out SmallCannonShellEntity>,
    level: Level,
) : MortarShellEntity(type, level) {
    init {
        setExplosionDamage(15f)
        setExplosionRadius(2f)
    }

    override fun impact(at: Vec3, destroyBlocks: Boolean) {
        // Client-side copies return here, so the blast and field are spawned by the server alone.
        val server = level() as? ServerLevel ?: return
        if (exploded) return
        SentryExplosion.explode(
            this,
            at,
            TurretConfigs.get("ems_mortar_sentry").innerRadius!!.get(),
            false,
            false,
        )
        MortarFieldEntity.create(server, at, MortarFieldEntity.Kind.EMS)
    }
}
