package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.FlameClock
import com.example.sbwhelldiver.entity.FlameJet
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModParticles
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * Client-side flame of the flame sentry: a stream of flame blobs shot from the nozzle while the
 * sentry sprays. Blobs widen as the jet does (FlameJet.radiusAt), stop at blocks, and beyond the
 * jet's range turn into lobbed flames that fall and shed soot. The blobs are drawn as volumes by
 * FieldVolumeRenderer from the records packed in [volumeInstances].
 */
object FlameJetVisual {
    /** Blob speed in blocks per tick; the jet's range is crossed in about 17 ticks. */
    private const val SPEED = 2.1
    /**
     * Blobs added per spraying tick; six at 2.1 blocks per tick space them 0.35 blocks apart.
     */
    private const val PER_TICK = 6
    /** Lobbed flames burn out this many ticks after leaving the stream. */
    private const val LOBBED_TICKS = 14
    /** Floats per packed record: centre 3, axis 3, shape 4 (radius, half length, heat, mass), style 2 (kind, seed). */
    const val RECORD = 12
    /** Record kinds in style slot 10; kinds above 1.5 are not lit by FlameSurfaceLighting. */
    const val STREAM = 0f
    const val LOBBED = 1f
    const val SMOULDER = 2f

    /**
     * previous holds the position before this tick's move, for interpolation and bounds. lobbedAge
     * is -1 while the blob is in the stream and counts up once it is lobbed.
     */
    private class Flame(var position: Vec3, var velocity: Vec3, val seed: Float) {
        var previous: Vec3 = position
        var travelled = 0.0
        var lobbedAge = -1
        var grounded = false
    }

    private class Jet {
        val flames = ArrayList<Flame>()
        var bounds: AABB? = null
    }

    /**
     * Weak keys, so an unreferenced sentry drops its jet. Jets are also removed once idle, or when
     * their sentry is removed.
     */
    private val jets = WeakHashMap<SentryHellpodEntity, Jet>()

