/*
 * Supplies laser sentry visuals as one flat float stream, ten floats per vertex. m_6213_ loads the
 * 21 display meshes. capture turns the barrel display into world-space vertices for one entity.
 * overheat adds sparks, and advance ages and moves them at the end of each client tick. collect
 * merges the recent displays, the firing beams found in the level and the sparks into
 * camera-relative triangles. Every entry point calls World() first, so sparks and displays from a
 * previous ClientLevel are dropped before use.
 */
package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.LaserClock
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.google.gson.JsonParser
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.PoseStack
import java.util.WeakHashMap
import kotlin.math.ceil
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.joml.Vector3f

@Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object LaserPostVisual : ResourceManagerReloadListener {
    /**
     * Faces hold [point index, uv index] pairs. A negative segment is never skipped by capture,
     * since the heat level is at least 0.
     */
    private data class Mesh(val segment: Int, val points: List<Vector3f>, val faces: List<List<IntArray>>, val uvs: List<FloatArray>)

    /**
     * time comes from System.nanoTime; data holds world x, y, z, u, v, kind and r, g, b, a for
     * each vertex.
     */
    private data class Display(val time: Long, val data: FloatArray)

    /**
     * previous keeps the position from before the last tick so that collect can interpolate; v is
     * applied once per tick and life is counted in ticks.
     */
    private data class Spark(var p: Vec3, var previous: Vec3, var v: Vec3, var age: Int, val life: Int)

    private var meshes: List<Mesh> = emptyList()

    /**
     * Weak keys let an entry go once its entity is no longer otherwise reachable; each capture
     * replaces that entity's entry.
     */
    private val displays = WeakHashMap<SentryHellpodEntity, Display>()

    /**
     * overheat keeps this at no more than 600 sparks, dropping the oldest first.
     */
    private val sparks = mutableListOf<Spark>()

    private var world: ClientLevel? = null

    /**
     * Total number of sparks emitted by overheat().
     */
    var emittedSparks: Long = 0
        private set

    // Drops all sparks and captured displays whenever the client level changes.
    private fun World() {
        val w = Minecraft.getInstance().level
        // Compared by identity, so any new ClientLevel object clears state, as does a change to or
        // from no level.
        if (w !== world) {
            world = w
            sparks.clear()
            displays.clear()
        }
    }

    /**
     * Loads the display meshes from helldivers/laser_displays.json.
     */
    override fun m_6213_(resources: ResourceManager) {
        // The reader is closed by use. Malformed JSON or a missing key throws during the reload.
        val json = resources.openAsReader(ResourceLocation("sbw_helldiver", "helldivers/laser_displays.json"))
            .use { JsonParser.parseReader(it).asJsonObject }

        meshes = json["meshes"].asJsonArray.map { m ->
            val o = m.asJsonObject
            Mesh(
                o["segment"].asInt,
                o["positions"].asJsonArray.map { p ->
                    val a = p.asJsonArray
                    // X is negated and every axis is scaled by 1/16; for example, [8, 4, -16]
                    // becomes (-0.5, 0.25, -1.0).
                    Vector3f(-a[0].asFloat / 16f, a[1].asFloat / 16f, a[2].asFloat / 16f)
                },
                o["faces"].asJsonArray.map { f ->
                    f.asJsonArray.map { c -> val a = c.asJsonArray; intArrayOf(a[0].asInt, a[1].asInt) }
                },
                o["uvs"].asJsonArray.map { u -> val a = u.asJsonArray; floatArrayOf(a[0].asFloat, a[1].asFloat) },
            )
        }
        // Throws IllegalStateException and fails the reload unless exactly 21 meshes were read.
        check(meshes.size == 21)

        // Displays built from the old meshes are discarded so that they are not drawn again.
        displays.clear()
    }

    /**
     * Captures the barrel display meshes for the current heat level as world-space vertices.
     */
    fun capture(entity: SentryHellpodEntity, render: VehicleModelInstance, poseStack: PoseStack) {
        // Nothing is captured during the shadow pass or for wrecked or spent pods.
        if (ShaderPackCompat.shadowPass()) return
        if (entity.isWreck || entity.phase == AbstractHellpodEntity.Phase.SPENT) return
        // Runs before the map is written, so an entry from a previous level cannot survive the
        // switch.
        World()
        val barrel = render.getIndex("barrel")
        // Without a "barrel" bone nothing is stored, and the entity's previous display expires
        // under collect's 150 ms window.
        if (barrel < 0) return
        // Points pass through the bone transform, then the pose stack, then the inverse view
        // rotation, and finally the camera position is added to give world coordinates that
        // collect can rebase on its own camera.
        val snapshot = render.getGlobalTransform(barrel)
        val pose = poseStack.last().pose()
        val unview = RenderSystem.getInverseViewRotationMatrix()
        val eye = Minecraft.getInstance().gameRenderer.mainCamera.position
        val level = if (entity.phase == AbstractHellpodEntity.Phase.ACTIVE) {
            // With laserHeat 100, 100/250*20 = 8, so segments 0 to 7 are drawn. Heat 1 gives
            // ceil(0.08) = 1. Heat of 250 or more is capped at 20, and any phase other than ACTIVE
            // gives 0, which leaves only the negative segments.
            ceil(entity.laserHeat.toDouble() / 250.0 * 20.0).toInt().coerceIn(0, 20)
        } else {
            0
        }

        val out = mutableListOf<Float>()
        for (mesh in meshes) {
            if (mesh.segment >= level) continue
            val points = mesh.points.map { source ->
                val point = Vector3f(source)
                snapshot.transformPosition(point)
                pose.transformPosition(point)
                unview.transform(point)
                Vec3(point.x.toDouble(), point.y.toDouble(), point.z.toDouble()).add(eye)
            }
            // Negative segments get a dark base colour and heat segments get white; the kind
            // written below is 2 and 3 respectively.
            val base = if (mesh.segment < 0) floatArrayOf(0.017f, 0.024f, 0.028f) else floatArrayOf(1f, 1f, 1f)
            for (face in mesh.faces) {
                val a = points[face[0][0]]
                val b = points[face[1][0]]
                val c = points[face[2][0]]
                // The face normal is taken from its first three corners.
                var normal = b.subtract(a).cross(c.subtract(a)).normalize()
                // Flipped toward the eye so that the lift below always moves toward the viewer.
                if (normal.dot(eye.subtract(a)) < 0.0) normal = normal.scale(-1.0)

                // Lift the overlay slightly off the surface, toward the camera.
                normal = normal.scale(if (mesh.segment < 0) 0.0006 else 0.0016)
                // Each corner adds one vertex with the shared lifted normal and its own uv.
                for (corner in face) {
                    val position = points[corner[0]].add(normal)
                    val uv = mesh.uvs[corner[1]]
                    out += listOf(
                        position.x.toFloat(),
                        position.y.toFloat(),
                        position.z.toFloat(),
                        uv[0],
                        uv[1],
                        if (mesh.segment < 0) 2f else 3f,
                        base[0],
                        base[1],
                        base[2],
                        1f,
                    )
                }
            }
        }
        // This timestamp is what collect compares against its 150 ms limit.
        displays[entity] = Display(System.nanoTime(), out.toFloatArray())
    }

    /**
     * Emits small hot particles just behind the muzzle, moving upward with a little lateral dispersion.
     */
    fun overheat(entity: SentryHellpodEntity, amount: Int) {
        World()
        val random = entity.level().random
        val axis = entity.getShootVec("Main", 1f).normalize()
        // Sparks start 0.45 blocks back from the shoot position along the aim axis.
        val start = entity.getShootPos("Main", 1f).subtract(axis.scale(0.45))
        repeat(amount) {
            // Position jitter is ±0.15 on each axis. Velocity is ±0.075 sideways and 0.04 to 0.13
            // upward per tick.
            val position = start.add((random.nextDouble() - 0.5) * 0.30, (random.nextDouble() - 0.5) * 0.30, (random.nextDouble() - 0.5) * 0.30)
            val velocity = Vec3((random.nextDouble() - 0.5) * 0.15, 0.04 + random.nextDouble() * 0.09, (random.nextDouble() - 0.5) * 0.15)
            // previous equals p at spawn, so the first frame shows no false streak. Life is 7 to
            // 14 ticks.
            sparks.add(Spark(position, position, velocity, 0, 7 + random.nextInt(8)))
            emittedSparks++
        }
        // Trims from the front; with 610 sparks, the first 10 are removed.
        if (sparks.size > 600) sparks.subList(0, sparks.size - 600).clear()
    }

    /**
     * Runs once per client tick at END. World() runs before the pause check, so a level change
     * clears state even while paused.
     */
    @SubscribeEvent
    fun advance(event: TickEvent.ClientTickEvent) {
        if (event.phase != TickEvent.Phase.END) return
        World()
        if (Minecraft.getInstance().isPaused) return
        val iterator = sparks.iterator()
        while (iterator.hasNext()) {
            val spark = iterator.next()
            // Age is raised before the test, so a spark with life 7 is removed on its 7th tick
            // after moving 6 times.
            if (++spark.age >= spark.life) {
                iterator.remove()
                continue
            }
            // Saved before moving so that collect can lerp across this tick.
            spark.previous = spark.p
            spark.p = spark.p.add(spark.v)
            // Each tick, velocity is damped by 4 percent and then 0.008 of downward pull is added.
            spark.v = spark.v.scale(0.96).add(0.0, -0.008, 0.0)
        }
    }

    /**
     * Builds camera-relative vertex data, ten floats per vertex, for captured displays, beams and sparks.
     */
    fun collect(partialTick: Float, camera: Vec3, frustum: Frustum): FloatArray {
        World()
        // With no level, an empty array is returned.
        val level = world ?: return FloatArray(0)
        val out = mutableListOf<Float>()
        val unview = RenderSystem.getInverseViewRotationMatrix()
        // The view-space axes mapped into world space are used for fallback sides and the end
        // flare.
        val cameraRight =
            Vector3f(1f, 0f, 0f).mul(unview).let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }
        val cameraUp =
            Vector3f(0f, 1f, 0f).mul(unview).let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }

        // Captured displays are drawn for up to 150 ms after their capture.
        val now = System.nanoTime()
        for ((entity, display) in displays) {
            // Entries that fail these checks are skipped, not removed.
            if (entity.isRemoved || entity.isWreck || entity.phase == AbstractHellpodEntity.Phase.SPENT) continue
            // 150,000,000 ns is 150 ms, so an entity whose display has not been captured lately
            // stops showing it.
            if (now - display.time > 150_000_000L) continue
            val data = display.data
            // Stored data is in world space; collectVertex makes it relative to this call's
            // camera.
            for (offset in data.indices step 10) {
                collectVertex(
                    camera,
                    out,
                    Vec3(data[offset].toDouble(), data[offset + 1].toDouble(), data[offset + 2].toDouble()),
                    data[offset + 3],
                    data[offset + 4],
                    data[offset + 5],
                    data[offset + 6],
                    data[offset + 7],
                    data[offset + 8],
                    data[offset + 9],
                )
            }
        }

        // 1. Firing laser beams, with an end flare when the beam is short of full length.
        for (entity in level.entitiesForRendering()) {
            if (entity !is SentryHellpodEntity) continue
            if (!entity.profile.isLaser) continue
            if (entity.phase != AbstractHellpodEntity.Phase.ACTIVE || entity.laserState != LaserClock.State.FIRING || entity.beamLength <= 0f) continue
            val start = LaserSentryClient.beamOrigin(entity, partialTick)
            val direction = entity.getShootVec("Main", partialTick).normalize()
            val end = start.add(direction.scale(entity.beamLength.toDouble()))
            // Culled against the box spanning the beam, grown by 0.30.
            if (!frustum.isVisible(AABB(start, end).inflate(0.30))) continue
            // A side vector perpendicular to both the beam and the view makes the beam a
            // camera-facing ribbon. When the beam points at the camera the cross product
            // degenerates, so cameraRight is used instead.
            val side = direction.cross(camera.subtract(start)).normalize().let {
                if (it.lengthSqr() < 0.01) cameraRight else it
            }
            // Half-width of 0.16 pulses by ±4 percent; at sin = 1 it is 0.1664, for a ribbon
            // 0.3328 wide.
            val width = 0.16 * (
                1.0 + 0.04 * sin((entity.tickCount +
                    partialTick) * 1.7)
                )
            val offset = side.scale(width)
            val a = start.subtract(offset)
            val b = start.add(offset)
            val c = end.add(offset)
            val d = end.subtract(offset)
            // The beam is kind 0 and the flare below is kind 1.
            collectQuad(camera, out, a, b, c, d, 0f, 2.7f, 1.8f, 0.08f, 1f)
            if (entity.beamLength < 199f) {
                // The flare is a 0.26-wide square at the beam end, aligned to the camera's right
                // and up axes.
                val radius = cameraRight.scale(0.13)
                val vertical = cameraUp.scale(0.13)
                collectQuad(
                    camera,
                    out,
                    end.subtract(radius).subtract(vertical),
                    end.subtract(radius).add(vertical),
                    end.add(radius).add(vertical),
                    end.add(radius).subtract(vertical),
                    1f,
                    2.7f,
                    1.9f,
                    0.60f,
                    0.85f,
                )
            }
        }

        // 2. Camera-facing spark streaks, interpolated between ticks.
        for (spark in sparks) {
            val current = spark.previous.lerp(spark.p, partialTick.toDouble())
            // Sparks farther than 96 blocks from the camera are skipped.
            if (current.distanceToSqr(camera) > 96.0 * 96.0) continue
            // The streak trails 0.7 of one tick's velocity behind the current point.
            val tail = current.subtract(spark.v.scale(0.70))
            val side = spark.v.cross(camera.subtract(current)).normalize().let {
                if (it.lengthSqr() < 0.01) cameraRight else it
            }.scale(0.025)
            // With life 10, age 1 at partialTick 0 gives 1.0, and age 9 at partialTick 1 gives 1 -
            // 9/10 = 0.1.
            val fade = (1f - (spark.age - 1f + partialTick) / spark.life.toFloat()).coerceIn(0f, 1f)
            collectQuad(
                camera,
                out,
                tail.subtract(side),
                tail.add(side),
                current.add(side),
                current.subtract(side),
                0f,
                3f,
                1.5f,
                0.22f,
                fade,
            )
        }
        return out.toFloatArray()
    }

    /**
     * Writing positions relative to the camera keeps the floats small near the viewer.
     */
    private fun collectVertex(
        camera: Vec3,
        out: MutableList<Float>,
        position: Vec3,
        u: Float,
        v: Float,
        kind: Float,
        r: Float,
        g: Float,
        b: Float,
        a: Float,
    ) {
        val local = position.subtract(camera)
        out += listOf(local.x.toFloat(), local.y.toFloat(), local.z.toFloat(), u, v, kind, r, g, b, a)
    }

    /**
     * Emits two triangles, a-b-c and a-c-d, with uv corners (0,0), (0,1), (1,1) and (1,0) on a, b,
     * c and d.
     */
    private fun collectQuad(
        camera: Vec3,
        out: MutableList<Float>,
        a: Vec3,
        b: Vec3,
        c: Vec3,
        d: Vec3,
        kind: Float,
        r: Float,
        g: Float,
        blue: Float,
        alpha: Float,
    ) {
        collectVertex(camera, out, a, 0f, 0f, kind, r, g, blue, alpha)
        collectVertex(camera, out, b, 0f, 1f, kind, r, g, blue, alpha)
        collectVertex(camera, out, c, 1f, 1f, kind, r, g, blue, alpha)
        collectVertex(camera, out, a, 0f, 0f, kind, r, g, blue, alpha)
        collectVertex(camera, out, c, 1f, 1f, kind, r, g, blue, alpha)
        collectVertex(camera, out, d, 1f, 0f, kind, r, g, blue, alpha)
    }
}
