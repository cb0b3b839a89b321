/*
 * Game tests for the grenadier battlement stratagem, run in the sentry_test template with each
 * test in its own batch. A shared helper builds an already deployed wall over a stone floor, and
 * the tests drive it directly: they tick it, mount fake players, fire, damage it and round-trip it
 * through NBT. The tests cover firing cadence, panel collision and the shared health pool, grenade
 * blast falloff, how the deployment bearing passes from beacon to marker to pod, and the rotated
 * optic offset. Each test discards the entities it made before calling succeed, so that later runs
 * in the same space start clean.
 */
package com.example.sbwhelldiver.gametest

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity
import com.atsuishio.superbwarfare.world.phys.EntityResult
import com.atsuishio.superbwarfare.world.phys.ExtendedEntityRayTraceResult
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.GrenadierBattlementEntity
import com.example.sbwhelldiver.entity.GrenadierGrenadeEntity
import com.example.sbwhelldiver.entity.GrenadierWallPanelEntity
import com.example.sbwhelldiver.entity.StratagemBeacon
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.stratagem.BeaconData
import com.example.sbwhelldiver.stratagem.Stratagems
import com.mojang.authlib.GameProfile
import java.util.UUID
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MoverType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.monster.Ravager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.util.FakePlayerFactory
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

@GameTestHolder("sbw_helldiver_grenadier")
@PrefixGameTestTemplate(false)
object GrenadierGameTests {

