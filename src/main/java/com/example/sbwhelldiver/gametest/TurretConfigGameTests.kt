/*
 * Overrides per-turret config values, spawns turrets, emplacements and projectiles, and asserts
 * that health, ammunition, fire cadence, damage, ranges, lifetimes and saved-state clamping follow
 * those overrides. While the test runs, a Forge event-bus listener collects every
 * IBulletProperties entity joining the test level, so fire can return the projectile a single shot
 * produced. Every override goes through change, which records a closure that puts back the old
 * value. The finally block unregisters the listener, removes every collected entity, runs the
 * restores newest-first and then calls TurretConfigs.changed.
 */
package com.example.sbwhelldiver.gametest

import com.atsuishio.superbwarfare.data.gun.ShootParameters
import com.atsuishio.superbwarfare.entity.projectile.IBulletProperties
import com.example.sbwhelldiver.config.TurretConfigs
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementShellEntity
import com.example.sbwhelldiver.entity.BurstClock
import com.example.sbwhelldiver.entity.FlameClock
import com.example.sbwhelldiver.entity.GrenadierBattlementEntity
import com.example.sbwhelldiver.entity.GrenadierGrenadeEntity
import com.example.sbwhelldiver.entity.HmgEmplacementEntity
import com.example.sbwhelldiver.entity.LaserClock
import com.example.sbwhelldiver.entity.SentryExplosion
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.TeslaClock
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.ForgeConfigSpec
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.entity.EntityJoinLevelEvent
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate
import java.util.function.Consumer
import kotlin.math.abs

@GameTestHolder("sbw_helldiver_config")
@PrefixGameTestTemplate(false)
object TurretConfigGameTests {

