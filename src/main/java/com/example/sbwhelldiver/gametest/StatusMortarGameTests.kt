/*
 * Game tests that check the gas and EMS mortar sentries against fixed numbers: firing cadence and
 * scatter, direct-hit and blast damage, the single field each shell leaves, field edges and
 * lifetimes across a save and reload, and the gas, stun and confusion effects. Most tests build
 * their own mobs, fields and shells in the level, drive them by calling tick, impact or effect
 * methods directly, and assert on exact health, duration and radius values. The two tests with
 * longer timeouts instead let the server run and check the result at a later tick.
 */
package com.example.sbwhelldiver.gametest

import com.atsuishio.superbwarfare.world.phys.EntityResult
import com.atsuishio.superbwarfare.world.phys.ExtendedEntityRayTraceResult
import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.effect.GasEffect
import com.example.sbwhelldiver.effect.StatusEffectEvents
import com.example.sbwhelldiver.entity.BurstClock
import com.example.sbwhelldiver.entity.EmsMortarShellEntity
import com.example.sbwhelldiver.entity.GasMortarShellEntity
import com.example.sbwhelldiver.entity.MortarBallistics
import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModEffects
import com.example.sbwhelldiver.init.ModEntities
import com.mojang.authlib.GameProfile
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.monster.Husk
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.event.entity.living.LivingEvent
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate
import java.util.Random
import java.util.UUID
import kotlin.math.abs

// Game tests for the gas and EMS mortar sentries, their impact fields and status effects.
@GameTestHolder("sbw_helldiver") @PrefixGameTestTemplate(false)
object StatusMortarGameTests {
    /**
     * Block center of the structure-relative position (15, 200, 15), used as the impact and field
     * center in most tests.
     */
    private fun origin(h: GameTestHelper): Vec3 =
        h.m_177449_(BlockPos(15, 200, 15)).let { Vec3(it.m_123341_() + 0.5, it.m_123342_().toDouble(), it.m_123343_() + 0.5) }
    /**
     * The zombie has AI and gravity off, its max and current health set to hp, and armor set to 0,
     * so damage checks can compare exact health values.
     */
    private fun mob(h: GameTestHelper, p: Vec3, hp: Float = 200f): Zombie =
        (EntityType.f_20501_.m_20615_(h.m_177100_()) as Zombie).apply {
            m_21557_(true); m_20242_(true); m_146884_(p)
            m_21051_(Attributes.f_22276_)!!.m_22100_(hp.toDouble()); m_21153_(hp)
            m_21051_(Attributes.f_22284_)!!.m_22100_(0.0); h.m_177100_().m_7967_(this)
        }
    /**
     * Spawns the non-spectator, non-creative test player with gravity off, so the effects and
     * immunities that apply to players can be checked on it.
     */
    private fun player(h: GameTestHelper, p: Vec3): StatusTestPlayer =
        StatusTestPlayer(h.m_177100_(), BlockPos.f_121853_, GameProfile(UUID.randomUUID(), "StatusTest")).apply {
            m_20242_(true); m_146884_(p); h.m_177100_().m_7967_(this)
        }

