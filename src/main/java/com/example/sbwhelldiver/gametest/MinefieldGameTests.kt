/*
 * Game tests for the anti-personnel minefield. Most tests place a mine dispenser or single mines
 * at one shared spot, then advance them with direct tick calls or by waiting on world ticks. They
 * assert release counts, launch spread, trigger rules, chain timing and saved state. origin
 * prepares the spot and clears leftovers, so those tests call it first. mine and dispenser build
 * entities by editing a saved tag and loading it back before adding them to the level, and tests
 * discard what they spawned before marking success.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiPersonnelMineEntity
import com.example.sbwhelldiver.entity.FlameJet
import com.example.sbwhelldiver.entity.GroundFireEntity
import com.example.sbwhelldiver.entity.HellpodCapEntity
import com.example.sbwhelldiver.entity.LaserBeam
import com.example.sbwhelldiver.entity.MineDispenserEntity
import com.example.sbwhelldiver.entity.MinefieldClock
import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.example.sbwhelldiver.entity.SentryExplosion
import com.example.sbwhelldiver.init.ModEntities
import com.google.gson.JsonParser
import kotlin.jvm.JvmStatic
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ExperienceOrb
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.projectile.Arrow
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

@GameTestHolder("sbw_helldiver_minefield")
@PrefixGameTestTemplate(false)
object MinefieldGameTests {
    // Force-loads the chunks around the test area and clears entities left by earlier tests.
    private fun origin(h: GameTestHelper): Vec3 {
        // Fixed spot converted from test-relative to level coordinates. Every test that calls
        // origin uses this same spot, which is why leftovers must be swept away.
        val p = h.m_177449_(BlockPos(15, 260, 15))
        // Chunk indices come from block coordinates with shr 4. The range −25 to +25 around the
        // origin covers every area the tests touch.
        for (x in ((p.m_123341_() - 25) shr 4)..((p.m_123341_() + 25) shr 4)) for (z in ((p.m_123343_() - 25) shr 4)..((p.m_123343_() + 25) shr 4)) {
            // For an origin at x = 100 the loop covers chunks (75 shr 4) = 4 to (125 shr 4) = 7.
            // Each chunk is forced, then fetched so it is loaded before entities are placed.
            h.m_177100_().m_8602_(x, z, true); h.m_177100_().m_6325_(x, z)
        }
        // Block centre on x and z at the block's base height, so mines spawned here sit on the
        // grid centre.
        val at = Vec3(p.m_123341_() + 0.5, p.m_123342_().toDouble(), p.m_123343_() + 0.5)
        // Removes only the listed kinds within 30 blocks of the spot. The null first argument
        // excludes no entity from the search.
        h.m_177100_().m_6249_(
                null, AABB(at, at).m_82400_(30.0)
            ) { it is AbstractHellpodEntity || it is AntiPersonnelMineEntity || it is HellpodCapEntity ||
                it is Mob || it is ItemEntity ||
                it is ExperienceOrb || it is Projectile ||
                it is GroundFireEntity || it is MortarFieldEntity }.forEach { it.m_146870_() }
        return at
    }

    /**
     * When armed, the mine's saved state is copied, its age, armed and settled flags are
     * overwritten and the tag is loaded back. The mine then acts as already landed, while every
     * other saved field keeps its default. Unarmed mines are added as they are created.
     */
    private fun mine(h: GameTestHelper, p: Vec3, armed: Boolean = true): AntiPersonnelMineEntity {
        val m = ModEntities.ANTI_PERSONNEL_MINE.get().m_20615_(h.m_177100_())!!
        m.m_146884_(p)
        if (armed) {
            val tag = CompoundTag().also(m::m_20240_)
            tag.m_128405_("MineAge", 40); tag.m_128379_("MineArmed", true); tag.m_128379_("MineSettled", true)
            m.m_20258_(tag)
        }
        h.m_177100_().m_7967_(m)
        return m
    }

    private fun dispenser(h: GameTestHelper, p: Vec3): MineDispenserEntity {
        // Loads the dispenser straight into the ACTIVE phase with zero active ticks, zero spread
        // age and its rest height at p. Its first tick therefore works on the spread; the
        // live-world test covers the run from DEPLOYING.
        val d = ModEntities.ANTI_PERSONNEL_MINEFIELD.get().m_20615_(h.m_177100_())!!
        d.m_146884_(p)
        d.m_20258_(CompoundTag().also(d::m_20240_).apply {
            m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal); m_128405_("HellpodActiveTicks", 0)
            m_128405_("MineSpreadAge", 0)
            m_128347_("HellpodRestY", p.f_82480_)
        })
        h.m_177100_().m_7967_(d); return d
    }

    @GameTest(m_177046_ = "sentry_test", m_177042_ = 10, m_177043_ = "mine_clock")
    @JvmStatic
    fun nativeParametersAndCompleteUniformSockets(h: GameTestHelper) {
        // releasedWaves maps spread age to waves let out: none before age 0, one at age 0 and all
        // eight by age 29. The release test relies on 30 direct ticks reaching that last value.
        h.m_246336_(MinefieldClock.releasedWaves(-1) == 0 && MinefieldClock.releasedWaves(0) == 1 &&
            MinefieldClock.releasedWaves(29) == 8, "Native mine count or throw duration changed")
        // Spin speed and accumulated angle at fixed ticks of the clock.
        h.m_246336_(MinefieldClock.speedAt(0.0) == 120.0 && MinefieldClock.speedAt(45.0) == 60.0 &&
            MinefieldClock.speedAt(60.0) == 0.0 && MinefieldClock.angleAt(60.0) == 5400.0,
            "400 rpm and 1.5-second spindown mismatch")
        // All 48 launch directions are unit vectors pointing upwards; all 48 slots lie above the hub.
        h.m_246336_(MineDispenserEntity.launchDirections.size == 48 &&
            MineDispenserEntity.launchDirections.all {
                // Each direction needs length 1 within 0.001 and an upward component strictly
                // between 0.6 and 0.8, so no mine leaves flat or straight up. Slots only need a
                // non-zero offset with positive height.
                kotlin.math.abs(it.m_82553_() - 1) < 0.001 && it.f_82480_ > 0.6 && it.f_82480_ < 0.8 } &&
            MineDispenserEntity.slots.size == 48 && MineDispenserEntity.slots.all { it.m_82553_() > 0 && it.f_82480_ > 0 },
            "Original mounted slots were lost")
        // Mines render out to just under 128 m.
        val visible = ModEntities.ANTI_PERSONNEL_MINE.get().m_20615_(h.m_177100_())!!
        // The argument is a squared distance: 80² = 6400 and 127² = 16129 must render, 129² =
        // 16641 must not. The cutoff therefore lies between 127 and 129 blocks. This mine is never
        // added to the level.
        h.m_246336_(visible.m_6783_(80.0 * 80.0) &&
            visible.m_6783_(127.0 * 127.0) &&
            !visible.m_6783_(129.0 * 129.0),
            "Mine rendering does not cover 128 m")
        // Float equality on width 0.28 and height 0.18. The arrow and laser tests aim 0.09 above
        // the base, half this height.
        h.m_246336_(visible.m_20205_() == 0.28f && visible.m_20206_() == 0.18f,
            "Display fix changed mine collision dimensions")
        // A second dispenser that is never spawned. It is only read for health, deploy profile and
        // the spinning flag.
        val probe = ModEntities.ANTI_PERSONNEL_MINEFIELD.get().m_20615_(h.m_177100_())!!
        // Health and maximum health must both be 40, and the asset profile for this entity type
        // must give 49 deploy ticks.
        h.m_246336_(probe.health == 40.0f && probe.maxHealth == 40.0f &&
            AssetCatalog.profile(probe.m_6095_()).deployTicks == 49, "Dispenser health/deployment is wrong")
        // spinning follows the loaded spread age: false at age 0 and true at age 1. The motor
        // sound can only start once the spread has advanced.
        val tag = CompoundTag().also(probe::m_20240_); tag.m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal)
        tag.m_128405_("MineSpreadAge", 0); probe.m_20258_(tag)
        h.m_246336_(!probe.spinning, "Motor sound gate opened before any rotation")
        tag.m_128405_("MineSpreadAge", 1); probe.m_20258_(tag)
        h.m_246336_(probe.spinning, "Rotating motor sound gate never opened")
        // Reads the audio table from the mod's resources with Gson. A missing resource fails
        // through the non-null assertion, not an assertion message.
        val audio = MineDispenserEntity::class.java.classLoader
            .getResourceAsStream("assets/sbw_helldiver/helldivers/audio.json")!!.bufferedReader().use { JsonParser.parseReader(it).asJsonObject }
        val model = audio["models"].asJsonObject["ap_mine_hellpod_v1"].asJsonObject
        val deployEvents = model["animation.hellpod.deploy"].asJsonObject["events"].asJsonArray
            .map { it.asJsonObject }
        // The deploy animation must hold exactly three events whose effect starts with
        // sfx_ap_mine_deploy_ and none starting with sfx_ap_mine_spin_, keeping spin audio out of
        // the opening.
        val deployCount = deployEvents.count { it["effect"].asString.startsWith("sfx_ap_mine_deploy_") }
        h.m_246336_(deployCount == 3 && deployEvents.none { it["effect"].asString.startsWith("sfx_ap_mine_spin_") },
            "Opening sounds are missing or rotation sound begins during opening")
        // single throws if the deploy_3 cue is absent or repeated. Its time must lie within 0.001
        // of the fixed marker value.
        val leafCue = deployEvents.single { it["effect"].asString == "sfx_ap_mine_deploy_3" }
        h.m_246336_(kotlin.math.abs(leafCue["time"].asDouble - 1.4666666675) < 0.001,
            "Leaf-opening cue is detached from the original deployment marker")
        val spinEvents = model["animation.minefield.spin"].asJsonObject["events"].asJsonArray
        val payloads = audio["effects"].asJsonObject
        // Every spin-animation event must name an effect whose entry sets requires_mine_rotation
        // to true. An effect missing from the effects table throws instead of failing with this
        // message.
        h.m_246336_(spinEvents.all { payloads[it.asJsonObject["effect"].asString].asJsonObject["requires_mine_rotation"].asBoolean },
            "A payload mechanical layer bypasses the actual-rotation gate")
        // Only probe is discarded; visible was never added to the level.
        probe.m_146870_(); h.m_177412_()
    }

    @GameTest(m_177046_ = "sentry_test", m_177042_ = 10, m_177043_ = "mine_spread")
    @JvmStatic
    fun releaseFortyEightAndStopOnDestruction(h: GameTestHelper) {
        // Thirty direct ticks take the spread age through 29, where all eight waves should be out.
        val p = origin(h); val d = dispenser(h, p); repeat(30) { d.m_8119_() }
        // Mines are matched by the dispenser UUID they record, so mines from any other source in
        // the 20-block box are not counted.
        val released = h.m_177100_().m_6443_(AntiPersonnelMineEntity::class.java, AABB(p, p).m_82400_(20.0)) {
            it.dispenserId == d.m_20148_() }
        h.m_246336_(released.size == 48 && d.releasedWaves == 8, "Launcher did not release exactly 48 mines")
        // Speeds are in blocks per tick. At 20 ticks per second, 0.25 to 0.625 is 5 to 12.5 m/s,
        // with 0.0001 slack at each end.
        h.m_246336_(released.all { val s = it.m_20184_().m_82553_(); 0.2499 <= s && s <= 0.6251 },
            "Launch speed outside native 5-12.5 m/s")
        // Horizontal heading in degrees, divided by 30 and truncated toward zero. For example,
        // −45° gives −1, 45° gives 1, and anything strictly between −30° and 30° gives 0. That
        // allows 13 buckets, from −6 to 6, and at least 9 must be hit.
        val directions = released.map { Math.toDegrees(kotlin.math.atan2(it.m_20184_().f_82479_, it.m_20184_().f_82481_)).toInt() / 30 }
        h.m_246336_(directions.toSet().size >= 9, "Mines collapsed into a few fixed directions")
        released.forEach { it.m_146870_() }; d.m_146870_()
        // A fresh dispenser ticked once releases only the age-0 wave, which must hold 6 mines, one
        // eighth of 48.
        val mid = dispenser(h, p); mid.m_8119_()
        val first = h.m_177100_().m_6443_(AntiPersonnelMineEntity::class.java, AABB(p, p).m_82400_(20.0)) {
            it.dispenserId == mid.m_20148_() }
        h.m_246336_(first.size == 6, "First wave is not six mines")
        // A 10000-point hit must leave it SPENT. The forty ticks after that must release no
        // further mine and must leave the six already out in place.
        mid.m_6469_(h.m_177100_().m_269111_().m_269264_(), 10_000.0f)
        repeat(40) { mid.m_8119_() }
        val after = h.m_177100_().m_6443_(AntiPersonnelMineEntity::class.java, AABB(p, p).m_82400_(20.0)) {
            it.dispenserId == mid.m_20148_() }
        h.m_246336_(mid.phase == AbstractHellpodEntity.Phase.SPENT && after.size == 6,
            "Destroyed dispenser continued launching or removed released mines")
        after.forEach { it.m_146870_() }; mid.m_146870_(); h.m_177412_()
    }

    @GameTest(m_177046_ = "sentry_test", m_177042_ = 10, m_177043_ = "mine_damage")
    @JvmStatic
    fun innerDamageOuterFalloffAndDeferredChain(h: GameTestHelper) {
        // Around the armed mine m lie next at 2.5 m, weak at 4.5 m and outside at 6 m, all
        // unarmed.
        val p = origin(h); val m = mine(h, p)
        val next = mine(h, p.m_82520_(2.5, 0.0, 0.0), false)
        val weak = mine(h, p.m_82520_(0.0, 0.0, 4.5), false)
        val outside = mine(h, p.m_82520_(0.0, 0.0, 6.0), false)
        // The victim gets 500 maximum and current health and stands 0.4 m from m, so one full
        // 100-point blast leaves a checkable 400.
        val victim = EntityType.f_20557_.m_20615_(h.m_177100_())!!
        victim.m_21557_(true); victim.m_20242_(true); victim.m_146884_(p.m_82520_(0.4, 0.0, 0.0))
        victim.m_21051_(Attributes.f_22276_)!!.m_22100_(500.0); victim.m_21153_(500.0f)
        h.m_177100_().m_7967_(victim)
        // damageAt with base damage 100 and radii 1.2 and 5.0 must give 100 at 1.2, about 49.5 at
        // 3.1 and 0 at 5.1.
        h.m_246336_(SentryExplosion.damageAt(1.2, 100.0f, 1.2, 5.0) == 100.0f &&
            kotlin.math.abs(SentryExplosion.damageAt(3.1, 100.0f, 1.2, 5.0) - 49.5) < 0.01 &&
            SentryExplosion.damageAt(5.1, 100.0f, 1.2, 5.0) == 0.0f, "Explosion radii/falloff incorrect")
        // One point of damage is enough to set off the armed mine, and the blast happens inside
        // this call.
        m.m_6469_(h.m_177100_().m_269111_().m_269264_(), 1.0f)
        // The neighbouring mine must not go off in the same tick; its blast is scheduled instead.
        h.m_246336_(m.m_213877_() && !next.m_213877_() && !weak.m_213877_() && !outside.m_213877_() &&
            kotlin.math.abs(victim.m_21223_() - 400.0f) < 0.01f,
            "Initial blast was not immediate or chained recursively in the same tick")
        // The pending chain is read from next's saved tag. MineChainDue must equal the current
        // game time plus one, so a save between the two blasts keeps it.
        val saved = CompoundTag().also(next::m_20240_)
        h.m_246336_(saved.m_128454_("MineChainDue") == h.m_177100_().m_46467_() + 1L, "Pending external explosion was not persisted")
        // Two ticks later next has gone off and hurt the victim again from 2.1 m. weak survives
        // even though it is 4.5 m from m, and it lies √(2.5² + 4.5²) ≈ 5.15 m from next, past 5 m.
        h.m_177306_(2) {
            h.m_246336_(next.m_213877_() && !weak.m_213877_() && !outside.m_213877_() && victim.m_21223_() < 400.0f,
                "Next-tick chain blast or 5-metre range was incorrect")
            // m and next are already removed, so only the remaining entities are discarded.
            outside.m_146870_(); weak.m_146870_(); victim.m_146870_(); h.m_177412_()
        }
    }

    @GameTest(m_177046_ = "sentry_test", m_177042_ = 10, m_177043_ = "mine_trigger")
    @JvmStatic
    fun itemStepFieldsExcludedAndFlameJetIncluded(h: GameTestHelper) {
        val p = origin(h)
        // Stone under the mine gives it ground. Flag 2 sends the change to clients without
        // neighbour updates.
        h.m_177100_().m_7731_(BlockPos.m_274446_(p.m_82520_(0.0, -1.0, 0.0)), Blocks.f_50069_.m_49966_(), 2)
        val m = mine(h, p)
        // These non-living hazard areas overlap the mine and must not trigger it.
        MortarFieldEntity.create(h.m_177100_(), p, MortarFieldEntity.Kind.GAS)
        MortarFieldEntity.create(h.m_177100_(), p, MortarFieldEntity.Kind.EMS)
        // The flame sentry is created 12 m west but never added to the level. It only serves as
        // the source passed to the ground fire and the flame jet.
        val flame = ModEntities.FLAME_SENTRY.get().m_20615_(h.m_177100_())!!; flame.m_146884_(p.m_82520_(-12.0, 0.0, 0.0))
        GroundFireEntity.create(h.m_177100_(), p, flame)
        // One direct tick with gas, EMS and ground fire all overlapping must leave the mine in
        // place. A 10-point hit from that damage source must then be refused.
        m.m_8119_()
        h.m_246336_(!m.m_213877_() && !m.m_6469_(h.m_177100_().m_269111_().m_269549_(), 10.0f),
            "A gas/EMS/ground-fire area triggered the mine")
        // An item 0.02 above the armed mine is enough contact for the next direct tick to remove
        // the mine.
        h.m_177100_().m_7967_(ItemEntity(
            h.m_177100_(), p.f_82479_, p.f_82480_ + 0.02, p.f_82481_, ItemStack(Items.f_42398_)))
        m.m_8119_()
        h.m_246336_(m.m_213877_(), "Nonliving item contact did not trigger the armed mine")
        val jetMine = mine(h, p.m_82520_(0.0, 0.0, 12.0), false)
        // Spray from 4 m west, along +x, at the jet mine's height row. The unarmed mine must be
        // gone right after the call, with no tick in between.
        FlameJet.spray(h.m_177100_(), flame, p.m_82520_(-4.0, 0.1, 12.0), Vec3(1.0, 0.0, 0.0))
        h.m_246336_(jetMine.m_213877_(), "Flame stream did not trigger an unarmed mine")
        // The gas, EMS and fire areas were never stored in variables, so they are found by type in
        // a 20-block box and discarded with the item.
        h.m_177100_().m_6249_(null, AABB(p, p).m_82400_(20.0)) {
            it is GroundFireEntity || it is MortarFieldEntity || it is ItemEntity }.forEach { it.m_146870_() }
        flame.m_146870_(); h.m_177412_()
    }

    @GameTest(m_177046_ = "sentry_test", m_177042_ = 10, m_177043_ = "mine_ranged")
    @JvmStatic
    fun arrowCollisionAndLaserRayTrigger(h: GameTestHelper) {
        val p = origin(h); val m = mine(h, p, false)
        // The arrow starts 1 m west at 0.09 above the base, mid-height of the 0.18 box. It is shot
        // along +x at speed 1 with no spread, so two ticks carry it about 2 m, across the mine.
        val arrow = Arrow(h.m_177100_(), p.f_82479_ - 1.0, p.f_82480_ + 0.09, p.f_82481_)
        arrow.m_6686_(1.0, 0.0, 0.0, 1.0f, 0.0f); h.m_177100_().m_7967_(arrow)
        arrow.m_8119_(); arrow.m_8119_()
        h.m_246336_(m.m_213877_(), "Arrow passed through a shootable mine")
        val laser = ModEntities.LASER_SENTRY.get().m_20615_(h.m_177100_())!!; laser.m_146884_(p.m_82520_(0.0, 0.0, 15.0))
        val target = mine(h, p.m_82520_(0.0, 0.0, 12.0), false)
        // trace starts 2 m west of the target at the same height and must report that mine. fire
        // with that result must remove it.
        val hit = LaserBeam.trace(laser, p.m_82520_(-2.0, 0.09, 12.0), Vec3(1.0, 0.0, 0.0))
        h.m_246336_(hit.mine == target, "Laser ray did not intersect the mine")
        LaserBeam.fire(laser, hit, false); h.m_246336_(target.m_213877_(), "Laser hit did not detonate mine")
        arrow.m_146870_(); laser.m_146870_(); h.m_177412_()
    }

    @GameTest(m_177046_ = "sentry_test", m_177042_ = 200, m_177043_ = "mine_landing")
    @JvmStatic
    fun fullFlightAndLandingDoNotSelfDetonate(h: GameTestHelper) {
        val p = origin(h)
        // A 45 by 45 stone pad from −22 to 22 under the origin, so every mine has ground to land
        // on.
        for (x in -22..22) for (z in -22..22) h.m_177100_().m_7731_(
            BlockPos.m_274446_(p.m_82520_(x.toDouble(), -1.0, z.toDouble())), Blocks.f_50069_.m_49966_(), 2)
        val d = dispenser(h, p); val released = mutableListOf<AntiPersonnelMineEntity>()
        // The test advances the entities itself. Each of the 120 rounds ticks the dispenser, adds
        // any newly found mine carrying its UUID, then ticks every listed mine that is still
        // present.
        repeat(120) {
            d.m_8119_()
            h.m_177100_().m_6443_(AntiPersonnelMineEntity::class.java, AABB(p, p).m_82400_(30.0)) {
                it.dispenserId == d.m_20148_() }.forEach { if (!released.contains(it)) released.add(it) }
            released.filterNot(AntiPersonnelMineEntity::m_213877_).forEach(AntiPersonnelMineEntity::m_8119_)
        }
        // All 48 must be collected and none removed, meaning no mine went off during flight or
        // landing. The message reports both counts and the dispenser phase.
        h.m_246336_(released.size == 48 && released.none(AntiPersonnelMineEntity::m_213877_),
            "Empty-field deployment self-detonated: spawned=${released.size}, remaining=${released.count { !it.m_213877_() }}, launcher=${d.phase}")
        h.m_246336_(released.all { it.armed && it.settled }, "Mines did not finish landing and arming")
        // Horizontal distances from the pod: the closest must exceed 6.3, the mean 11 and the
        // farthest 16.
        val distances = released.map { it.m_20182_().m_82546_(p).m_165924_() }
        LOGGER.info(
            "MINE_LANDING_RANGE min={} mean={} max={}",
            distances.min(), distances.average(), distances.max())
        h.m_246336_(distances.min() > 6.3 && distances.average() > 11.0 && distances.max() > 16.0,
            "Minefield is still concentrated near the pod: $distances")
        // Smallest distance between any two landed mines.
        val nearest = released.indices.map { i -> released.indices.filter { it != i }
            .minOf { released[i].m_20182_().m_82554_(released[it].m_20182_()) } }.min()
        // Each of the 48 mines is compared with the 47 others, 2256 checks in all, and every pair
        // must be more than 1.8 apart.
        h.m_246336_(nearest > 1.8,
            "Mines overlapped after landing: nearest distance=$nearest")
        LOGGER.info("MINE_LANDING_SPACING nearest={}", nearest)
        released.forEach { it.m_146870_() }; d.m_146870_(); h.m_177412_()
    }

    @GameTest(m_177046_ = "sentry_test", m_177042_ = 10, m_177043_ = "mine_hardware")
    @JvmStatic
    fun passiveMineAndOwnHardwareCannotTrigger(h: GameTestHelper) {
        val p = origin(h); h.m_177100_().m_7731_(BlockPos.m_274446_(p.m_82520_(0.0, -1.0, 0.0)), Blocks.f_50069_.m_49966_(), 2)
        val d = dispenser(h, p)
        // Two armed mines stacked on one spot are relaunched with zero velocity, a null third
        // argument and d's UUID, so they count as d's payload.
        val a = mine(h, p); val b = mine(h, p)
        a.launch(p, Vec3.f_82478_, null, d.m_20148_()); b.launch(p, Vec3.f_82478_, null, d.m_20148_())
        val cap = ModEntities.HELLPOD_CAP.get().m_20615_(h.m_177100_())!!
        // A cap ejected from d is moved onto the mines so the pod's own hardware overlaps them.
        cap.ejectFrom(d); cap.m_146884_(p); h.m_177100_().m_7967_(cap)
        repeat(3) { a.m_8119_(); b.m_8119_() }
        // Three ticks of overlap must set neither mine off. m_7337_ must be false for a against b,
        // the dispenser and the cap.
        h.m_246336_(!a.m_213877_() && !b.m_213877_() && !a.m_7337_(b) && !a.m_7337_(d) && !a.m_7337_(cap),
            "Passive contact with mine or own payload hardware triggered a mine")
        // A hit whose source is built from mine b must be refused.
        h.m_246336_(!a.m_6469_(h.m_177100_().m_269111_().m_269390_(b, null), 1.0f), "A mine's passive collision was treated as an attack")
        val attacker = EntityType.f_20557_.m_20615_(h.m_177100_())!!
        // A hit credited to a fresh, unspawned entity must be accepted and remove a at once. b, at
        // zero distance, is left for the next tick, and two ticks later b must be gone.
        h.m_246336_(a.m_6469_(h.m_177100_().m_269111_().m_269333_(attacker), 1.0f) && a.m_213877_() && !b.m_213877_(),
            "Real attack was suppressed or chained before the next tick")
        h.m_177306_(2) {
            h.m_246336_(b.m_213877_(), "A real neighboring explosion did not trigger the other mine")
            cap.m_146870_(); d.m_146870_(); attacker.m_146870_(); h.m_177412_()
        }
    }

    @GameTest(m_177046_ = "sentry_test", m_177042_ = 240, m_177043_ = "mine_live")
    @JvmStatic
    fun completePodDeploymentSurvivesLiveWorldTicks(h: GameTestHelper) {
        // Full pod deployment on a stone pad, driven only by normal world ticks.
        val p = origin(h)
        for (x in -22..22) for (z in -22..22) h.m_177100_().m_7731_(
            BlockPos.m_274446_(p.m_82520_(x.toDouble(), -1.0, z.toDouble())), Blocks.f_50069_.m_49966_(), 2)
        // Starts at DEPLOYING with the cap not yet released. Normal level ticks alone must then
        // run the cap ejection and all eight waves.
        val d = ModEntities.ANTI_PERSONNEL_MINEFIELD.get().m_20615_(h.m_177100_())!!
        d.m_146884_(p); d.m_20258_(CompoundTag().also(d::m_20240_).apply {
            m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.DEPLOYING.ordinal)
            m_128347_("HellpodRestY", p.f_82480_); m_128379_("HellpodCapReleased", false)
        })
        h.m_177100_().m_7967_(d)
        // 180 ticks, within the 240-tick timeout, is allowed for opening, spread and landing
        // before the checks run.
        h.m_177306_(180) {
            val mines = h.m_177100_().m_6443_(AntiPersonnelMineEntity::class.java, AABB(p, p).m_82400_(30.0)) {
                it.dispenserId == d.m_20148_() }
            h.m_246336_(d.releasedWaves == 8 && mines.size == 48 && mines.all { it.armed && it.settled },
                "Live deployment lost mines: count=${mines.size}, waves=${d.releasedWaves}, phase=${d.phase}")
            // A cap tied to d's UUID shows this run really passed through cap ejection.
            val caps = h.m_177100_().m_6443_(HellpodCapEntity::class.java, AABB(p, p).m_82400_(30.0)) {
                it.sourcePodUUID == d.m_20148_() }
            h.m_246336_(caps.isNotEmpty(), "Test did not include the actual ejected cap")
            mines.forEach { it.m_146870_() }
            h.m_177100_().m_6443_(HellpodCapEntity::class.java, AABB(p, p).m_82400_(30.0)) {
                it.sourcePodUUID == d.m_20148_() }.forEach { it.m_146870_() }
            d.m_146870_(); h.m_177412_()
        }
    }

    @GameTest(m_177046_ = "sentry_test", m_177042_ = 650, m_177043_ = "mine_all_origins")
    @JvmStatic
    fun everyMineInCompleteFieldCanDetonateWithoutClearingTheField(h: GameTestHelper) {
        val p = origin(h)
        // A 47 by 47 stone pad from −23 to 23 under the origin.
        for (x in -23..23) for (z in -23..23) h.m_177100_().m_7731_(
            BlockPos.m_274446_(p.m_82520_(x.toDouble(), -1.0, z.toDouble())), Blocks.f_50069_.m_49966_(), 2)
        // Same manual loop as the landing test: ticks the dispenser, gathers its mines and ticks
        // each one still present.
        val d = dispenser(h, p); val released = mutableListOf<AntiPersonnelMineEntity>()
        repeat(120) {
            d.m_8119_(); h.m_177100_().m_6443_(AntiPersonnelMineEntity::class.java,
                AABB(p, p).m_82400_(30.0)) { it.dispenserId == d.m_20148_() }.forEach { if (it !in released) released += it }
            released.filterNot(AntiPersonnelMineEntity::m_213877_).forEach(AntiPersonnelMineEntity::m_8119_)
        }
        h.m_246336_(released.size == 48 && released.all { !it.m_213877_() && it.armed && it.settled },
            "The reference field did not deploy intact: released=${released.size}, alive=${released.count { !it.m_213877_() }}, armed=${released.count(AntiPersonnelMineEntity::armed)}, settled=${released.count(AntiPersonnelMineEntity::settled)}")
        // Only positions are kept. The deployed mines and dispenser are discarded, so every trial
        // builds a fresh armed field at the same spots.
        val positions = released.map(Entity::m_20182_)
        released.forEach(AntiPersonnelMineEntity::m_146870_); d.m_146870_()

        // One count of removed mines per trial, used for the summary log.
        val detonated = mutableListOf<Int>()
        // trial(index) lays a full armed field, hurts the mine at index, and ten ticks later
        // checks and clears the field before calling itself for the next index. The 48 trials of
        // 10 ticks take 480 ticks, inside the 650-tick timeout.
        fun trial(index: Int) {
            val field = positions.map { mine(h, it) }
            field[index].m_6469_(h.m_177100_().m_269111_().m_269264_(), 1.0f)
            // After the chain settles, between one and twelve mines may be gone and no
            // survivor may still hold a pending chain; then the next origin is tried.
            h.m_177306_(10) {
                // The count includes the mine that was hit, so a working origin gives at least 1.
                val dead = field.count(AntiPersonnelMineEntity::m_213877_)
                detonated += dead
                h.m_246336_(dead in 1..12,
                    "One mine cleared too much of the normal field: origin=$index detonated=$dead/48")
                h.m_246336_(field.filterNot(AntiPersonnelMineEntity::m_213877_).all {
                    // A MineChainDue below zero is taken to mean the mine has no chain pending.
                    CompoundTag().also(it::m_20240_).m_128454_("MineChainDue") < 0L }, "A pending chain would continue after the result was counted")
                field.forEach(AntiPersonnelMineEntity::m_146870_)
                // survivorsMin is 48 minus the largest count, the fewest mines left by any single
                // origin.
                if (index + 1 < positions.size) trial(index + 1) else {
                    LOGGER.info(
                        "MINE_ALL_ORIGINS_PASSED origins=48 detonatedMin={} detonatedMax={} survivorsMin={}",
                        detonated.min(), detonated.max(), 48 - detonated.max())
                    h.m_177412_()
                }
            }
        }
        trial(0)
    }

    @GameTest(m_177046_ = "sentry_test", m_177042_ = 10, m_177043_ = "mine_save")
    @JvmStatic
    fun savingCannotDuplicateReleasedMines(h: GameTestHelper) {
        // Nine direct ticks take the spread partway, so some waves are already out when the state
        // is saved.
        val p = origin(h); val d = dispenser(h, p); repeat(9) { d.m_8119_() }
        val tag = CompoundTag().also(d::m_20240_)
        // The old dispenser is discarded before the delay so its UUID is free when the copy is
        // added. The mines it already released stay and keep originalId.
        val wave = d.releasedWaves; val originalId = d.m_20148_(); d.m_146870_()
        h.m_177306_(1) {
            // The new dispenser loads the whole saved tag, including the UUID and wave progress.
            val loaded = ModEntities.ANTI_PERSONNEL_MINEFIELD.get().m_20615_(h.m_177100_())!!; loaded.m_20258_(tag)
            // The reloaded dispenser reuses the removed one's UUID.
            h.m_246336_(h.m_177100_().m_7967_(loaded), "Saved dispenser UUID was not available after removal")
            repeat(30) { loaded.m_8119_() }
            val mines = h.m_177100_().m_6443_(AntiPersonnelMineEntity::class.java, AABB(p, p).m_82400_(20.0)) { it.dispenserId == originalId }
            // Exactly 48 mines carrying originalId, counting those released before the save, means
            // no earlier wave was released a second time.
            h.m_246336_(wave > 0 && loaded.releasedWaves == 8 && mines.size == 48,
                "Reload wave=$wave loaded=${loaded.releasedWaves} phase=${loaded.phase} count=${mines.size} expected=48")
            mines.forEach(AntiPersonnelMineEntity::m_146870_); loaded.m_146870_(); h.m_177412_()
        }
    }
}
