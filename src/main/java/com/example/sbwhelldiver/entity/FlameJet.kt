/*
 * Applies one flame sentry jet in a single server pass. A block clip along the axis sets the jet's
 * length, and living entities and anti-personnel mines inside the widening cone with a clear line
 * from the nozzle are burned or detonated. Ground fire is then placed where the jet ends on a
 * floor and under each block step of its path.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.effect.FlameDamage
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

// Flame sentry jet: a cone widening from the nozzle that burns living entities,
// sets off mines and lights the ground it passes over.
object FlameJet {
    // Half-width at the nozzle; the radius grows by 0.045 per block of distance.
    const val HALF_WIDTH = 0.3
    /**
     * Distance is clamped to the configured range, so with a range of 10 the radius grows from 0.3
     * at the nozzle to 0.75 at 10 blocks and stays there beyond.
     */
    fun radiusAt(distance: Double) = HALF_WIDTH + distance.coerceIn(0.0, FlameClock.RANGE) * 0.045

    fun spray(level: ServerLevel, sentry: SentryHellpodEntity, start: Vec3, direction: Vec3) {
        val axis = direction.normalize()
        val range = FlameClock.RANGE
        val block = level.clip(ClipContext(start, start.add(axis.scale(range)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sentry))
        val end = block.location
        val length = start.distanceTo(end)
        // Candidates come from the segment's box grown by the widest radius. Each is then kept
        // only if its box projected on the axis overlaps 0 to length, its box grown by the local
        // radius meets the segment, and a clip from the start to its centre hits no block.
        level.getEntitiesOfClass(LivingEntity::class.java, AABB(start, end).inflate(radiusAt(FlameClock.RANGE))) { entity ->
            val box = entity.boundingBox
            val center = box.center.subtract(start).dot(axis)
            val reach = (kotlin.math.abs(axis.x) * box.xsize + kotlin.math.abs(axis.y) * box.ysize +
                kotlin.math.abs(axis.z) * box.zsize) * 0.5
            // Cross-section radius at this entity's depth along the beam.
            val radius = radiusAt(center)
            entity.isAlive && !entity.isSpectator && center - reach <= length && center + reach >= 0.0 &&
                box.inflate(radius).clip(start, end).isPresent && level.clip(ClipContext(start, box.center,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sentry)).type == HitResult.Type.MISS
        }.forEach { FlameDamage.hit(it, sentry) }
        level.getEntitiesOfClass(AntiPersonnelMineEntity::class.java, AABB(start, end).inflate(radiusAt(FlameClock.RANGE))) { mine ->
            val box = mine.boundingBox
            val center = box.center.subtract(start).dot(axis)
            // Mines are depth-checked by their centre with a fixed HALF_WIDTH margin rather than
            // by their projected box extent.
            !mine.isRemoved && center >= -HALF_WIDTH && center <= length + HALF_WIDTH &&
                box.inflate(radiusAt(center)).clip(start, end).isPresent && level.clip(
                    ClipContext(start, box.center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sentry)
                ).type == HitResult.Type.MISS
        }.forEach { it.detonate() }
        if (block.type == HitResult.Type.BLOCK && block.direction == Direction.UP) {
            GroundFireEntity.create(level, end, sentry)
        }
        // Check the floor under the jet once per block and light any upward face.
        var distance = 0.0
        while (distance <= length) {
            val point = start.add(axis.scale(distance))
            // The probe reaches only 0.45 below each sample point, so only floors just beneath the
            // jet are lit.
            val floor = level.clip(ClipContext(point, point.add(0.0, -0.45, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sentry))
            if (floor.type == HitResult.Type.BLOCK && floor.direction == Direction.UP) {
                GroundFireEntity.create(level, floor.location, sentry)
            }
            distance += 1.0
        }
    }
}
