/*
 * Applies the damage of a landing hellpod, using a DamageSource of the hellpod_impact type that is
 * attributed to the pod. Every nearby entity except pods and wall panels is hurt if its bounding
 * box comes within HULL_RADIUS of the pod's centre horizontally. Every other hellpod standing in a
 * cylinder at or below the pod is then damaged, destroyed and removed. On anything but a server
 * level it returns at once.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.damagesource.DamageType
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB

object HellpodImpact {
    const val HULL_RADIUS = 1.325
    const val DAMAGE = 400.0f
    private val TYPE: ResourceKey<DamageType> = ResourceKey.create(
        Registries.DAMAGE_TYPE,
        ResourceLocation("sbw_helldiver", "hellpod_impact"),
    )

    fun apply(pod: AbstractHellpodEntity, surfaceY: Double) {
        val level = pod.level() as? ServerLevel ?: return
        val source = DamageSource(
            level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(TYPE),
            pod,
        )
        // Broad query box, 2.65 (twice HULL_RADIUS) out to each side horizontally, from half a
        // block below the landing surface to 5.5456 above it.
        val nearby = AABB(
            pod.x - 2.65,
            surfaceY - 0.5,
            pod.z - 2.65,
            pod.x + 2.65,
            surfaceY + 5.5456,
            pod.z + 2.65,
        )
        level.getEntities(pod, nearby) { entity ->
            !entity.isRemoved && !entity.isSpectator && entity.rootVehicle !== pod
        }.toList().forEach { entity ->
            // Pods and wall panels are not hit by the hull sweep.
            if (entity is AbstractHellpodEntity || entity is GrenadierWallPanelEntity) return@forEach
            val bounds = entity.boundingBox
            // Horizontal gap from the pod's centre to the nearest point of the box, zero on an
            // axis where the centre lies within the box's span. With the pod at x 0 and a box
            // whose minX is 1.0, dx is 1.0; with dz 0.5 the sum 1.25 is within 1.755625, so the
            // entity is hit.
            val dx = (pod.x - bounds.maxX).coerceAtLeast(0.0) +
                (bounds.minX - pod.x).coerceAtLeast(0.0)
            val dz = (pod.z - bounds.maxZ).coerceAtLeast(0.0) +
                (bounds.minZ - pod.z).coerceAtLeast(0.0)
            // HULL_RADIUS squared
            if (dx * dx + dz * dz <= 1.755625) entity.hurt(source, DAMAGE)
        }

        // Another pod qualifies when it sits no more than 0.05 above and no more than 5.5456 below
        // this pod, within a horizontal radius of 2.65 (7.0225 is 2.65 squared).
        for (battlement in level.allEntities.filterIsInstance<AbstractHellpodEntity>().toList()) {
            val dx = pod.x - battlement.x
            val dz = pod.z - battlement.z
            if (battlement === pod || battlement.isRemoved ||
                battlement.y > pod.y + 0.05 ||
                battlement.y < pod.y - 5.5456 ||
                dx * dx + dz * dz > 7.0225
            ) continue
            battlement.hurt(source, DAMAGE)
            // destroy runs only if the damage did not already remove the pod. A grenadier
            // battlement also loses its own wall panels within 8 blocks, and anything still
            // present is finally removed as killed.
            if (!battlement.isRemoved) battlement.destroy()
            if (battlement is GrenadierBattlementEntity) {
                level.getEntitiesOfClass(
                    GrenadierWallPanelEntity::class.java,
                    battlement.boundingBox.inflate(8.0),
                ) { panel -> panel.battlement === battlement }
                    .forEach(Entity::discard)
            }
            if (!battlement.isRemoved) battlement.remove(Entity.RemovalReason.KILLED)
        }
    }
}