    /** Moves this sentry's flames one tick; returns the soot puffs its lobbed flames shed. */
    fun tick(sentry: SentryHellpodEntity): Int {
        var soot = 0
        val jet = jets.getOrPut(sentry) { Jet() }
        val level = sentry.level()
        val range = FlameClock.RANGE
        val engine = Minecraft.getInstance().particleEngine
        val iterator = jet.flames.iterator()
        while (iterator.hasNext()) {
            val flame = iterator.next()
            // Taken before the move, because travelled and the interpolated centre both depend on
            // it.
            flame.previous = flame.position
            if (flame.lobbedAge >= 0) {
                flame.lobbedAge++
                // Lobbed flames slow down and drop, shedding soot every other tick.
                flame.velocity = flame.velocity.scale(0.86).add(0.0, -0.045, 0.0)
                // The age is raised first, so soot comes on ages 2, 4, 6 and so on.
                if (flame.lobbedAge % 2 == 0) {
                    engine.createParticle(ModParticles.FLAME_SOOT.get(), flame.position.x, flame.position.y, flame.position.z,
                        flame.velocity.x * 0.2, 0.03, flame.velocity.z * 0.2)
                    soot++
                }
            }
            if (flame.grounded) flame.velocity = Vec3.ZERO
            val next = flame.position.add(flame.velocity)
            // The sweep runs from the old to the new position, so a blob moving 2.1 blocks a tick
            // cannot skip through a thin block. Fluids do not stop it.
            val hit = level.clip(ClipContext(flame.position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sentry))
            if (hit.type == HitResult.Type.BLOCK) {
                // A blob that meets a block spreads against it and smoulders there.
                flame.position = hit.location
                flame.grounded = true
                // A stream blob that lands starts burning out. A blob that was already lobbed
                // keeps its age.
                if (flame.lobbedAge < 0) flame.lobbedAge = 0
            } else {
                flame.position = next
            }
            flame.travelled += flame.previous.distanceTo(flame.position)
            // Only the distance actually moved counts, so a grounded blob stops adding to
            // travelled.
            if (flame.lobbedAge < 0 && flame.travelled >= range) flame.lobbedAge = 0
            // A lobbed blob is dropped after 14 ticks.
            if (flame.lobbedAge >= LOBBED_TICKS) iterator.remove()
        }
        val spraying = sentry.phase == AbstractHellpodEntity.Phase.ACTIVE && !sentry.isRemoved &&
            sentry.flameState == FlameClock.State.SPRAYING
        if (spraying) {
            val origin = sentry.getShootPos("Main", 1.0f)
            val forward = sentry.getShootVec("Main", 1.0f).normalize()
            val random = sentry.random
            repeat(PER_TICK) { index ->
                // The cone widens by 0.045 per block, so blobs scatter by up to that angle, and
                // each starts a fraction of a tick further along so the stream has no gaps.
                val spread = Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5).scale(0.045 * 2.0)
                val velocity = forward.add(spread).normalize().scale(SPEED)
                // Each blob starts index/6 of a tick along its path. Index 3 starts 1.05 blocks
                // out.
                val flame = Flame(origin.add(velocity.scale(index.toDouble() / PER_TICK)), velocity, random.nextFloat())
                // previous is the nozzle, so the first frame draws the blob coming out of it.
                flame.previous = origin
                jet.flames += flame
            }
            // A few stream particles trail the nozzle to give the jet a textured core.
            repeat(2) {
                val velocity = forward.scale(0.6 + random.nextDouble() * 0.4)
                engine.createParticle(ModParticles.FLAME_STREAM.get(), origin.x, origin.y, origin.z, velocity.x, velocity.y, velocity.z)
            }
        }
        // The box covers both ends of each blob's move, widened by its radius, so an interpolated
        // frame stays inside it.
        jet.bounds = if (jet.flames.isEmpty()) null else {
            var minX = Double.MAX_VALUE; var minY = Double.MAX_VALUE; var minZ = Double.MAX_VALUE
            var maxX = -Double.MAX_VALUE; var maxY = -Double.MAX_VALUE; var maxZ = -Double.MAX_VALUE
            for (flame in jet.flames) {
                val r = radius(flame)
                for (p in listOf(flame.previous, flame.position)) {
                    minX = min(minX, p.x - r); minY = min(minY, p.y - r); minZ = min(minZ, p.z - r)
                    maxX = max(maxX, p.x + r); maxY = max(maxY, p.y + r); maxZ = max(maxZ, p.z + r)
                }
            }
            AABB(minX, minY, minZ, maxX, maxY, maxZ)
        }
        // The jet is kept while the sentry sprays, even with no flames left.
        if (!spraying && jet.flames.isEmpty()) jets.remove(sentry)
        return soot
    }

    /** Box around every live flame of this sentry, or null when it shows none. */
    fun bounds(pod: SentryHellpodEntity): AABB? = jets[pod]?.bounds

    /**
     * A lobbed blob grows 8% of the jet radius per tick. At age 10 it is 1.8 times as wide.
     */
    private fun radius(flame: Flame): Double =
        FlameJet.radiusAt(flame.travelled) * (1.0 + 0.08 * max(flame.lobbedAge, 0))

    /**
     * Packs every visible flame into 12-float records relative to [camera]: centre xyz, axis xyz
     * (direction of travel scaled by the half length), radius, half length, heat, mass, kind and a
     * per-flame seed.
     */
    fun volumeInstances(partialTick: Float, camera: Vec3, frustum: Frustum): FloatArray {
        val out = ArrayList<Float>()
        val iterator = jets.entries.iterator()
        while (iterator.hasNext()) {
            val (sentry, jet) = iterator.next()
            // Removed sentries are pruned here as well as in tick.
            if (sentry.isRemoved) { iterator.remove(); continue }
            for (flame in jet.flames) {
                val center = flame.previous.add(flame.position.subtract(flame.previous).scale(partialTick.toDouble()))
                val radius = radius(flame)
                // The cull box is padded by one tick of travel as well as the radius.
                if (!frustum.isVisible(AABB(center, center).inflate(radius + SPEED))) continue
                val speed = flame.velocity.length()
                // A grounded blob has zero velocity, so it falls back to an upright axis instead
                // of dividing by zero.
                val axis = if (speed > 1.0e-4) flame.velocity.scale(1.0 / speed) else Vec3(0.0, 1.0, 0.0)
                // Moving blobs stretch along their path; a spent blob rounds off.
                val halfLength = radius + speed * 0.5
                val lobbed = flame.lobbedAge >= 0
                // fade runs from 1 down to 0 over 14 lobbed ticks, so age 7 gives 0.5.
                val fade = if (lobbed) 1.0 - flame.lobbedAge.toDouble() / LOBBED_TICKS else 1.0
                // Heat falls to 60% of fade at the jet's full range and stays there beyond it.
                val heat = (fade * (1.0 - 0.4 * min(flame.travelled / FlameClock.RANGE, 1.0))).toFloat()
                val mass = (0.35 * fade).toFloat()
                val kind = when {
                    !lobbed -> STREAM
                    // fade above 0.35 holds up to age 9. Ages 10 to 13 smoulder.
                    fade > 0.35 -> LOBBED
                    else -> SMOULDER
                }
                // The order must match the RECORD layout of 12 floats.
                out += listOf(
                    (center.x - camera.x).toFloat(), (center.y - camera.y).toFloat(), (center.z - camera.z).toFloat(),
                    (axis.x * halfLength).toFloat(), (axis.y * halfLength).toFloat(), (axis.z * halfLength).toFloat(),
                    radius.toFloat(), halfLength.toFloat(), heat, mass,
                    kind, flame.seed,
                )
            }
        }
        return out.toFloatArray()
    }
}
