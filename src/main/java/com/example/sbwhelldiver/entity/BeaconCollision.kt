/*
 * Finds when a sphere moving in a straight line first touches an axis-aligned box. The step's time
 * range, 0 to 1, is cut at each moment the centre crosses a box face plane. Within each piece,
 * every axis stays wholly below, inside or above the box, so the squared distance to the box is
 * one quadratic in time. Pieces are checked in time order, and the first accepted root becomes a
 * Contact through sweepContact.
 */
package com.example.sbwhelldiver.entity

import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.sqrt

object BeaconCollision {
    /**
     * Returns the earliest contact of a sphere of [radius] moving by
     * [movement] from [start] with [box]; null if it never touches.
     * Earliness is judged by the root's time parameter.
     */
    fun sweep(start: Vec3, movement: Vec3, radius: Double, box: AABB): Contact? {
        val origin = doubleArrayOf(start.x, start.y, start.z)
        val delta = doubleArrayOf(movement.x, movement.y, movement.z)
        val lower = doubleArrayOf(box.minX, box.minY, box.minZ)
        val upper = doubleArrayOf(box.maxX, box.maxY, box.maxZ)

        val breakpoints = ArrayList<Double>()
        breakpoints += 0.0
        breakpoints += 1.0
        for (axis in 0..2) {
            // An axis with almost no motion never crosses a plane, and skipping it avoids dividing
            // by near zero.
            if (abs(delta[axis]) <= 1.0e-12) continue
            for (plane in doubleArrayOf(lower[axis], upper[axis])) {
                val root = (plane - origin[axis]) / delta[axis]
                // Only crossings strictly inside the step are kept, since 0 and 1 are already
                // present. For start x 0, movement x 4 and box x from 1 to 2, the roots are 0.25
                // and 0.5.
                if (root > 0.0 && root < 1.0) breakpoints += root
            }
        }

        // Duplicate crossings are removed, so no interval has zero width.
        val times = breakpoints.distinct().sorted()
        for (index in 0 until times.lastIndex) {
            val a = times[index]
            val b = times[index + 1]
            // The midpoint decides which side of each slab the centre lies on for the whole
            // interval.
            val sample = (a + b) / 2.0
            var quadraticA = 0.0
            var quadraticB = 0.0
            var quadraticC = -radius * radius
            for (axis in 0..2) {
                val value = origin[axis] + delta[axis] * sample
                val plane = when {
                    value < lower[axis] -> lower[axis]
                    value > upper[axis] -> upper[axis]
                    else -> continue
                }
                // Expands (origin + delta·t − plane)² into the t², t and constant terms; c already
                // holds −radius².
                val distance = origin[axis] - plane
                quadraticA += delta[axis] * delta[axis]
                quadraticB += 2.0 * distance * delta[axis]
                quadraticC += distance * distance
            }
            // Already touching at the start of the interval: that is its first contact.
            if (quadraticA * a * a + quadraticB * a + quadraticC <= 1.0e-12) {
                sweepContact(start, movement, box, a)?.let { return it }
            }
            // With no motion along any outside axis the distance is constant, and touching was
            // already tested just above.
            if (quadraticA < 1.0e-20) continue
            val discriminant = quadraticB * quadraticB - 4.0 * quadraticA * quadraticC
            if (discriminant < 0.0) continue
            // The smaller root is the first moment the distance equals the radius.
            val root = (-quadraticB - sqrt(discriminant)) / (2.0 * quadraticA)
            // A small tolerance admits roots just past the bounds through rounding; they are then
            // clamped into the interval.
            if (!(root >= a - 1.0e-10 && root <= b + 1.0e-10)) continue
            // If sweepContact rejects this time, the scan goes on to later intervals.
            sweepContact(start, movement, box, root.coerceIn(a, b))?.let { return it }
        }
        return null
    }

    /**
     * Fraction is the time from 0 to 1, point is the nearest point on the box, and normal points
     * from that point to the centre.
     */
    data class Contact(val fraction: Double, val center: Vec3, val point: Vec3, val normal: Vec3)

    private fun sweepContact(start: Vec3, movement: Vec3, box: AABB, time: Double): Contact? {
        val center = start.add(movement.scale(time))
        val point = Vec3(
            center.x.coerceIn(box.minX, box.maxX),
            center.y.coerceIn(box.minY, box.maxY),
            center.z.coerceIn(box.minZ, box.maxZ),
        )
        val separation = center.subtract(point)
        /**
         * A centre inside the box has no separation to give a normal, so no contact is reported.
         */
        if (separation.lengthSqr() < 1.0e-18) return null
        val normal = separation.normalize()
        /**
         * Contacts where the sphere moves away from the surface or slides along it are not
         * counted.
         */
        if (movement.dot(normal) >= -1.0e-9) return null
        return Contact(time, center, point, normal)
    }
}
