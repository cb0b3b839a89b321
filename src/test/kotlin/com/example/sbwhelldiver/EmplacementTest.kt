/*
 * Tests the mountable emplacements (the HMG, the anti-tank gun and the grenadier battlement) by
 * spawning each as a landing pod, seating a gunner and feeding it the per-tick HmgInputPacket a
 * client sends. The helpers run in order: deploy waits for the ACTIVE phase, mount seats a player
 * and binds him as the local client, and hold sends aim and trigger input once per tick.
 * Assertions read the entity's weapon angles, shotSerial, lastBarrel, ammo and health, plus the
 * projectiles and panels found in the overworld.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementShellEntity
import com.example.sbwhelldiver.entity.EmplacementAimMath
import com.example.sbwhelldiver.entity.GrenadierBattlementEntity
import com.example.sbwhelldiver.entity.GrenadierGrenadeEntity
import com.example.sbwhelldiver.entity.GrenadierWallPanelEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.entity.SentryBulletEntity
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.HmgInputPacket
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.simple.SimpleChannel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EmplacementTest {
    /** Drops the pod onto the floor the way a marker does (grenadier walls get the throw heading) and waits until active. */
    private fun deploy(server: MinecraftServer, id: String, heading: Float = 0f): HmgEmplacementEntity {
        val level = server.overworld()
        // Creates the entity by registry id; the cast requires the type to be an
        // HmgEmplacementEntity.
        val e = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation(MOD_ID, id)).create(level) as HmgEmplacementEntity
        e.moveTo(0.5, 65.0, 0.5, heading, 0f)
        (e as? GrenadierBattlementEntity)?.setDeploymentHeading(heading)
        assertTrue(level.addFreshEntity(e))
        var ticks = 0
        // Ticks one at a time for up to 400 ticks until the pod reaches ACTIVE, then fails if it
        // has not.
        while (e.phase != AbstractHellpodEntity.Phase.ACTIVE && ticks++ < 400) TestHost.tick(server, 1)
        assertEquals(AbstractHellpodEntity.Phase.ACTIVE, e.phase)
        return e
    }

    /** Logs a player in beside the emplacement, right-clicks [target] and makes him the local client. */
    private fun mount(server: MinecraftServer, e: HmgEmplacementEntity, name: String, target: Entity = e): ServerPlayer {
        // The player starts 4 blocks off on each axis, beside the emplacement.
        val p = TestHost.player(server, name, 4.5, 65.0, 4.5)
        // The interaction with target, which is the emplacement or one of its panels, must consume
        // the action and leave the player riding e.
        assertTrue(target.m_6096_(p, InteractionHand.MAIN_HAND).consumesAction())
        assertSame(e, p.vehicle)
        // Bound after mounting, so later input packets come from the gunner.
        SimpleChannel.connectClient { p }
        return p
    }

    /** Sends the client's per-tick input packet for [ticks] ticks, aiming at [aim]. */
    private fun hold(server: MinecraftServer, e: HmgEmplacementEntity, ticks: Int, fire: Boolean, aim: Vec3, id: Int = e.id) = repeat(ticks) {
        // Angles are recomputed every tick from the emplacement's position; x is the yaw and y the
        // pitch, matching weaponYaw and weaponPitch.
        val angles = e.aimAnglesAt(aim)
        // id defaults to the emplacement's own; tests pass another id to check where input is
        // routed.
        BeaconNetwork.CHANNEL.sendToServer(HmgInputPacket(id, angles.x, angles.y, fire, aim))
        TestHost.tick(server, 1)
    }

    /**
     * All entities of type T in the overworld, used to find projectiles and panels.
     */
    private inline fun <reified T> spawned(server: MinecraftServer) = server.overworld().allEntities.filterIsInstance<T>()

    @Test
    fun `a gunner mounts an active emplacement and turns it with input packets`() {
        val server = TestHost.server()
        val hmg = deploy(server, "hmg_emplacement")
        val p = mount(server, hmg, "Gunner")
        val aim = hmg.position().add(-20.0, 3.0, 20.0)
        // Sixty ticks of steady aim let the weapon turn onto the target within 0.01.
        hold(server, hmg, 60, false, aim)
        assertEquals(hmg.aimAnglesAt(aim).x, hmg.weaponYaw, 0.01f)
        assertEquals(hmg.aimAnglesAt(aim).y, hmg.weaponPitch, 0.01f)
        // With no trigger held, no shots are fired.
        assertEquals(0, hmg.shotSerial)
        assertSame(hmg, p.vehicle)
    }

    @Test
    fun `input from a bystander, for another turret, or aimed past 220 blocks is ignored, and a silent trigger stops`() {
        val server = TestHost.server()
        val hmg = deploy(server, "hmg_emplacement")
        val gunner = mount(server, hmg, "Gunner")
        val ahead = hmg.position().add(0.0, 2.0, 30.0)
        hold(server, hmg, 12, false, ahead) // past first-mount levelling
        val yaw = hmg.weaponYaw
        // The bystander is bound as the client, so his fire input and +x aim arrive from someone
        // who is not riding.
        val bystander = TestHost.player(server, "Bystander", -4.5, 65.0, -4.5)
        SimpleChannel.connectClient { bystander }
        hold(server, hmg, 6, true, hmg.position().add(30.0, 2.0, 0.0))
        SimpleChannel.connectClient { gunner }
        // This packet names an entity id 1000 above the HMG's.
        hold(server, hmg, 6, true, ahead, id = hmg.id + 1000)
        // An aim point 300 blocks ahead is past the 220-block limit.
        hold(server, hmg, 6, true, hmg.position().add(0.0, 2.0, 300.0))
        // None of the three inputs produced a shot or moved the weapon.
        assertEquals(0, hmg.shotSerial)
        assertEquals(yaw, hmg.weaponYaw, 1e-4f)
        // One tick of fire and then no input: the trigger lapses within 10 ticks, after at most 3
        // shots.
        hold(server, hmg, 1, true, ahead)
        TestHost.tick(server, 10)
        val shots = hmg.shotSerial
        assertTrue(shots in 1..3, "shots: $shots")
        TestHost.tick(server, 10)
        assertEquals(shots, hmg.shotSerial, "the trigger stayed held without input")
    }

    @Test
    fun `the HMG fires 15-damage rounds from alternating barrels every two ticks`() {
        val server = TestHost.server()
        val hmg = deploy(server, "hmg_emplacement")
        val p = mount(server, hmg, "Gunner")
        val aim = hmg.position().add(0.0, 2.0, 30.0)
        // Input stops once four shots are recorded; each pass checks for a new shot and records
        // its game time and barrel.
        val shotAt = mutableListOf<Long>(); val barrels = mutableListOf<Int>()
        repeat(40) {
            if (shotAt.size < 4) hold(server, hmg, 1, true, aim)
            if (hmg.shotSerial > shotAt.size) { shotAt += server.overworld().gameTime; barrels += hmg.lastBarrel }
        }
        // The four shots are separated by three gaps of 2 ticks.
        assertEquals(listOf(2L, 2L, 2L), shotAt.zipWithNext { a, b -> b - a })
        assertEquals(listOf(0, 1, 0, 1), barrels)
        // Each shot used one round.
        assertEquals(hmg.getAmmunitionCapacity() - 4, hmg.ammoRemaining)
        val rounds = spawned<SentryBulletEntity>(server)
        // Every round spawned belongs to the gunner and deals 15.
        assertTrue(rounds.isNotEmpty() && rounds.all { it.owner === p && it.damage == 15f })
    }

    @Test
    fun `an emptied HMG keeps its gunner, refuses new ones and retracts only after he dismounts`() {
        val server = TestHost.server()
        val hmg = deploy(server, "hmg_emplacement")
        // Saving, setting HmgAmmo to 2 and loading back leaves the HMG with two rounds.
        CompoundTag().also { hmg.saveWithoutId(it); it.putInt("HmgAmmo", 2); hmg.load(it) }
        val p = mount(server, hmg, "Gunner")
        // Thirty ticks of fire spend both rounds, and firing stops at zero.
        hold(server, hmg, 30, true, hmg.position().add(0.0, 2.0, 30.0))
        assertEquals(0, hmg.ammoRemaining)
        assertEquals(2, hmg.shotSerial)
        // An empty HMG still holds its gunner and stays ACTIVE.
        assertSame(hmg, p.vehicle)
        assertEquals(AbstractHellpodEntity.Phase.ACTIVE, hmg.phase)
        p.stopRiding()
        val other = TestHost.player(server, "Late", -4.5, 65.0, 4.5)
        // Once the HMG is empty, a new player's interaction passes.
        assertEquals(InteractionResult.PASS, hmg.m_6096_(other, InteractionHand.MAIN_HAND))
        // Two ticks after the seat empties, the HMG starts retracting.
        TestHost.tick(server, 2)
        assertEquals(AbstractHellpodEntity.Phase.RETRACTING, hmg.phase)
    }

    @Test
    fun `the anti-tank emplacement fires one shell a second that hits for 200 plus blast`() {
        val server = TestHost.server()
        val at = deploy(server, "anti_tank_emplacement")
        // Armor 0 and 1000 health let the damage be read straight off the health.
        val target = EntityType.ZOMBIE.create(server.overworld())!!.apply {
            isNoAi = true
            getAttribute(Attributes.MAX_HEALTH)!!.baseValue = 1000.0
            getAttribute(Attributes.ARMOR)!!.baseValue = 0.0
            health = 1000f
            // The target stands 16 blocks ahead along +z.
            moveTo(0.5, 65.0, 16.5)
            server.overworld().addFreshEntity(this)
        }
        val p = mount(server, at, "Gunner")
        val aim = target.position().add(0.0, 1.0, 0.0)
        // Ten ticks to turn onto the target before firing.
        hold(server, at, 10, false, aim)
        hold(server, at, 1, true, aim)
        // Five ticks give the shell time to reach the target.
        TestHost.tick(server, 5)
        assertEquals(1, at.shotSerial)
        // 220 health lost: 200 from the hit plus 20 from the blast, within 0.5.
        assertEquals(220f, 1000f - target.health, 0.5f)
        // 25 more ticks of fire fit only one more shot at 20 ticks a shot.
        hold(server, at, 25, true, aim)
        assertEquals(2, at.shotSerial, "one shot per 20 ticks")
        // Each shell used one round.
        assertEquals(at.getAmmunitionCapacity() - 2, at.ammoRemaining)
        assertTrue(spawned<AntiTankEmplacementShellEntity>(server).all { it.owner === p })
    }

    @Test
    fun `a grenadier battlement raises three panels sharing its body and launches grenades`() {
        val server = TestHost.server()
        // A heading of 90 faces -x in Minecraft's yaw convention.
        val wall = deploy(server, "grenadier_battlement", heading = 90f)
        // One tick for the panels to spawn.
        TestHost.tick(server, 1)
        val panels = spawned<GrenadierWallPanelEntity>(server).filter { it.battlement === wall }
        assertEquals(3, panels.size)
        // Mounting through the middle panel seats the player on the battlement itself.
        val p = mount(server, wall, "Grenadier", target = panels[1])
        val before = wall.health
        // Damage to a panel is passed on to the battlement's health.
        assertTrue(panels[0].m_6469_(server.overworld().damageSources().playerAttack(p), 5f))
        assertTrue(wall.health < before)
        var ticks = 0
        // Fires for up to 10 ticks toward -x, straight along the heading, until a grenade goes
        // out.
        while (wall.shotSerial == 0 && ticks++ < 10) hold(server, wall, 1, true, wall.position().add(-30.0, 2.0, 0.0))
        assertEquals(1, wall.shotSerial)
        assertTrue(spawned<GrenadierGrenadeEntity>(server).any { it.owner === p })
    }

    @Test
    fun `the grenadier traverses only 60 degrees off its heading and takes overlapping blasts once, also through its panels`() {
        val server = TestHost.server()
        val wall = deploy(server, "grenadier_battlement", heading = 90f)
        val p = mount(server, wall, "Grenadier")
        // The aim lies 150 degrees off the heading of 90, well past the allowed traverse.
        val behind = wall.position().add(EmplacementAimMath.direction(90f + 150f, 0f).scale(20.0))
        hold(server, wall, 5, false, behind)
        // Traverse is clamped at 60 degrees off the heading, so 90 + 60 = 150.
        assertEquals(150f, wall.weaponYaw, 0.01f)
        val blast = server.overworld().damageSources().explosion(null, p)
        val before = wall.health
        // A panel hands its blast on to the battlement, whose rule holds under either spelling of hurt.
        val panel = spawned<GrenadierWallPanelEntity>(server).first { it.battlement === wall }
        // Blasts of 6, 9 and 4 all arrive in the same tick.
        panel.m_6469_(blast, 6f); wall.hurt(blast, 9f); wall.m_6469_(blast, 4f)
        val taken = before - wall.health
        // The next tick starts a fresh count of blasts.
        TestHost.tick(server, 1)
        wall.m_6469_(blast, 4f)
        // Only the largest blast of the tick counts, at half its value: 9 gives 4.5 taken, and the
        // next tick's lone 4 costs 2.
        assertEquals(listOf(4.5f, 2f), listOf(taken, before - taken - wall.health), "half of the largest blast per tick")
    }
}
