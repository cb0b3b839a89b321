/*
 * Game tests for the incendiary and gas mines, their ground-fire and gas fields, their minefield
 * dispensers and the fire block. Each test builds its scene at a point high above the test
 * structure, calls ticks and damage directly so results can be checked in the same tick, and
 * asserts exact health, effect durations, radii and lifetimes. Where timing matters, a test
 * schedules nested delayed checks inside its time limit. Every test ends with cleanup around the
 * point before it reports success, so leftover entities cannot leak into the next test.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.block.SentryFireBlock
import com.example.sbwhelldiver.effect.FlameDamage
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiPersonnelMineEntity
import com.example.sbwhelldiver.entity.GroundFireEntity
import com.example.sbwhelldiver.entity.MineDispenserEntity
import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.example.sbwhelldiver.init.ModBlocks
import com.example.sbwhelldiver.init.ModEffects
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
import net.minecraft.world.entity.projectile.Arrow
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate
import net.minecraftforge.registries.RegistryObject

@GameTestHolder("sbw_helldiver_elemental")
@PrefixGameTestTemplate(false)
object ElementalMineGameTests {
    /**
     * Returns the centre of the block at relative (15, 260, 15). It first keeps loaded every chunk
     * within 22 blocks, the dispenser spread range used below. For example, base x = 100 gives 78
     * shr 4 = 4 to 122 shr 4 = 7, so chunk columns 4 through 7. The 0.5 offsets put the point in
     * the middle of the block.
     */
    private fun point(h: GameTestHelper): Vec3 {
        val base = h.m_177449_(BlockPos(15, 260, 15))
        // keep the chunks around the test point loaded
        for (x in ((base.m_123341_() - 22) shr 4)..((base.m_123341_() + 22) shr 4)) {
            for (z in ((base.m_123343_() - 22) shr 4)..((base.m_123343_() + 22) shr 4)) {
                h.m_177100_().m_8602_(x, z, true)
                h.m_177100_().m_6325_(x, z)
            }
        }
        return Vec3(base.m_123341_() + 0.5, base.m_123342_().toDouble(), base.m_123343_() + 0.5)
    }

    /**
     * Spawns a cow with 500 maximum health and 500 current health. A full 50-point blast then
     * shows up as exactly 450, and a cow that is only burned cannot die during the test.
     */
    private fun cow(h: GameTestHelper, p: Vec3): Cow = EntityType.f_20557_.m_20615_(h.m_177100_())!!.also { cow ->
        cow.m_21557_(true); cow.m_20242_(true); cow.m_146884_(p); cow.m_21051_(Attributes.f_22276_)!!.m_22100_(500.0); cow.m_21153_(500f); h.m_177100_().m_7967_(cow)
    }

    /**
     * Removes mines, fire and gas fields, dispensers and cows within 24 blocks of the point. This
     * covers the 22-block radius that the dispenser tests search.
     */
    private fun cleanup(h: GameTestHelper, p: Vec3) {
        h.m_177100_().m_6249_(null, AABB(p, p).m_82400_(24.0)) {
            it is AntiPersonnelMineEntity || it is GroundFireEntity || it is MortarFieldEntity || it is MineDispenserEntity || it is Cow
        }.forEach(Entity::m_146870_)
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177043_ = "elemental_fire", m_177046_ = "sentry_test")
    fun incendiaryBlastAndCustomBurn(h: GameTestHelper) {
        val p = point(h)
        // A solid 11 by 11 floor under the mine keeps all three test cows on support.
        for (x in -5..5) for (z in -5..5) h.m_177100_().m_7731_(BlockPos.m_274446_(p.m_82520_(x.toDouble(), -1.0, z.toDouble())), Blocks.f_50069_.m_49966_(), 2)
        val mine = (ModEntities.INCENDIARY_MINE.get() as EntityType<AntiPersonnelMineEntity>).m_20615_(h.m_177100_())!!
        mine.m_146884_(p); h.m_177100_().m_7967_(mine)
        // Cows at 0.5, 3.5 and 5.0 m sample the blast: the centre takes the peak damage, 3.5 m
        // gets partial falloff, and 5.0 m is beyond the 4 m cut-off.
        val inner = cow(h, p.m_82520_(0.5, 0.0, 0.0)); val edge = cow(h, p.m_82520_(3.5, 0.0, 0.0)); val outside = cow(h, p.m_82520_(5.0, 0.0, 0.0))
        mine.detonate()
        // Inner must drop from 500 to 450 (50 damage). Edge must lose some health, but less than
        // 50. Outside must stay at exactly 500, and the mine itself must be gone.
        h.m_246336_(mine.m_213877_() && abs(inner.m_21223_() - 450f) < 0.01 && edge.m_21223_() in 450.1f..499.9f && outside.m_21223_() == 500f,
            "Incendiary blast must peak at 50 with falloff and stop at 4 m")
        val field = h.m_177100_().m_45976_(GroundFireEntity::class.java, AABB(p, p).m_82400_(5.0)).single()
        h.m_246336_(field.radius == 4.0 && field.remainingTicks == 300, "Wrong incendiary field dimensions/lifetime")
        // A single field tick is enough to apply burning to the two cows inside 4 m.
        field.m_8119_()
        h.m_246336_(inner.m_21023_(ModEffects.BURNING.get()) && edge.m_21023_(ModEffects.BURNING.get()) && !outside.m_21023_(ModEffects.BURNING.get()) && !inner.m_21023_(ModEffects.PANIC.get()),
            "Ground fire must refresh 3-s burn inside 4 m without panic")
        // The cow's field is zeroed before the direct burn call. The check then expects exactly 16
        // less health and a burning duration reset to 60 ticks, which the message calls 3 s.
        val before = inner.m_21223_(); inner.f_19802_ = 0; FlameDamage.burn(inner)
        h.m_246336_(abs(inner.m_21223_() - (before - 16f)) < 0.01 && inner.m_21124_(ModEffects.BURNING.get())!!.m_19557_() == 60,
            "Custom burning must deal 16, not vanilla damage")
        cleanup(h, p); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177043_ = "elemental_gas", m_177046_ = "sentry_test")
    fun gasHasNoBlastAndReusesMortarEffects(h: GameTestHelper) {
        val p = point(h)
        val mine = (ModEntities.GAS_MINE.get() as EntityType<AntiPersonnelMineEntity>).m_20615_(h.m_177100_())!!
        mine.m_146884_(p); h.m_177100_().m_7967_(mine)
        // The cows bracket the 6 m gas radius at 5.8 and 6.3 m. A third cow at 0.5 m checks that
        // the centre also gets gas but no blast.
        val in6 = cow(h, p.m_82520_(5.8, 0.0, 0.0)); val out6 = cow(h, p.m_82520_(6.3, 0.0, 0.0)); val near = cow(h, p.m_82520_(0.5, 0.0, 0.0))
        mine.detonate()
        h.m_246336_(listOf(in6, out6, near).all { it.m_21223_() == 500f }, "Gas mine caused immediate explosion damage")
        val field = h.m_177100_().m_45976_(MortarFieldEntity::class.java, AABB(p, p).m_82400_(7.0)).single()
        h.m_246336_(field.kind == MortarFieldEntity.Kind.GAS && field.radius == 6.0 && field.remainingTicks == 300,
            "Wrong gas radius/lifetime")
        field.m_8119_()
        h.m_246336_(in6.m_21023_(ModEffects.GAS.get()) && in6.m_21023_(ModEffects.CONFUSION.get()) && near.m_21023_(ModEffects.GAS.get()) && !out6.m_21023_(ModEffects.GAS.get()),
            "Gas mine did not share mortar poison/confusion or crossed 6-m boundary")
        // A mortar gas field created without an explicit radius must still use 7 m. This shows the
        // mine's 6 m radius is passed per field, not shared.
        val mortar = MortarFieldEntity.create(h.m_177100_(), p.m_82520_(0.0, 0.0, 12.0), MortarFieldEntity.Kind.GAS)
        h.m_246336_(mortar.radius == 7.0, "Mine radius changed the existing mortar radius")
        cleanup(h, p); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177043_ = "elemental_save", m_177046_ = "sentry_test")
    fun savedFieldsKeepRadiusAndExpire(h: GameTestHelper) {
        val p = point(h)
        val fire = GroundFireEntity.create(h.m_177100_(), p, null, 4.0)
        // The trailing true argument is what the later mineCloud check expects to survive saving.
        val gas = MortarFieldEntity.create(h.m_177100_(), p.m_82520_(12.0, 0.0, 0.0), MortarFieldEntity.Kind.GAS, 6.0, true)
        // After 120 ticks both fields have 300 - 120 = 180 ticks left, and a reloaded copy must
        // report the same 180.
        repeat(120) { fire.m_8119_(); gas.m_8119_() }
        val tf = CompoundTag(); val tg = CompoundTag(); fire.m_20240_(tf); gas.m_20240_(tg)
        // The fresh copies load the saved tags, while the original fields keep ticking and are
        // used for the expiry checks.
        val f = (ModEntities.GROUND_FIRE.get() as EntityType<GroundFireEntity>).m_20615_(h.m_177100_())!!
        val g = (ModEntities.MORTAR_FIELD.get() as EntityType<MortarFieldEntity>).m_20615_(h.m_177100_())!!
        f.m_20258_(tf); g.m_20258_(tg)
        h.m_246336_(f.radius == 4.0 && g.radius == 6.0 && g.mineCloud && f.remainingTicks == 180 && g.remainingTicks == 180,
            "Field save lost radius or remaining lifespan")
        // Another 180 ticks brings the originals to 0. The total of 300 ticks matches the 15
        // seconds in the message.
        repeat(180) { fire.m_8119_(); gas.m_8119_() }
        h.m_246336_(fire.remainingTicks == 0 && gas.remainingTicks == 0, "Field lifetime differs from 15 seconds")
        // Reaching 0 does not remove a field; removal only happens on the tick after that.
        fire.m_8119_(); gas.m_8119_()
        h.m_246336_(fire.m_213877_() && gas.m_213877_(), "Expired areas remained active")
        f.m_146870_(); g.m_146870_(); cleanup(h, p); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177043_ = "elemental_trigger", m_177046_ = "sentry_test")
    fun fieldsDoNotDetonateMinesButProjectilesDo(h: GameTestHelper) {
        val p = point(h)
        h.m_177100_().m_7731_(BlockPos.m_274446_(p.m_82520_(0.0, -1.0, 0.0)), Blocks.f_50069_.m_49966_(), 2)
        // Each mine type is tested 8 blocks apart (i * 8), so the two setups do not overlap.
        listOf(ModEntities.INCENDIARY_MINE, ModEntities.GAS_MINE).forEachIndexed { i, type ->
            val x = p.m_82520_(i * 8.0, 0.0, 0.0)
            h.m_177100_().m_7731_(BlockPos.m_274446_(x.m_82520_(0.0, -1.0, 0.0)), Blocks.f_50069_.m_49966_(), 2)
            val mine = (type.get() as EntityType<AntiPersonnelMineEntity>).m_20615_(h.m_177100_())!!
            // The mine's own save data is rewritten with age 40, armed and settled, then loaded
            // back. This arms the mine at once instead of waiting for its deployment ticks.
            mine.m_146884_(x); CompoundTag().also {
                mine.m_20240_(it); it.m_128405_("MineAge", 40); it.m_128379_("MineArmed", true); it.m_128379_("MineSettled", true); mine.m_20258_(it)
            }; h.m_177100_().m_7967_(mine)
            val f = GroundFireEntity.create(h.m_177100_(), x, null, 4.0)
            val g = MortarFieldEntity.create(h.m_177100_(), x, MortarFieldEntity.Kind.GAS, 6.0)
            val e = MortarFieldEntity.create(h.m_177100_(), x, MortarFieldEntity.Kind.EMS)
            f.m_8119_(); g.m_8119_(); e.m_8119_(); mine.m_8119_()
            // Ground fire, gas and EMS fields are stacked on the armed mine and each ticked once.
            // The mine must still exist, and the damage call with 20 must return false.
            h.m_246336_(!mine.m_213877_() && !mine.m_6469_(h.m_177100_().m_269111_().m_269549_(), 20f), "Ground fire/gas/EMS triggered mine")
            // The arrow starts 1 block on the negative-x side, just above the mine's base, moving
            // along +x. Two ticks carry it onto the mine, and the mine must then be removed.
            val arrow = Arrow(h.m_177100_(), x.f_82479_ - 1, x.f_82480_ + 0.09, x.f_82481_); arrow.m_6686_(1.0, 0.0, 0.0, 1.0f, 0.0f)
            h.m_177100_().m_7967_(arrow); arrow.m_8119_(); arrow.m_8119_()
            h.m_246336_(mine.m_213877_(), "Projectile did not detonate elemental mine")
            arrow.m_146870_()
        }
        cleanup(h, p); h.m_177412_()
    }

    /**
     * Spawns a dispenser that has already landed. Writing ACTIVE phase, zero active ticks, zero
     * spread age and the rest height into its save data starts it at the beginning of its release.
     */
    private fun dispenser(h: GameTestHelper, p: Vec3, type: RegistryObject<EntityType<MineDispenserEntity>>): MineDispenserEntity =
        type.get().m_20615_(h.m_177100_())!!.also { d ->
            d.m_146884_(p); CompoundTag().also {
                d.m_20240_(it); it.m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal); it.m_128405_("HellpodActiveTicks", 0); it.m_128405_("MineSpreadAge", 0); it.m_128347_("HellpodRestY", p.f_82480_); d.m_20258_(it)
            }; h.m_177100_().m_7967_(d)
        }

    @JvmStatic @GameTest(m_177042_ = 10, m_177043_ = "elemental_dispenser", m_177046_ = "sentry_test")
    fun correctPayloadFortyEightAndDestructionStopsRelease(h: GameTestHelper) {
        val p = point(h)
        listOf(ModEntities.INCENDIARY_MINEFIELD to AntiPersonnelMineEntity.Kind.INCENDIARY, ModEntities.GAS_MINEFIELD to AntiPersonnelMineEntity.Kind.GAS).forEach { (type, kind) ->
            val d = dispenser(h, p, type); h.m_246336_(d.maxHealth == 40f, "Elemental dispenser health is not 40"); repeat(30) { d.m_8119_() }
            val mines = h.m_177100_().m_6443_(AntiPersonnelMineEntity::class.java, AABB(p, p).m_82400_(22.0)) { it.dispenserId == d.m_20148_() }
            h.m_246336_(mines.size == 48 && mines.all { it.kind == kind }, "Wrong payload kind/count")
            mines.forEach(Entity::m_146870_); d.m_146870_()
            // The second dispenser is ticked once and then hit for 10,000 damage. In the 40 ticks
            // that follow, only 6 mines may exist, and it must end in SPENT phase rather than keep
            // releasing.
            val d2 = dispenser(h, p, type); d2.m_8119_(); d2.m_6469_(h.m_177100_().m_269111_().m_269264_(), 10_000f); repeat(40) { d2.m_8119_() }
            val partial = h.m_177100_().m_6443_(AntiPersonnelMineEntity::class.java, AABB(p, p).m_82400_(22.0)) { it.dispenserId == d2.m_20148_() }
            h.m_246336_(partial.size == 6 && d2.phase == AbstractHellpodEntity.Phase.SPENT, "Destroyed launcher kept releasing mines")
            partial.forEach(Entity::m_146870_); d2.m_146870_()
        }
        cleanup(h, p); h.m_177412_()
    }

    @JvmStatic @GameTest(m_177042_ = 350, m_177043_ = "elemental_landing", m_177046_ = "sentry_test")
    fun bothMinefieldsSettleWithoutSelfDetonation(h: GameTestHelper) {
        val p = point(h)
        // A 45 by 45 floor covers the full 22-block spread, so every mine can land and settle.
        for (x in -22..22) for (z in -22..22) h.m_177100_().m_7731_(BlockPos.m_274446_(p.m_82520_(x.toDouble(), -1.0, z.toDouble())), Blocks.f_50069_.m_49966_(), 2)
        val first = dispenser(h, p, ModEntities.INCENDIARY_MINEFIELD)
        // The two 135-tick waits add up to 270, which fits within the 350-tick limit. Cleanup
        // between them stops the incendiary mines from being counted or triggered while the gas
        // field is released.
        h.m_177306_(135L) {
            val mines = h.m_177100_().m_6443_(AntiPersonnelMineEntity::class.java, AABB(p, p).m_82400_(22.0)) { it.dispenserId == first.m_20148_() }
            h.m_246336_(mines.size == 48 && mines.all { it.settled && it.armed }, "Incendiary field exploded during deployment or did not arm")
            cleanup(h, p)
            val second = dispenser(h, p, ModEntities.GAS_MINEFIELD)
            h.m_177306_(135L) {
                val gas = h.m_177100_().m_6443_(AntiPersonnelMineEntity::class.java, AABB(p, p).m_82400_(22.0)) { it.dispenserId == second.m_20148_() }
                h.m_246336_(gas.size == 48 && gas.all { it.settled && it.armed }, "Gas field exploded during release")
                cleanup(h, p); h.m_177412_()
            }
        }
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177043_ = "elemental_pod_save", m_177046_ = "sentry_test")
    fun savedDispenserResumesWithoutDuplication(h: GameTestHelper) = MinefieldGameTests.savingCannotDuplicateReleasedMines(h)

    @JvmStatic @GameTest(m_177042_ = 450, m_177043_ = "effect_fire_block", m_177046_ = "sentry_test")
    fun realFireBlocksRefreshAndExpireWithoutPanic(h: GameTestHelper) {
        val p = point(h); val pos = BlockPos.m_274446_(p)
        h.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2)
        // A 0.75 radius covers only the block at the point, so it is the only cell checked below.
        val field = GroundFireEntity.create(h.m_177100_(), p, null, 0.75)
        val state = h.m_177100_().m_8055_(pos)
        h.m_246336_(state.m_60713_(ModBlocks.SENTRY_FIRE.get()) && !state.m_60713_(Blocks.f_50083_), "Ground fire must be a real mod block")
        val cow = cow(h, p); val before = cow.m_21223_()
        (ModBlocks.SENTRY_FIRE.get() as SentryFireBlock).m_7892_(state, h.m_177100_(), pos, cow)
        h.m_246336_(cow.m_21223_() == before && cow.m_21124_(ModEffects.BURNING.get())?.m_19557_() == 60 && !cow.m_21023_(ModEffects.PANIC.get()),
            "Ground fire applied vanilla/contact damage or panic")
        val mine = (ModEntities.INCENDIARY_MINE.get() as EntityType<AntiPersonnelMineEntity>).m_20615_(h.m_177100_())!!
        mine.m_146884_(p); h.m_177100_().m_7967_(mine)
        (ModBlocks.SENTRY_FIRE.get() as SentryFireBlock).m_7892_(state, h.m_177100_(), pos, mine)
        h.m_246336_(!mine.m_213877_(), "Fire block triggered mine"); mine.m_146870_(); cow.m_146870_()

        h.m_177306_(100L) {
            // Creating a field at the same point 100 ticks later must return the same instance.
            // This refreshes the lifetime rather than adding a second tracker.
            val again = GroundFireEntity.create(h.m_177100_(), p, null, 0.75)
            h.m_246336_(again === field, "Same fire cell duplicated its lifetime tracker")
            // The check 202 ticks after the refresh is past the original 300-tick life, so the
            // block must still be there.
            h.m_177306_(202L) {
                h.m_246336_(h.m_177100_().m_8055_(pos).m_60713_(ModBlocks.SENTRY_FIRE.get()), "Refreshed flame expired early")
            }
            // The check 302 ticks after the refresh is past the refreshed 300-tick life, so the
            // block must be air. The 450-tick limit leaves room for both checks.
            h.m_177306_(302L) {
                h.m_246336_(h.m_177100_().m_8055_(pos).m_60795_(), "Real fire block exceeded refreshed 15-second life")
                cleanup(h, p); h.m_177412_()
            }
        }
    }

    @JvmStatic @GameTest(m_177042_ = 10, m_177043_ = "effect_gas_height", m_177046_ = "sentry_test")
    fun gasHasThreeBlockHeightAndOnlyJetCausesPanic(h: GameTestHelper) {
        val p = point(h)
        val gas = MortarFieldEntity.create(h.m_177100_(), p, MortarFieldEntity.Kind.GAS, 6.0, true)
        // Cows at heights of 2.9 and 3.1 above the point test the 3 m top of the gas volume.
        val low = cow(h, p.m_82520_(1.0, 2.9, 0.0)); val high = cow(h, p.m_82520_(1.0, 3.1, 0.0))
        gas.m_8119_(); h.m_246336_(low.m_21023_(ModEffects.GAS.get()) && !high.m_21023_(ModEffects.GAS.get()),
            "Gas volume must reach three metres and stop above it")
        val source = cow(h, p.m_82520_(10.0, 0.0, 0.0)); val target = cow(h, p.m_82520_(12.0, 0.0, 0.0))
        FlameDamage.ignite(target, source); h.m_246336_(!target.m_21023_(ModEffects.PANIC.get()), "Plain burning caused fear")
        // Only the flame-stream hit may add panic, with a duration of 20 ticks (1 second). Plain
        // ignition just before it must not add any.
        FlameDamage.hit(target, source); target.m_21124_(ModEffects.PANIC.get()).let { h.m_246336_(it != null && it.m_19557_() == 20, "Flame stream did not apply 1-second panic") }
        cleanup(h, p); h.m_177412_()
    }
}
