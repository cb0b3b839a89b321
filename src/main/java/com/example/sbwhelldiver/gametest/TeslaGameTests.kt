/*
 * Game tests for the Tesla tower. The first test steps a TeslaClock by hand through idle,
 * charging, discharge and cooldown, saving and restoring it mid-charge, and checks that the tower
 * profile has no ammunition or shell ejection. The second test places a tower and several mobs and
 * a player on one line east of it, then checks primary targeting, chain order, damage, stun and
 * wall blocking. Each check fails the test with its message; reaching the last call marks the test
 * as passed.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.asset.SentryProfile
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.TeslaArc
import com.example.sbwhelldiver.entity.TeslaClock
import com.example.sbwhelldiver.init.ModEffects
import com.example.sbwhelldiver.init.ModEntities
import com.mojang.authlib.GameProfile
import java.util.UUID
import kotlin.jvm.JvmStatic
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

@GameTestHolder("sbw_helldiver_tesla")
@PrefixGameTestTemplate(false)
object TeslaGameTests {
    @GameTest(m_177046_ = "sentry_test", m_177042_ = 10, m_177043_ = "tesla")
    @JvmStatic
    fun fullSecondChargeCooldownAndPersistence(h: GameTestHelper) {
        val clock = TeslaClock()
        // Eighty idle ticks prove that advance(false) never reports a discharge, however long the
        // tower waits.
        repeat(80) { h.m_246336_(!clock.advance(false), "Idle arcs must never discharge") }
        // This targeted call leaves idle, and its result is not checked. Counting it, the
        // discharge is expected on the twenty-first consecutive targeted call.
        clock.advance(true)
        repeat(19) { h.m_246336_(!clock.advance(true), "Discharge before one second") }
        // Saving after twenty targeted calls checks that charge progress survives persistence: the
        // restored clock must discharge on its very next call.
        val tag = CompoundTag(); clock.save(tag)
        val saved = TeslaClock().also { it.restore(tag) }
        h.m_246336_(saved.advance(true) && saved.state == TeslaClock.State.COOLDOWN, "Charge/save lost its one-second boundary")
        // The discharging call enters COOLDOWN, and the next nineteen calls must neither discharge
        // nor leave it; the twentieth, on the next line, starts a new charge.
        repeat(19) { h.m_246336_(!saved.advance(true) && saved.state == TeslaClock.State.COOLDOWN, "Cooldown ended early") }
        saved.advance(true)
        h.m_246336_(saved.state == TeslaClock.State.CHARGING, "Next charge did not start after one-second cooldown")
        saved.advance(false)
        h.m_246336_(saved.state == TeslaClock.State.IDLE, "Lost target continued charging")
        val profile = AssetCatalog.profiles.getValue("tesla_tower") as SentryProfile
        h.m_246336_(profile.isTesla && profile.totalAmmo == 0 && profile.shellOffset == null, "Tesla acquired ammunition or shell ejection")
        h.m_177412_()
    }

    @GameTest(m_177046_ = "sentry_test", m_177042_ = 10, m_177043_ = "tesla")
    @JvmStatic
    fun hostilePrimaryIndiscriminateUniqueChainExactDamageAndWall(h: GameTestHelper) {
        // Y 260 relative to the test structure keeps the tower and mobs well clear of the template
        // blocks.
        val base = h.m_177449_(BlockPos(15, 260, 15))
        val origin = Vec3(base.m_123341_() + 0.5, base.m_123342_().toDouble(), base.m_123343_() + 0.5)
        // Keep the chunks spanning the tower and every mob loaded
        for (x in ((base.m_123341_() - 2) shr 4)..((base.m_123341_() + 35) shr 4)) for (z in ((base.m_123343_() - 2) shr 4)..((base.m_123343_() + 4) shr 4)) { h.m_177100_().m_8602_(x, z, true); h.m_177100_().m_6325_(x, z) }
        val tower = (ModEntities.TESLA_TOWER.get() as EntityType<SentryHellpodEntity>).m_20615_(h.m_177100_())!!
        tower.m_146884_(origin)
        // Positions along +x from the tower are: hostile A at 5, friendly at 7, player at 9, far
        // hostile at 34.
        val nearA = createMob(h, origin, 5.0, true)
        val friendly = createMob(h, origin, 7.0, false)
        val far = createMob(h, origin, 34.0, true)
        val player = object : Player(h.m_177100_(), BlockPos.f_121853_, 0f, GameProfile(UUID.randomUUID(), "TeslaJump")) { override fun m_5833_() = false; override fun m_7500_() = false }
        player.m_21051_(Attributes.f_22276_)!!.m_22100_(200.0); player.m_21153_(200f); player.m_20242_(true); player.m_146884_(origin.m_82520_(9.0, 0.0, 0.0)); h.m_177100_().m_7967_(player)
        // The player is not a valid primary target, and the far hostile at 34 blocks is out of
        // range, so only A can start a chain.
        h.m_246336_(tower.getHealth() == 150f && tower.validTarget(nearA) && !tower.validTarget(player) && !tower.validTarget(far), "Health or twenty-meter primary filtering is wrong")
        val chain = TeslaArc.chain(tower, nearA)
        // The chain hops to the nearest unvisited neighbour: A(5) to friendly(7) to player(9). It
        // skips the far mob and does not revisit A.
        h.m_246336_(chain == listOf(nearA, friendly, player), "Chain must include friendly/player nearest neighbors and never return to A")
        // Appending A again checks that a repeated entry is hit only once: each victim goes from
        // 200 to 120 health, exactly 80 damage.
        TeslaArc.discharge(tower, chain + nearA)
        h.m_246336_(chain.all { it.m_21223_() == 120f } && far.m_21223_() == 200f, "Each unique victim must take exactly eighty damage, at most three victims")
        h.m_246336_(chain.all { it.m_21124_(ModEffects.STUN.get())?.m_19557_() == 2 && !it.m_21023_(ModEffects.BURNING.get()) }, "Electric stun duration/burn exclusion is wrong")
        // Stun is cleared before the wall check so the earlier results cannot affect the new
        // chain.
        nearA.m_21195_(ModEffects.STUN.get()); friendly.m_21195_(ModEffects.STUN.get()); player.m_21195_(ModEffects.STUN.get())
        // A two-block-high wall at x+6 sits between A and the friendly mob, so the chain must stop
        // at A alone.
        h.m_177100_().m_7731_(base.m_7918_(6, 0, 0), Blocks.f_50069_.m_49966_(), 2); h.m_177100_().m_7731_(base.m_7918_(6, 1, 0), Blocks.f_50069_.m_49966_(), 2)
        h.m_246336_(TeslaArc.chain(tower, nearA).size == 1, "Electricity passed through a wall")
        // The wall blocks are replaced again, and all test entities are discarded so that later
        // tests are not disturbed.
        h.m_177100_().m_7731_(base.m_7918_(6, 0, 0), Blocks.f_50016_.m_49966_(), 2); h.m_177100_().m_7731_(base.m_7918_(6, 1, 0), Blocks.f_50016_.m_49966_(), 2)
        (chain + far).forEach(LivingEntity::m_146870_); tower.m_146870_()
        h.m_177412_()
    }

    /**
     * Every mob gets the same 200 health, so the damage checks can compare against fixed numbers.
     * Each one is placed on the +x line from the origin and added to the test level.
     */
    private fun createMob(h: GameTestHelper, origin: Vec3, x: Double, hostile: Boolean): Mob =
        (if (hostile) EntityType.f_20458_.m_20615_(h.m_177100_())!! else EntityType.f_20557_.m_20615_(h.m_177100_())!!).also { mob ->
            mob.m_20242_(true); mob.m_21557_(true); mob.m_146884_(origin.m_82520_(x, 0.0, 0.0))
            mob.m_21051_(Attributes.f_22276_)!!.m_22100_(200.0); mob.m_21153_(200f)
            mob.m_21051_(Attributes.f_22284_)!!.m_22100_(30.0)
            mob.m_7292_(MobEffectInstance(MobEffects.f_19606_, 1000, 4))
            h.m_177100_().m_7967_(mob)
        }
}
