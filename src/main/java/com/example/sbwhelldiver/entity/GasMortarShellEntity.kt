/*
 * Mortar shell with no blast of its own: on the server, its first impact marks it exploded and
 * spawns a gas mortar field at the impact point.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

class GasMortarShellEntity(
    type: EntityType<out SmallCannonShellEntity>,
    level: Level,
) : MortarShellEntity(type, level) {
    init {
        // The shell has no blast of its own; impact only spawns the gas field.
        setExplosionDamage(0f)
        setExplosionRadius(0f)
    }

    override fun impact(at: Vec3, destroyBlocks: Boolean) {
        val server = level() as? ServerLevel ?: return
        if (exploded) return
        // Marking exploded before spawning makes any later impact call return at the check above,
        // so one shell yields one field.
        exploded = true
        MortarFieldEntity.create(server, at, MortarFieldEntity.Kind.GAS)
    }
}
