/*
 * Drives supply and player hellpods through their phases on a live test server and checks their
 * timing, crush damage, cap, lifetime, removal and supply drop. supplyPod() starts a pod 100
 * blocks above its surface with a scheduled arrival tick. until() ticks one step at a time until a
 * given phase and returns the tick count, which several assertions compare with exact numbers. The
 * companion registers a container block and item under one id, and the init block touches both so
 * that registration has run before any pod activates and looks for them.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AbstractHellpodEntity.Phase
import com.example.sbwhelldiver.entity.HellpodCapEntity
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.Husk
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J4 hellpod descent, crush and lifecycle; J30 supply pod drop. */
class HellpodTest {
    private val server: MinecraftServer = TestHost.server()
    /**
     * A getter, so each use reads the server's overworld afresh.
     */
    private val level get() = server.overworld()

    // Registers the container before any pod activates.
    init { container; containerItem }

    /**
     * Health 1000 keeps a husk alive through a crush so its loss reads exactly, and without AI it
     * stays where it was placed.
     */
    private fun husk(x: Double) = EntityType.HUSK.create(level)!!.apply {
        setPos(x, 65.0, 0.5); isNoAi = true
        getAttribute(Attributes.MAX_HEALTH)!!.baseValue = 1000.0; health = 1000f
        level.addFreshEntity(this)
    }

    private fun supplyPod(x: Double, z: Double, surfaceY: Double, inTicks: Long): AbstractHellpodEntity =
        (ModEntities.SUPPLY_HELLPOD.get().create(level) as AbstractHellpodEntity).apply {
            // Starts 100 blocks above surfaceY; scheduleArrival gets the surface and the game tick
            // at which the pod should land, inTicks from now.
            setPos(x, surfaceY + 100.0, z)
            scheduleArrival(surfaceY, level.gameTime + inTicks)
            level.addFreshEntity(this)
        }

    /** Ticks until the pod reaches [phase]; returns the ticks taken. */
    private fun until(pod: AbstractHellpodEntity, phase: Phase, limit: Int = 600): Int {
        var n = 0
        // The phase is tested before each tick, so a pod already in the phase returns 0; going
        // past limit ticks fails the test and names the phase it was stuck in.
        while (pod.phase != phase) { assertTrue(n++ < limit, "pod stuck in ${pod.phase}"); TestHost.tick(server, 1) }
        return n
    }

    @Test
    fun `J4 a pod falls on schedule, crushes only what is under its hull, drops its cap and lives out its lifetime`() {
        // The victim sits under the pod at x 0.5; the other husk is 3.2 blocks away at x 3.7.
        val victim = husk(0.5); val outside = husk(3.7)
        val pod = supplyPod(0.5, 0.5, 65.0, 25)
        // Shortened so the active phase can be timed; the finally block puts back 3000 for later
        // tests.
        HelldiversConfig.sentryLifetimeTicks.set(40)
        try {
            // One tick before the 25-tick arrival the pod must still be falling and above its
            // landing height.
            TestHost.tick(server, 24)
            assertEquals(Phase.FALLING, pod.phase)
            assertTrue(pod.y > pod.landingY)
            // A limit of 2 demands impact within two ticks of the scheduled arrival.
            until(pod, Phase.IMPACT, 2)
            assertEquals(pod.landingY, pod.y, 1e-4)
            // 1000 minus 600 is one 400-point crush; a second hit would leave 200.
            assertEquals(600f, victim.health, "the crush must hit exactly once")
            assertEquals(1000f, outside.health, "the crush became a splash")
            // Deploying follows impact by exactly 10 ticks.
            assertEquals(10, until(pod, Phase.DEPLOYING))
            // single() fails unless exactly one cap lies within 4 blocks, and that cap must name
            // this pod as its source.
            val caps = level.getEntitiesOfClass(HellpodCapEntity::class.java, AABB(pod.blockPosition()).inflate(4.0))
            assertTrue(caps.single().sourcePodUUID == pod.uuid)
            until(pod, Phase.ACTIVE)
            assertEquals(40, until(pod, Phase.RETRACTING), "active time must follow the configured lifetime")
            until(pod, Phase.DONE)
            // first() runs one tick per candidate and returns the first i, from 1 to 201, on which
            // the pod is removed; 200 is expected, and if it is never removed first() throws.
            assertEquals(200, (1..201).first { TestHost.tick(server, 1); pod.isRemoved })
        } finally {
            HelldiversConfig.sentryLifetimeTicks.set(3000)
        }
    }

    @Test
    fun `J4 a pod landing on a landed player pod destroys it and lets its diver out`() {
        val diver = TestHost.player(server, "Diver")
        val lower = ModEntities.PLAYER_HELLPOD.get().create(level) as PlayerHellpodEntity
        // launch must accept the diver and target point before the pod descends.
        assertTrue(lower.launch(diver, Vec3(0.5, 65.0, 0.5)))
        until(lower, Phase.IMPACT)
        // The drop pod takes no damage, whichever spelling of hurt the caller uses.
        assertFalse(lower.hurt(level.damageSources().generic(), 5f))
        // Lands one block off the lower pod's centre, still on top of it, five ticks out.
        val upper = supplyPod(1.5, 0.5, 65.0, 5)
        until(upper, Phase.IMPACT)
        assertTrue(lower.isRemoved && !upper.isRemoved)
        // The freed diver must be neither riding nor left without physics.
        assertFalse(diver.isPassenger || diver.noPhysics, "diver left inside the crushed pod")
    }

    @Test
    fun `J30 an activated supply pod places one supply container beside itself`() {
        val pod = supplyPod(0.5, 0.5, 65.0, 5)
        until(pod, Phase.ACTIVE)
        // Scans a 7 by 7 square at y 65 around the pod for the container block.
        val placed = (-3..3).flatMap { x -> (-3..3).map { z -> BlockPos(x, 65, z) } }.filter { level.getBlockState(it).block === container }
        // Exactly one container, on the block one step south of the pod.
        assertEquals(listOf(BlockPos(0, 65, 1)), placed)
    }

    @Test
    fun `J30 without a solid floor beside the pod the supply is dropped as an item`() {
        // A lone pillar outside the floor: no neighbouring spot has ground under it.
        level.setBlockAndUpdate(BlockPos(40, 64, 40), Blocks.STONE.defaultBlockState())
        // The pod lands on the pillar at (40, 64, 40); no neighbouring column has a block under
        // it, so the container cannot be placed.
        val pod = supplyPod(40.5, 40.5, 65.0, 5)
        until(pod, Phase.ACTIVE)
        val drops = level.getEntitiesOfClass(ItemEntity::class.java, AABB(pod.blockPosition()).inflate(4.0))
        // The single dropped item must be the container's item.
        assertTrue(drops.single().item.item === containerItem)
    }

    companion object {
        // Stands for Superb Warfare's supply container, which the real game would register.
        private val ID = ResourceLocation("superbwarfare", "small_container")
        /**
         * Created and registered when the companion initialises; the class's init block forces
         * that before the first test.
         */
        val container = Block(BlockBehaviour.Properties.of()).also { BuiltInRegistries.BLOCK.register(ID, it) }
        val containerItem = Item(Item.Properties()).also { BuiltInRegistries.ITEM.register(ID, it) }
    }
}
