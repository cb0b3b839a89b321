/*
 * Drops each special sentry on a live test server and checks mortar gas and EMS fields, flame jets
 * and fuel bursts, ground fire, the laser's pulses and overheating, and the tesla tower's arc and
 * chain. deliver() spawns a pod, ticks it to ACTIVE and asserts that takes 140 to 150 ticks, so
 * every test starts against an armed pod. zombie() builds a 200-health, unarmoured, AI-less target
 * so health changes compare exactly. until() ticks one step at a time and returns the first tick
 * on which a condition holds, or -1. Fields and ground fire are also created directly to check
 * their radius, lifetime and effect durations.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.GroundFireEntity
import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModBlocks
import com.example.sbwhelldiver.init.ModEffects
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

/** The special sentries (J21-J25): each pod is dropped the way StratagemMarker.spawnHellpod drops it, then ticked. */
class SentryWeaponsTest {
    private val server = TestHost.server()
    private val level get() = server.overworld()

    /** StratagemMarker.spawnHellpod's placement: high above the surface, arrival scheduled 95 ticks out. */
    private fun deliver(id: String, x: Double, z: Double): SentryHellpodEntity {
        val pod = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation(MOD_ID, id)).create(level) as SentryHellpodEntity
        pod.moveTo(x, 65.0 + AbstractHellpodEntity.descentSpawnHeight() + 5.5456, z, 0f, 0f)
        pod.scheduleArrival(65.0, level.gameTime + 95)
        assertTrue(level.addFreshEntity(pod))
        // Arrival is 95 ticks out; impact and deployment must bring the pod to ACTIVE within 140
        // to 150 ticks.
        val activeAt = until(200) { pod.phase == AbstractHellpodEntity.Phase.ACTIVE }
        assertTrue(activeAt in 140..150, "$id active after $activeAt ticks (phase ${pod.phase})")
        return pod
    }

    private fun zombie(x: Double, z: Double): Zombie = (EntityType.ZOMBIE.create(level) as Zombie).apply {
        setNoAi(true); moveTo(x, 65.0, z, 0f, 0f)
        getAttribute(Attributes.MAX_HEALTH)!!.baseValue = 200.0; health = 200f
        // Zero armour lets damage land in full, so health values can be compared exactly.
        getAttribute(Attributes.ARMOR)!!.baseValue = 0.0
        level.addFreshEntity(this)
    }

    /** Ticks until [done] holds (at most [max] ticks); returns the ticks taken, or -1. */
    private fun until(max: Int, done: () -> Boolean): Int {
        // The condition is checked after each tick, so a success returns at least 1 and callers
        // test for a value above 0.
        for (t in 1..max) { TestHost.tick(server, 1); if (done()) return t }
        return -1
    }

    /**
     * The box is the point itself grown by r in every direction.
     */
    private fun fields(around: Vec3, r: Double) = level.getEntitiesOfClass(MortarFieldEntity::class.java, AABB(around, around).inflate(r))

    /** Shells scatter at random, so any of [pod]'s shots may have landed near [enemy]: each field there has the kind and radius, one per shot at most. */
    private fun assertFieldsNear(enemy: Zombie, pod: SentryHellpodEntity, kind: MortarFieldEntity.Kind, radius: Double) {
        val near = fields(enemy.position(), 8.0)
        // The bound takes 23 as a full mortar clip, matching the unfired gas mortar below: with 20
        // left, at most 3 fields may lie near.
        assertTrue(near.isNotEmpty() && near.size <= 23 - pod.clipRemaining, "${near.size} fields near, clip ${pod.clipRemaining}")
        // Every field near the enemy must be of this kind and radius.
        near.forEach { assertEquals(kind, it.kind); assertEquals(radius, it.radius) }
    }

    @Test
    fun `J21 gas mortar sentry shells a distant enemy with a seven block gas field`() {
        val pod = deliver("gas_mortar_sentry", -10.5, 0.5)
        val enemy = zombie(10.5, 0.5)
        assertTrue(until(400) { enemy.hasEffect(ModEffects.GAS.get()) } > 0, "never gassed; clip ${pod.clipRemaining}")
        // A non-player target gets confusion along with the gas.
        assertTrue(enemy.hasEffect(ModEffects.CONFUSION.get()))
        assertFieldsNear(enemy, pod, MortarFieldEntity.Kind.GAS, 7.0)
    }

    @Test
    fun `J22 EMS mortar sentry stuns a distant enemy with a ten block field`() {
        val pod = deliver("ems_mortar_sentry", -10.5, 0.5)
        val enemy = zombie(10.5, 0.5)
        assertTrue(until(400) { enemy.hasEffect(ModEffects.STUN.get()) } > 0, "never stunned; clip ${pod.clipRemaining}")
        assertFieldsNear(enemy, pod, MortarFieldEntity.Kind.EMS, 10.0)
    }

    @Test
    fun `gas mortar passes over gassed enemies that other mortars still shell`() {
        // The gas and EMS mortars stand 21 blocks apart on z, the enemy 23 blocks east of both.
        val gas = deliver("gas_mortar_sentry", -10.5, -10.5)
        deliver("ems_mortar_sentry", -10.5, 10.5)
        val enemy = zombie(12.5, 0.5)
        // Already gassed for 2000 ticks before either mortar arms.
        enemy.addEffect(MobEffectInstance(ModEffects.GAS.get(), 2000))
        assertTrue(until(400) { enemy.hasEffect(ModEffects.STUN.get()) } > 0, "EMS mortar ignored a gassed enemy")
        TestHost.tick(server, 100)
        // The gas mortar must still hold its full 23 rounds.
        assertEquals(23, gas.clipRemaining, "gas mortar fired at an already gassed enemy")
    }

    @Test
    fun `mortar fields hold their radius and lifetime and spare players the confusion`() {
        val at = Vec3(0.5, 65.0, 0.5)
        // The gas radius is 7 around x 0.5: the inside zombie is 6.99 away, the outside one 7.51.
        val inside = zombie(7.49, 0.5); val outside = zombie(7.51 + 0.5, 0.5)
        val player = TestHost.player(server, "Gassed", 0.5, 65.0, 2.5)
        // Baseline speed, compared with the slowed and restored values below.
        val speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED)
        val gas = MortarFieldEntity.create(level, at, MortarFieldEntity.Kind.GAS)
        TestHost.tick(server, 1)
        // Both effects last 100 ticks after the first field tick.
        assertEquals(100, inside.getEffect(ModEffects.GAS.get())?.duration)
        assertEquals(100, inside.getEffect(ModEffects.CONFUSION.get())?.duration)
        assertFalse(outside.hasEffect(ModEffects.GAS.get()))
        assertTrue(player.hasEffect(ModEffects.GAS.get()))
        // Players get the gas but not the confusion.
        assertFalse(player.hasEffect(ModEffects.CONFUSION.get()))
        // Gas removed and the player moved 20 blocks off, so the gas is not reapplied before the
        // EMS check.
        player.removeEffect(ModEffects.GAS.get()); player.teleportTo(20.5, 65.0, 20.5)
        // After 299 ticks the field remains; two more and it must be gone.
        TestHost.tick(server, 298)
        assertFalse(gas.isRemoved)
        TestHost.tick(server, 2)
        assertTrue(gas.isRemoved, "gas outlived 300 ticks")

        // Back into range for the EMS field.
        player.teleportTo(0.5, 65.0, 2.5)
        val ems = MortarFieldEntity.create(level, at, MortarFieldEntity.Kind.EMS)
        TestHost.tick(server, 1)
        // The stun lasts 60 ticks.
        assertEquals(60, player.getEffect(ModEffects.STUN.get())?.duration)
        // Stunned speed is 30 % of the baseline, within 1e-6.
        assertTrue(abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed * 0.30) < 1e-6, "stunned player not slowed to 30 %")
        // A mob with AI on, entering after the field exists.
        val mob = zombie(3.5, 3.5).apply { setNoAi(false) }
        TestHost.tick(server, 1)
        // The stun turns the mob's AI off.
        assertTrue(mob.isNoAi, "stunned mob kept its AI")
        // 142 ticks after creation the EMS field must be gone.
        TestHost.tick(server, 140)
        assertTrue(ems.isRemoved, "EMS outlived 140 ticks")
        // 62 more ticks outlast the 60-tick stun, so the mob's AI and the player's speed must be
        // back.
        TestHost.tick(server, 62)
        assertFalse(mob.hasEffect(ModEffects.STUN.get()))
        assertFalse(mob.isNoAi, "AI not restored after the stun")
        assertTrue(abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed) < 1e-6)
    }

    @Test
    fun `J23 flame sentry ignites then burns and panics an enemy, spending two fuel per jet`() {
        // The enemy stands 10 blocks south of the pod.
        val pod = deliver("flame_sentry", 0.5, -7.5)
        // A fresh flame sentry carries 900 fuel.
        assertEquals(900, pod.clipRemaining, "fuel load")
        val enemy = zombie(0.5, 2.5)
        val burnt = until(200) { enemy.hasEffect(ModEffects.BURNING.get()) }
        // At least 20 ticks pass before the first burn.
        assertTrue(burnt >= 20, "burnt after $burnt ticks (ignition takes a second); state ${pod.flameState}")
        assertTrue(enemy.hasEffect(ModEffects.PANIC.get()))
        assertTrue(enemy.health < 200f)
        // Two fuel per shot: after 5 shots, 890 remain.
        assertEquals(900 - 2 * pod.shotSerial, pod.clipRemaining)
        assertTrue(level.getEntitiesOfClass(GroundFireEntity::class.java, AABB(enemy.blockPosition()).inflate(36.0)).isNotEmpty(), "no ground fire")
    }

    @Test
    fun `a destroyed flame sentry leaves no wreck but bursts its fuel once and sets the floor alight`() {
        val pod = deliver("flame_sentry", 0.5, 0.5)
        // The near zombie is 0.3 blocks from the pod, the far one 5 blocks.
        val near = zombie(0.5 + 0.3, 0.5); val far = zombie(5.5, 0.5)
        val attacker = zombie(-20.5, -20.5)
        // m_6469_ is the spelling the host calls; the pod overrides it.
        assertTrue(pod.m_6469_(level.damageSources().mobAttack(attacker), 10_000f))
        // Destruction leaves the pod SPENT, not a wreck.
        assertEquals(AbstractHellpodEntity.Phase.SPENT, pod.phase)
        assertFalse(pod.isWreck)
        // 200 minus 60: the burst hits once at the pod.
        assertEquals(140f, near.health, "fuel burst is not 60 at the pod")
        // Five blocks out is beyond the burst.
        assertEquals(200f, far.health)
        assertTrue(level.getEntitiesOfClass(GroundFireEntity::class.java, pod.boundingBox.inflate(1.0)).isNotEmpty(), "no fire under the pod")
        // A second hit on the spent pod is refused.
        assertFalse(pod.m_6469_(level.damageSources().mobAttack(attacker), 10_000f))
        pod.destroy()
        // Destroying it again must not burst a second time.
        assertEquals(140f, near.health, "fuel burst twice")
    }

    @Test
    fun `ground fire lights the floor, burns what stands in it and dies out after fifteen seconds`() {
        val mob = zombie(5.5, 5.5)
        val fire = GroundFireEntity.create(level, Vec3(5.5, 65.0, 5.5))
        // The block at the fire's position becomes sentry fire at once.
        assertEquals(ModBlocks.SENTRY_FIRE.get(), level.getBlockState(BlockPos(5, 65, 5)).block)
        TestHost.tick(server, 1)
        // Standing in the fire gives 60 ticks of burning, without panic.
        assertEquals(60, mob.getEffect(ModEffects.BURNING.get())?.duration)
        assertFalse(mob.hasEffect(ModEffects.PANIC.get()))
        val hp = mob.health
        TestHost.tick(server, 20)
        // A second of burning takes exactly 16.
        assertEquals(hp - 16f, mob.health, "burning is not 16 per second")
        // 311 ticks in all, past the 300-tick life.
        TestHost.tick(server, 290)
        assertTrue(fire.isRemoved, "ground fire outlived 300 ticks")
    }

    @Test
    fun `J24 laser sentry warms up, then pulses its beam into the enemy and heats`() {
        val pod = deliver("laser_sentry", -10.5, 0.5)
        val enemy = zombie(10.5, 0.5)
        val hit = until(100) { enemy.health < 200f }
        // More than 10 ticks of warm-up before the beam hurts.
        assertTrue(hit > 10, "beam hit after $hit ticks (state ${pod.laserState})")
        // The first pulse takes 7.5 from 200.
        assertEquals(192.5f, enemy.health)
        assertTrue(enemy.hasEffect(ModEffects.BURNING.get()))
        // Over the next second: a 7.5 pulse every 5 ticks and one 16 burn tick, neither cut by the hurt cooldown.
        val drops = (1..20).map { val before = enemy.health; TestHost.tick(server, 1); before - enemy.health }
        // A drop of 23.5 is a pulse and a burn tick on the same tick, so it counts toward both
        // totals.
        assertEquals(4, drops.count { it == 7.5f || it == 23.5f }, "pulses: $drops")
        assertEquals(1, drops.count { it == 16f || it == 23.5f }, "burn ticks: $drops")
        // Heat has built up, and the beam is longer than 15 blocks.
        assertTrue(pod.laserHeat > 0f && pod.beamLength > 15f)
    }

    @Test
    fun `laser overheats under continuous fire, sounds the alarm and burns itself out`() {
        val pod = deliver("laser_sentry", -10.5, 0.5)
        // An invulnerable target keeps the laser firing without ending in a kill.
        zombie(10.5, 0.5).isInvulnerable = true
        var alarmAt = -1
        // Notes the pod's tickCount when the alarm first sounds, and runs until the pod is SPENT.
        val spent = until(900) { if (alarmAt < 0 && pod.laserAlarm) alarmAt = pod.tickCount; pod.phase == AbstractHellpodEntity.Phase.SPENT }
        // Over 600 ticks of continuous fire before it burns out.
        assertTrue(spent > 600, "spent after $spent ticks, heat ${pod.laserHeat}")
        // The alarm must come more than 20 ticks before the pod is spent.
        assertTrue(alarmAt in 1 until pod.tickCount - 20, "no alarm before the fuse")
    }

    @Test
    fun `J25 tesla tower charges a second, then arcs 80 damage and a short stun`() {
        val pod = deliver("tesla_tower", 0.5, 0.5)
        // Armour 30 and resistance amplifier 4, which in vanilla blocks all damage, so a full 80
        // shows the arc passes both.
        val enemy = zombie(5.5, 0.5).apply {
            getAttribute(Attributes.ARMOR)!!.baseValue = 30.0
            addEffect(MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1000, 4))
        }
        val arc = until(60) { enemy.health < 200f }
        // At least 20 ticks of charge before the first arc.
        assertTrue(arc >= 20, "arced after $arc ticks (state ${pod.teslaState})")
        // Health 120 is the whole 80.
        assertEquals(120f, enemy.health, "80 through armour and resistance")
        assertTrue(enemy.hasEffect(ModEffects.STUN.get()))
        assertFalse(enemy.hasEffect(ModEffects.BURNING.get()))
    }

    @Test
    fun `tesla never picks a player first, but its chain jumps to one and stops at walls`() {
        deliver("tesla_tower", 0.5, 0.5)
        // A lone player 9 blocks away, raised to 200 health so the chain's damage reads exactly.
        val player = TestHost.player(server, "Bystander", 9.5, 65.0, 0.5)
        player.getAttribute(Attributes.MAX_HEALTH)!!.baseValue = 200.0; player.health = 200f
        TestHost.tick(server, 60)
        assertEquals(200f, player.health, "tower targeted a lone player")
        // The enemy is 5 blocks from the tower and 4 from the player; the far zombie lies well
        // beyond both.
        val enemy = zombie(5.5, 0.5)
        val far = zombie(-22.5, -22.5)
        assertTrue(until(60) { enemy.health < 200f } > 0)
        // The chain took 80 from the player too.
        assertEquals(120f, player.health, "chain did not jump to the player")
        assertEquals(200f, far.health)
        // A two-high wall at x 7, between the enemy and the player.
        for (y in 65..66) level.setBlockAndUpdate(BlockPos(7, y, 0), Blocks.STONE.defaultBlockState())
        // Reset so the next arc is read from 200.
        enemy.health = 200f; player.health = 200f
        assertTrue(until(60) { enemy.health < 200f } > 0)
        assertEquals(200f, player.health, "arc passed through a wall")
    }
}
