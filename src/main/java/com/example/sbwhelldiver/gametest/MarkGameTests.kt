/*
 * Exercises TargetMarks and the sentry turrets through game tests that each build a small scene
 * around one fixed point. Each test drives it by calling a turret's m_8119_ directly or by
 * scheduling checks on the helper, then asserts on selectedTarget, TargetMarks.preferred, current,
 * point and views. The private helpers spawn mobs, fake players and turrets forced almost to the
 * end of the DEPLOYING phase. Every test starts with clear(), and most end with it, because
 * TargetMarks is a shared object and every scene is built at the same absolute position.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.marking.TargetMarks
import com.mojang.authlib.GameProfile
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.animal.Cow
import net.minecraft.world.entity.monster.Husk
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.util.FakePlayer
import net.minecraftforge.common.util.FakePlayerFactory
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

/** Game tests for target marks and sentry targeting. */
@GameTestHolder("sbw_helldiver_marks")
@PrefixGameTestTemplate(false)
object MarkGameTests {
    /**
     * Ignores the helper and returns the same absolute point for every test, so scenes from
     * different tests overlap unless clear() removes what an earlier one left behind.
     */
    private fun at(h: GameTestHelper): Vec3 = Vec3(8.5, 300.0, 8.5)

    /**
     * Calls m_46865_ on the block position before spawning so the target spot is prepared, then
     * sets three flags on the mob before adding it to the level.
     */
    private fun mob(h: GameTestHelper, p: Vec3): LivingEntity {
        val m = EntityType.f_20458_.m_20615_(h.m_177100_())!!
        h.m_177100_().m_46865_(BlockPos.m_274446_(p))
        m.m_146884_(p); m.m_21557_(true); m.m_20242_(true); m.m_20331_(true)
        h.m_177100_().m_7967_(m); return m
    }

    /**
     * Each call builds a fresh random UUID, so two calls give fake players that are unrelated to
     * each other and to any mark owner created elsewhere in a test.
     */
    private fun owner(h: GameTestHelper): FakePlayer =
        FakePlayerFactory.get(h.m_177100_(), GameProfile(UUID.randomUUID(), "MarkOwner"))

