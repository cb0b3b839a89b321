/*
 * Builds procedural lightning geometry as lists of strands: polylines in local space, each with
 * width and strength factors and a taper flag. `path` is the shared primitive. It jitters a
 * straight segment by recursive midpoint displacement, and `bolt`, `corona`, `impactBurst` and
 * `columnArcs` combine many such paths into larger shapes. Each builder draws from a
 * `java.util.Random` seeded by its argument, so the same seed and inputs always give the same
 * geometry. Reordering or adding random draws changes every shape drawn after that point.
 */
package com.example.sbwhelldiver.client

import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

internal object TeslaLightning {

    internal data class Point(val x: Double, val y: Double, val z: Double) {
        operator fun plus(b: Point) = Point(x + b.x, y + b.y, z + b.z)
        operator fun minus(b: Point) = Point(x - b.x, y - b.y, z - b.z)
        operator fun times(s: Double) = Point(x * s, y * s, z * s)
        fun dot(b: Point) = x * b.x + y * b.y + z * b.z
        fun cross(b: Point) = Point(
            y * b.z - z * b.y,
            z * b.x - x * b.z,
            x * b.y - y * b.x
        )

        fun length(): Double = sqrt(dot(this))
        /**
         * The length is clamped to 1e-9 before dividing, so a zero vector yields a zero vector
         * instead of NaN components.
         */
        fun unit(): Point = times(1.0 / length().coerceAtLeast(1.0e-9))
    }

    internal data class Strand(
        val points: List<Point>,
        val width: Double,
        val strength: Double,
        val tapered: Boolean
    )

    /**
     * Each level inserts one point between every neighbouring pair, so n levels give 2^n + 1
     * points. For example, a length of 5 gives 5/0.26 = 19.2, log2 = 4.27, ceil = 5 levels, and so
     * 33 points.
     */
    private fun path(a: Point, b: Point, seed: Long, roughness: Double): List<Point> {
        val span = b - a
        val length = span.length()
        /**
         * A near-zero span has no usable direction to build a frame from, so the two endpoints are
         * returned unjittered.
         */
        if (length < 1.0e-6) return listOf(a, b)
        val random = Random(seed)
        val forward = span.unit()
        /**
         * The helper axis must not be parallel to `forward`, or the cross product would vanish;
         * the helper switches from Y to X once the segment is mostly vertical.
         */
        val helperAxis = if (abs(forward.y) > 0.90) Point(1.0, 0.0, 0.0) else Point(0.0, 1.0, 0.0)
        val right = forward.cross(helperAxis).unit()
        /**
         * `forward`, `right` and `up` form an orthonormal frame, so the offsets bend the segment
         * sideways without moving the new point along the segment.
         */
        val up = forward.cross(right).unit()
        /**
         * The amplitude is 10.5% of the length, capped at 1.25 before roughness. A length of 5
         * gives 0.525.
         */
        val initialDisplacement = min(1.25, length * 0.105) * roughness
        var displacement = initialDisplacement
        var points = listOf(a, b)
        /**
         * Clamping to 2..7 levels bounds each path to between 5 and 129 points.
         */
        val recursionLevels = ceil(log2(max(length / 0.26, 2.0))).toInt().coerceIn(2, 7)
        repeat(recursionLevels) { level ->
            val refined = ArrayList<Point>(points.size * 2 - 1)
            for (index in 0 until points.lastIndex) {
                val start = points[index]
                val end = points[index + 1]
                // Each new point lands 40–60% of the way along its segment, so the kinks are not
                // evenly spaced.
                val fraction = 0.40 + random.nextDouble() * 0.20
                refined.add(start)
                refined.add(
                    start +
                        (end - start) * fraction +
                        right * ((random.nextDouble() * 2.0 - 1.0) * displacement) +
                        up * ((random.nextDouble() * 2.0 - 1.0) * displacement)
                )
            }
            // The loop adds only starts and new midpoints, so the exact endpoint `b` is appended
            // last.
            refined.add(b)
            points = refined
            // The amplitude shrinks each level, so finer subdivisions add smaller wiggles.
            displacement *= 0.48
        }
        return points
    }

