package com.example.sbwhelldiver.entity

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3

object HmgAimMath {
    /**
     * Yaw and pitch, in degrees, that point a muzzle offset from the pivot at a
     * target given relative to the pivot.
     */
    fun angles(target: Vec3, localMuzzle: Vec3, pivotForward: Double): Vec2 {
        // Floor on the radius keeps the later divisions finite when the target is right on the
        // pivot axis.
        val radius = target.horizontalDistance().coerceAtLeast(0.0001)
        // Kept below the radius so asin and the square root stay defined.
        val sideways = localMuzzle.x.coerceIn(-radius * 0.999, radius * 0.999)
        val forward = sqrt((radius * radius - sideways * sideways).coerceAtLeast(1.0E-6))
        val pitchForward = forward - pivotForward
        val proximal = hypot(pitchForward, target.y)
        // Adds the offset angle so the side-offset muzzle, not the pivot, lines up with the
        // target.
        val yaw = atan2(-target.x, target.z) + asin(sideways / radius)
        val pitch =
            asin((localMuzzle.y / proximal).coerceIn(-1.0, 1.0)) -
                atan2(target.y, pitchForward)

        return Vec2(Math.toDegrees(yaw).toFloat(), Math.toDegrees(pitch).toFloat())
    }
}
