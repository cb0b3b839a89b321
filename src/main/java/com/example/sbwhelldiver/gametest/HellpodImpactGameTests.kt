/*
 * Game tests for hellpod landing impacts. Each test lays a stone floor at a fixed height, spawns
 * hardy husks with no AI as targets, and spawns pods high above that are scheduled to reach the
 * floor a set number of ticks later. Checks run in a delayed callback a few ticks after that
 * arrival and before the timeout, then the test cleans up and succeeds. The first test runs nine
 * pod types for a single 400-point crush with no splash. The second covers pods landing on
 * already-open pods and wall colliders. The third covers a player transport landing while carrying
 * its rider.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.GroundFireEntity
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.init.ModEntities
import com.mojang.authlib.GameProfile

import java.util.UUID

import kotlin.jvm.JvmStatic

import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.monster.Husk
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.util.FakePlayer
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

@GameTestHolder(value = "sbw_helldiver_impact")
@PrefixGameTestTemplate(value = false)
object HellpodImpactGameTests {
    // Force-loads the chunks around the test point and lays a stone floor under it.
    private fun point(h: GameTestHelper, dx: Int = 0): Vec3 {
        // The point sits at relative (15 + dx, 200, 15), and the loops cover every chunk within 6
        // blocks of it; for example, block x 200 gives chunks 194 shr 4 = 12 through 206 shr 4 =
        // 12, so only one column.
        val b = h.absolutePos(BlockPos(15 + dx, 200, 15))
        for (x in ((b.x - 6) shr 4)..((b.x + 6) shr 4)) for (z in ((b.z - 6) shr 4)..((b.z + 6) shr 4)) {
            h.level.setChunkForced(x, z, true)
            h.level.getChunk(x, z)
        }
        // Flag 2 sends the change to clients without neighbour updates. The 11 by 11 floor sits
        // one block below the returned point, so that point is the floor's top surface.
        for (dx in -5..5) for (dz in -5..5) h.level.setBlock(b.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2)
        return Vec3(b.x + 0.5, b.y.toDouble(), b.z + 0.5)
    }

    /**
     * With no AI and no gravity, the husk stays on the point. Its 1000 health leaves room to read
     * exact damage. Armor 30 plus Resistance amplifier 4, which is level V and absorbs all
     * resistible damage, means ordinary damage leaves its health unchanged. Persistence stops it
     * from despawning during the test.
     */
    private fun mob(h: GameTestHelper, p: Vec3): Husk = (EntityType.HUSK.create(h.level)!!).apply {
        setPos(p)
        setPersistenceRequired()
        isNoAi = true
        isNoGravity = true
        getAttribute(Attributes.MAX_HEALTH)!!.baseValue = 1000.0
        health = 1000f
        getAttribute(Attributes.ARMOR)!!.baseValue = 30.0
        addEffect(MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1000, 4))
    }.also { h.level.addFreshEntity(it) }

    private fun falling(h: GameTestHelper, p: Vec3, type: EntityType<out AbstractHellpodEntity>): AbstractHellpodEntity =
        (type.create(h.level)!! as AbstractHellpodEntity).apply {
            // The pod starts 100 blocks above p and is scheduled to arrive at p.y 25 ticks from
            // now, so checks made after 30 ticks expect it to have landed.
            setPos(p.add(0.0, 100.0, 0.0))
            scheduleArrival(p.y, h.level.gameTime + 25L)
        }.also { h.level.addFreshEntity(it) }

    @GameTest(template = "sentry_test", batch = "hellpod_impact", timeoutTicks = 50)
    @JvmStatic
    fun everyPodCrushesOnceWithNoSplash(h: GameTestHelper) {
        val types = listOf(
            ModEntities.MACHINE_GUN_SENTRY.get(), ModEntities.GATLING_SENTRY.get(),
            ModEntities.FLAME_SENTRY.get(), ModEntities.LASER_SENTRY.get(),
            ModEntities.HMG_EMPLACEMENT.get(), ModEntities.GRENADIER_BATTLEMENT.get(),
            ModEntities.SHIELD_GENERATOR.get(), ModEntities.SUPPLY_HELLPOD.get(), ModEntities.PLAYER_HELLPOD.get(),
        )
        // Each pod type gets its own site 16 blocks further along x, so sites never share a floor
        // and the 3.2-block bystander stays well clear of other pods.
        val cases = types.mapIndexed { i, t ->
            val p = point(h, i * 16)
            val victim = mob(h, p); val outside = mob(h, p.add(3.2, 0.0, 0.0))
            // Resistance V absorbs this 1-point generic hit, so health is still 1000 and any later
            // loss comes from the landing.
            victim.hurt(h.level.damageSources().generic(), 1f)
            Triple(falling(h, p, t), victim, outside)
        }
        h.runAfterDelay(30L) {
            cases.forEach { (g, v, outside) ->
                h.assertTrue(g.phase != AbstractHellpodEntity.Phase.FALLING, "Pod did not land")
                // Exact equality is required: 1000 - 400 = 600, so a second hit, a reduced hit or
                // no hit all fail here.
                val dealt = v.health == 600f
                h.assertTrue(dealt, "Landing must apply exactly 400 once: ${g.type} ${v.health} removed=${v.isRemoved} lookup=${h.level.getEntity(v.id) === v} pos=${v.position()} nearby=${h.level.getEntities(g, g.boundingBox.inflate(4.0)).map{it.type}}")
                // The bystander 3.2 blocks along x must keep its full 1000 health.
                h.assertTrue(outside.health == 1000f, "Crush became radial splash")
                listOf(g, v, outside).forEach { it.discard() }
            }; h.succeed()
        }
    }

    @GameTest(template = "sentry_test", batch = "hellpod_overlap", timeoutTicks = 50)
    @JvmStatic
    fun crushDestroysLowerFuelPodAndWallColliders(h: GameTestHelper) {
        val p = point(h)
        // Pods below are forced straight into the landed, opened state through their saved data.
        val lower = ModEntities.FLAME_SENTRY.get().create(h.level)!!.apply {
            // The entity's own saved data is round-tripped so every other field keeps its value.
            // Only the phase, the rest height and the cap flag are overridden.
            setPos(p); load(saveWithoutId(CompoundTag()).apply {
                putInt("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal)
                putDouble("HellpodRestY", p.y); putBoolean("HellpodCapReleased", true)
            })
        }.also { h.level.addFreshEntity(it) }
        val incoming = falling(h, p, ModEntities.LASER_SENTRY.get())
        // The wall case uses a separate site 24 blocks along x, away from the first pair of pods.
        val wp = point(h, 24)
        val wall = ModEntities.GRENADIER_BATTLEMENT.get().create(h.level)!!.apply {
            setPos(wp); load(saveWithoutId(CompoundTag()).apply {
                putInt("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal)
                putDouble("HellpodRestY", wp.y); putBoolean("HellpodCapReleased", true)
            })
        }.also { h.level.addFreshEntity(it) }
        val panel = ModEntities.GRENADIER_WALL_PANEL.get().create(h.level)!!.apply { bind(wall, 1) }.also { h.level.addFreshEntity(it) }
        // The supply pod lands 2.4 blocks off the battlement's centre rather than on it, so it
        // must reach the battlement or its panel at that offset.
        val replacement = falling(h, wp.add(2.4, 0.0, 0.0), ModEntities.SUPPLY_HELLPOD.get())
        h.runAfterDelay(30L) {
            h.assertTrue(lower.isRemoved && wall.isRemoved && panel.isRemoved, "Lower pod or wall collider survived overlap: lower=${lower.isRemoved}/${lower.position()} wall=${wall.isRemoved}/${wall.position()} panel=${panel.isRemoved} incoming=${incoming.phase}/${incoming.position()} replacement=${replacement.phase}/${replacement.position()}")
            h.assertTrue(!incoming.isRemoved && !replacement.isRemoved, "Incoming pod was removed")
            // Only fire fields within 5 blocks of the incoming pod are searched. Exactly one with
            // a radius between 3 and 4 must be found there.
            val fields = h.level.getEntitiesOfClass(GroundFireEntity::class.java, incoming.boundingBox.inflate(5.0))
            h.assertTrue(fields.count { it.radius in 3.0..4.0 } == 1, "Fuel destruction did not ignite exactly once")
            (fields + listOf(incoming, replacement)).forEach { it.discard() }; h.succeed()
        }
    }

    @GameTest(template = "sentry_test", batch = "hellpod_passenger", timeoutTicks = 500)
    @JvmStatic
    fun transportCrushesEnemyWithoutHurtingItsPassenger(h: GameTestHelper) {
        val p = point(h)
        val user = object : FakePlayer(h.level, GameProfile(UUID.randomUUID(), "ImpactRider")) {
            // Teleports just move the fake player in place.
            override fun m_8999_(pLevel: ServerLevel, pX: Double, pY: Double, pZ: Double, pYHeadRot: Float, pZHeadRot: Float) = moveTo(pX, pY, pZ, pYHeadRot, pZHeadRot)
        }.apply { setPos(p) }.also { h.level.addFreshEntity(it) }
        val pod = (ModEntities.PLAYER_HELLPOD.get().create(h.level)!! as PlayerHellpodEntity).apply {
            // launch returns a Boolean, and a false result fails the test here before any arrival
            // is scheduled.
            h.assertTrue(launch(user, p), "Cannot mount transport")
            // Arrival is set 131 ticks ahead and checked at 135, well inside the 500-tick timeout.
            scheduleArrival(p.y, h.level.gameTime + 131L)
        }
        val victim = mob(h, p)
        h.runAfterDelay(135L) {
            // 20 is a player's default full health, so this check means the rider took no damage
            // at all and is still riding this pod.
            h.assertTrue(user.isAlive && user.health == 20f && user.vehicle === pod, "Own passenger was crushed")
            h.assertTrue(victim.health == 600f, "Player pod did not crush enemy: hp=${victim.health} phase=${pod.phase} pod=${pod.position()} victim=${victim.position()} landing=${pod.landingY} box=${victim.boundingBox} root=${victim.rootVehicle.type} removed=${victim.isRemoved}")
            pod.release(); listOf(pod, user, victim).forEach { it.discard() }; h.succeed()
        }
    }
}
