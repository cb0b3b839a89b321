/*
 * Tests a shield generator on a fresh TestHost server in each test. deploy spawns the registered
 * pod on the floor and ticks until it is ACTIVE, and fly gives a projectile a start point and
 * velocity, so one tick carries it across the dome or stops it short. Inward arrows are stopped at
 * the surface and charged to the shield, while outgoing fire passes free. One overwhelming hit
 * breaks the shield; after that, fire passes, shield health stays at zero and the generator body
 * is never hurt.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.SentryBulletEntity
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.projectile.Arrow
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShieldTest {
    /** Drops a shield generator pod onto the floor the way a marker does and waits for it to deploy. */
    private fun deploy(server: MinecraftServer): ShieldGeneratorEntity {
        val level = server.overworld()
        val g = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation(MOD_ID, "shield_generator")).create(level) as ShieldGeneratorEntity
        // y 65 stands on the stone floor TestHost lays at y 64, and x and z 0.5 centre the pod in
        // its block.
        g.moveTo(0.5, 65.0, 0.5, 0f, 0f)
        assertTrue(level.addFreshEntity(g))
        var ticks = 0
        // ticks++ caps the wait at 400 server ticks; if the pod is still not ACTIVE by then, the
        // next assertion fails.
        while (g.phase != AbstractHellpodEntity.Phase.ACTIVE && ticks++ < 400) TestHost.tick(server, 1)
        assertEquals(AbstractHellpodEntity.Phase.ACTIVE, g.phase)
        return g
    }

    private fun <T : Projectile> fly(server: MinecraftServer, p: T, from: Vec3, velocity: Vec3): T {
        // Position and velocity are set before spawning, so the very first tick already moves the
        // projectile.
        p.setPos(from); p.deltaMovement = velocity
        server.overworld().addFreshEntity(p)
        return p
    }

    private fun arrow(server: MinecraftServer, from: Vec3, velocity: Vec3) =
        fly(server, Arrow(EntityType.ARROW, server.overworld()), from, velocity)

    @Test
    fun `a deployed generator's dome stops an incoming arrow at its surface`() {
        val server = TestHost.server()
        val g = deploy(server)
        assertTrue(g.shieldOnline)
        val centre = g.shieldCenter()
        // The arrow starts 17 blocks out and moves 4 blocks a tick, so in one tick it would reach
        // 13; it is stopped only if the dome's surface lies between those two distances.
        val shot = arrow(server, centre.add(17.0, 0.0, 0.0), Vec3(-4.0, 0.0, 0.0))
        TestHost.tick(server, 1)
        assertTrue(shot.isRemoved, "arrow crossed the dome")
        assertEquals(centre.x + ShieldGeneratorEntity.RADIUS, shot.x, 1e-6)
        assertTrue(g.shieldHealth < ShieldGeneratorEntity.CAPACITY)
        assertEquals(1, g.shieldHits.getList("hits", 10).size)
    }

    @Test
    fun `fire from inside leaves, a drained shield breaks and then lets fire through`() {
        val server = TestHost.server()
        val g = deploy(server)
        val centre = g.shieldCenter()
        val outgoing = arrow(server, centre.add(2.0, 0.0, 0.0), Vec3(4.0, 0.0, 0.0))
        TestHost.tick(server, 1)
        assertFalse(outgoing.isRemoved, "outgoing fire was blocked")
        assertEquals(ShieldGeneratorEntity.CAPACITY, g.shieldHealth)
        outgoing.discard()

        val heavy = ModEntities.SENTRY_BULLET.get().create(server.overworld()) as SentryBulletEntity
        heavy.setDamage(1000f)
        fly(server, heavy, centre.add(-17.0, 0.0, 0.0), Vec3(4.0, 0.0, 0.0))
        TestHost.tick(server, 1)
        assertTrue(heavy.isRemoved)
        // A 1000-damage hit leaves shield health at exactly 0, not below it.
        assertTrue(g.shieldBroken && !g.shieldOnline && g.shieldHealth == 0f)

        val later = arrow(server, centre.add(0.0, 0.0, 17.0), Vec3(0.0, 0.0, -4.0))
        TestHost.tick(server, 1)
        assertFalse(later.isRemoved, "a broken shield still intercepted")
        later.discard()
        TestHost.tick(server, 40)
        assertEquals(0f, g.shieldHealth, "a broken shield regenerated")
        assertEquals(g.maxHealth, g.health, "absorbed fire damaged the generator body")
    }
}
