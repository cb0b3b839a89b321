/*
 * Delivers sentry hellpods onto a live test server and checks targeting, clip and reserve counts,
 * lifetime, destruction, saving and loading, and each gun's firing pattern. A Forge listener
 * appends every entity joining this overworld to joined, in order. shots() filters that list by
 * projectile class and owning pod to count what a sentry fired. change() records a config value's
 * previous setting before overwriting it; cleanUp() unregisters the listener, replays those
 * records newest first and calls TurretConfigs.changed(). Each test calls deliver() and then
 * activate() before expecting fire.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.config.TurretConfigs
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AbstractHellpodEntity.Phase
import com.example.sbwhelldiver.entity.MortarShellEntity
import com.example.sbwhelldiver.entity.SentryBulletEntity
import com.example.sbwhelldiver.entity.SentryCannonShellEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.SentryRocketEntity
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.level.block.Blocks
import net.minecraftforge.common.ForgeConfigSpec
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.entity.EntityJoinLevelEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import java.util.function.Consumer

/** Sentry core (J15) and the bullet, gatling, rocket, autocannon and mortar sentries (J16-J20). */
class SentryTest {
    private val server = TestHost.server()
    private val level = server.overworld()
    /**
     * Undo actions for config values changed by change(), replayed in cleanUp().
     */
    private val restore = ArrayList<() -> Unit>()
    /** Every entity that joins the level, in order: the projectiles a sentry's GunData emits land here. */
    private val joined = ArrayList<Entity>()
    /**
     * Only joins into this test's overworld are recorded.
     */
    private val listener = Consumer<EntityJoinLevelEvent> { if (it.level === level) joined += it.entity }

    /**
     * JUnit's default lifecycle builds a new instance per test, so each test registers its own
     * listener and cleanUp() removes it.
     */
    init { MinecraftForge.EVENT_BUS.addListener(listener) }

    @AfterEach
    fun cleanUp() {
        MinecraftForge.EVENT_BUS.unregister(listener)
        // Newest first, so a value changed twice ends at its first value: 3000 set to 30 then to
        // 10 is restored to 30, then to 3000.
        restore.asReversed().forEach { it() }
        TurretConfigs.changed()
    }

    private fun <T> change(value: ForgeConfigSpec.ConfigValue<T>, to: T) {
        // Read before setting, so the restore closure captures the value as the test found it.
        val before = value.get()
        restore += { value.set(before) }
        value.set(to)
    }