    /**
     * Spawns the turret and then rewrites its saved tag rather than ticking it through a whole
     * deployment, so a test can use it after a single m_8119_ call.
     */
    private fun turret(
        h: GameTestHelper, p: Vec3, type: EntityType<SentryHellpodEntity> = ModEntities.MACHINE_GUN_SENTRY.get(),
    ): SentryHellpodEntity {
        h.m_177100_().m_46865_(BlockPos.m_274446_(p))
        val t = type.m_20615_(h.m_177100_())!!
        t.m_146884_(p)
        h.m_177100_().m_7967_(t)
        val tag = CompoundTag(); t.m_20240_(tag)
        // Stored as the enum ordinal, so it depends on the declaration order of
        // AbstractHellpodEntity.Phase.
        tag.m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.DEPLOYING.ordinal)
        // One tick short of the deploy length; with deployTicks of 20 the value is 19, and the
        // m_8119_ call at the end of this helper advances it from there.
        tag.m_128405_("HellpodPhaseTicks", t.deployTicks - 1)
        tag.m_128347_("HellpodRestY", p.f_82480_)
        tag.m_128379_("HellpodCapReleased", true)
        // The edited tag is read back through m_20258_ before the tick, so the phase, rest height
        // and cap flag take effect on that tick.
        t.m_20258_(tag); t.m_8119_(); return t
    }

    /**
     * Resets the global mark table first, then removes hellpods, projectiles, husks and cows left
     * near the shared spawn point.
     */
    private fun clear(h: GameTestHelper) {
        TargetMarks.clear()
        // The box spans 350 blocks on x and z around at(h), from y 250 to 420, so with at(h) at
        // (8.5, 300, 8.5) it covers x and z from -341.5 to 358.5.
        h.m_177100_().m_45933_(null, AABB(at(h).m_82492_(350.0, 50.0, 350.0), at(h).m_82520_(350.0, 120.0, 350.0)))
            .filter {
                // Only these four kinds are removed; any other entity left by a test stays in the
                // level.
                it is AbstractHellpodEntity || it is Projectile || it is Husk || it is Cow
            }
            .forEach { it.m_146870_() }
    }

    @JvmStatic @GameTest(m_177042_ = 15, m_177043_ = "mark_obstructed_nearest", m_177046_ = "mark_test")
    fun nearestVisibleEnemyWinsRegardlessOfEntityOrder(h: GameTestHelper) {
        clear(h)
        val p = at(h)
        val t = turret(h, p)
        // The distances from the turret are 25 for far, 8 for blocked and 12 for near, so blocked
        // is the true nearest and near is the nearest one with a clear view.
        val far = mob(h, p.m_82520_(0.0, 0.0, 25.0))
        val blocked = mob(h, p.m_82520_(8.0, 0.0, 0.0))
        val near = mob(h, p.m_82520_(0.0, 0.0, 12.0))
        // Wall between the turret and the closest enemy on the x axis.
        val wall = BlockPos.m_274446_(p.m_82520_(4.0, 0.0, 0.0))
        // Fills a 4-high, 5-wide panel at x+4, which sits between the turret and blocked but off
        // the z line to near and far.
        for (dy in 0..3) for (dz in -2..2) h.m_177100_().m_7731_(wall.m_7918_(0, dy, dz), Blocks.f_50069_.m_49966_(), 2)
        // Blocked is spawned before near, so picking near here means the choice depends on
        // distance and sight rather than on spawn order.
        t.m_8119_()
        h.m_246336_(
            t.selectedTarget === near,
            "Occluded nearest enemy or entity iteration order changed target priority",
        )
        // Twelve ticks give the turret room to drop its removed target and pick again; blocked is
        // still walled off, so far at 25 is expected.
        near.m_146870_(); repeat(12) { t.m_8119_() }
        h.m_246336_(
            t.selectedTarget === far,
            "Blocked enemy prevented acquiring the farther visible enemy",
        )
        // Replaces the same panel cells with a different block, which should clear the view to
        // blocked.
        for (dy in 0..3) for (dz in -2..2) h.m_177100_().m_7731_(wall.m_7918_(0, dy, dz), Blocks.f_50016_.m_49966_(), 2)
        repeat(12) { t.m_8119_() }
        // Blocked at 8 now has to displace far at 25, so an existing lock must not outrank a
        // nearer visible enemy.
        h.m_246336_(
            t.selectedTarget === blocked,
            "Opening line of sight did not restore the actual nearest enemy",
        )
        clear(h); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 15, m_177043_ = "mark_trace", m_177046_ = "mark_test")
    fun rayChoosesVisibleCreatureAndSurface(h: GameTestHelper) {
        clear(h); val p = at(h); val user = owner(h)
        val enemy = mob(h, p.m_82520_(0.0, 0.0, 12.0))
        // The ray starts one block above the spawn point and points along +z toward the enemy 12
        // blocks away.
        val start = p.m_82520_(0.0, 1.0, 0.0)
        // trace returns a pair whose first value is the entity hit, or null when none is hit, and
        // whose second value is a Vec3 point.
        val trace = TargetMarks.trace(h.m_177100_(), user, start, Vec3(0.0, 0.0, 1.0))
        h.m_246336_(trace?.first === enemy, "Ray did not choose living target")
        // The block is 8 blocks along the ray, before the enemy at 12.
        val wall = BlockPos.m_274446_(start.m_82520_(0.0, 0.0, 8.0))
        h.m_177100_().m_7731_(wall, Blocks.f_50069_.m_49966_(), 2)
        val blocked = TargetMarks.trace(h.m_177100_(), user, start, Vec3(0.0, 0.0, 1.0))
        // A surface hit is expected: no entity, and a point whose z is less than the enemy's z, so
        // the ray stopped at the block.
        h.m_246336_(
            blocked != null && blocked.first == null && blocked.second.f_82481_ < enemy.m_20189_(),
            "Initial ray marked through an intervening surface",
        )
        h.m_177100_().m_7731_(wall, Blocks.f_50016_.m_49966_(), 2)
        clear(h); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 15, m_177043_ = "mark_tracking", m_177046_ = "mark_test")
    fun markFollowsMovingLivingEntityAndEndsAtDeath(h: GameTestHelper) {
        clear(h); val enemy = mob(h, at(h).m_82520_(0.0, 0.0, 8.0)); val owner = UUID.randomUUID()
        // Passing the entity ties the mark to it; the position given here is only the starting
        // point.
        val m = TargetMarks.put(h.m_177100_(), owner, enemy, enemy.m_20182_())
        h.m_177100_().m_46865_(
            BlockPos.m_274446_(enemy.m_20182_().m_82520_(8.0, 2.0, 3.0)),
        )
        // The mob moves by (8, 2, 3) after the mark was made, so point() must follow the entity
        // rather than keep the stored position.
        enemy.m_146884_(enemy.m_20182_().m_82520_(8.0, 2.0, 3.0))
        // The expected value is the Vec3 that m_82399_ gives for the enemy's m_20191_ box at its
        // new position.
        h.m_246336_(
            TargetMarks.point(h.m_177100_(), m) == enemy.m_20191_().m_82399_(),
            "Moving target lookup=${TargetMarks.resolve(h.m_177100_(), m)}, " +
                "point=${TargetMarks.point(h.m_177100_(), m)}, expected=${enemy.m_20191_().m_82399_()}, " +
                "removed=${enemy.m_213877_()}",
        )
        // Checked right after m_146870_ with no tick in between, so current() itself must drop
        // marks whose entity is gone.
        enemy.m_146870_(); h.m_246336_(TargetMarks.current(h.m_177100_(), owner) == null, "Dead or removed entity kept its mark")
        clear(h); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 175, m_177043_ = "mark_expiry", m_177046_ = "mark_test")
    fun normalMarkHidesAt160TicksButItsInstructionRemains(h: GameTestHelper) {
        // A ground mark with no entity, owned by a bare UUID rather than a player.
        clear(h); val owner = UUID.randomUUID(); TargetMarks.put(h.m_177100_(), owner, null, at(h))
        // The checks at 159 and 160 bracket the hide point: the mark still counts at 159, and at
        // 160 it must still be current but absent from views.
        h.m_177127_(159L) { h.m_246336_(TargetMarks.current(h.m_177100_(), owner) != null, "Mark expired early") }
        h.m_177127_(160L) {
            h.m_246336_(
                TargetMarks.current(h.m_177100_(), owner) != null &&
                    TargetMarks.views(h.m_177100_()).none { it.owner == owner },
                "HUD expiry deleted the instruction or left it visible",
            )
            // Canceled directly here instead of through clear().
            TargetMarks.cancel(owner); h.m_177412_()
        }
    }

    @JvmStatic @GameTest(m_177042_ = 15, m_177043_ = "mark_priority", m_177046_ = "mark_test")
    fun markedFartherEnemyPreemptsAndCancelRestoresNearest(h: GameTestHelper) {
        clear(h); val p = at(h); val t = turret(h, p)
        // The near enemy is at 8 and the far one at 22, both on the +z line.
        val near = mob(h, p.m_82520_(0.0, 0.0, 8.0)); val far = mob(h, p.m_82520_(0.0, 0.0, 22.0))
        val owner = UUID.randomUUID(); TargetMarks.put(h.m_177100_(), owner, far, far.m_20182_())
        // A single tick must be enough for the mark to beat the nearer enemy.
        t.m_8119_(); h.m_246336_(t.selectedTarget === far, "Marked enemy didn't preempt nearer enemy")
        // After cancel, ten ticks are allowed for ordinary selection to return to near.
        TargetMarks.cancel(owner); repeat(10) { t.m_8119_() }; h.m_246336_(t.selectedTarget === near, "Cancellation did not restore normal nearest targeting")
        clear(h); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 15, m_177043_ = "mark_neutral", m_177046_ = "mark_test")
    fun explicitNeutralMarkWorksAndRangeStillApplies(h: GameTestHelper) {
        clear(h); val p = at(h); val t = turret(h, p)
        val cow = EntityType.f_20557_.m_20615_(h.m_177100_())!!; cow.m_146884_(p.m_82520_(0.0, 0.0, 15.0)); cow.m_21557_(true); h.m_177100_().m_7967_(cow)
        // The second argument to validTarget lets a creature that is not otherwise valid be
        // accepted, so the same cow is rejected without it and accepted with it.
        h.m_246336_(!t.validTarget(cow) && t.validTarget(cow, true), "Explicit mark didn't allow a neutral creature")
        TargetMarks.put(h.m_177100_(), UUID.randomUUID(), cow, cow.m_20182_()); t.m_8119_()
        h.m_246336_(t.selectedTarget === cow, "Neutral mark not selected")
        // There is no tick after the move: preferred() must check range on its own and return null
        // for a target 600 blocks away.
        cow.m_146884_(p.m_82520_(0.0, 0.0, 600.0)); h.m_246336_(TargetMarks.preferred(t) == null, "Mark bypassed turret range")
        clear(h); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 15, m_177043_ = "mark_laser", m_177046_ = "mark_test")
    fun markedEnemyPreemptsExistingLaserLock(h: GameTestHelper) {
        clear(h); val p = at(h); val t = turret(h, p, ModEntities.LASER_SENTRY.get())
        val near = mob(h, p.m_82520_(0.0, 0.0, 10.0)); val far = mob(h, p.m_82520_(0.0, 0.0, 25.0))
        // The laser turret locks onto near at 10 first, so the mark below has to displace an
        // existing lock.
        t.m_8119_(); h.m_246336_(t.selectedTarget === near, "Laser didn't acquire initial lock")
        // One tick after marking far at 25 must be enough to switch.
        TargetMarks.put(h.m_177100_(), UUID.randomUUID(), far, far.m_20182_()); t.m_8119_()
        h.m_246336_(t.selectedTarget === far, "Laser retained unmarked lock over a valid mark")
        clear(h); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 15, m_177043_ = "mark_block", m_177046_ = "mark_test")
    fun groundMarkIsFixedAndIgnoredByDirectFireSentries(h: GameTestHelper) {
        clear(h); val p = at(h); val t = turret(h, p); val owner = UUID.randomUUID()
        // The ground point is 10 blocks along x and 0.1 above the spawn height, with no entity
        // attached.
        val point = p.m_82520_(10.0, 0.1, 0.0); val m = TargetMarks.put(h.m_177100_(), owner, null, point)
        // point() must return the stored position unchanged, and the default machine gun turret
        // must not take a ground mark as its preferred target.
        h.m_246336_(
            TargetMarks.point(h.m_177100_(), m) == point && TargetMarks.preferred(t) == null,
            "Direct sentry attacked a ground command or point moved",
        )
        TargetMarks.cancel(owner); clear(h); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 15, m_177043_ = "mark_limits", m_177046_ = "mark_test")
    fun markRayHonorsMaximumRangeAndRejectsForgedInput(h: GameTestHelper) {
        clear(h); val p = at(h); val user = owner(h); user.m_146884_(p)
        // The mob is 303 blocks out on +z, just past the 300 named in the assertion.
        val e = mob(h, p.m_82520_(0.0, 0.0, 303.0))
        h.m_246336_(
            TargetMarks.trace(h.m_177100_(), user, p.m_82520_(0.0, 1.0, 0.0), Vec3(0.0, 0.0, 1.0)) == null,
            "Selection exceeded 300m",
        )
        // A forged camera origin and a NaN direction must both be rejected.
        TargetMarks.input(user, p.m_82520_(100.0, 0.0, 0.0), Vec3(0.0, 0.0, 1.0), false)
        // The second input keeps the true origin but puts NaN in the direction; the fourth
        // argument is false here, unlike the canceling call in the hidden-order test.
        TargetMarks.input(user, p, Vec3(Double.NaN, 0.0, 1.0), false)
        // Neither input may create a mark for the user.
        h.m_246336_(TargetMarks.current(h.m_177100_(), user.m_20148_()) == null, "Untrusted camera origin/direction accepted")
        e.m_146870_(); clear(h); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 155, m_177043_ = "mark_mortar", m_177046_ = "mark_test")
    fun mortarFiresAtEmptyMarkedGroundAndStopsWhenCanceled(h: GameTestHelper) {
        clear(h); val p = at(h); val t = turret(h, p, ModEntities.MORTAR_SENTRY.get())
        // Empty ground 35 blocks out on +z, with no entity at the point.
        val owner = UUID.randomUUID(); TargetMarks.put(h.m_177100_(), owner, null, p.m_82520_(0.0, 0.0, 35.0))
        var fired = false; var serialAtCancel = 0; var canceled = false
        // Runs on every tick; the canceled flag makes sure the cancel and the serial snapshot
        // happen only once, on the first tick where shotSerial is positive.
        h.m_177423_ {
            if (!canceled && t.shotSerial > 0) {
                fired = true
                serialAtCancel = t.shotSerial
                TargetMarks.cancel(owner)
                canceled = true
            }
        }
        // At 145, shotSerial must still equal the value recorded when the mark was canceled, so no
        // shot followed the cancel.
        h.m_177127_(145L) {
            h.m_246336_(fired, "Mortar never fired at an empty ground mark")
            h.m_246336_(
                t.shotSerial == serialAtCancel,
                "Mortar continued attacking canceled ground",
            )
            clear(h); h.m_177412_()
        }
    }

    @JvmStatic @GameTest(m_177042_ = 15, m_177043_ = "mark_turret", m_177046_ = "mark_test")
    fun markedTurretHasOwnIconAndNeverBecomesAttackTarget(h: GameTestHelper) {
        // Turret a is the default type at the spawn point, and b is an autocannon 20 blocks out on
        // +z, so it is the entity that gets marked.
        clear(h); val p = at(h); val a = turret(h, p); val b = turret(h, p.m_82520_(0.0, 0.0, 20.0), ModEntities.AUTOCANNON_SENTRY.get())
        val owner = UUID.randomUUID(); TargetMarks.put(h.m_177100_(), owner, b, b.m_20182_())
        // single() also requires that exactly one view exists after the one put.
        val view = TargetMarks.views(h.m_177100_()).single()
        h.m_246336_(
            view.icon == "textures/item/autocannon_sentry_stratagem.png",
            "Turret mark didn't publish its own icon",
        )
        // Neither turret may prefer the marked turret, and that includes b itself.
        h.m_246336_(
            TargetMarks.preferred(a) == null && TargetMarks.preferred(b) == null,
            "Marked turret became a sentry attack candidate",
        )
        // owner(h) calls the helper, not the UUID, and gives a new fake player; the ray starts 5
        // blocks ahead of turret a, so a lies behind it and b is the first turret in its path.
        val hit = TargetMarks.trace(h.m_177100_(), owner(h), p.m_82520_(0.0, 0.8, 5.0), Vec3(0.0, 0.0, 1.0))
        h.m_246336_(hit?.first === b, "Turret could not be marked by the camera ray")
        clear(h); h.m_177412_()
    }

    // A hidden ground order keeps directing the mortar until it is replaced by a
    // new order or explicitly canceled; a stale HUD request does not cancel it.
    @JvmStatic @GameTest(m_177042_ = 195, m_177043_ = "mark_hidden", m_177046_ = "mark_test")
    fun hiddenGroundMarkStillDirectsMortarAndCannotBeCanceledByStaleHud(h: GameTestHelper) {
        clear(h); val p = at(h); val user = owner(h); user.m_146884_(p)
        val t = turret(h, p, ModEntities.MORTAR_SENTRY.get())
        // The order is owned by the fake player's UUID so that input() from the same player can
        // try to cancel it.
        val m = TargetMarks.put(h.m_177100_(), user.m_20148_(), null, p.m_82520_(0.0, 0.0, 35.0))
        // The block runs at 165, past the 160 at which the expiry test hides a mark, so this order
        // is already hidden from views.
        h.m_177306_(165L) {
            h.m_246336_(
                TargetMarks.current(h.m_177100_(), user.m_20148_()) === m && TargetMarks.preferred(t) === m,
                "Hidden ground order stopped directing the mortar",
            )
            h.m_246336_(
                TargetMarks.views(h.m_177100_()).none { it.owner == user.m_20148_() },
                "Hidden order still has a HUD entry",
            )
            // Place the user above the build height so an upward ray finds nothing.
            user.m_6034_(p.f_82479_, h.m_177100_().m_151558_() + 20.0, p.f_82481_)
            // Confirms the setup: the ray must miss, so the canceling input below points at
            // nothing.
            h.m_246336_(
                TargetMarks.trace(h.m_177100_(), user, user.m_146892_(), Vec3(0.0, 1.0, 0.0)) == null,
                "Stale HUD fixture ray must miss",
            )
            // The fourth argument is true here, yet the hidden order m must survive a request that
            // hits nothing.
            TargetMarks.input(user, user.m_146892_(), Vec3(0.0, 1.0, 0.0), true)
            h.m_246336_(
                TargetMarks.current(h.m_177100_(), user.m_20148_()) === m,
                "Hidden instruction was canceled by a stale/forged HUD request",
            )
            // A second put for the same owner must replace m both as current and as the mortar's
            // preferred target.
            val replacement = TargetMarks.put(h.m_177100_(), user.m_20148_(), null, p.m_82520_(8.0, 0.0, 26.0))
            h.m_246336_(
                TargetMarks.current(h.m_177100_(), user.m_20148_()) === replacement &&
                    TargetMarks.preferred(t) === replacement,
                "A new ping did not replace the old hidden instruction",
            )
            TargetMarks.cancel(user.m_20148_())
            h.m_246336_(TargetMarks.preferred(t) == null, "Explicit cancellation left an order active")
            clear(h); h.m_177412_()
        }
    }

    // A hidden creature mark keeps priority over a nearer enemy, follows the
    // creature as it moves, and ends when canceled.
    @JvmStatic @GameTest(m_177042_ = 195, m_177043_ = "mark_hidden_entity", m_177046_ = "mark_test")
    fun hiddenCreatureRemainsPriorityAndTracksMovement(h: GameTestHelper) {
        clear(h); val p = at(h); val t = turret(h, p)
        val near = mob(h, p.m_82520_(0.0, 0.0, 8.0))
        val far = mob(h, p.m_82520_(0.0, 0.0, 22.0))
        // The mark is on far at 22 while near at 8 is closer.
        val owner = UUID.randomUUID(); val m = TargetMarks.put(h.m_177100_(), owner, far, far.m_20182_())
        h.m_177306_(165L) {
            // m_46865_ is called on the new spot before the mob moves there, as in mob().
            h.m_177100_().m_46865_(BlockPos.m_274446_(p.m_82520_(3.0, 0.0, 25.0)))
            // far is moved 3 blocks along x and 3 further along z, to (3, 0, 25) from the spawn
            // point, and the turret ticks once.
            far.m_146884_(p.m_82520_(3.0, 0.0, 25.0)); t.m_8119_()
            h.m_246336_(
                TargetMarks.current(h.m_177100_(), owner) === m &&
                    TargetMarks.point(h.m_177100_(), m) == far.m_20191_().m_82399_(),
                "Hidden moving entity lost its mark",
            )
            // The failure message includes the preferred serial, phase, validity and clip so that
            // a lost target can be traced.
            h.m_246336_(
                t.selectedTarget === far && TargetMarks.views(h.m_177100_()).none { it.owner == owner },
                "Hidden target selected=${t.selectedTarget?.m_20148_()}, expected=${far.m_20148_()}, " +
                    "preferred=${TargetMarks.preferred(t)?.serial}, phase=${t.phase}, " +
                    "valid=${t.validTarget(far, true)}, clip=${t.clipRemaining}",
            )
            // Ten ticks after cancel are allowed for the turret to fall back to near at 8.
            TargetMarks.cancel(owner); repeat(10) { t.m_8119_() }
            h.m_246336_(t.selectedTarget === near, "Canceling hidden priority did not restore ordinary targeting")
            clear(h); h.m_177412_()
        }
    }
}