    @JvmStatic
    @GameTest(m_177042_ = 20, m_177046_ = "sentry_test")
    fun configuredWeaponsPersistenceRangesAndSpecialClocks(h: GameTestHelper) {
        // Closures are appended in the order of change calls and run reversed, so a value
        // overridden several times ends at its original, not at an intermediate override.
        val restore = ArrayList<() -> Unit>()
        // Holds every spawned or captured entity so the finally block can remove them even when a
        // check throws.
        val actors = ArrayList<Entity>()
        val p = h.m_177449_(BlockPos(15, 100, 15))
        val origin = Vec3(p.m_123341_() + .5, p.m_123342_().toDouble(), p.m_123343_() + .5)
        val emitted = ArrayList<IBulletProperties>()
        // Only entities joining the same level as h.m_177100_() that implement IBulletProperties
        // are kept, so unrelated spawns never shift the count that fire checks.
        val listener = Consumer<EntityJoinLevelEvent> {
            if (it.level == h.m_177100_() && it.entity is IBulletProperties) {
                emitted += it.entity as IBulletProperties
                actors += it.entity
            }
        }
        // Must be registered before any shot, because fire asserts that exactly one new projectile
        // was caught.
        MinecraftForge.EVENT_BUS.addListener(listener)
        try {
            val mg = TurretConfigs.get("machine_gun_sentry")
            change(restore, mg.maxHealth, 321.0)
            change(restore, mg.damage, 17.0)
            change(restore, mg.rpm, 333)
            // Ammunition and range use !! because these config values are nullable for turret
            // kinds that lack them.
            change(restore, mg.ammunition!!, 37)
            change(restore, mg.range!!, 12.0)
            change(restore, mg.minimumRange!!, 3.0)
            change(restore, mg.explosionResistance, .75)
            val gun = sentry(h, actors, origin, ModEntities.MACHINE_GUN_SENTRY.get())
            check(h, gun.maxHealth == 321f && gun.health == 321f, "Configured initial hull health ignored")
            check(h, gun.clipRemaining == 37, "Configured ammunition ignored")
            check(h, gun.vehicleWeaponRpm("Main") == 333, "Native RPM did not use the config override")
            // With a minimum of 3 and a maximum of 12, point 2 is too close, point 10 is accepted
            // and point 13 is too far.
            check(
                h,
                !gun.markPointInRange(origin.m_82520_(2.0, 0.0, 0.0))
                    && gun.markPointInRange(origin.m_82520_(10.0, 0.0, 0.0))
                    && !gun.markPointInRange(origin.m_82520_(13.0, 0.0, 0.0)),
                "Target/mark range limits ignored"
            )
            // A 40-point hit must leave 311: 321 minus 40 × (1 − 0.75) = 10.
            gun.m_6469_(h.m_177100_().m_269111_().m_269036_(null, null), 40f)
            check(h, gun.health == 311f, "Explosion resistance ignored: ${gun.health}")
            // One shot consumes one round, taking the configured 37 to 36.
            check(h, fire(emitted, h, origin, gun).damage == 17f && gun.getGunData("Main")!!.ammo.get() == 36, "Native bullet damage/ammo did not use config")
            // Snapshot holds health 311 and clip 36, and is reused by both loads below.
            val saved = CompoundTag().also(gun::m_20240_)
            change(restore, mg.maxHealth, 500.0)
            change(restore, mg.ammunition!!, 70)
            // Raising the caps to 500/70 after saving must not refill: the loaded pod keeps 311
            // and 36, and only its max reflects 500.
            val loaded = ModEntities.MACHINE_GUN_SENTRY.get().m_20615_(h.m_177100_())!!.also {
                actors += it
                it.m_20258_(saved)
            } as SentryHellpodEntity
            check(h, loaded.health == 311f && loaded.clipRemaining == 36 && loaded.maxHealth == 500f, "Capacity increase refilled or healed a saved turret")
            // Lowering the caps below the saved values clamps them: 311 becomes 200 and 36 becomes
            // 20.
            change(restore, mg.maxHealth, 200.0)
            change(restore, mg.ammunition!!, 20)
            loaded.m_20258_(saved)
            check(h, loaded.health == 200f && loaded.clipRemaining == 20, "Reduced limits did not clamp saved state")
            change(restore, mg.ammunition!!, 0)
            check(h, sentry(h, actors, origin, ModEntities.MACHINE_GUN_SENTRY.get()).clipRemaining == 0, "Zero ammunition was not accepted")
            // Gatling is spawned after the machine-gun overrides and must still report its own
            // 750.
            check(h, sentry(h, actors, origin, ModEntities.GATLING_SENTRY.get()).clipRemaining == 750, "One turret's config changed another turret")

            // Each explosive sentry gets the same overrides on its own config, and each override
            // adds its own restore entry.
            listOf(ModEntities.ROCKET_SENTRY, ModEntities.AUTOCANNON_SENTRY, ModEntities.MORTAR_SENTRY, ModEntities.EMS_MORTAR_SENTRY).forEach { type ->
                val config = TurretConfigs.forType(type.get())!!
                change(restore, config.damage, 19.0)
                change(restore, config.explosionDamage!!, 33.0)
                change(restore, config.outerRadius!!, 6.0)
                change(restore, config.innerRadius!!, 2.5)
                val shell = fire(emitted, h, origin, sentry(h, actors, origin, type.get()))
                check(
                    h, shell.damage == 19f && shell.explosionDamage == 33f && shell.explosionRadius == 6f,
                    "Native explosive properties ignored for ${config.id}"
                )
            }
            val rocket = TurretConfigs.get("rocket_sentry")
            // 50 total rounds with a 7-round magazine must split into a clip of 7 and a reserve of
            // 43.
            change(restore, rocket.ammunition!!, 50)
            change(restore, rocket.magazineSize!!, 7)
            val configuredRocket = sentry(h, actors, origin, ModEntities.ROCKET_SENTRY.get())
            check(
                h, configuredRocket.clipRemaining == 7 && configuredRocket.reserveRemaining == 43,
                "Rocket clip/reserve capacities ignored"
            )

            val cannon = TurretConfigs.get("autocannon_sentry")
            change(restore, cannon.rpm, 180)
            // 1200 ticks of one BurstClock must total exactly 180 rounds, matching the configured
            // rpm.
            val burst = BurstClock()
            val rounds = (0 until 1200).sumOf {
                burst.advance(3, cannon.burstInterval(10.0), cannon.burstInterval(20.0), it.toLong())
            }
            check(h, rounds == 180, "Burst timing did not scale to configured RPM: $rounds")

            for ((id, type) in listOf(
                "hmg_emplacement" to ModEntities.HMG_EMPLACEMENT.get(),
                "anti_tank_emplacement" to ModEntities.ANTI_TANK_EMPLACEMENT.get(),
                "grenadier_battlement" to ModEntities.GRENADIER_BATTLEMENT.get()
            )) {
                val config = TurretConfigs.get(id)
                change(restore, config.maxHealth, 432.0)
                change(restore, config.ammunition!!, 17)
                change(restore, config.rpm, 160)
                // All three types are cast to HmgEmplacementEntity, so each must spawn an instance
                // of it.
                val emplacement = type.m_20615_(h.m_177100_())!! as HmgEmplacementEntity
                actors += emplacement
                check(h, emplacement.health == 432f && emplacement.ammoRemaining == 17, "Manual emplacement capacity ignored: $id")
                // Reflection is used because nextShotDelayTicks is private. At 160 rpm, 1200 / 160
                // = 7.5 ticks per shot, so the 160 delays must sum to 1200 exactly. Rounding every
                // shot the same way would drift to 1120 or 1280.
                val shotDelay = HmgEmplacementEntity::class.java.getDeclaredMethod("nextShotDelayTicks").apply { isAccessible = true }
                val cadence = (0 until 160).sumOf { shotDelay(emplacement) as Int }
                check(h, cadence == 1200, "Fractional manual firing rate drifted: $id/$cadence")
                val saved = CompoundTag()
                emplacement.health = 123f
                emplacement.m_20240_(saved)
                // Saved ammo is forced to 6 and the cap is then raised to 30; loading must keep 6
                // and health 123 rather than topping up.
                saved.m_128405_("HmgAmmo", 6)
                change(restore, config.ammunition!!, 30)
                emplacement.m_20258_(saved)
                check(h, emplacement.health == 123f && emplacement.ammoRemaining == 6, "Manual save gained health/ammo: $id")
            }
            val at = TurretConfigs.get("anti_tank_emplacement")
            val gl = TurretConfigs.get("grenadier_battlement")
            change(restore, at.damage, 61.0)
            change(restore, at.explosionDamage!!, 44.0)
            change(restore, at.outerRadius!!, 8.0)
            change(restore, gl.damage, 13.0)
            change(restore, gl.explosionDamage!!, 49.0)
            change(restore, gl.outerRadius!!, 9.0)
            val shell = (ModEntities.ANTI_TANK_EMPLACEMENT_SHELL.get().m_20615_(h.m_177100_())!! as AntiTankEmplacementShellEntity).also { actors += it }
            val grenade = (ModEntities.GRENADIER_GRENADE.get().m_20615_(h.m_177100_())!! as GrenadierGrenadeEntity).also { actors += it }
            check(
                h, shell.damage == 61f && shell.explosionDamage == 44f && shell.explosionRadius == 8f
                    && grenade.damage == 13f && grenade.explosionDamage == 49f && grenade.explosionRadius == 9f,
                "Manual projectile damage/radius ignored"
            )
            val emptyWall = (ModEntities.GRENADIER_BATTLEMENT.get().m_20615_(h.m_177100_())!! as GrenadierBattlementEntity).also {
                actors += it
                it.m_146884_(origin)
            }
            // The save is edited so the wall loads active with zero ammo. One m_8119_ call must
            // leave it ACTIVE, and after lifetime drops to 1 the next call must move it to
            // RETRACTING.
            val wallData = CompoundTag().also(emptyWall::m_20240_)
            wallData.m_128405_("HmgAmmo", 0)
            wallData.m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal)
            emptyWall.m_20258_(wallData)
            emptyWall.m_8119_()
            check(h, emptyWall.phase == AbstractHellpodEntity.Phase.ACTIVE, "Empty grenade wall retracted")
            change(restore, gl.lifetimeTicks, 1)
            emptyWall.m_8119_()
            check(h, emptyWall.phase == AbstractHellpodEntity.Phase.RETRACTING, "Per-turret lifetime ignored")

            val flame = TurretConfigs.get("flame_sentry")
            change(restore, flame.rpm, 480)
            change(restore, flame.damage, 6.0)
            change(restore, flame.range!!, 18.0)
            val fc = FlameClock()
            // The first 20 ticks must produce no jet even with both flags true, which is the
            // ignition period.
            for (t in 0 until 20) check(h, !fc.advance(t.toLong(), true, true, 900), "Flame bypassed ignition")
            // After ignition, 1200 ticks at 480 rpm must give exactly 480 jets; the companion
            // constants are read after the overrides.
            val jets = (20 until 1220).count { fc.advance(it.toLong(), true, true, 900) }
            check(
                h, jets == 480 && FlameClock.DIRECT_DAMAGE_PER_JET == 6f && FlameClock.RANGE == 18.0,
                "Flame settings ignored: $jets"
            )

            val laser = TurretConfigs.get("laser_sentry")
            change(restore, laser.rpm, 333)
            change(restore, laser.damage, 11.0)
            // A heat rate of 0 keeps the clock from overheating, so only cadence is measured.
            change(restore, laser.heatPerSecond!!, 0.0)
            change(restore, laser.beamRange!!, 110.0)
            change(restore, laser.range!!, 120.0)
            val lc = LaserClock()
            // Ten warm-up calls are run before counting, so the counted window starts with the
            // clock already firing.
            repeat(10) { lc.advance(true, true, 5.0) }
            // damagePulse is read after each advance, and 1200 calls must yield 333 pulses.
            val pulses = (0 until 1200).count { lc.advance(true, true, 5.0); lc.damagePulse }
            check(
                h, pulses == 333 && LaserClock.DIRECT_DAMAGE == 11f && LaserClock.BEAM_RANGE == 120.0,
                "Laser settings/cadence ignored: $pulses"
            )
            // A fresh clock with max heat 10 and 20 per second must reach OVERLOADED within 20
            // calls.
            change(restore, laser.maxHeat!!, 10.0)
            change(restore, laser.heatPerSecond!!, 20.0)
            val hot = LaserClock()
            repeat(20) { hot.advance(true, true, 5.0) }
            check(h, hot.state == LaserClock.State.OVERLOADED, "Configured heat threshold/rate ignored")
            val tesla = TurretConfigs.get("tesla_tower")
            change(restore, tesla.rpm, 45)
            change(restore, tesla.damage, 21.0)
            change(restore, tesla.maxVictims!!, 5)
            change(restore, tesla.jumpRange!!, 12.0)
            val tc = TeslaClock()
            // The first advance result is discarded, and only the following 1200 calls are counted
            // against 45 rpm.
            tc.advance(true)
            val arcs = (0 until 1200).count { tc.advance(true) }
            check(
                h, arcs == 45 && TeslaClock.DAMAGE == 21f && TeslaClock.MAX_VICTIMS == 5 && TeslaClock.JUMP_RANGE == 12.0,
                "Tesla settings/cadence ignored: $arcs"
            )

            // A test entity is placed one block from origin, has the f_22284_ attribute set to 0
            // and is added to the level before the explosion.
            val entity = EntityType.f_20458_.m_20615_(h.m_177100_())!!.also { actors += it }
            entity.m_146884_(origin.m_82520_(1.0, 0.0, 0.0))
            entity.m_21051_(Attributes.f_22284_)!!.m_22100_(0.0)
            h.m_177100_().m_7967_(entity)
            // The grenade is reused with direct damage zeroed, so only its 7-point explosion over
            // a 2-block radius can act. The check expects m_21223_ to read 13 within a 0.001
            // tolerance.
            grenade.setDamage(0f)
            grenade.setExplosionDamage(7f)
            grenade.setExplosionRadius(2f)
            SentryExplosion.explode(grenade, origin, 50.0, false, false)
            check(
                h,
                abs(entity.m_21223_() - 13f) < .001,
                "Clamped inner blast radius lost its damage: health=${entity.m_21223_()}, registered=${h.m_177100_().m_6815_(entity.m_19879_()) === entity}"
            )
        } finally {
            // The listener is unregistered first so nothing removed or restored afterwards is
            // captured. TurretConfigs.changed runs after every value is back.
            MinecraftForge.EVENT_BUS.unregister(listener)
            actors.forEach(Entity::m_146870_)
            restore.asReversed().forEach { it() }
            TurretConfigs.changed()
        }
        h.m_177412_()
    }

    /**
     * Reads the current value before overwriting it, so the closure captures the original. The
     * restore is queued before set, so it is already present even if set throws.
     */
    private fun <T> change(
        restore: MutableList<() -> Unit>,
        value: ForgeConfigSpec.ConfigValue<T>,
        replacement: T
    ) {
        val previous = value.get()
        restore += { value.set(previous) }
        value.set(replacement)
    }

    /**
     * Routes every assertion, with its message, through h.m_246336_.
     */
    private fun check(h: GameTestHelper, condition: Boolean, message: String) = h.m_246336_(condition, message)

    // Spawns the sentry and runs its private activation hook so it is armed immediately.
    private fun sentry(
        h: GameTestHelper,
        actors: MutableList<Entity>,
        origin: Vec3,
        type: EntityType<SentryHellpodEntity>
    ): SentryHellpodEntity {
        // Added to actors at once so the finally block removes it even if activation fails.
        val entity = type.m_20615_(h.m_177100_())!!.also { actors += it }
        entity.m_146884_(origin)
        // getDeclaredMethod looks only at SentryHellpodEntity itself, so onActivated must be
        // declared on that class.
        SentryHellpodEntity::class.java.getDeclaredMethod("onActivated").apply {
            isAccessible = true
            invoke(entity)
        }
        return entity
    }

    private fun fire(
        emitted: MutableList<IBulletProperties>,
        h: GameTestHelper,
        origin: Vec3,
        pod: SentryHellpodEntity
    ): IBulletProperties {
        // The list size before firing lets the check below require exactly one new projectile from
        // this shot.
        val before = emitted.size
        pod.modifyGunData("Main") { data ->
            data.shootTimer.set(0)
            data.shoot(
                ShootParameters(
                    pod.getAmmoSupplier(), pod, h.m_177100_(), origin, Vec3(0.0, 0.0, 1.0),
                    data, 0.0, false, null, null
                )
            )
        }
        check(h, emitted.size == before + 1, "Native weapon failed to emit one real projectile: " + pod.profile.id)
        // The new projectile is appended last by the listener, so the last element is the one this
        // shot emitted.
        return emitted.last()
    }
}