    /** Places a pod the way StratagemMarker.spawnHellpod does: high above the surface, arrival 95 ticks out. */
    private fun deliver(id: String, x: Double, z: Double, owner: UUID? = null): SentryHellpodEntity {
        val pod = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation(MOD_ID, id)).create(level) as SentryHellpodEntity
        pod.moveTo(x, 65.0 + AbstractHellpodEntity.descentSpawnHeight() + 5.5456, z, 0f, 0f)
        // Set only when an owner is given; the targeting test uses it so the owner and the owner's
        // pet are passed over.
        owner?.let(pod::setOwnerUUID)
        pod.scheduleArrival(65.0, level.gameTime + 95)
        // addFreshEntity must accept the pod, or the test fails here.
        assertTrue(level.addFreshEntity(pod))
        return pod
    }

    /** Ticks through descent, impact and deployment until the pod is armed. */
    private fun activate(pod: SentryHellpodEntity) {
        // Ticks only while the pod is not yet active, so it stops advancing the world as soon as
        // the pod arms, after at most 200 ticks.
        repeat(200) { if (pod.phase != Phase.ACTIVE) TestHost.tick(server, 1) }
        assertEquals(Phase.ACTIVE, pod.phase, "${pod.profile.id} never became active")
    }

    private fun <T : Mob> mob(type: EntityType<T>, x: Double, z: Double, health: Double = 20.0): T {
        val mob = type.create(level)!!
        mob.moveTo(x, 65.0, z, 0f, 0f)
        // Max health is raised before health is set, since health is capped at the max.
        mob.getAttribute(Attributes.MAX_HEALTH)!!.baseValue = health
        mob.health = health.toFloat()
        // No AI keeps each mob where placed, so ranges and sight lines stay fixed.
        mob.isNoAi = true
        level.addFreshEntity(mob)
        return mob
    }

    private fun wall(x: IntRange, z: IntRange) {
        // Stone from y 65 to 69, five blocks high, at every x and z in the ranges.
        for (bx in x) for (bz in z) for (y in 65..69) level.setBlockAndUpdate(BlockPos(bx, y, bz), Blocks.STONE.defaultBlockState())
    }

    /**
     * Owner is compared by identity, so projectiles from other pods in the same level are not
     * counted.
     */
    private inline fun <reified T : Projectile> shots(pod: SentryHellpodEntity) = joined.filterIsInstance<T>().filter { it.owner === pod }

    @Test
    fun `J16 a delivered machine gun sentry shoots the nearest enemy with its GunData bullets`() {
        val pod = deliver("machine_gun_sentry", 0.5, 0.5)
        // Twelve blocks east of the pod.
        val zombie = mob(EntityType.ZOMBIE, 12.5, 0.5)
        activate(pod)
        val clip = pod.clipRemaining
        // A freshly activated machine gun sentry holds 400 rounds.
        assertEquals(400, clip)
        TestHost.tick(server, 40)
        assertTrue(zombie.health < 20f, "zombie untouched: ${zombie.health}")
        val bullets = shots<SentryBulletEntity>(pod)
        assertTrue(bullets.isNotEmpty())
        // Each bullet takes exactly one round, and each ejects one casing.
        assertEquals(clip - bullets.size, pod.clipRemaining)
        assertEquals(bullets.size, pod.ejectedCasingCount)
    }

    @Test
    fun `J15 targeting skips players, pets, neutral mobs unless allowed, and enemies out of sight`() {
        // The owner and another player stand 3 blocks either side of the pod; neither may be hit.
        val owner = TestHost.player(server, "Owner", 3.5, 65.0, 0.5)
        val other = TestHost.player(server, "Other", -3.5, 65.0, 0.5)
        val pod = deliver("machine_gun_sentry", 0.5, 0.5, owner.uuid)
        // A neutral cow 9 blocks south, passed over under the default setting.
        val cow = mob(EntityType.COW, 0.5, 9.5)
        val hidden = mob(EntityType.ZOMBIE, 0.5, -7.5) // nearer than the cow, but behind a wall
        // Five blocks high across x -3 to 3 at z -5, between the pod and the hidden zombie at z
        // -7.5.
        wall(-3..3, -5..-5)
        activate(pod)
        TestHost.tick(server, 40)
        // No round fired means the cow, the hidden zombie and both players were all passed over.
        assertEquals(0, pod.shotSerial, "fired with no valid target")
        // Set through change(), so cleanUp() restores it.
        change(HelldiversConfig.attackNeutralMobs, true)
        // A wolf tamed by the owner, 6 blocks east, added only after the first check.
        val pet = mob(EntityType.WOLF, 6.5, 0.5).also { it.tame(owner) }
        TestHost.tick(server, 40)
        assertTrue(cow.health < 20f, "neutral mob ignored with attackNeutralMobs")
        // Everyone but the cow must still be at full health.
        for (e in listOf(owner, other, pet, hidden)) assertEquals(e.maxHealth, e.health, e.name.string)
    }

    @Test
    fun `J15 a sentry retracts when its lifetime ends, and a destroyed one is left a silent wreck`() {
        // Only the machine gun sentry's lifetime is cut to 30 ticks; the autocannon keeps its own.
        change(TurretConfigs["machine_gun_sentry"].lifetimeTicks, 30)
        val timed = deliver("machine_gun_sentry", -8.5, 0.5)
        val doomed = deliver("autocannon_sentry", 8.5, 0.5)
        val zombie = mob(EntityType.ZOMBIE, 0.5, 12.5, 1000.0)
        activate(timed)
        activate(doomed)
        TestHost.tick(server, 20)
        assertTrue(timed.shotSerial > 0 && doomed.shotSerial > 0)
        assertTrue(doomed.m_6469_(level.damageSources().explosion(null, null), 100f))
        // An exact health value, so changing the autocannon's health or its explosion handling
        // breaks this assertion.
        assertEquals(70f, doomed.health, "blast not halved by the default explosion resistance")
        assertTrue(doomed.m_6469_(level.damageSources().mobAttack(zombie), 100f))
        // A second, non-explosive hit turns it into a wreck in the DESTROYED phase.
        assertTrue(doomed.isWreck)
        assertEquals(Phase.DESTROYED, doomed.phase)
        val serial = doomed.shotSerial
        TestHost.tick(server, 20)
        // shotSerial counts shots, so an unchanged value means the wreck stayed silent.
        assertEquals(serial, doomed.shotSerial, "wreck kept firing")
        // Forty ticks after activation the 30-tick sentry has started retracting.
        assertEquals(Phase.RETRACTING, timed.phase)
    }

    @Test
    fun `J15 a saved sentry loads with its spent clip and fights on without a refill`() {
        val pod = deliver("machine_gun_sentry", 0.5, 0.5)
        mob(EntityType.ZOMBIE, 0.5, 12.5, 1000.0)
        activate(pod)
        TestHost.tick(server, 20)
        val clip = pod.clipRemaining
        // Partly spent: it has fired but not emptied its 400 rounds.
        assertTrue(clip in 1 until 400)
        // The tag passed to m_20240_ is later handed to m_20258_ on a new entity of the same type.
        val tag = CompoundTag().also(pod::m_20240_)
        pod.discard()
        // One tick lets the discarded pod leave the level before its loaded copy is added.
        TestHost.tick(server, 1)
        val loaded = (pod.type.create(level) as SentryHellpodEntity).also { it.m_20258_(tag) }
        assertTrue(level.addFreshEntity(loaded))
        // The loaded copy must keep the spent clip rather than a full 400.
        assertEquals(clip, loaded.clipRemaining)
        TestHost.tick(server, 20)
        assertTrue(loaded.clipRemaining < clip, "loaded sentry stopped firing or was refilled: ${loaded.clipRemaining}")
    }

    @Test
    fun `J17 a gatling sentry spins its rotor up before the first round, then shreds an enemy`() {
        val pod = deliver("gatling_sentry", 0.5, 0.5)
        val zombie = mob(EntityType.ZOMBIE, -10.5, 4.5, 200.0)
        activate(pod)
        var spinStart = -1
        var firstShot = -1
        // Records the first tick the rotor spins and the first tick a bullet appears.
        for (t in 0 until 60) {
            TestHost.tick(server, 1)
            if (spinStart < 0 && pod.spinning) spinStart = t
            if (firstShot < 0 && shots<SentryBulletEntity>(pod).isNotEmpty()) firstShot = t
        }
        // At least 15 ticks of spin-up must lie between the two.
        assertTrue(spinStart >= 0 && firstShot - spinStart >= 15, "spin-up skipped: spin $spinStart, first shot $firstShot")
        assertTrue(pod.rotorAngle != 0f)
        assertTrue(shots<SentryBulletEntity>(pod).size > 10)
        assertTrue(zombie.health < 200f, "zombie untouched: ${zombie.health}")
    }

    @Test
    fun `J18 a rocket sentry fires rockets, reloads its magazine from reserve and retracts when spent`() {
        val config = TurretConfigs["rocket_sentry"]
        // Three rounds in all with a magazine of two: the pod arms with 2 loaded and 1 in reserve.
        change(config.ammunition!!, 3)
        change(config.magazineSize!!, 2)
        val pod = deliver("rocket_sentry", 0.5, 0.5)
        val target = mob(EntityType.ZOMBIE, 0.5, 14.5, 1000.0)
        val bystander = mob(EntityType.COW, 2.0, 14.5)
        activate(pod)
        assertEquals(2, pod.clipRemaining)
        assertEquals(1, pod.reserveRemaining)
        var reloaded = false
        // Ticks only while active, so the loop stops advancing once the pod retracts; reloading is
        // sampled after each step.
        repeat(400) {
            if (pod.phase == Phase.ACTIVE) TestHost.tick(server, 1)
            reloaded = reloaded || pod.reloading
        }
        assertTrue(reloaded, "never reloaded")
        // All three rounds fired, magazine and reserve together.
        assertEquals(3, shots<SentryRocketEntity>(pod).size)
        assertEquals(Phase.RETRACTING, pod.phase)
        // The cow 1.5 blocks from the target must be hurt by splash.
        assertTrue(target.health < 1000f && bystander.health < 20f, "blast missing: ${target.health}/${bystander.health}")
    }

    @Test
    fun `J19 an autocannon sentry fires explosive shells in bursts`() {
        val pod = deliver("autocannon_sentry", 0.5, 0.5)
        val target = mob(EntityType.ZOMBIE, 0.5, -14.5, 1000.0)
        val bystander = mob(EntityType.COW, 2.0, -14.5, 200.0)
        activate(pod)
        TestHost.tick(server, 60)
        // At least two shells within 60 ticks.
        assertTrue(shots<SentryCannonShellEntity>(pod).size >= 2)
        assertTrue(target.health < 1000f && bystander.health < 200f, "blast missing: ${target.health}/${bystander.health}")
    }

    @Test
    fun `J20 a mortar sentry lobs shells over a wall at an enemy beyond its minimum range`() {
        // Pod at x -10.5; the near zombie is 6 blocks south of it, the far one 21 blocks east
        // beyond a wall at x 0.
        val pod = deliver("mortar_sentry", -10.5, 0.5)
        val near = mob(EntityType.ZOMBIE, -10.5, 6.5)
        val far = mob(EntityType.ZOMBIE, 10.5, 0.5)
        // One block thick, from z -4 to 4, five high, between the pod and the far zombie.
        wall(0..0, -4..4)
        activate(pod)
        TestHost.tick(server, 150)
        // Shells that have not landed have no impact position and are skipped.
        val impacts = shots<MortarShellEntity>(pod).mapNotNull { it.impactPosition }
        assertTrue(impacts.isNotEmpty(), "no shell landed")
        val center = far.boundingBox.center
        // Every landing must lie within 10.15 blocks horizontally of the far zombie's centre.
        for (impact in impacts) assertTrue(impact.subtract(center).horizontalDistance() <= 10.15, "impact $impact strayed from $center")
        // The near zombie stays untouched, being inside the minimum range.
        assertEquals(20f, near.health)
    }
}