    @JvmStatic @GameTest(m_177042_ = 10, m_177046_ = "sentry_test") fun singleShotRatesAmmoAndFiveBlockScatter(h: GameTestHelper) {
        // Each pair gives a profile id and its expected rounds per minute.
        listOf("gas_mortar_sentry" to 15, "ems_mortar_sentry" to 10).forEach { (id, rpm) ->
            val p = AssetCatalog.profiles.getValue(id)
            h.m_246336_(p.isMortar && p.burstSize == 1 && p.totalAmmo == 23 && p.mortarScatterRadius == 5.0, "Wrong special mortar profile")
            val c = BurstClock(); val ticks = mutableListOf<Int>()
            // 3600 ticks make three minutes, so 15 RPM must fire 45 times and 10 RPM 30 times.
            repeat(3600) { t -> if (c.advance(1, p.burstInterval, p.burstPause, t.toLong()) > 0) ticks += t }
            h.m_246336_(ticks.size == rpm * 3, "Wrong average RPM: $id")
            // Every gap between shots must be exactly 1200 / rpm ticks (80 for gas, 120 for EMS),
            // which rules out bursts of more than one shell.
            h.m_246336_(ticks.zipWithNext().all { (a, b) -> b - a in if (rpm == 15) 80..80 else 120..120 }, "Single mortar became a burst")
            // A fixed seed keeps the 1000 sampled scatter points the same on every run.
            val r = Random(18)
            repeat(1000) { h.m_246336_(MortarBallistics.scatterPoint(Vec3.f_82478_, r.nextDouble(), r.nextDouble(), p.mortarScatterRadius).m_165924_() <= 5.0, "Scatter exceeded five blocks") }
        }
        h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177046_ = "sentry_test") fun gasDirectHasNoBlastAndOnlyOneField(h: GameTestHelper) {
        val p = origin(h); val hit = mob(h, p); val near = mob(h, p.m_82520_(1.0, 0.0, 0.0))
        // tickCount is set to 1 before the impact and explode calls.
        val shell = (ModEntities.GAS_MORTAR_SHELL.get().m_20615_(h.m_177100_()) as GasMortarShellEntity).apply { m_146884_(p); f_19797_ = 1; h.m_177100_().m_7967_(this) }
        shell.m_5790_(ExtendedEntityRayTraceResult(EntityResult(hit, p.m_82520_(0.0, 0.7, 0.0), false, false)))
        // Only the struck mob loses health, and exactly 2 of it (200 to 198); the neighbor one
        // block away keeps 200, so the gas shell has no blast.
        h.m_246336_(hit.m_21223_() == 198f && near.m_21223_() == 200f, "Gas shell caused blast damage or lost direct 2 damage")
        shell.causeExplode(p)
        val fields = h.m_177100_().m_45976_(MortarFieldEntity::class.java, AABB(p, p).m_82400_(2.0))
        // A single gas field with radius 7 and 300 ticks (15 seconds) must sit near the impact
        // point after the direct hit and the explode call.
        h.m_246336_(fields.size == 1 && fields[0].kind == MortarFieldEntity.Kind.GAS && fields[0].radius == 7.0 && fields[0].remainingTicks == 300, "Gas impact area duplicated or incorrect")
        fields.forEach(Entity::m_146870_); hit.m_146870_(); near.m_146870_(); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177046_ = "sentry_test") fun emsDirectAndDualRadiusBlastAndSingleField(h: GameTestHelper) {
        val p = origin(h); val hit = mob(h, p)
        // Adding half the mob width puts the mob's near edge 1 block from the impact point; half
        // and outer below use 1.5 and 2.1 blocks the same way.
        val inner = mob(h, p.m_82520_(1.0 + hit.m_20205_() / 2, 0.0, 0.0))
        val half = mob(h, p.m_82520_(0.0, 0.0, 1.5 + hit.m_20205_() / 2))
        val outer = mob(h, p.m_82520_(2.1 + hit.m_20205_() / 2, 0.0, 0.0))
        val shell = (ModEntities.EMS_MORTAR_SHELL.get().m_20615_(h.m_177100_()) as EmsMortarShellEntity).apply { m_146884_(p); f_19797_ = 1; h.m_177100_().m_7967_(this) }
        shell.m_5790_(ExtendedEntityRayTraceResult(EntityResult(hit, p.m_82520_(0.0, 0.7, 0.0), false, false)))
        // Expected losses are 17 for the struck mob, 15 at 1 block, 7 at 1.5 blocks and none at
        // 2.1 blocks; float damage is compared within 0.01.
        h.m_246336_(abs(hit.m_21223_() - 183f) < .01 && abs(inner.m_21223_() - 185f) < .01 && abs(half.m_21223_() - 193f) < .01 && outer.m_21223_() == 200f, "EMS damage incorrect: ${listOf(hit.m_21223_(), inner.m_21223_(), half.m_21223_(), outer.m_21223_())}")
        shell.causeExplode(p)
        val fields = h.m_177100_().m_45976_(MortarFieldEntity::class.java, AABB(p, p).m_82400_(2.0))
        // The EMS field must be unique, with radius 10 and 140 ticks (7 seconds).
        h.m_246336_(fields.size == 1 && fields[0].kind == MortarFieldEntity.Kind.EMS && fields[0].radius == 10.0 && fields[0].remainingTicks == 140, "EMS field duplicated or wrong")
        fields.forEach(Entity::m_146870_); listOf(hit, inner, half, outer).forEach(Entity::m_146870_); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177046_ = "sentry_test") fun fieldBoundariesDurationsAndLifetimePersistence(h: GameTestHelper) {
        // The two mobs sit just inside and just outside the gas radius of 7; the player is 2
        // blocks away, well inside.
        val p = origin(h); val inside = mob(h, p.m_82520_(6.99, 0.0, 0.0)); val outside = mob(h, p.m_82520_(7.01, 0.0, 0.0)); val pl = player(h, p.m_82520_(0.0, 0.0, 2.0))
        val gas = MortarFieldEntity.create(h.m_177100_(), p, MortarFieldEntity.Kind.GAS); gas.m_8119_()
        h.m_246336_(inside.m_21124_(ModEffects.GAS.get())?.m_19557_() == 100 && inside.m_21124_(ModEffects.CONFUSION.get())?.m_19557_() == 100, "Gas did not refresh five-second effects")
        // The player must get gas but not confusion.
        h.m_246336_(!outside.m_21023_(ModEffects.GAS.get()) && pl.m_21023_(ModEffects.GAS.get()) && !pl.m_21023_(ModEffects.CONFUSION.get()), "Gas boundary or player immunity incorrect")
        // Moving the mob 20 blocks away and clearing its effects before the next tick shows that
        // the field only refreshes entities inside its radius.
        inside.m_146884_(p.m_82520_(20.0, 0.0, 0.0)); inside.m_21195_(ModEffects.GAS.get()); inside.m_21195_(ModEffects.CONFUSION.get()); gas.m_8119_()
        h.m_246336_(!inside.m_21023_(ModEffects.GAS.get()), "Leaving area still refreshed gas")
        val tag = CompoundTag(); gas.m_20240_(tag)
        val reloaded = (ModEntities.MORTAR_FIELD.get().m_20615_(h.m_177100_()) as MortarFieldEntity).apply { m_20258_(tag) }
        // Two field ticks have run by now, so the saved and reloaded lifetime must be 300 - 2 =
        // 298, not a fresh 300.
        h.m_246336_(reloaded.remainingTicks == 298 && reloaded.kind == MortarFieldEntity.Kind.GAS, "Reload reset field lifetime")
        // With 301 ticks in all, the 300-tick field must have removed itself.
        repeat(298) { gas.m_8119_() }; gas.m_8119_(); h.m_246336_(gas.m_213877_(), "Gas outlived fifteen seconds")
        val ems = MortarFieldEntity.create(h.m_177100_(), p, MortarFieldEntity.Kind.EMS)
        // 9.99 blocks is just inside the EMS radius of 10; the player is stunned too, unlike with
        // confusion.
        outside.m_146884_(p.m_82520_(9.99, 0.0, 0.0)); ems.m_8119_()
        h.m_246336_(outside.m_21124_(ModEffects.STUN.get())?.m_19557_() == 60 && pl.m_21124_(ModEffects.STUN.get())?.m_19557_() == 60, "EMS did not refresh three-second stun")
        // One tick plus 139 plus one more makes 141 ticks, one past the 140-tick lifetime.
        repeat(139) { ems.m_8119_() }; ems.m_8119_(); h.m_246336_(ems.m_213877_(), "EMS outlived seven seconds")
        listOf(inside, outside, pl, reloaded).forEach(Entity::m_146870_); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177046_ = "sentry_test") fun poisonCadenceSlowAndLethality(h: GameTestHelper) {
        // 12 HP, 30 armor and Resistance V make the mob hard to hurt with ordinary damage, so the
        // kill shows gas damage ignores both.
        val v = mob(h, origin(h), 12f).apply {
            m_21051_(Attributes.f_22284_)!!.m_22100_(30.0)
            m_7292_(MobEffectInstance(MobEffects.f_19606_, 1000, 4))
        }
        val base = v.m_21133_(Attributes.f_22279_); v.m_7292_(MobEffectInstance(ModEffects.GAS.get(), 100))
        h.m_246336_(abs(v.m_21133_(Attributes.f_22279_) - base * .75) < 1e-6, "Gas slow is not 25 percent")
        // Setting tickCount by hand drives the effect's tick gate; ticks 1 to 19 must leave health
        // unchanged.
        repeat(19) { i -> v.f_19797_ = i + 1; (ModEffects.GAS.get() as GasEffect).m_6742_(v, 0) }
        h.m_246336_(v.m_21223_() == 12f, "Poison ran every tick")
        // Three calls at ticks 20, 40 and 60 must take 12 HP, at 4 HP each.
        listOf(20, 40, 60).forEach { v.f_19797_ = it; (ModEffects.GAS.get() as GasEffect).m_6742_(v, 0) }
        h.m_246336_(v.m_21223_() <= 0f, "Gas must deal four HP per second through armor/resistance and kill")
        v.m_146870_(); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177046_ = "sentry_test") fun stunPlayerSlowMobFreezeAttackAndAiRestoration(h: GameTestHelper) {
        // z gets its AI back so that stun can be seen turning it off; other keeps the NoAI flag
        // set by the spawn helper.
        val p = origin(h); val z = mob(h, p).also { it.m_21557_(false) }; val other = mob(h, p.m_82520_(1.0, 0.0, 0.0))
        val pl = player(h, p.m_82520_(3.0, 0.0, 0.0)); val speed = pl.m_21133_(Attributes.f_22279_)
        z.m_6710_(other); z.m_7292_(MobEffectInstance(ModEffects.STUN.get(), 60)); h.m_246336_(z.m_21525_() && z.m_5448_() == null, "Stun did not disable AI/target")
        // The living tick event handler must zero the horizontal velocity of a stunned mob.
        z.m_20256_(Vec3(1.0, .2, 1.0)); StatusEffectEvents.tick(LivingEvent.LivingTickEvent(z))
        h.m_246336_(z.m_20184_().m_165925_() == 0.0, "Stunned mob moved")
        val hp = other.m_21223_(); z.m_7327_(other); h.m_246336_(other.m_21223_() == hp, "Stunned mob attacked")
        pl.m_7292_(MobEffectInstance(ModEffects.STUN.get(), 60))
        // A stunned player keeps 30 percent of the speed measured before the stun.
        h.m_246336_(abs(pl.m_21133_(Attributes.f_22279_) - speed * .30) < 1e-6, "Player slow is not 70 percent")
        // other takes player-attack damage while the player is stunned, so stun only slows
        // players.
        other.m_6469_(h.m_177100_().m_269111_().m_269075_(pl), 3f); h.m_246336_(other.m_21223_() < hp, "Stun blocked player attacks")
        z.m_21195_(ModEffects.STUN.get()); h.m_246336_(!z.m_21525_(), "Stun permanently disabled AI")
        // other already had NoAI before the stun, and removing the stun must leave it set.
        other.m_7292_(MobEffectInstance(ModEffects.STUN.get(), 60)); other.m_21195_(ModEffects.STUN.get()); h.m_246336_(other.m_21525_(), "Stun overwrote preexisting NoAI")
        pl.m_21195_(ModEffects.STUN.get()); h.m_246336_(abs(pl.m_21133_(Attributes.f_22279_) - speed) < 1e-6, "Player speed did not restore")
        listOf(z, other, pl).forEach(LivingEntity::m_146870_); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177046_ = "sentry_test") fun confusionSuppressesTargetsAndExemptsPlayers(h: GameTestHelper) {
        val p = origin(h)
        val z = mob(h, p).also { it.m_21557_(false) }
        val other = mob(h, p.m_82520_(1.0, 0.0, 0.0))
        val pl = player(h, p)
        z.m_7292_(MobEffectInstance(ModEffects.CONFUSION.get(), 100))
        // setTarget is called while confused, so a null target means confusion blocks it.
        z.m_6710_(other)
        h.m_246336_(z.m_5448_() == null, "Confusion retained normal targeting")
        pl.m_7292_(MobEffectInstance(ModEffects.CONFUSION.get(), 100))
        // Adding confusion to a player must leave no effect on it.
        h.m_246336_(!pl.m_21023_(ModEffects.CONFUSION.get()), "Players received confusion")
        z.m_21195_(ModEffects.CONFUSION.get())
        z.m_6710_(other)
        h.m_246336_(z.m_5448_() == other, "Normal target acquisition did not restore")
        listOf(z, other, pl).forEach(LivingEntity::m_146870_)
        h.m_177412_()
    }

