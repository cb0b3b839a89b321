/*
 * Game tests for the anti-tank mine and its dispenser. Each test builds a stone pad through point
 * and spawns mines, cows, dispensers or fields there. It drives them by direct calls and asserts
 * on whether the mine was removed and on counts read back from the world. point calls cleanup
 * before returning, so leftovers within 25 blocks are cleared before spawning, and each test calls
 * cleanup again before succeeding. The mine and dispenser helpers rewrite saved NBT so entities
 * start in a chosen state, and payload finds a dispenser's mines by matching dispenserId against
 * that dispenser's m_20148_ value.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiPersonnelMineEntity
import com.example.sbwhelldiver.entity.GroundFireEntity
import com.example.sbwhelldiver.entity.MineDispenserEntity
import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.example.sbwhelldiver.entity.SentryExplosion
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModEntities
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.animal.Cow
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.projectile.Arrow
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

@PrefixGameTestTemplate(false)
@GameTestHolder("sbw_helldiver_antitank")
object AntiTankMineGameTests {
    /**
     * Removes every entity of the listed kinds within 25 blocks of p, so probes and scattered
     * mines from one test cannot press or count toward another. Anti-tank mines are matched as
     * AntiPersonnelMineEntity, the class the mine helper casts them to.
     */
    private fun cleanup(h: GameTestHelper, p: Vec3) {
        h.m_177100_().m_6249_(null, AABB(p, p).m_82400_(25.0)) { e ->
            e is MineDispenserEntity || e is AntiPersonnelMineEntity || e is Cow ||
                    e is ItemEntity || e is Arrow || e is GroundFireEntity || e is MortarFieldEntity
        }.forEach { it.m_146870_() }
    }

    // Forces the surrounding chunks loaded and lays a stone floor just below the returned point.
    private fun point(h: GameTestHelper): Vec3 {
        val base = h.m_177449_(BlockPos(15, 260, 15))
        // Centres the point on the block in x and z; for example, a base x of 100 gives 100.5.
        val result = Vec3(base.m_123341_() + 0.5, base.m_123342_().toDouble(), base.m_123343_() + 0.5)

        // Covers 24 blocks on either side; a base x of 100 gives chunks (76 shr 4)..(124 shr 4),
        // that is 4..7.
        for (chunkX in ((base.m_123341_() - 24) shr 4)..((base.m_123341_() + 24) shr 4)) {
            for (chunkZ in ((base.m_123343_() - 24) shr 4)..((base.m_123343_() + 24) shr 4)) {
                h.m_177100_().m_8602_(chunkX, chunkZ, true)
                h.m_177100_().m_6325_(chunkX, chunkZ)
            }
        }

        cleanup(h, result)
        // A 47 by 47 floor one block below the point, matching the 24-block payload search radius.
        for (x in -23..23) for (z in -23..23) {
            h.m_177100_().m_7731_(
                BlockPos.m_274446_(result.m_82520_(x.toDouble(), -1.0, z.toDouble())),
                Blocks.f_50069_.m_49966_(),
                2
            )
        }
        return result
    }

    /**
     * Sets both maximum and current health to max, so tests can separate which of the two a mine
     * reads; the default of 500 leaves room to measure blast damage without killing the cow.
     */
    private fun cow(h: GameTestHelper, p: Vec3, max: Double = 500.0): Cow =
        EntityType.f_20557_.m_20615_(h.m_177100_())!!.apply {
            m_21557_(true)
            m_20242_(true)
            m_146884_(p)
            m_21051_(Attributes.f_22276_)!!.m_22100_(max)
            m_21153_(max.toFloat())
            h.m_177100_().m_7967_(this)
        }

    private fun mine(h: GameTestHelper, p: Vec3, armed: Boolean = true): AntiPersonnelMineEntity =
        ((ModEntities.ANTI_TANK_MINE.get() as EntityType<*>).m_20615_(h.m_177100_())!! as AntiPersonnelMineEntity).also {
            it.m_146884_(p)
            if (armed) {
                // Round-trips the mine through NBT so it starts already settled and armed.
                val tag = CompoundTag()
                it.m_20240_(tag)
                // These keys are written after saving, so they replace the just-saved values when
                // the tag is read back.
                tag.m_128405_("MineAge", 40)
                tag.m_128379_("MineArmed", true)
                tag.m_128379_("MineSettled", true)
                it.m_20258_(tag)
            }
            h.m_177100_().m_7967_(it)
        }

    private fun dispenser(h: GameTestHelper, p: Vec3): MineDispenserEntity =
        ((ModEntities.ANTI_TANK_MINEFIELD.get() as EntityType<*>).m_20615_(h.m_177100_())!! as MineDispenserEntity).also {
            it.m_146884_(p)
            val tag = CompoundTag()
            it.m_20240_(tag)
            // The phase is stored by ordinal, so reordering Phase would change what this writes.
            // ACTIVE with zeroed counters and the rest height at p.y starts the release sequence
            // directly.
            tag.m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal)
            tag.m_128405_("HellpodActiveTicks", 0)
            tag.m_128405_("MineSpreadAge", 0)
            tag.m_128347_("HellpodRestY", p.f_82480_)
            it.m_20258_(tag)
            h.m_177100_().m_7967_(it)
        }

    /**
     * Only mines within 24 blocks are counted, so a wider scatter would make the 18-mine checks
     * fail.
     */
    private fun payload(h: GameTestHelper, d: MineDispenserEntity) =
        h.m_177100_().m_6443_(
            AntiPersonnelMineEntity::class.java,
            AABB(d.m_20182_(), d.m_20182_()).m_82400_(24.0)
        ) { it.dispenserId == d.m_20148_() }

    @GameTest(m_177042_ = 10, m_177043_ = "at_pressure", m_177046_ = "sentry_test")
    @JvmStatic
    fun thresholdUsesMaximumHealthNotCurrentHealth(h: GameTestHelper) {
        // Together these probes place the threshold by maximum health: 99 must not trigger, 100
        // must, even at 1 current HP. Each probe is removed before the next, so only one stands on
        // the mine at each m_8119_ call.
        val p = point(h)
        val m = mine(h, p)
        val light = cow(h, p, 99.0)
        m.m_8119_()
        h.m_246336_(!m.m_213877_(), "99 maximum HP triggered pressure switch")
        light.m_146870_()

        val item = ItemEntity(h.m_177100_(), p.f_82479_, p.f_82480_, p.f_82481_, ItemStack(Items.f_41905_)).also {
            h.m_177100_().m_7967_(it)
        }
        m.m_8119_()
        h.m_246336_(!m.m_213877_(), "Non-living item triggered pressure switch")
        item.m_146870_()

        val heavy = cow(h, p, 100.0)
        heavy.m_21153_(1f)
        m.m_8119_()
        h.m_246336_(m.m_213877_(), "Maximum HP=100 with current HP=1 did not trigger pressure switch")
        cleanup(h, p)
        h.m_177412_()
    }

    @GameTest(m_177042_ = 10, m_177043_ = "at_vehicle", m_177046_ = "sentry_test")
    @JvmStatic
    fun vehiclePressureUsesItsOwnMaximumHealth(h: GameTestHelper) {
        val p = point(h)
        val m = mine(h, p)
        // The anti-personnel dispenser serves as a light vehicle. Its maxHealth of 40 is part of
        // the assertion, so changing that entity's health also fails this test.
        val light = ((ModEntities.ANTI_PERSONNEL_MINEFIELD.get() as EntityType<*>).m_20615_(h.m_177100_())!!
                as MineDispenserEntity).also {
            it.m_146884_(p); it.f_19794_ = false
            h.m_177100_().m_7967_(it)
        }
        m.m_8119_()
        h.m_246336_(
            !m.m_213877_() && light.maxHealth == 40f,
            "40-HP dispenser triggered anti-tank mine"
        )
        light.m_146870_()

        // The Tesla tower is the heavy counterpart: 150 maximum HP with current health 1 must
        // still trigger.
        val heavy = ((ModEntities.TESLA_TOWER.get() as EntityType<*>).m_20615_(h.m_177100_())!!
                as SentryHellpodEntity).also {
            it.m_146884_(p)
            it.health = 1f
            it.f_19794_ = false
            h.m_177100_().m_7967_(it)
        }
        m.m_8119_()
        h.m_246336_(
            heavy.maxHealth == 150f && m.m_213877_(),
            "High-max-HP vehicle with low current health did not trigger"
        )
        heavy.m_146870_()
        cleanup(h, p)
        h.m_177412_()
    }

    @GameTest(m_177042_ = 10, m_177043_ = "at_unarmed", m_177046_ = "sentry_test")
    @JvmStatic
    fun heavyContactWaitsUntilArmed(h: GameTestHelper) {
        val p = point(h)
        val m = mine(h, p, armed = false)
        // A 100 max-HP cow triggers an armed mine, so survival here, with armed still false, shows
        // that arming gates pressure.
        cow(h, p, 100.0)
        m.m_8119_()
        h.m_246336_(!m.m_213877_() && !m.armed, "Unarmed anti-tank mine detonated on pressure")
        cleanup(h, p)
        h.m_177412_()
    }

    @GameTest(m_177042_ = 10, m_177043_ = "at_attack", m_177046_ = "sentry_test")
    @JvmStatic
    fun lowHealthAttackerAndActualArrowStillDetonate(h: GameTestHelper) {
        val p = point(h)
        // The attacker has only 20 max HP and the mine is unarmed. m_6469_ must return true and
        // the mine must already be gone on return, so this hit detonates immediately.
        val attacker = cow(h, p.m_82520_(9.0, 0.0, 0.0), 20.0)
        val first = mine(h, p, false)
        h.m_246336_(
            first.m_6469_(h.m_177100_().m_269111_().m_269333_(attacker), 1f) && first.m_213877_(),
            "Low-HP melee attacker was rejected"
        )

        val second = mine(h, p, false)
        // The arrow is spawned one block toward -x and 0.09 above p and launched along +x at speed
        // 1 with no spread, so two m_8119_ calls carry it onto the mine.
        val arrow = Arrow(h.m_177100_(), p.f_82479_ - 1.0, p.f_82480_ + 0.09, p.f_82481_).apply {
            m_6686_(1.0, 0.0, 0.0, 1f, 0f)
        }
        h.m_177100_().m_7967_(arrow)
        arrow.m_8119_()
        arrow.m_8119_()
        h.m_246336_(second.m_213877_(), "Actual arrow did not detonate unarmed anti-tank mine")
        cleanup(h, p)
        h.m_177412_()
    }

    @GameTest(m_177042_ = 15, m_177043_ = "at_explosion", m_177046_ = "sentry_test")
    @JvmStatic
    fun externalBlastIgnoresPressureThreshold(h: GameTestHelper) {
        val p = point(h)
        val attacker = cow(h, p.m_82520_(9.0, 0.0, 0.0), 20.0)
        val m = mine(h, p, false)
        // The blast source must make m_6469_ return true while the mine remains. Removal is only
        // checked in the callback delayed by 3, so detonation is deferred rather than immediate.
        h.m_246336_(
            m.m_6469_(h.m_177100_().m_269111_().m_269036_(attacker, attacker), 1f) && !m.m_213877_(),
            "External blast must schedule detonation independently of HP"
        )
        h.m_177306_(3) {
            h.m_246336_(m.m_213877_(), "Scheduled external blast did not detonate")
            cleanup(h, p)
            h.m_177412_()
        }
    }

    @GameTest(m_177042_ = 10, m_177043_ = "at_damage", m_177046_ = "sentry_test")
    @JvmStatic
    fun innerThreeMetresFullDamageAndSevenMetreCutoff(h: GameTestHelper) {
        val p = point(h)
        val m = mine(h, p)
        // All three cows have 500 HP. The one at 2.9 must end at 180, that is 500 − 320 full
        // damage. The one at 5.0 must lose some health but less than 320, and the one at 7.6 must
        // lose none.
        val inner = cow(h, p.m_82520_(2.9, 0.0, 0.0))
        val edge = cow(h, p.m_82520_(5.0, 0.0, 0.0))
        val outside = cow(h, p.m_82520_(7.6, 0.0, 0.0))
        m.detonate()
        h.m_246336_(
            abs(inner.m_21223_() - 180f) < 0.01,
            "Inner 3-m damage is not 320: ${inner.m_21223_()}"
        )
        val edgeHealth = edge.m_21223_()
        h.m_246336_(
            edgeHealth in 180.1f..499.9f && outside.m_21223_() == 500f,
            "Outer falloff or 7-m cutoff is incorrect"
        )
        // Pins the falloff ends: damageAt gives the full 320 at exactly 3.0 and 0 at exactly 7.0.
        h.m_246336_(
            abs(SentryExplosion.damageAt(3.0, 320f, 3.0, 7.0) - 320f) < 0.01 &&
                    SentryExplosion.damageAt(7.0, 320f, 3.0, 7.0) == 0f,
            "Exact blast boundaries changed"
        )
        cleanup(h, p)
        h.m_177412_()
    }

    @GameTest(m_177042_ = 10, m_177043_ = "at_fields", m_177046_ = "sentry_test")
    @JvmStatic
    fun environmentalFieldsDoNotTrigger(h: GameTestHelper) {
        val p = point(h)
        val m = mine(h, p)
        // Fire, gas and EMS fields are created on the mine's spot and each gets one m_8119_ call
        // before the mine does. A 20-point hit from the m_269549_ source must also make m_6469_
        // return false.
        val fire = GroundFireEntity.create(h.m_177100_(), p, null, 4.0)
        val gas = MortarFieldEntity.create(h.m_177100_(), p, MortarFieldEntity.Kind.GAS)
        val ems = MortarFieldEntity.create(h.m_177100_(), p, MortarFieldEntity.Kind.EMS)
        fire.m_8119_(); gas.m_8119_(); ems.m_8119_(); m.m_8119_()
        h.m_246336_(
            !m.m_213877_() && !m.m_6469_(h.m_177100_().m_269111_().m_269549_(), 20f),
            "Ground fire, gas or EMS detonated anti-tank mine"
        )
        cleanup(h, p)
        h.m_177412_()
    }

    @GameTest(m_177042_ = 10, m_177043_ = "at_count", m_177046_ = "sentry_test")
    @JvmStatic
    fun exactlyEighteenAndDestroyedLauncherStops(h: GameTestHelper) {
        val p = point(h)
        val d = dispenser(h, p)
        // The configuration must show 3 mines per panel, 18 in total, 40 HP and a catalog
        // totalAmmo of 18. Thirty calls must then release all 18 in 3 waves, that is 6 per wave.
        h.m_246336_(
            d.minesPerPanel == 3 && d.mineCount == 18 && d.health == 40f &&
                    AssetCatalog.profile(d.m_6095_()).totalAmmo == 18, "Wrong dispenser configuration"
        )
        repeat(30) { d.m_8119_() }
        val mines = payload(h, d)
        h.m_246336_(
            mines.size == 18 && d.releasedWaves == 3 &&
                    mines.all { it.kind == AntiPersonnelMineEntity.Kind.ANTI_TANK }, "Wrong mine count/type"
        )
        cleanup(h, p)

        val mid = dispenser(h, p)
        mid.m_8119_()
        // After one call, 10000 damage destroys the second dispenser. Forty more calls must leave
        // exactly one wave of 6 and the phase SPENT, so destruction ends all later releases.
        mid.m_6469_(h.m_177100_().m_269111_().m_269264_(), 10000f)
        repeat(40) { mid.m_8119_() }
        h.m_246336_(
            payload(h, mid).size == 6 && mid.phase == AbstractHellpodEntity.Phase.SPENT,
            "Destroyed launcher continued releasing"
        )
        cleanup(h, p)
        h.m_177412_()
    }

    @GameTest(m_177042_ = 10, m_177043_ = "at_save", m_177046_ = "sentry_test")
    @JvmStatic
    fun restoreDoesNotRepeatOrLoseWaves(h: GameTestHelper) {
        val p = point(h)
        val d = dispenser(h, p)
        d.m_8119_()
        // The dispenser is saved after one call and discarded, and its tag is loaded into a new
        // entity. The count of 18 is read with payload against loaded's m_20148_, so mines
        // released before the save count only if that value is restored from the tag.
        val tag = CompoundTag(); d.m_20240_(tag); d.m_146870_()
        val loaded = (ModEntities.ANTI_TANK_MINEFIELD.get() as EntityType<*>).m_20615_(h.m_177100_())!!
                as MineDispenserEntity
        loaded.m_20258_(tag)
        h.m_177100_().m_7967_(loaded)
        repeat(30) { loaded.m_8119_() }
        h.m_246336_(
            loaded.releasedWaves == 3 && payload(h, loaded).size == 18,
            "Save/reload repeated or lost a release wave"
        )
        cleanup(h, p)
        h.m_177412_()
    }

    @GameTest(m_177042_ = 180, m_177043_ = "at_landing", m_177046_ = "sentry_test")
    @JvmStatic
    fun eighteenSettleWithoutTriggeringEachOther(h: GameTestHelper) {
        val p = point(h)
        val d = dispenser(h, p)
        // The field runs unaided for 135 within the test's limit of 180. All 18 mines must then
        // exist, settled and armed, meaning none set off another while scattering.
        h.m_177306_(135) {
            val mines = payload(h, d)
            h.m_246336_(
                mines.size == 18 && mines.all { it.settled && it.armed },
                "Anti-tank field detonated during scatter or failed to settle: ${mines.size}"
            )
            cleanup(h, p)
            h.m_177412_()
        }
    }
}
