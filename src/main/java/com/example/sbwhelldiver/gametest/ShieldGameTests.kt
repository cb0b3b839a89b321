/*
 * Game tests that check a shield generator entity and the ShieldInterception helper against
 * projectiles, creatures, damage and time. Every test starts from setup, which spawns a generator
 * at one fixed spot in the structure and forces it into the active phase. Tests then fire or move
 * entities at the shield centre and check shieldHealth, shieldOnline, shieldBroken, phase and
 * entity removal. Some wait for the running world to tick, while others call intercept or the
 * generator's tick directly for exact same-tick results.
 */
package com.example.sbwhelldiver.gametest

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementShellEntity
import com.example.sbwhelldiver.entity.ShieldGeneratorEntity
import com.example.sbwhelldiver.entity.ShieldInterception
import com.example.sbwhelldiver.init.ModEntities
import com.mojang.authlib.GameProfile
import java.util.UUID
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MoverType
import net.minecraft.world.entity.animal.Cow
import net.minecraft.world.entity.projectile.Arrow
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.util.FakePlayerFactory
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

/**
 * Template names are used as written, so "shield_test" names the structure directly.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("sbw_helldiver_shield")
object ShieldGameTests {
    @GameTest(m_177046_ = "shield_test", m_177043_ = "shield_registry", m_177042_ = 35)
    @JvmStatic fun interceptionTracksJoinedRemovedAndReloadedGenerators(h: GameTestHelper) {
        // This generator is never registered by hand, so the live world's interception must find
        // it on its own.
        val first = setup(h)
        val firstShot = spawnIncomingArrow(h, first)
        h.m_177127_(2) {
            // An absorbed arrow is removed, and the pool falls below its full 640.
            h.m_246336_(firstShot.m_213877_() && first.shieldHealth < 640f, "New generator was absent from live shield interception")
            // The first generator is discarded before the second spawns at the same spot, so a
            // removal must not also drop the newcomer.
            first.m_146870_()

            val second = setup(h)
            val secondShot = spawnIncomingArrow(h, second)
            h.m_177127_(4) {
                h.m_246336_(secondShot.m_213877_() && second.shieldHealth < 640f, "Replacement generator was lost after removal of the previous shield")
                second.m_146870_()

                // This arrow is fired at the discarded second generator's centre, so nothing
                // remains to stop it.
                val thirdShot = spawnIncomingArrow(h, second)
                h.m_177127_(6) {
                    h.m_246336_(!thirdShot.m_213877_(), "Removed shield still intercepted a projectile")
                    // The arrow is discarded by hand because no shield removed it.
                    thirdShot.m_146870_()
                    h.m_177412_()
                }
            }
        }
    }

    @GameTest(m_177046_ = "shield_test", m_177043_ = "shield_burst_registry", m_177042_ = 20)
    @JvmStatic fun simultaneousNativeRoundsAreAllIntercepted(h: GameTestHelper) {
        val g = setup(h)
        // Twenty rounds start 20 blocks out on −x and fly +x at speed 40 in the same tick. Their z
        // offsets of (index − 10) × 0.025 run from −0.25 to 0.225, so all cross nearly the same
        // point.
        val missiles = (0 until 20).map { index ->
            (ModEntities.SENTRY_BULLET.get().m_20615_(h.m_177100_()) as ProjectileEntity).apply {
                m_146884_(g.shieldCenter().m_82520_(-20.0, 0.0, (index - 10) * 0.025))
                setDamage(1f)
                setCustomGravity(0f)
                m_6686_(1.0, 0.0, 0.0, 40.0f, 0.0f)
                h.m_177100_().m_7967_(this)
            }
        }
        h.m_177127_(2) {
            // Every round must be gone. If removing one round made the next one be skipped, that
            // round would survive.
            h.m_246336_(missiles.all(Entity::m_213877_), "Removing a shielded round skipped another round in the same tick")
            val paidHealth = g.shieldHealth
            // Twenty rounds of 1 damage take 20 from 640, leaving 620, which lies inside the
            // 615–630 window.
            h.m_246336_(paidHealth in 615f..630f, "Burst interception did not consume the expected shield pool")
            g.m_146870_()
            h.m_177412_()
        }
    }

    // Spawns a generator that is already active by round-tripping its save data.
    private fun setup(h: GameTestHelper, activeTicks: Int = 0): ShieldGeneratorEntity {
        val pos = BlockPos(16, 240, 16).let(h::m_177449_)
        // Loads the chunk before the generator is searched for or spawned there.
        h.m_177100_().m_46865_(pos)
        val centre = Vec3(pos.m_123341_() + 0.5, pos.m_123342_().toDouble(), pos.m_123343_() + 0.5)
        // Discards any generator left within one block of the centre, so each test sees only its
        // own shield.
        h.m_177100_().m_45976_(
            ShieldGeneratorEntity::class.java,
            AABB(centre.m_82492_(1.0, 1.0, 1.0), centre.m_82520_(1.0, 1.0, 1.0))
        ).forEach(ShieldGeneratorEntity::m_146870_)
        return ((ModEntities.SHIELD_GENERATOR.get().m_20615_(h.m_177100_()) as ShieldGeneratorEntity).apply {
            // The position is set before saving, so the saved position and the rest height read
            // from Y match the centre.
            m_146884_(centre)
            val data = CompoundTag()
            m_20240_(data)
            // activeTicks seeds both tick counters. For example, setup(h, 798) leaves the
            // generator two ticks short of the lifetime limit.
            data.m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal)
            data.m_128405_("HellpodActiveTicks", activeTicks)
            data.m_128405_("HellpodPhaseTicks", activeTicks)
            data.m_128347_("HellpodRestY", m_20186_())
            data.m_128379_("HellpodCapReleased", true)
            // Loading the edited tag puts the generator into the active phase before it is added
            // to the level.
            m_20258_(data)
        }).also { h.m_177100_().m_7967_(it) }
    }

    @GameTest(m_177046_ = "shield_test", m_177042_ = 30)
    @JvmStatic fun separateHealthRegenerates64PerSecondAndCaps(h: GameTestHelper) {
        val g = setup(h)
        h.m_246336_(g.health == 100f && g.shieldHealth == 640f, "Generator/shield health incorrect")
        // Absorbing 128 leaves 512 in the pool.
        g.absorb(128f, g.shieldCenter().m_82520_(15.0, 0.0, 0.0))
        // Twenty direct ticks at 64 per second raise the pool from 512 to 576, and the body must
        // stay at 100.
        repeat(20) { g.m_8119_() }
        h.m_246336_(abs(g.shieldHealth - 576f) < .01 && g.health == 100f, "Regeneration is not 64/s or damaged the body")
        // Forty more ticks would add 128 and reach 704, so the pool must stop at the 640 cap.
        repeat(40) { g.m_8119_() }
        h.m_246336_(g.shieldHealth == 640f, "Regeneration exceeded capacity")
        g.m_146870_()
        h.m_177412_()
    }

    @GameTest(m_177046_ = "shield_test", m_177042_ = 30)
    @JvmStatic fun zeroHealthStaysBrokenAfterTicksAndSaveLoad(h: GameTestHelper) {
        val g = setup(h)
        g.absorb(640f, g.shieldCenter().m_82520_(0.0, 0.0, 15.0))
        repeat(20) { g.m_8119_() }
        // Saving into one tag and loading it straight back checks that the broken state survives a
        // round trip.
        CompoundTag().let { g.m_20240_(it); g.m_20258_(it) }
        repeat(20) { g.m_8119_() }
        h.m_246336_(g.shieldBroken && g.shieldHealth == 0f && !g.shieldOnline && g.health == 100f, "Broken shield regenerated or destroyed the intact generator")
        g.m_146870_()
        h.m_177412_()
    }

    @GameTest(m_177046_ = "shield_test", m_177042_ = 30)
    @JvmStatic fun nativeHighSpeedBulletIsStoppedAtEntrySurface(h: GameTestHelper) {
        val g = setup(h)
        // Flying from −20 at speed 40, the round would pass the whole 30-wide sphere within one
        // tick.
        val missile = (ModEntities.SENTRY_BULLET.get().m_20615_(h.m_177100_()) as ProjectileEntity).apply {
            m_146884_(g.shieldCenter().m_82520_(-20.0, 0.0, 0.0)); setDamage(15f); setCustomGravity(0f)
            m_6686_(1.0, 0.0, 0.0, 40f, 0f); h.m_177100_().m_7967_(this)
        }
        // intercept is called directly, so the result comes from this single move's swept path.
        h.m_246336_(ShieldInterception.intercept(missile, listOf(g)) && missile.m_213877_(), "Bullet crossed the whole sphere in a tick")
        // The round must be moved to x = centre − 15, the entry surface. Its 15 damage takes the
        // pool from 640 to 625.
        h.m_246336_(abs(missile.m_20185_() - (g.m_20185_() - 15.0)) < 1e-4 && g.shieldHealth == 625f, "Interception point or SBW damage incorrect")
        h.m_246336_(g.shieldHits.m_128437_("hits", 10).size == 1, "Impact wasn't published to clients")
        g.m_146870_(); h.m_177412_()
    }

    @GameTest(m_177046_ = "shield_test", m_177042_ = 30)
    @JvmStatic fun arrowsEnterBlockedAndInternalFireLeaves(h: GameTestHelper) {
        val g = setup(h)
        val arrow = Arrow(EntityType.f_20548_, h.m_177100_())
        // Starting at +17 and moving −4 per tick, the arrow crosses the surface at +15 on its next
        // move.
        arrow.m_146884_(g.shieldCenter().m_82520_(17.0, 0.0, 0.0)); arrow.m_20256_(Vec3(-4.0, 0.0, 0.0))
        h.m_177100_().m_7967_(arrow)
        h.m_246336_(ShieldInterception.intercept(arrow, listOf(g)) && arrow.m_213877_(), "Vanilla arrow wasn't absorbed")
        val internal = g.shieldHealth
        val leaving = (ModEntities.SENTRY_BULLET.get().m_20615_(h.m_177100_()) as ProjectileEntity).apply {
            // This round starts 2 blocks inside and flies outward, crossing the surface only from
            // within.
            m_146884_(g.shieldCenter().m_82520_(2.0, 0.0, 0.0)); setDamage(15f); m_6686_(1.0, 0.0, 0.0, 25f, 0f); h.m_177100_().m_7967_(this)
        }
        h.m_246336_(!ShieldInterception.intercept(leaving, listOf(g)) && !leaving.m_213877_() && g.shieldHealth == internal, "Outgoing fire was blocked")
        leaving.m_146870_(); g.m_146870_(); h.m_177412_()
    }

    @GameTest(m_177046_ = "shield_test", m_177042_ = 30)
    @JvmStatic fun interceptedExplosiveDoesNotDetonateBehindShield(h: GameTestHelper) {
        val g = setup(h)
        val shell = (ModEntities.ANTI_TANK_EMPLACEMENT_SHELL.get().m_20615_(h.m_177100_()) as AntiTankEmplacementShellEntity).apply {
            m_146884_(g.shieldCenter().m_82520_(17.0, 0.0, 0.0))
            m_6686_(-1.0, 0.0, 0.0, 14f, 0f)
            h.m_177100_().m_7967_(this)
        }
        // The cow has no gravity or AI and sits 1 block from the centre, inside the sphere, so any
        // blast at the absorption point would hurt it.
        val cow = (EntityType.f_20557_.m_20615_(h.m_177100_()) as Cow).apply {
            m_20242_(true); m_21557_(true)
            m_146884_(g.shieldCenter().m_82520_(1.0, 0.0, 0.0))
        }.also { h.m_177100_().m_7967_(it) }
        val hp = cow.m_21223_()
        h.m_246336_(ShieldInterception.intercept(shell, listOf(g)) && shell.m_213877_(), "Explosive crossed the shell")
        // The absorbed shell costs 220, taking the pool from 640 to 420.
        h.m_246336_(cow.m_21223_() == hp && g.shieldHealth == 420f, "Absorption detonated inside or discarded explosive damage")
        cow.m_146870_(); g.m_146870_(); h.m_177412_()
    }

    @GameTest(m_177046_ = "shield_test", m_177042_ = 30)
    @JvmStatic fun sphereDoesNotBlockCreatureMovement(h: GameTestHelper) {
        // The cow starts at +14, one block inside the 15-block surface, so only the moves below
        // change its position.
        val g = setup(h); val cow = (EntityType.f_20557_.m_20615_(h.m_177100_()) as Cow).apply { m_20242_(true); m_21557_(true); m_146884_(g.shieldCenter().m_82520_(14.0, 0.0, 0.0)) }
        // Moving +3 must carry it across the surface to +17 unhindered.
        h.m_177100_().m_7967_(cow); cow.m_6478_(MoverType.SELF, Vec3(3.0, 0.0, 0.0))
        h.m_246336_(abs(cow.m_20185_() - (g.m_20185_() + 15.0 + 2)) < 1e-4, "Creature collided with the sphere")
        // Moving −4 brings it back in from +17 to +13.
        cow.m_6478_(MoverType.SELF, Vec3(-4.0, 0.0, 0.0))
        h.m_246336_(abs(cow.m_20185_() - (g.m_20185_() + 15.0 - 2)) < 1e-4, "Creature couldn't enter sphere")
        cow.m_146870_(); g.m_146870_(); h.m_177412_()
    }

    @GameTest(m_177046_ = "shield_test", m_177042_ = 30)
    @JvmStatic fun lifeEndsAt800ActiveTicksAndThenRetracts(h: GameTestHelper) {
        val g = setup(h, 798)
        // The first tick reaches 799 and must stay active. The second reaches 800 and must switch
        // to retracting with the shield off.
        g.m_8119_(); h.m_246336_(g.phase == AbstractHellpodEntity.Phase.ACTIVE && g.shieldOnline, "Retracted before forty seconds")
        g.m_8119_(); h.m_246336_(g.phase == AbstractHellpodEntity.Phase.RETRACTING && !g.shieldOnline, "Still online after forty seconds")
        // Exactly retractTicks further ticks must end in DONE.
        repeat(g.retractTicks) { g.m_8119_() }
        h.m_246336_(g.phase == AbstractHellpodEntity.Phase.DONE, "Retraction failed to finish")
        g.m_146870_(); h.m_177412_()
    }

    @GameTest(m_177046_ = "shield_test", m_177042_ = 30)
    @JvmStatic fun bodyCanBeDamagedByOwnerAndHasHalfBlastDamage(h: GameTestHelper) {
        val g = setup(h)
        // A fake player with a random UUID becomes the owner, so the owner's own attacks can be
        // checked.
        val owner = FakePlayerFactory.get(h.m_177100_(), GameProfile(UUID.randomUUID(), "ShieldOwner"))
        g.ownerUUID = owner.m_20148_()
        // The owner's 20-damage attack takes the body from 100 to 80.
        g.m_6469_(h.m_177100_().m_269111_().m_269075_(owner), 20f)
        h.m_246336_(abs(g.health - 80f) < .01, "Owner couldn't damage the body")
        // A 40-damage explosion costs only 20, leaving 60, and must not touch the shield pool.
        g.m_6469_(h.m_177100_().m_269111_().m_269036_(g, owner), 40f)
        h.m_246336_(abs(g.health - 60f) < .01 && g.shieldHealth == 640f, "Body explosion resistance or separate pool incorrect")
        // A further 100 damage exceeds the remaining 60, so the generator must end destroyed,
        // broken and offline.
        g.m_6469_(h.m_177100_().m_269111_().m_269075_(owner), 100f)
        h.m_246336_(g.shieldBroken && !g.shieldOnline && g.phase == AbstractHellpodEntity.Phase.DESTROYED, "Destroyed generator kept its shield")
        g.m_146870_(); h.m_177412_()
    }

    @GameTest(m_177046_ = "shield_test", m_177042_ = 30)
    @JvmStatic fun nearerWallKeepsProjectileFromPrematureShieldAbsorption(h: GameTestHelper) {
        val g = setup(h)
        // The block sits at +16, between the arrow at +18 and the surface at +15.
        val obstacle = BlockPos.m_274446_(g.shieldCenter().m_82520_(16.0, 0.0, 0.0))
        h.m_177100_().m_7731_(obstacle, Blocks.f_50069_.m_49966_(), 2)
        val arrow = Arrow(EntityType.f_20548_, h.m_177100_()).apply { m_146884_(g.shieldCenter().m_82520_(18.0, 0.0, 0.0)); m_20256_(Vec3(-8.0, 0.0, 0.0)) }
        h.m_177100_().m_7967_(arrow)
        h.m_246336_(!ShieldInterception.intercept(arrow, listOf(g)) && !arrow.m_213877_() && g.shieldHealth == 640f, "Shield ignored the nearer world obstacle")
        // The block position is cleared again after the check.
        arrow.m_146870_(); g.m_146870_(); h.m_177100_().m_7731_(obstacle, Blocks.f_50016_.m_49966_(), 2); h.m_177412_()
    }

    @GameTest(m_177046_ = "shield_test", m_177042_ = 30)
    @JvmStatic fun tangentAndOutwardMotionDoNotDrainShield(h: GameTestHelper) {
        val g = setup(h); val c = g.shieldCenter()
        // A path 15 above the centre only grazes the 15-radius sphere, so entry must return null.
        h.m_246336_(ShieldInterception.entry(c.m_82520_(-20.0, 15.0, 0.0), c.m_82520_(20.0, 15.0, 0.0), c) == null, "Tangent was treated as penetration")
        // From +16 to +19 the segment starts outside and moves away, so there is no entry point.
        h.m_246336_(ShieldInterception.entry(c.m_82520_(16.0, 0.0, 0.0), c.m_82520_(19.0, 0.0, 0.0), c) == null, "Outward projectile drained shield")
        g.m_146870_(); h.m_177412_()
    }

    private fun spawnIncomingArrow(h: GameTestHelper, generator: ShieldGeneratorEntity): Arrow =
        Arrow(EntityType.f_20548_, h.m_177100_()).apply {
            // The arrow uses the same +17 start and −4 velocity as the direct arrow tests, so it
            // enters the sphere on its first world tick.
            m_146884_(generator.shieldCenter().m_82520_(17.0, 0.0, 0.0))
            m_20256_(Vec3(-4.0, 0.0, 0.0))
            h.m_177100_().m_7967_(this)
        }
}
