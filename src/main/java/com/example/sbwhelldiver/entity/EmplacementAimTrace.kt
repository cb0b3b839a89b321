/*
 * Clips the aim line against block colliders first, then scans entities in the line's inflated box
 * and keeps any entry point nearer the start by squared distance, so the block hit stands when no
 * entity is closer.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.world.entity.Entity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

// Nearest block or entity hit along the aim line. The operator, the pod's passengers
// and the pod's own wall panels do not stop the trace.
object EmplacementAimTrace {
    fun trace(pod: HmgEmplacementEntity, start: Vec3, direction: Vec3, range: Double = 200.0): Vec3 {
        // Range is clamped to 0–220 blocks, so the default 200 passes unchanged while 500 becomes
        // 220.
        val end = start.add(direction.normalize().scale(range.coerceIn(0.0, 220.0)))
        var hit = pod.level().clip(ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pod)).location
        var nearest = start.distanceToSqr(hit)
        pod.level().getEntities(pod, AABB(start, end).inflate(1.0)).forEach { entity ->
            if (entity === pod.operator || pod.hasPassenger(entity)
                || entity.isRemoved || !entity.isPickable || entity.isSpectator
                || entity is GrenadierWallPanelEntity && entity.battlement === pod) return@forEach
            val box = entity.boundingBox
            val point =
                if (box.contains(start)) start
                else box.clip(start, end).orElse(null) ?: return@forEach
            val distance = start.distanceToSqr(point)
            if (distance < nearest) {
                nearest = distance
                hit = point
            }
        }
        return hit
    }
}
