package com.example.sbwhelldiver.entity

import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

object SentryAim {
    data class Angles(val yaw: Double, val pitch: Double)

    /**
     * Yaw and pitch in radians that point a barrel, offset by [barrel] and [muzzle], along [delta].
     */
    fun angles(delta: Vec3, barrel: Vec3, muzzle: Vec3): Angles {
        /**
         * Clamped so a target straight above or below still divides by a small positive number
         * instead of zero.
         */
        val horizontal = hypot(delta.x, delta.z).coerceAtLeast(0.001)
        val bearing = atan2(delta.x, delta.z)
        /**
         * Lateral offset over horizontal distance is the sine of the parallax angle; clamping to
         * 0.95 keeps asin defined when the target is closer than the offset.
         */
        val parallax = asin(((barrel.x + muzzle.x) / horizontal).coerceIn(-0.95, 0.95))
        val yaw = bearing - parallax
        /**
         * Distance along the turned barrel axis, less the barrel's forward offset, used as the run
         * for the pitch triangle.
         */
        val axialHeight = horizontal * cos(bearing - yaw) - barrel.z
        val pitch = atan2(delta.y, axialHeight) - asin(
            (muzzle.y / hypot(delta.y, axialHeight).coerceAtLeast(0.001)).coerceIn(-0.95, 0.95),
        )
        return Angles(yaw, pitch)
    }

    /**
     * Point just behind where the barrel axis enters [bounds], or [muzzle] when the segment
     * from the barrel root to the muzzle never touches it.
     */
    fun firingOrigin(muzzle: Vec3, direction: Vec3, barrelLength: Double, bounds: AABB): Vec3 {
        val aim = direction.normalize()
        val plane = muzzle.subtract(aim.scale(barrelLength.coerceAtLeast(0.0)))
        val start = if (bounds.contains(plane)) {
            // From inside the box a clip toward the root finds no entry, so the ray starts well
            // outside along the reverse axis; size * 3 + 0.1 always clears the box.
            bounds.clip(plane.subtract(aim.scale(bounds.size * 3.0 + 0.1)), plane).orElse(plane)
        } else {
            // No intersection between root and muzzle means the barrel misses the box, so firing
            // from the muzzle is kept.
            bounds.clip(plane, muzzle).orElse(null) ?: return muzzle
        }
        // Backs off slightly so the spawn point is not exactly on the box face.
        return start.subtract(aim.scale(CLEARANCE))
    }

    /** True when [direction] from [origin] points at the centre of [bounds] or its ray hits them. */
    fun aligned(origin: Vec3, direction: Vec3, bounds: AABB): Boolean {
        val aim = direction.normalize()
        val toCenter = origin.vectorTo(bounds.center)
        // Guards normalize() against a near-zero vector when the origin sits at the centre.
        if (
            toCenter.lengthSqr() > 0.001 &&
                aim.dot(toCenter.normalize()) >= cos(Math.toRadians(MAX_CENTER_ALIGNMENT_ERROR))
        ) {
            return true
        }
        return bounds.contains(origin) ||
            bounds.clip(origin, origin.add(aim.scale(toCenter.length() + bounds.size * 3.0 + 1.0))).isPresent
    }

    private const val CLEARANCE = 0.05
    private const val MAX_CENTER_ALIGNMENT_ERROR = 4.0
}