    fun bolt(
        a: Point,
        b: Point,
        seed: Long,
        branches: Boolean = true,
        roughness: Double = 1.0
    ): List<Strand> {
        val trunkPoints = path(a, b, seed, roughness)
        val strands = mutableListOf(Strand(trunkPoints, 1.0, 1.0, false))
        val trunkLength = (b - a).length()
        if (!branches || trunkLength < 1.0) return strands
        // XOR-ing the seed gives the branches their own random stream, separate from the one that
        // shaped the trunk.
        val random = Random(seed xor 0x61ab93L)
        val forward = (b - a).unit()
        // A trunk of length 20 gives 20/6 = 3 branches; short trunks still get 2, and long ones at
        // most 5.
        val branchCount = (trunkLength / 6).toInt().coerceIn(2, 5)
        // A trunk of length ≥ 1 always has at least 5 points, so the clamp range 1..lastIndex-1
        // below is never empty.
        repeat(branchCount) { branchIndex ->
            // Fork from the trunk's middle section, never from one of its endpoints.
            val attachedIndex = (trunkPoints.lastIndex * (0.17 + random.nextDouble() * 0.63))
                .toInt()
                .coerceIn(1, trunkPoints.lastIndex - 1)
            val attachment = trunkPoints[attachedIndex]
            // Sampled from a cube, not a sphere. The y term lies in -0.35..0.65, so sides lean
            // upward.
            val side = Point(
                random.nextDouble() - 0.5,
                random.nextDouble() - 0.35,
                random.nextDouble() - 0.5
            ).unit()
            // A trunk of length 10 gives branch lengths of 0.6–1.5.
            val branchLength = (trunkLength * (0.06 + random.nextDouble() * 0.09)).coerceIn(0.35, 3.0)
            // Blending in `forward` makes each branch lean toward the bolt's far end.
            val branchEnd = attachment +
                (forward * 0.55 + side * 0.80).unit() * branchLength
            val branchPoints = path(attachment, branchEnd, random.nextLong(), 0.75)
            strands.add(
                Strand(
                    branchPoints,
                    width = 0.32 + random.nextDouble() * 0.15,
                    strength = 0.50 + random.nextDouble() * 0.20,
                    tapered = true
                )
            )
            // Every other long branch gets one short sub-branch from its middle.
            if (branchIndex % 2 == 0 && branchLength > 0.90) {
                // `path` always returns at least two points, so this middle index is always valid.
                val secondaryAttachment = branchPoints[branchPoints.size / 2]
                // The sub-branch runs straight along `side` for 40% of the branch length.
                val secondaryEnd = secondaryAttachment + side * (branchLength * 0.40)
                strands.add(
                    Strand(
                        path(secondaryAttachment, secondaryEnd, random.nextLong(), 0.70),
                        0.16,
                        0.36,
                        true
                    )
                )
            }
        }
        return strands
    }

    /** A compact, fully-deterministic sphere of arcs around the origin that grows with progress. */
    fun corona(seed: Long, progress: Double): List<Strand> {
        // Every draw below comes from this one generator in a fixed order, which is what keeps the
        // result repeatable.
        val random = Random(seed)

        // Random unit vector, uniformly distributed over the sphere.
        fun direction(): Point {
            val z = random.nextDouble() * 2.0 - 1.0
            val theta = random.nextDouble() * PI * 2.0
            val horizontal = sqrt(1.0 - z * z)
            return Point(cos(theta) * horizontal, z, sin(theta) * horizontal)
        }

        // The radius grows from 0.35 at progress 0 to 1.60 at progress 1; progress is not clamped.
        val radius = 0.35 + progress * 1.25
        val strands = mutableListOf<Strand>()
        repeat(7) {
            val normal = direction()
            // The cross product makes `axis` perpendicular to `normal`, so the arc traces a circle
            // in the plane of those two vectors.
            val axis = normal.cross(direction()).unit()
            val angleOffset = random.nextDouble() * PI * 2.0
            // Each arc spans 1.8–4.2 radians and is sampled at 21 points.
            val arcSpan = 1.8 + random.nextDouble() * 2.4
            val arc = (0..20).map { index ->
                val angle = angleOffset + arcSpan * index / 20.0
                // Each sample's radius is jittered by ±12% around the corona radius.
                val localRadius = radius * (0.88 + random.nextDouble() * 0.24)
                (normal * cos(angle) + axis * sin(angle)) * localRadius
            }
            strands += Strand(
                points = arc.zipWithNext().flatMapIndexed { index, (start, end) ->
                    val segment = path(start, end, random.nextLong(), 0.42)
                    // Neighbouring sub-paths share an endpoint, so every sub-path after the first
                    // drops its first point to avoid duplicates.
                    if (index == 0) segment else segment.drop(1)
                },
                width = 0.60,
                strength = 0.55 + progress * 0.35,
                tapered = false
            )
        }
        repeat(3) {
            // The spokes reach 1.5–2.05 times the corona radius.
            val endpoint = direction() * (radius * (1.5 + random.nextDouble() * 0.55))
            strands += bolt(
                Point(0.0, 0.0, 0.0),
                endpoint,
                random.nextLong(),
                branches = false,
                roughness = 0.80
            ).map { it.copy(width = 0.50, strength = 0.65, tapered = true) }
        }
        return strands
    }

