/*
 * Checks the mod's effects on zombies and a player: gas and sentry burning for damage rate,
 * slowdown, refused vanilla fire and damage tags, then stun, confusion and panic on mobs versus
 * players. Zombies get high max health and no armour, so each hit shows up unchanged in health. A
 * Forge listener logs every attack source on a zombie for the tag checks.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.init.ModEffects
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.TagKey
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.damagesource.DamageTypes
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.entity.living.LivingAttackEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StatusEffectTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test runs on a server
     * and world of its own.
     */
    private val server = TestHost.server()

    private fun zombie(level: ServerLevel, x: Double, hp: Double = 200.0) = EntityType.ZOMBIE.create(level).apply {
        setPos(x, 65.0, 0.5)
        // Max health is raised before health is set, because health is capped at max health and a
        // zombie starts at 20; zero armour keeps hits from being reduced.
        getAttribute(Attributes.MAX_HEALTH)!!.baseValue = hp
        getAttribute(Attributes.ARMOR)!!.baseValue = 0.0
        health = hp.toFloat()
        level.addFreshEntity(this)
    }

    @Test
    fun `gas and sentry burning hurt once a second, slow, and burning shields from vanilla fire`() {
        val level = server.overworld()
        val sources = mutableListOf<Pair<Zombie, DamageSource>>()
        // Records every attack event on a zombie together with its damage source, for the tag
        // checks after ticking.
        MinecraftForge.EVENT_BUS.addListener<LivingAttackEvent> { e -> (e.entity as? Zombie)?.let { sources += it to e.source } }
        val gassed = zombie(level, 0.5)
        val burning = zombie(level, 8.5)
        val speed = gassed.getAttributeValue(Attributes.MOVEMENT_SPEED)
        gassed.addEffect(MobEffectInstance(ModEffects.GAS.get(), 100))
        burning.addEffect(MobEffectInstance(ModEffects.BURNING.get(), 100))
        // Gas takes a quarter off movement speed as soon as it is applied: a speed s reads 0.75 s
        // before any tick.
        assertEquals(speed * 0.75, gassed.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6)
        TestHost.tick(server, 40)
        // 40 ticks are two seconds, so two hits land: gas gives 200 - 2*4 = 192, and sentry
        // burning gives 200 - 2*16 = 168.
        assertEquals(200f - 2 * 4f, gassed.health, 1e-3f)
        assertEquals(200f - 2 * 16f, burning.health, 1e-3f)
        // Vanilla fire is refused while sentry burning runs; damage to the same target goes on.
        assertFalse(burning.hurt(level.damageSources().onFire(), 1f))
        assertFalse(burning.hurt(level.damageSources().inFire(), 1f))
        // The thermal hits carry the tag the no-knockback mixin keys on; gas does not.
        val noKnockback = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation(MOD_ID, "no_knockback"))
        // Vanilla fire types are filtered out, so only the effect's own hits are counted, and
        // these must be the same two hits as above.
        val burnHits = sources.filter { it.first === burning && !it.second.`is`(DamageTypes.ON_FIRE) && !it.second.`is`(DamageTypes.IN_FIRE) }
        assertEquals(2, burnHits.size)
        assertTrue(burnHits.all { it.second.`is`(noKnockback) })
        assertTrue(sources.filter { it.first === gassed }.none { it.second.`is`(noKnockback) })
        // 110 ticks in all outlast the 100-tick gas, so the effect is gone and its speed modifier
        // with it.
        TestHost.tick(server, 70)
        assertFalse(gassed.hasEffect(ModEffects.GAS.get()))
        assertEquals(speed, gassed.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6)
    }

    @Test
    fun `stun freezes mobs and slows players, confusion and panic spare players and drop mob targets`() {
        val level = server.overworld()
        val stunned = zombie(level, 0.5).apply { isNoAi = false }
        val other = zombie(level, 2.5).apply { isNoAi = true }
        val player = TestHost.player(server, x = 5.5)
        stunned.target = other
        stunned.addEffect(MobEffectInstance(ModEffects.STUN.get(), 60))
        assertTrue(stunned.isNoAi)
        assertNull(stunned.target)
        stunned.deltaMovement = Vec3(1.0, 0.2, 1.0)
        TestHost.tick(server, 1)
        assertEquals(0.0, stunned.deltaMovement.horizontalDistanceSqr())
        val hp = other.health
        // A stunned mob's melee attack leaves its victim's health unchanged, and a target set
        // while stunned is refused.
        stunned.doHurtTarget(other)
        assertEquals(hp, other.health)
        stunned.target = other
        assertNull(stunned.target)
        val speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED)
        assertTrue(player.addEffect(MobEffectInstance(ModEffects.STUN.get(), 60)))
        // Players keep their AI but move at 30% speed: a speed s reads 0.3 s.
        assertEquals(speed * 0.3, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6)
        // A stunned player still hits.
        assertTrue(other.hurt(level.damageSources().playerAttack(player), 3f))
        // AI comes back when stun ends, but a mob that had NoAI before keeps it.
        TestHost.tick(server, 60)
        assertFalse(stunned.isNoAi)
        assertFalse(player.hasEffect(ModEffects.STUN.get()))
        assertEquals(speed, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6)
        other.addEffect(MobEffectInstance(ModEffects.STUN.get(), 5))
        TestHost.tick(server, 6)
        assertTrue(other.isNoAi)

        for (effect in listOf(ModEffects.CONFUSION.get(), ModEffects.PANIC.get())) {
            assertFalse(player.addEffect(MobEffectInstance(effect, 100)))
            stunned.addEffect(MobEffectInstance(effect, 40))
            stunned.target = player
            assertNull(stunned.target)
            // 41 ticks outlast the 40-tick effect, after which the mob accepts the player as a
            // target again.
            TestHost.tick(server, 41)
            stunned.target = player
            assertSame(player, stunned.target)
            stunned.target = null
        }
    }
}