    /**
     * Builds a battlement at the template-relative block (8, 240, 8) and returns it already in the
     * ACTIVE phase, so tests skip the drop. The chunk is loaded first so that setBlock and entity
     * lookups work at that height.
     */
    private fun setup(h: GameTestHelper, yaw: Float = 0f): GrenadierBattlementEntity {
        val pos = h.absolutePos(BlockPos(8, 240, 8))
        h.level.getChunkAt(pos)

        // Stone floor under the wall.
        for (x in -5..5) for (z in -5..5) {
            // Flag 2 sends the change to clients without neighbour updates; the 11×11 slab gives
            // panels and mobs a floor.
            h.level.setBlock(pos.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2)
        }

        val origin = Vec3(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
        // Removes any earlier battlement standing within 0.1 blocks of the origin, together with
        // its panels. Without this, the geometry test would pile four walls on one spot because it
        // calls setup once per yaw.
        h.level.getEntitiesOfClass(
            GrenadierBattlementEntity::class.java,
            AABB(origin.add(-5.0, -2.0, -5.0), origin.add(5.0, 3.0, 5.0))
        ).filter { it.position().distanceToSqr(origin) < 0.01 }.toSet().also { old ->
            h.level.getEntitiesOfClass(
                GrenadierWallPanelEntity::class.java,
                AABB(origin.add(-5.0, -2.0, -5.0), origin.add(5.0, 3.0, 5.0))
            ).filter { it.battlement in old }.forEach { it.discard() }
            // Parents are discarded after the panels, because the panel filter matches on
            // membership in the old set.
            old.forEach { it.discard() }
        }

        // The registry type is cast through EntityType<*> so that create returns the concrete
        // battlement class.
        val wall = (ModEntities.GRENADIER_BATTLEMENT.get() as EntityType<*>).create(h.level) as GrenadierBattlementEntity
        wall.setPos(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
        wall.setYRot(yaw)
        // Phase, rest height and yaw are forced through a save/load round trip, since
        // saveWithoutId writes first and the put calls then overwrite those keys before load.
        val nbt = CompoundTag()
        wall.saveWithoutId(nbt)
        nbt.putInt("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal)
        nbt.putDouble("HellpodRestY", wall.y)
        nbt.putFloat("HmgYaw", yaw)
        wall.load(nbt)
        h.level.addFreshEntity(wall)
        return wall
    }

    @GameTest(template = "sentry_test", timeoutTicks = 510, batch = "grenadier_rate")
    @JvmStatic
    fun fullMagazineAt160RpmLeavesOccupiedAndEmptyCover(h: GameTestHelper) {
        val wall = setup(h)
        // A random UUID gives each run a fresh fake player instead of reusing a cached profile.
        val player = FakePlayerFactory.get(h.level, GameProfile(UUID.randomUUID(), "GrenadierRate"))
        player.setPos(wall.position())
        h.level.addFreshEntity(player)
        // Passing true forces the mount regardless of the usual riding checks.
        player.startRiding(wall, true)

        // Checks the start state the cadence maths depends on: a full 60-round magazine and 500
        // health.
        h.assertTrue(
            wall.ammoRemaining == 60 && abs(wall.health - 500f) < .01f,
            "Magazine or health disagrees with requested values"
        )

        var lastSerial = 0
        val shots = mutableListOf<Long>()
        var emptyTick = -1L
        var emptyObservedAndChecked = false
        h.onEachTick {
            // The trigger is held every tick, but only while ammunition remains, so nothing is
            // fired once the launcher is empty.
            if (wall.ammoRemaining > 0) wall.acceptInput(player, 0f, -35f, true)
            // Each shot is detected by a change in shotSerial and logged at the current game time.
            // Several shots in one tick would therefore log only once and fail the count of 60.
            if (wall.shotSerial != lastSerial) {
                shots += h.level.gameTime
                lastSerial = wall.shotSerial
            }
            // The wall counts as empty once the serial reaches 60, which matches the starting
            // magazine.
            if (lastSerial == 60) {
                if (emptyTick < 0L) {
                    emptyTick = h.level.gameTime
                    // 160 RPM is 1200/160 = 7.5 ticks per shot, so each gap must be 7 or 8 ticks.
                    // Over 59 gaps, 59 × 7.5 = 442.5, and the first-to-last span must come out at
                    // exactly 443.
                    h.assertTrue(
                        shots.size == 60 && shots.zipWithNext().all { (a, b) -> b - a in 7L until 9L },
                        "160 RPM cadence has a gap or extra shot"
                    )
                    h.assertTrue(shots.last() - shots.first() == 443L, "Average firing interval is not 7.5 ticks")
                }
                // This is checked on every tick after emptying, not only once: an empty wall must
                // stay deployed and intact.
                h.assertTrue(
                    wall.phase == AbstractHellpodEntity.Phase.ACTIVE && !wall.isWreck,
                    "Empty wall folded or was destroyed"
                )
                // Until the test itself dismounts the player, the player must still be riding the
                // wall.
                if (!emptyObservedAndChecked) {
                    h.assertTrue(player.vehicle === wall, "Last grenade forced the player off");
                }
                // Once the player has left, a save/load round trip must keep the launcher empty.
                if (h.level.gameTime - emptyTick >= 8L && !emptyObservedAndChecked) {
                    player.stopRiding()
                    emptyObservedAndChecked = true
                    val saved = CompoundTag()
                    wall.saveWithoutId(saved)
                    wall.load(saved)
                    h.assertTrue(wall.ammoRemaining == 0, "Saving refilled the launcher")
                }
                // Success comes 18 ticks after emptying. Since 443 + 18 fits well within the
                // 510-tick timeout, a normal run never times out.
                if (h.level.gameTime - emptyTick >= 18L) {
                    player.discard()
                    wall.discard()
                    h.succeed()
                }
            }
        }
    }

    @GameTest(template = "sentry_test", timeoutTicks = 30, batch = "grenadier_collision")
    @JvmStatic
    fun angledWallBlocksMobsAndBulletsAndSharesOneHealthPool(h: GameTestHelper) {
        // A yaw of 37° is used so that any axis-aligned assumption in the panel layout shows up as
        // a failure.
        val wall = setup(h, 37f)
        // One manual tick before querying, so the panels already exist when the search below runs.
        wall.tick()
        val theta = Math.toRadians(37.0)
        // Maps a wall-local (x, z) offset to a world position by rotating it by θ about the wall's
        // position, 0.2 above its feet.
        fun point(x: Double, z: Double) = wall.position().add(
            x * cos(theta) - z * sin(theta),
            0.2,
            x * sin(theta) + z * cos(theta)
        )

        val panels = h.level.getEntitiesOfClass(
            GrenadierWallPanelEntity::class.java,
            wall.boundingBox.inflate(5.0)
        ) { it.battlement === wall }
        // There must be exactly three panels, and the parent itself must have an almost zero-width
        // box and be neither collidable nor pickable.
        h.assertTrue(panels.size == 3, "Deployed wall is missing collision surfaces")
        h.assertTrue(
            wall.boundingBox.xsize < .001 && !wall.canBeCollidedWith() && !wall.isPickable,
            "Parent retained a large hit/collision box"
        )
        // After sorting by height, the two lowest must match and the highest must be taller.
        val heights = panels.map { it.boundingBox.ysize }.sorted()
        h.assertTrue(
            heights[2] > heights[1] && abs(heights[0] - heights[1]) < .001,
            "Wall is not two equal low wings and one high centre"
        )

        // A zombie with no AI and no gravity moves only by the explicit move calls below.
        val mob = EntityType.ZOMBIE.create(h.level)!!
        mob.isNoAi = true
        mob.isNoGravity = true
        mob.setPos(point(2.0, -2.0))
        h.level.addFreshEntity(mob)
        // Each step is 0.1 along (−sin θ, cos θ), which is local +z. Forty steps would carry the
        // mob from local z = −2 to z = +2 if no panel stopped it.
        repeat(40) { mob.move(MoverType.SELF, Vec3(-sin(theta) * .1, 0.0, cos(theta) * .1)) }
        val local = mob.position().subtract(wall.position())
        // Projecting the world offset onto (−sin θ, cos θ) gives back the local z exactly: for
        // point(x, z) the x terms cancel and sin² + cos² leaves z. The mob must stop before z =
        // 0.1.
        val wallFront = -local.x * sin(theta) + local.z * cos(theta)
        h.assertTrue(wallFront < .1, "Creature walked through an outer wall panel at a non-cardinal yaw")
        mob.discard()

        // The gunner stands behind the bullet's start at local (2.9, −3) and owns the bullet fired
        // from local (2.7, −1).
        val gunner = FakePlayerFactory.get(h.level, GameProfile(UUID.randomUUID(), "GrenadierCollision"))
        gunner.setPos(point(2.9, -3.0))
        h.level.addFreshEntity(gunner)
        val before = wall.health
        val bullet = (ModEntities.SENTRY_BULLET.get() as EntityType<*>).create(h.level) as ProjectileEntity
        bullet.setOwner(gunner)
        bullet.setDamage(17f)
        bullet.setPos(point(2.7, -1.0))
        // Fired along local +z at speed 2 with no spread; one tick must carry it into a panel and
        // cut the shared health.
        bullet.shoot(-sin(theta), 0.0, cos(theta), 2f, 0f)
        h.level.addFreshEntity(bullet)
        bullet.tick()

        h.assertTrue(wall.health < before, "SBW bullet passed through the outer wall without transferring damage")
        val beforeExplosive = wall.health
        val source = h.level.damageSources().explosion(wall, gunner)
        // The parent takes 20 and each of the three panels takes 80 from the same explosion
        // source. The accepted drop is 40, half of one 80-point hit. Three panel hits adding up,
        // or the parent's 20 adding on top, would give a different total.
        wall.hurt(source, 20f)
        panels.forEach { it.hurt(source, 80f) }
        h.assertTrue(
            abs(wall.health - (beforeExplosive - 40f)) < .01f,
            "One explosion was multiplied by the number of collision cells, or lacks 50% resistance"
        )

        // A large aim change must move the launcher directly while the operator anchor stays with the wall.
        gunner.startRiding(wall, true)
        // The operator anchor is recorded after mounting and before aiming, so the anchor itself
        // is what gets compared.
        val mountedAnchor = wall.operatorPosition()
        // A single 60° yaw command, then one tick: weaponYaw must already equal 60, not some
        // partial value on the way there.
        wall.acceptInput(gunner, 60f, 0f, false)
        wall.tick()
        h.assertTrue(abs(wall.weaponYaw - 60f) < .01f, "Launcher retained mechanical drag on a large aim change")
        h.assertTrue(
            wall.operatorPosition().distanceToSqr(mountedAnchor) < .001,
            "Operator anchor turned with launcher instead of the fixed wall"
        )
        gunner.stopRiding()
        gunner.discard()
        mob.discard()
        bullet.discard()
        wall.discard()
        panels.forEach { it.discard() }
        h.succeed()
    }

    @GameTest(template = "sentry_test", timeoutTicks = 10, batch = "grenadier_blast")
    @JvmStatic
    fun grenadeAppliesFiveDirectAndDualRadiusSixtyBlast(h: GameTestHelper) {
        // This test uses absolute block (8, 300, 8) and does not go through setup.
        val pos = BlockPos(8, 300, 8)
        h.level.getChunkAt(pos)
        val impact = Vec3(pos.x + .5, pos.y.toDouble(), pos.z + .5)
        val grenade = (ModEntities.GRENADIER_GRENADE.get() as EntityType<*>)
            .create(h.level) as GrenadierGrenadeEntity
        grenade.setPos(impact)
        // tickCount is set by hand before the hit and explosionDestroy is set to false, so the hit
        // is driven directly.
        grenade.tickCount = 1
        grenade.explosionDestroy = false
        h.level.addFreshEntity(grenade)

        // Targets sit with their near hitbox faces at 0, 3.5, 5.5 and 7.6 blocks from the impact.
        val targets = listOf(
            target(h, impact, 0.0),
            target(h, impact, 3.5),
            target(h, impact, 5.5),
            target(h, impact, 7.6)
        )
        val before = targets.map { it.health }
        // The direct entity hit is delivered to target 0 at the impact point.
        val hit = ExtendedEntityRayTraceResult(EntityResult(targets[0], impact, false, false))
        grenade.onHitEntity(hit)

        // Expected losses by target: 65 for the direct target (5 direct plus 60 blast, as the test
        // name states), the full 60 at 3.5, a reduced 29.5 at 5.5 and nothing at 7.6. Each may be
        // off by at most 0.03.
        val actualDamage = listOf(65f, 60f, 29.5f, 0f)
        targets.forEachIndexed { index, target ->
            val damage = before[index] - target.health
            h.assertTrue(
                abs(damage - actualDamage[index]) < .03f,
                "Actual grenade damage at target $index differs: $damage"
            )
            target.discard()
        }
        h.succeed()
    }

    @GameTest(template = "sentry_test", timeoutTicks = 10, batch = "grenadier_bearing")
    @JvmStatic
    fun wallBearingUsesOriginalThrowPointAfterMotionAndReload(h: GameTestHelper) {
        // A fixed, non-round origin that the beacon is constructed at, acting as the throw point.
        val origin = Vec3(17.25, 230.0, -11.5)
        val thrown = StratagemBeacon(
            ModEntities.STRATAGEM_BEACON.get() as EntityType<StratagemBeacon>,
            origin.x,
            origin.y,
            origin.z,
            h.level
        )
        // The beacon is given velocity, then moved 30/−2/15 away and turned to 151°. It is saved
        // in that state, and a fresh beacon loaded from the save has to answer from the saved
        // origin alone.
        thrown.shoot(.8, .2, .6, 1.5f, 0f)
        // Move and turn the beacon away from its throw origin; the bearing must
        // still come from the original origin, which is saved below.
        thrown.setPos(origin.add(30.0, -2.0, 15.0))
        thrown.setYRot(151f)
        val saved = CompoundTag()
        thrown.saveWithoutId(saved)
        val loaded = (ModEntities.STRATAGEM_BEACON.get() as EntityType<*>)
            .create(h.level) as StratagemBeacon
        loaded.load(saved)

        val impacts = listOf(
            Vec3(4.0, -6.0, 9.0),
            Vec3(-11.0, -2.0, 3.0),
            Vec3(.01, -3.0, -20.0)
        )
        impacts.forEach { delta ->
            val impact = origin.add(delta)
            // face = (cos yaw, sin yaw) is perpendicular to the direction a Minecraft yaw points.
            // A zero dot product with the throw-to-impact delta therefore means the yaw points
            // along that line. The y part of delta does not affect the dot product, and the x =
            // 0.01 case covers a nearly axis-aligned throw.
            val yaw = Math.toRadians(loaded.wallDeploymentYaw(impact).toDouble())
            val face = Vec3(cos(yaw), 0.0, sin(yaw))
            h.assertTrue(
                abs(face.dot(delta.normalize())) < 1e-6,
                "Wall is not perpendicular to original throw-to-impact line"
            )
        }
        thrown.discard()
        loaded.discard()
        h.succeed()
    }

    @GameTest(template = "sentry_test", timeoutTicks = 10, batch = "grenadier_bearing")
    @JvmStatic
    fun beaconImpactTransfersPerpendicularPreciseHeadingToPod(h: GameTestHelper) {
        val base = h.absolutePos(BlockPos(8, 180, 8))
        // The landing height is capped eight blocks below build height so the column above still
        // fits.
        val pos = BlockPos(base.x, base.y.coerceAtMost(h.level.maxBuildHeight - 8), base.z)
        h.level.getChunkAt(pos)

        // Clear stale markers over the whole column above the landing area.
        h.level.getEntitiesOfClass(
            StratagemMarker::class.java,
            AABB(
                pos.x - 2.0,
                h.level.minBuildHeight.toDouble(),
                pos.z - 2.0,
                pos.x + 3.0,
                h.level.maxBuildHeight + 1_000.0,
                pos.z + 3.0
            )
        ).forEach { it.discard() }
        // Clears a 5×5 air column from the landing height to the top, so the beacon's final fall
        // cannot hit a leftover block.
        for (x in -2..2) for (z in -2..2) for (y in pos.y until h.level.maxBuildHeight) {
            h.level.setBlock(BlockPos(pos.x + x, y, pos.z + z), Blocks.AIR.defaultBlockState(), 2)
        }
        for (x in -2..2) for (z in -2..2) {
            h.level.setBlock(pos.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2)
        }
        // Exercise a native floating-point landing hit, not an exact tile center.
        val expected = Vec3(pos.x + .37, pos.y.toDouble(), pos.z + .61)
        // Original throw point.
        val start = expected.add(-4.0, 2.0, -9.0)
        val owner = FakePlayerFactory.get(
            h.level,
            GameProfile(UUID.randomUUID(), "WallThrowBearing")
        )
        owner.setPos(start)

        val ball = StratagemBeacon(
            ModEntities.STRATAGEM_BEACON.get() as EntityType<StratagemBeacon>,
            owner,
            h.level
        )
        // The thrown beacon item carries one battlement item and is activated with the
        // grenadier_battlement definition, so the beacon has a selected stratagem when it lands.
        val throwing = ItemStack(ModItems.BEACON.get())
        val definition = Stratagems.get("grenadier_battlement")!!
        BeaconData.setItems(
            throwing,
            listOf(ItemStack(ModItems.GRENADIER_BATTLEMENT.get()))
        )
        BeaconData.activate(throwing, definition)
        ball.setItem(throwing)
        val originalPlayerHeading = 123f
        // Velocity along +z and a yaw of 123° both disagree with the real throw direction (4, 9)
        // from start to landing. Only the stored throw origin can give the expected bearing.
        ball.shoot(0.0, 0.0, 1.0, 1.5f, 0f)
        ball.setYRot(originalPlayerHeading)

        // Move the owner away; neither its live position nor the ball attitude
        // may decide the wall bearing.
        owner.setPos(start.add(20.0, 0.0, -18.0))
        // The ball is placed 0.15 above the landing point with a downward speed of 0.4, so one
        // tick takes it to the stone.
        ball.setPos(expected.add(0.0, .15, 0.0))
        ball.deltaMovement = Vec3(0.0, -.4, 0.0)
        h.level.addFreshEntity(ball)
        ball.tick()

        val markers = h.level.getEntitiesOfClass(StratagemMarker::class.java, AABB(expected.add(-1.0, -1.0, -1.0), expected.add(1.0, 1.0, 1.0)))
        h.assertTrue(markers.size == 1,
            "Valid thrown beacon did not create exactly one marker: " +
            "count=${markers.size}, pos=${ball.position()}, removed=${ball.isRemoved}, selected=${BeaconData.selected(ball.item)?.id}")
        val wall = markers.single()
        // Minecraft yaw is atan2(-x, z) of the throw direction (4, 9) in XZ.
        val playerBearing = Math.toDegrees(
            atan2(-4.0, 9.0)
        ).toFloat()
        h.assertTrue(abs(wall.yRot - playerBearing) < 1e-5f,
            "Impact used ball attitude or current owner position")
        val saved = CompoundTag()
        wall.saveWithoutId(saved)
        // Duration 20, no landing grace and a start back-dated 20 ticks make the arrival deadline
        // already past, so the next tick spawns the pod. coerceAtLeast keeps the start time from
        // going negative early in a world.
        saved.putInt("Duration", 20)
        saved.putInt("LandingGraceTicks", 0)
        saved.putLong("StartedAt", (h.level.gameTime - 20).coerceAtLeast(0L))
        wall.load(saved)
        wall.tick()
        // Once the marker has ticked it must hold the pod's UUID, and the pod must be loaded in
        // this chunk and be a battlement.
        val wallId = requireNotNull(wall.podUUID) {
            "Restored marker did not spawn a pod; removed=${wall.isRemoved}, " +
                "deadline=${wall.arrivalDeadline}, now=${h.level.gameTime}"
        }
        val spawnedPod = requireNotNull(h.level.getEntity(wallId)) {
            "Spawned pod is not in the loaded fixture chunk"
        }
        val pod = spawnedPod as GrenadierBattlementEntity
        h.assertTrue(abs(pod.yRot - playerBearing) < 1e-5f, "Drop lost deployment bearing")

        val podNbt = CompoundTag()
        pod.saveWithoutId(podNbt)
        // The saved heading must match to within 1e-5, closer than a byte-quantised rotation
        // could.
        h.assertTrue(
            abs(podNbt.getFloat("GrenadierDeploymentHeading") - playerBearing) < 1e-5f,
            "Full-precision heading was not saved"
        )

        // An interpolated movement rotation must not replace the stored deployment heading.
        pod.lerpTo(pod.x, pod.y, pod.z, playerBearing - 1f, 0f, 3, true)
        pod.tick()
        h.assertTrue(abs(pod.yRot - playerBearing) < 1e-5f,
            "Quantized movement rotation replaced deployment heading")

        wall.discard()
        pod.discard()
        ball.discard()
        owner.discard()
        h.succeed()
    }

    @GameTest(template = "sentry_test", timeoutTicks = 10, batch = "grenadier_geometry")
    @JvmStatic
    fun muzzleAndOpticShareRotatedOffsetPivot(h: GameTestHelper) {
        // Yaws 37, −120, 179 and 0 cover every quadrant, the wrap near 180 and the unrotated case.
        listOf(37f, -120f, 179f, 0f).forEach { yaw ->
            val wall = setup(h, yaw)
            val theta = Math.toRadians(yaw.toDouble())
            // Optic offset from the body at zero local weapon yaw, which must be
            // rotated by the deployment heading.
            val local = Vec3(-0.00031694, 1.6299705025, -0.1749576225)
            // The expected offset rotates the local XZ by θ with the same formula as point()
            // above; the height is not rotated.
            val expected = Vec3(
                local.x * cos(theta) - local.z * sin(theta),
                local.y,
                local.x * sin(theta) + local.z * cos(theta)
            )
            // The optic position at partial tick 1, taken relative to the wall, must match within
            // a squared distance of 1e-6.
            val actual = wall.opticalCameraPosition(1f).subtract(wall.position())
            h.assertTrue(
                actual.distanceToSqr(expected) < 1.0e-6,
                "Optic omitted rotation of the off-centre deployment pivot"
            )
            wall.discard()
        }
        h.succeed()
    }

    /**
     * Builds a stationary ravager target with no armour, so damage is not reduced, and 1000
     * health, so no hit in the blast test can kill it.
     */
    private fun target(h: GameTestHelper, origin: Vec3, distance: Double): Ravager {
        val mob = EntityType.RAVAGER.create(h.level)!!
        mob.isNoAi = true
        mob.isNoGravity = true
        mob.getAttribute(Attributes.ARMOR)!!.baseValue = 0.0
        mob.getAttribute(Attributes.MAX_HEALTH)!!.baseValue = 1000.0
        mob.health = 1000f
        // Place the near face of each hitbox at the given distance from the
        // impact rather than centring the mob on it.
        mob.setPos(origin.x + distance + mob.bbWidth / 2, origin.y - .5, origin.z)
        // The chunk at the mob's position is loaded before adding it, since targets sit up to
        // several blocks from the impact.
        h.level.getChunkAt(mob.blockPosition())
        h.level.addFreshEntity(mob)
        return mob
    }
}