    @JvmStatic @GameTest(m_177046_ = "sentry_test", m_177042_ = 130) fun confusedMobWandersAndAttacksWithoutNormalTarget(h: GameTestHelper) {
        // A 16 by 16 floor under the mobs, since this test turns gravity back on and lets the
        // server run.
        for (x in 8..23) for (z in 8..23) {
            h.m_177245_(
                BlockPos(x, 199, z),
                Blocks.f_50752_
            )
        }
        val p = origin(h)
        // AI and gravity on, so the mob can walk on the floor.
        val z = mob(h, p).apply { m_21557_(false); m_20242_(false) }
        val victim = mob(h, p.m_82520_(.8, 0.0, 0.0))
        z.m_7292_(MobEffectInstance(ModEffects.CONFUSION.get(), 100))
        var moved = false
        var attacked = false
        h.m_177423_ {
            z.m_20095_()
            // More than 0.05 blocks of horizontal distance from the start counts as wandering.
            if (z.m_20182_().m_82546_(p).m_165924_() > .05) moved = true
            if (victim.m_21223_() < 200f) attacked = true
            if (z.m_21023_(ModEffects.CONFUSION.get())) h.m_246336_(z.m_5448_() == null, "Confused mob regained normal target")
        }
        // The 100-tick confusion has run out by tick 110, so targeting must work again.
        h.m_177127_(110) {
            h.m_246336_(moved && attacked, "Confused mob did not wander and randomly attack")
            h.m_246336_(!z.m_21023_(ModEffects.CONFUSION.get()), "Confusion tail did not expire")
            z.m_6710_(victim)
            h.m_246336_(z.m_5448_() == victim, "Confusion blocked targeting after expiry")
            listOf(z, victim).forEach(LivingEntity::m_146870_)
            h.m_177412_()
        }
    }