    /** Strands radiating from the origin, spread over a sphere with golden-angle spacing. */
    fun impactBurst(seed: Long): List<Strand> {
        val random = Random(seed)
        val strands = mutableListOf<Strand>()
        val fanCount = 9
        repeat(fanCount) { index ->
            val height = -0.75 + 1.5 * (index + 0.5) / fanCount
            // π(3 − √5) is the golden angle, about 2.4 rad, with up to 0.45 rad of jitter added.
            val angle = index * PI * (3.0 - sqrt(5.0)) + random.nextDouble() * 0.45
            // Scaling the horizontal part by sqrt(1 − h²) keeps `direction` a unit vector.
            val horizontal = sqrt(1.0 - height * height)
            val direction = Point(
                cos(angle) * horizontal,
                height,
                sin(angle) * horizontal
            )
            val terminal = direction * (0.85 + random.nextDouble() * 0.70)
            val trunk = path(Point(0.0, 0.0, 0.0), terminal, random.nextLong(), 0.85)
            strands += Strand(trunk, width = 0.62, strength = 0.90, tapered = true)
            // Fans 0, 3 and 6 each get a side branch from the middle of their trunk.
            if (index % 3 == 0) {
                val junction = trunk[trunk.size / 2]
                strands += Strand(
                    path(
                        junction,
                        junction + Point(-direction.z, 0.4, direction.x) * 0.50,
                        random.nextLong(),
                        0.75
                    ),
                    0.30,
                    0.65,
                    true
                )
            }
        }
        return strands
    }

    /** Helical arcs spiralling down from the origin; the middle strand winds the opposite way. */
    fun columnArcs(seed: Long, height: Double): List<Strand> {
        val random = Random(seed)
        // Clamping the height keeps the column between 0.5 and 4 units long.
        val boundedHeight = height.coerceIn(0.50, 4.0)
        return (0..2).map { branch ->
            val phase = random.nextDouble() * PI * 2.0
            val turns = 1.35 + random.nextDouble() * 0.75
            val direction = if (branch == 1) -1.0 else 1.0
            // Each strand has 86 points: the origin followed by 85 helix samples.
            val points = mutableListOf(Point(0.0, 0.0, 0.0))
            val segments = 85
            repeat(segments) { index ->
                val fraction = index / (segments - 1.0)
                val y = 0.13 + (boundedHeight - 0.13) * fraction
                // The radius stays at 0.24 down to y = 2.5 and widens linearly to 0.36 at y = 2.9.
                // For example, y = 2.7 gives 0.30.
                val gatedOpen = 0.24 + 0.12 * ((y - 2.5) / 0.4).coerceIn(0.0, 1.0)
                val radius = gatedOpen + (random.nextDouble() - 0.5) * 0.038
                // The total winding is 1.35–2.1 turns. The sine term adds a small regular wobble
                // on top of the random jitter.
                val angle = phase + direction * turns * PI * 2.0 * fraction +
                    0.12 * sin(fraction * 37.0 + branch) +
                    0.06 * (random.nextDouble() - 0.5)
                points += Point(
                    cos(angle) * radius,
                    -y + (random.nextDouble() - 0.5) * 0.025,
                    sin(angle) * radius
                )
            }
            Strand(
                points,
                width = 0.68 - branch * 0.12,
                strength = 0.90 - branch * 0.15,
                tapered = false
            )
        }
    }
}
