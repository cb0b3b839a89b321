/*
 * Calls in minefield stratagems and checks the dispenser's throw, what each mine kind does when a
 * cow is placed on it, arming delay, chain detonation and a dispenser destroyed mid-throw.
 * minefield() stores the server returned by diver() into the lateinit field before anything reads
 * it. mines() and step() therefore work only after it, or after a test assigns the server itself.
 * It ticks 320 ticks, asserts the mine count and state, and hands back the most isolated mine,
 * which step() then triggers with a still cow and one tick.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.entity.AntiPersonnelMineEntity
import com.example.sbwhelldiver.entity.GroundFireEntity
import com.example.sbwhelldiver.entity.MineDispenserEntity
import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.EntityType
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MinefieldTest {
    /**
     * Assigned per test: by minefield(), or directly where a test does without it.
     */
    private lateinit var server: MinecraftServer
    private fun mines() = server.overworld().allEntities.filterIsInstance<AntiPersonnelMineEntity>()

    /**
     * Calls [id] in from a beacon, waits until its dispenser has thrown [count] mines that lie armed on the floor and
     * returns the one lying farthest from the others.
     */
    private fun minefield(id: String, count: Int): AntiPersonnelMineEntity {
        val (s, player) = diver(id)
        server = s
        callIn(server, player, id)
        player.moveTo(-40.5, 65.0, -40.5, 0f, 0f)
        // 320 ticks leave room for the dispenser to arrive, throw every mine and for each to
        // settle and arm.
        TestHost.tick(server, 320)
        val pod = server.overworld().allEntities.filterIsInstance<MineDispenserEntity>().single()
        val mines = mines()
        assertEquals(count, mines.size)
        // Every mine must come from this dispenser, be armed and settled, and lie over 5 blocks
        // from it.
        assertTrue(mines.all { it.dispenserId == pod.uuid && it.armed && it.settled && it.position().distanceTo(pod.position()) > 5.0 })
        // Takes the mine whose nearest neighbour is farthest: with nearest distances of 2.0 and
        // 4.5, the 4.5 mine wins. At least two mines are needed, or minOf throws.
        return mines.maxBy { m -> mines.filter { it !== m }.minOf { it.distanceTo(m) } }
    }

    /** Steps a still cow of [health] onto [mine] and lets one tick pass. */
    private fun step(mine: AntiPersonnelMineEntity, health: Double = 1000.0) =
        target(server, EntityType.COW, mine.position(), health).also { TestHost.tick(server, 1) }

    @Test
    fun `an anti-personnel minefield scatters 48 mines that blow up under whoever steps on them`() {
        val mine = minefield("anti_personnel_minefield", 48)
        val cow = step(mine)
        assertTrue(mine.isRemoved)
        // From 1000 health, at least 100 must have been lost.
        assertTrue(cow.health <= 900f, "100 blast inside 1.2 m: ${cow.health}")
    }

    @Test
    fun `an incendiary mine leaves a 4-block ground fire after its 50 blast`() {
        val mine = minefield("incendiary_minefield", 48)
        val cow = step(mine)
        // At least 50 lost from 1000 by the blast.
        assertTrue(mine.isRemoved && cow.health <= 950f, "health ${cow.health}")
        // The fire is the one within half a block of where the mine lay; single() fails if there
        // are none or several.
        val fire = server.overworld().allEntities.filterIsInstance<GroundFireEntity>().single { it.distanceTo(mine) < 0.5 }
        assertEquals(4.0, fire.radius)
    }

    @Test
    fun `a gas mine releases a 6-block cloud instead of a blast`() {
        val mine = minefield("gas_minefield", 48)
        val cow = step(mine)
        assertTrue(mine.isRemoved)
        val cloud = server.overworld().allEntities.filterIsInstance<MortarFieldEntity>().single { it.distanceTo(mine) < 0.5 }
        assertTrue(cloud.kind == MortarFieldEntity.Kind.GAS && cloud.mineCloud)
        // Above 990 allows at most 10 damage, so no blast went off.
        assertTrue(cow.health > 990f, "no blast: ${cow.health}")
    }

    @Test
    fun `anti-tank mines ignore light targets and deal 320 to heavy ones`() {
        val mine = minefield("anti_tank_minefield", 18)
        // A 99-health cow counts as light; five more ticks show the mine stays.
        val light = step(mine, 99.0)
        TestHost.tick(server, 5)
        assertFalse(mine.isRemoved, "a 99-health cow does not set it off")
        light.discard()
        // Placed only after the light cow is gone, so the mine sees the heavy cow alone; 1000
        // minus 320 leaves at most 680.
        val heavy = step(mine, 1000.0)
        assertTrue(mine.isRemoved && heavy.health <= 680f, "health ${heavy.health}")
    }

    @Test
    fun `mines arm only after 40 ticks on the ground, and a blast sets off neighbours within 5 blocks a tick later`() {
        server = TestHost.server()
        val level = server.overworld()
        fun lay(x: Double) = ModEntities.ANTI_PERSONNEL_MINE.get().create(level)!!.also {
            // Laid with zero velocity and both trailing arguments null, then added to the level.
            it.launch(Vec3(x, 65.2, 0.5), Vec3.ZERO, null, null); level.addFreshEntity(it)
        }
        val first = lay(0.5); val near = lay(3.0); val far = lay(9.0)
        // The cow stands on the first mine from its first tick, before it can arm.
        val cow = step(first)
        // After 31 ticks the mine has not yet spent 40 on the ground.
        TestHost.tick(server, 30)
        assertFalse(first.isRemoved, "unarmed mine ignores a step")
        // Forty ticks in, the first mine goes off; the neighbour 2.5 blocks away has not yet.
        TestHost.tick(server, 9)
        assertTrue(first.isRemoved && !near.isRemoved, "armed at 40 ticks; the neighbour waits a tick")
        // A tick later the neighbour follows; the mine 8.5 blocks out is past the 5-block reach.
        TestHost.tick(server, 1)
        assertTrue(near.isRemoved && !far.isRemoved && cow.health < 900f)
    }

    @Test
    fun `a dispenser destroyed mid-throw throws no more mines`() {
        val (s, player) = diver("anti_personnel_minefield")
        server = s
        callIn(server, player, "anti_personnel_minefield")
        var ticks = 0
        // Polls until the first mine appears, giving up after about 400 ticks.
        while (mines().isEmpty() && ticks++ < 400) TestHost.tick(server, 1)
        val pod = server.overworld().allEntities.filterIsInstance<MineDispenserEntity>().single()
        // Hit right after the first throw, so that most mines are still unthrown.
        pod.m_6469_(server.overworld().damageSources().generic(), 10_000f)
        val thrown = mines().size
        TestHost.tick(server, 60)
        // Between 1 and 47 thrown, and none added over the next 60 ticks.
        assertTrue(thrown in 1 until 48 && mines().size == thrown, "$thrown then ${mines().size}")
    }
}