    @JvmStatic @GameTest(m_177046_ = "sentry_test", m_177042_ = 90) fun stunTailExpiresAndRestoresAiAfterLeavingField(h: GameTestHelper) {
        val z = mob(h, origin(h)).also { it.m_21557_(false) }
        val fieldPos = origin(h); val field = MortarFieldEntity.create(h.m_177100_(), fieldPos, MortarFieldEntity.Kind.EMS)
        // One field tick applies the stun, then the field is discarded so it can no longer refresh
        // it.
        field.m_8119_(); field.m_146870_(); h.m_246336_(z.m_21525_() && z.m_21023_(ModEffects.STUN.get()), "EMS stun did not start")
        // At tick 65 the 60-tick stun has ended, and the mob's AI must be back on.
        h.m_177127_(65) { h.m_246336_(!z.m_21023_(ModEffects.STUN.get()) && !z.m_21525_(), "Three-second stun did not restore AI after expiry"); z.m_146870_(); h.m_177412_() }
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177046_ = "sentry_test") fun gasExcludesPoisonedEnemiesButOtherMortarsDoNot(h: GameTestHelper) {
        val p = origin(h)
        val enemy = EntityType.f_20458_.m_20615_(h.m_177100_()) as Husk
        enemy.m_21557_(true)
        enemy.m_20242_(true)
        // The husk is 20 blocks from the sentries.
        enemy.m_146884_(p.m_82520_(0.0, 0.0, 20.0))
        h.m_177100_().m_7967_(enemy)
        val gas = (ModEntities.GAS_MORTAR_SENTRY.get().m_20615_(h.m_177100_()) as SentryHellpodEntity).apply { m_146884_(p) }
        val ems = (ModEntities.EMS_MORTAR_SENTRY.get().m_20615_(h.m_177100_()) as SentryHellpodEntity).apply { m_146884_(p) }
        val normal = (ModEntities.MORTAR_SENTRY.get().m_20615_(h.m_177100_()) as SentryHellpodEntity).apply { m_146884_(p) }
        h.m_246336_(gas.validTarget(enemy), "Gas mortar rejected an unpoisoned enemy")
        enemy.m_7292_(MobEffectInstance(ModEffects.GAS.get(), 100))
        // Only the gas sentry rejects a target that already has gas; EMS and normal sentries keep
        // accepting it.
        h.m_246336_(!gas.validTarget(enemy), "Gas mortar reacquired an already poisoned enemy")
        h.m_246336_(ems.validTarget(enemy) && normal.validTarget(enemy), "Gas target exclusion leaked into other mortars")
        enemy.m_21195_(ModEffects.GAS.get())
        h.m_246336_(gas.validTarget(enemy), "Enemy remained excluded after poison expired")
        enemy.m_146870_()
        h.m_177412_()
    }
}
