/*
 * Game tests for the flame sentry hellpod. They build entities in a cleared, force-loaded strip
 * high above the template, drive them directly through tick, hurt, save and load calls, and assert
 * exact health, effect, lifetime, ammo and phase numbers. The private helpers set up the scene:
 * origin clears the area, mob and player spawn fixed targets, and deployed yields a pod that is
 * already active. Most tests finish within one game tick. The fire test waits on a sequence until
 * chunks load, and the deployment test advances through a per-tick callback against the game
 * clock. Each test discards what it spawned before calling succeed.
 */
package com.example.sbwhelldiver.gametest

import com.atsuishio.superbwarfare.init.ModDamageTypes
import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.effect.FlameDamage
import com.example.sbwhelldiver.effect.SentryBurningEffect
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.FlameClock
import com.example.sbwhelldiver.entity.FlameJet
import com.example.sbwhelldiver.entity.GroundFireEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.init.ModBlocks
import com.example.sbwhelldiver.init.ModEffects
import com.example.sbwhelldiver.init.ModEntities
import com.mojang.authlib.GameProfile

import java.util.UUID

import kotlin.jvm.JvmStatic
import kotlin.math.abs

import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.monster.Husk
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

/**
 * With the prefix disabled, each test names its template directly, so every test here loads
 * "sentry_test".
 */
@GameTestHolder("sbw_helldiver_flame")
@PrefixGameTestTemplate(false)
object FlameGameTests {
    /**
     * Resolves the template-relative point (15, 300, 15) to an absolute position and force-loads
     * the chunks covering x±4 and z from -4 to +38, which spans the 35-block jet range. Example:
     * pos.x = 100 gives chunks 96 shr 4 = 6 through 104 shr 4 = 6. It then clears a 5×39×4 box to
     * air with flag 2, which sends the change to clients without neighbour updates. It returns the
     * block centre in x and z with y at the block's base.
     */
    private fun origin(h: GameTestHelper): Vec3 { val pos = h.absolutePos(BlockPos(15, 300, 15)); val minChunk = (pos.x - 4) shr 4; val maxChunk = (pos.x + 4) shr 4; val minZChunk = (pos.z - 4) shr 4; val maxZChunk = (pos.z + 38) shr 4; for (cx in minChunk..maxChunk) for (cz in minZChunk..maxZChunk) { h.level.setChunkForced(cx, cz, true); h.level.getChunk(cx, cz) }; for (dx in -2..2) for (dz in -1..37) for (y in 0..3) h.level.setBlock(pos.offset(dx, y, dz), Blocks.AIR.defaultBlockState(), 2); return Vec3(pos.x + .5, pos.y.toDouble(), pos.z + .5) }
    /**
     * AI and gravity are off so the husk stays exactly where it is placed. Max health 200 and zero
     * armour let assertions read damage as 200 minus the current health.
     */
    private fun mob(h: GameTestHelper, p: Vec3): Husk = EntityType.HUSK.create(h.level)!!.also { it.setNoAi(true); it.isNoGravity = true; it.moveTo(p); it.getAttribute(Attributes.MAX_HEALTH)!!.baseValue = 200.0; it.health = 200f; it.getAttribute(Attributes.ARMOR)!!.baseValue = 0.0; h.level.addFreshEntity(it) }
    /**
     * Constructed at BlockPos.ZERO and then moved to p, with gravity off so it holds position.
     */
    private fun player(h: GameTestHelper, p: Vec3): TestPlayer =
        TestPlayer(h.level, BlockPos.ZERO, GameProfile(UUID.randomUUID(), "FlameTest"))
            .also { it.isNoGravity = true; it.moveTo(p); h.level.addFreshEntity(it) }
    /**
     * Skips the landing by saving the fresh pod's NBT, overwriting phase, rest height and cap
     * flag, and loading it back. Every other field keeps the value the pod was created with.
     */
    private fun deployed(h: GameTestHelper, p: Vec3): SentryHellpodEntity = (ModEntities.FLAME_SENTRY.get().create(h.level)!! as SentryHellpodEntity).also {
        it.moveTo(p); val tag = CompoundTag(); it.saveWithoutId(tag); tag.putInt("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal); tag.putDouble("HellpodRestY", p.y); tag.putBoolean("HellpodCapReleased", true); it.load(tag); h.level.addFreshEntity(it)
    }
    /**
     * Inflating the point box by 6 gives a 12-block cube, so a pod 12 m away falls outside it.
     */
    private fun fuelFieldsAround(h: GameTestHelper, p: Vec3) =
        h.level.getEntitiesOfClass(GroundFireEntity::class.java, AABB(p, p).inflate(6.0))

    /**
     * Checks the destruction blast. Each victim is set so that the near face of its box sits d
     * metres from p.x. The expected list encodes 60 damage at 0 and 0.40 m, about 58.84 at 0.41 m,
     * 29.5 at 2.2 m, and nothing at 4.0 m or beyond.
     */
    @GameTest(template = "sentry_test", timeoutTicks = 20, batch = "flame_destruction_blast")
    @JvmStatic fun destructionBlastRadiiCooldownAndSingleDetonation(h: GameTestHelper) {
        val p = origin(h); val pod = deployed(h, p)
        val distances = listOf(0.0, 0.40, 0.41, 2.20, 4.0, 4.1)
        val victims = distances.map { d -> mob(h, p).also { it.setPos(p.x + d + it.bbWidth / 2.0, p.y, p.z) } }
        val held = mob(h, p.add(0.0, 0.0, 0.10)).apply { isInvulnerable = true }
        // This hurt puts victims[1] in its native hit cooldown, yet it still expects the full 60,
        // so the blast must ignore that cooldown.
        victims[1].hurt(h.level.damageSources().generic(), 1f)
        val before = victims.map { it.health }
        // The throwaway husk acts only as the attacker and is never added to the level.
        pod.hurt(ModDamageTypes.causeGunFireDamage(h.level.registryAccess(), null, EntityType.HUSK.create(h.level)!!), 10_000f)
        h.assertTrue(pod.phase == AbstractHellpodEntity.Phase.SPENT && !pod.isWreck, "Destroyed flame sentry did not stop at its empty pod")
        val expected = listOf(60f, 60f, 58.836113f, 29.5f, 0f, 0f)
        // Damage is compared as the health drop measured after the priming hit, with a 0.02
        // tolerance.
        victims.forEachIndexed { i, v ->
            h.assertTrue(abs(before[i] - v.health - expected[i]) < .02f, "Fuel blast at ${distances[i]} m: expected ${expected[i]}, got ${before[i] - v.health}")
        }
        h.assertTrue(held.health == 200f, "Fuel blast bypassed entity invulnerability")
        val damaged = victims.map { it.health }
        // Destroying the pod again and ticking it 10 times must leave every victim's health
        // unchanged, so the blast fires only once.
        pod.destroy(); repeat(10) { pod.tick() }
        h.assertTrue(victims.map { it.health } == damaged, "Fuel blast repeated or native wreck damage stacked on top")
        // The pod's spent state must survive the NBT round trip, so destroy and tick on the
        // reloaded copy must not detonate again.
        val reloadTag = CompoundTag(); pod.saveWithoutId(reloadTag); pod.discard()
        val reloaded = (ModEntities.FLAME_SENTRY.get().create(h.level)!! as SentryHellpodEntity).also {
            it.load(reloadTag); h.level.addFreshEntity(it); it.destroy(); it.tick()
        }
        val reloadUnchanged = reloaded.phase == AbstractHellpodEntity.Phase.SPENT && victims.map { it.health } == damaged
        h.assertTrue(reloadUnchanged, "Reloading an empty pod detonated fuel again")
        (victims + listOf(held, reloaded)).forEach { it.discard() }
        h.succeed()
    }

    /**
     * Checks that the fuel fire copies the jet's ground fire, and that a normal recovery never
     * ignites anything.
     */
    @GameTest(template = "sentry_test", timeoutTicks = 200, batch = "flame_destruction_fire")
    @JvmStatic fun destructionFireMatchesJetAndNormalRecoveryDoesNotIgnite(h: GameTestHelper) {
        val p = origin(h)
        // assertTrue throwing inside thenWaitUntil makes the sequence retry each tick until all
        // four ±5 corners have loaded entities.
        h.startSequence().thenWaitUntil {
            val corners = listOf(-5, 5).flatMap { x -> listOf(-5, 5).map { z -> BlockPos.containing(p.add(x.toDouble(), 0.0, z.toDouble())) } }
            h.assertTrue(corners.all { h.level.areEntitiesLoaded(ChunkPos.asLong(it.x shr 4, it.z shr 4)) }, "Fuel-fire victim section is still loading")
        }.thenExecute {
            // An 11×11 stone floor one block below gives the ground fire something to sit on.
            for (x in -5..5) for (z in -5..5)
                h.level.setBlock(BlockPos.containing(p.add(x.toDouble(), -1.0, z.toDouble())), Blocks.STONE.defaultBlockState(), 2)
            val pod = deployed(h, p)
            val inside = mob(h, p.add(2.0, 0.0, 0.0))
            // At 4.6 m this mob is beyond the 4 m maximum fuel radius.
            val outside = mob(h, p.add(4.6, 0.0, 0.0))
            pod.hurt(ModDamageTypes.causeGunFireDamage(h.level.registryAccess(), null, EntityType.HUSK.create(h.level)!!), 10_000f)
            h.assertTrue(
                pod.phase == AbstractHellpodEntity.Phase.SPENT,
                "Lethal gun damage failed to destroy flame sentry: health=${pod.health}, phase=${pod.phase}",
            )

            // single() throws if the blast made no field or more than one.
            val field = fuelFieldsAround(h, p).single()
            val inFuelRadius = 3.0 <= field.radius && field.radius <= 4.0
            // 300 ticks is 15 seconds at 20 ticks per second.
            h.assertTrue(inFuelRadius && field.remainingTicks == 300, "Fuel fire must have a 3-4 m radius and the jet's 15-second lifetime")
            // One tick is enough for the field to burn the inside mob and to place a fire block at
            // its feet.
            field.tick()
            h.assertTrue(h.level.getBlockState(inside.blockPosition()).lightEmission == Blocks.FIRE.defaultBlockState().lightEmission, "Ground fire must emit the same block light as vanilla fire")
            // 60 ticks is a 3-second burn. There is no panic, unlike a direct jet hit.
            h.assertTrue(inside.getEffect(ModEffects.BURNING.get())?.duration == 60 && !inside.hasEffect(ModEffects.PANIC.get()), "Fuel fire did not use the same burn as jet ground fire")
            h.assertTrue(!outside.hasEffect(ModEffects.BURNING.get()) && outside.health == 200f, "Fuel fire/blast crossed its outer radius")
            // Clearing invulnerableTime keeps an earlier hit's cooldown from absorbing this burn
            // tick, so the drop must be exactly 16.
            val burning = inside.health; inside.invulnerableTime = 0; FlameDamage.burn(inside)
            h.assertTrue(abs(inside.health - (burning - 16f)) < .01f, "Fuel ground fire did not deal the jet ground fire's 16 HP per second")
            // Destroying a spent pod again must not spawn a second field.
            pod.destroy(); h.assertTrue(fuelFieldsAround(h, p).size == 1, "Destroyed fuel tank created duplicate fire fields")
            // Put 12 m away so its fire would fall outside the origin query. Its phase is forced
            // to RETRACTING through NBT, and retractTicks + 1 ticks carry it to DONE.
            val recoveryPod = deployed(h, p.add(12.0, 0.0, 0.0))
            val recoveryTag = CompoundTag(); recoveryPod.saveWithoutId(recoveryTag); recoveryTag.putInt("HellpodPhase", AbstractHellpodEntity.Phase.RETRACTING.ordinal); recoveryPod.load(recoveryTag)
            repeat(recoveryPod.retractTicks + 1) { recoveryPod.tick() }
            h.assertTrue(recoveryPod.phase == AbstractHellpodEntity.Phase.DONE && fuelFieldsAround(h, p).size == 1 && fuelFieldsAround(h, p.add(12.0, 0.0, 0.0)).isEmpty(), "Normal recovery detonated fuel")

            // The field has ticked once, so the saved lifetime must read 299.
            val fieldTag = CompoundTag(); field.saveWithoutId(fieldTag)
            val reloadedField = (ModEntities.GROUND_FIRE.get().create(h.level)!! as GroundFireEntity).also { it.load(fieldTag) }
            h.assertTrue(
                reloadedField.radius == field.radius &&
                    reloadedField.remainingTicks == 299,
                "Reload reset fuel-fire radius or lifetime",
            )
            // 299 ticks run the remaining lifetime out, and the final tick removes the field, 301
            // ticks after creation.
            repeat(299) { field.tick() }; field.tick()
            h.assertTrue(field.isRemoved, "Fuel ground fire outlived jet ground fire")
            listOf(pod, inside, outside, recoveryPod, reloadedField).forEach { it.discard() }
            // Removes any sentry fire blocks left on the floor layer.
            for (x in -5..5) for (z in -5..5) {
                val scorch = BlockPos.containing(p.add(x.toDouble(), 0.0, z.toDouble()))
                if (h.level.getBlockState(scorch).`is`(ModBlocks.SENTRY_FIRE.get()))
                    h.level.removeBlock(scorch, false)
            }
            h.succeed()
        }
    }

    /**
     * Exercises FlameClock on its own with 900 ammo. It expects the first jet at tick 20, a 5-tick
     * cadence after that, and the state to survive save and restore across large gaps in game
     * time.
     */
    @GameTest(template = "sentry_test", timeoutTicks = 10, batch = "flame")
    @JvmStatic fun ignitionCadenceIdleResumeAndPersistence(h: GameTestHelper) {
        val c = FlameClock(); val t = 900
        val shots = mutableListOf<Long>()
        for (tick in 0L until 120L) if (c.advance(tick, true, true, t)) shots += tick
        h.assertTrue(shots.first() == 20L && shots.zipWithNext().all { it.second - it.first == 5L }, "Ignition/cadence incorrect: $shots")
        // Ticks 20–39 hold jets at 20, 25, 30 and 35. Four jets must total 10 damage, which means
        // 2.5 per jet.
        h.assertTrue(shots.count { it in 20L until 40L } * FlameClock.DIRECT_DAMAGE_PER_JET == 10f, "Direct stream damage must be ten per second")
        // The same four jets at 2 ammo each come to 8 ammo per second.
        h.assertTrue(2 * (shots.count { it in 20L until 40L }) == 8, "Fuel consumption must remain eight per second")
        // Saved at tick 120 and restored at 1,000, the clock must still be READY, and it fires at
        // once at 1,001 with no new ignition.
        val saved = CompoundTag(); c.save(saved, 120)
        val loaded = FlameClock(); loaded.restore(saved, 1_000)
        h.assertTrue(!loaded.advance(1_000, false, false, t) && loaded.state == FlameClock.State.READY, "Idle loses ignition")
        h.assertTrue(loaded.advance(1_001, true, true, t), "Resuming during idle incurred a second ignition")
        // Idle ticks 1,002 to 1,240 keep it READY. At 1,241, 240 ticks (12 s) after the last jet
        // at 1,001, it must turn OFF.
        for (tick in 1_002L until 1_002L + 239L) loaded.advance(tick, false, false, t)
        h.assertTrue(loaded.state == FlameClock.State.READY, "Idle extinguished too early")
        loaded.advance(1_241, false, false, t)
        h.assertTrue(loaded.state == FlameClock.State.OFF, "Twelve second shutdown missing")
        // Reacquiring enters IGNITING without firing. Saving at 1,247 records 5 of the 20 warm-up
        // ticks.
        h.assertTrue(!loaded.advance(1_242, true, true, t) && loaded.state == FlameClock.State.IGNITING, "Reacquisition did not ignite")
        val warm = CompoundTag(); loaded.save(warm, 1_247)
        val warmLoaded = FlameClock(); warmLoaded.restore(warm, 2_000)
        // After the restore at 2,000, ticks 2,000 to 2,014 refuse to fire and 2,015 fires, so the
        // 15-tick remainder is measured from the restore time.
        for (tick in 2_000L until 2_015L) h.assertTrue(!warmLoaded.advance(tick, true, true, t), "Save bypassed ignition")
        h.assertTrue(warmLoaded.advance(2_015, true, true, t), "Warmup remainder not preserved")
        // With 1 ammo left, below the 2 each jet costs, it must not fire and drops to OFF.
        h.assertTrue(!warmLoaded.advance(2_016, true, true, 1) && warmLoaded.state == FlameClock.State.OFF, "Odd remaining ammo sprayed")
        val profile = AssetCatalog.profiles.getValue("flame_sentry")
        h.assertTrue(
            profile.totalAmmo == 900 &&
                profile.isFlame &&
                profile.shellOffset == null,
            "Wrong flame profile",
        )
        h.succeed()
    }

    /**
     * Direct jet hits are checked against 30 armour and Resistance amplifier 4. Four 2.5 hits must
     * still take exactly 10 health, so the hits bypass armour, resistance and the hit cooldown.
     */
    @GameTest(template = "sentry_test", timeoutTicks = 10, batch = "flame")
    @JvmStatic fun exactCustomDamagePanicAndVanillaFireExclusion(h: GameTestHelper) {
        val p = origin(h); val v = mob(h, p); val base = (ModEntities.FLAME_SENTRY.get().create(h.level)!! as SentryHellpodEntity)
        val baseSpeed = v.getAttributeValue(Attributes.MOVEMENT_SPEED)
        v.getAttribute(Attributes.ARMOR)!!.baseValue = 30.0
        v.addEffect(MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1000, 4))
        // Preset motion with hasImpulse false lets the next assertion detect any knockback.
        val settledMotion = Vec3(-0.07, 0.05, 0.12); v.deltaMovement = settledMotion; v.hasImpulse = false
        repeat(4) { FlameDamage.hit(v, base) }
        h.assertTrue(v.deltaMovement == settledMotion && !v.hasImpulse, "Flame jets added a physical hit impulse")
        h.assertTrue(v.health == 190f, "2.5-damage jets were lost to the native hit cooldown/armor: ${v.health}")
        h.assertTrue(v.getEffect(ModEffects.BURNING.get())?.duration == 60 && v.getEffect(ModEffects.PANIC.get())?.duration == 20, "Wrong burn/panic durations")
        // Panic must scale movement speed to 75%.
        h.assertTrue(abs(v.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed * .75) < 1e-6, "Panic is not 25 percent slow")
        // While panicked, setTarget must leave the target null.
        val decoy = mob(h, p.add(2.0, 0.0, 0.0)); v.setTarget(decoy); h.assertTrue(v.target == null, "Panic retained a target")
        // Vanilla onFire and inFire damage must do nothing while the custom burn is active.
        val burning = v.health; v.hurt(h.level.damageSources().onFire(), 1f); v.hurt(h.level.damageSources().inFire(), 1f)
        h.assertTrue(v.health == burning, "Vanilla fire stacked with custom burning")
        // Calling the effect tick with tickCount 1 to 19 must deal nothing, and tickCount 20 deals
        // the 16.
        for (t in 1 until 20) { v.tickCount = t; (ModEffects.BURNING.get() as SentryBurningEffect).applyEffectTick(v, 0) }
        h.assertTrue(v.health == burning, "Burn damage ran faster than one second")
        v.tickCount = 20; (ModEffects.BURNING.get() as SentryBurningEffect).applyEffectTick(v, 0)
        h.assertTrue(v.health == burning - 16f, "Burn is not exactly sixteen HP per second")
        // A player hit by the jet gets burning but never panic.
        val player = player(h, p.add(4.0, 0.0, 0.0)); FlameDamage.hit(player, base)
        h.assertTrue(player.hasEffect(ModEffects.BURNING.get()) && !player.hasEffect(ModEffects.PANIC.get()), "Player flame/panic rules incorrect")
        // Once panic is removed, targeting and full speed must return.
        v.removeEffect(ModEffects.PANIC.get()); v.setTarget(decoy)
        h.assertTrue(v.target === decoy && abs(v.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed) < 1e-6, "Panic failed to restore speed/targeting")
        v.removeEffect(ModEffects.BURNING.get())
        h.assertTrue(!v.isOnFire, "Custom burn left vanilla fire ticking")
        // At 16 health a single burn tick must bring the mob to zero or below.
        v.health = 16f; FlameDamage.ignite(v, base); v.tickCount = 40
        (ModEffects.BURNING.get() as SentryBurningEffect).applyEffectTick(v, 0)
        h.assertTrue(v.health <= 0f, "Custom burn cannot kill")
        listOf(v, decoy, player, base).forEach { it.discard() }
        h.succeed()
    }

    /**
     * Tests jet reach, cone width, wall blocking and ground-fire lifetime. The pod is never added
     * to the level and serves only as the damage source.
     */
    @GameTest(template = "sentry_test", timeoutTicks = 20, batch = "flame")
    @JvmStatic fun streamRangeWallsAndGroundFireLifetime(h: GameTestHelper) {
        val p = origin(h); val base = (ModEntities.FLAME_SENTRY.get().create(h.level)!! as SentryHellpodEntity)
        // Placed at 8 m, inside the 35-block range, and at 36 m, just past it.
        val near = mob(h, p.add(0.0, 0.0, 8.0)); val far = mob(h, p.add(0.0, 0.0, 36.0))
        // At 20 m the jet must reach 0.8 m off axis but not 2 m.
        val spread = mob(h, p.add(.8, 0.0, 20.0)); val outside = mob(h, p.add(2.0, 0.0, 20.0))
        // The ray and the box query feed only the failure message.
        val ray = h.level.clip(ClipContext(p.add(0.0, 1.0, 0.0), p.add(0.0, 1.0, 35.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, base))
        val hits = h.level.getEntitiesOfClass(LivingEntity::class.java, AABB(p.add(0.0, 1.0, 0.0), ray.location).inflate(0.3))
        FlameJet.spray(h.level, base, p.add(0.0, 1.0, 0.0), Vec3(0.0, 0.0, 1.0))
        h.assertTrue(
            near.health == 197.5f && far.health == 200f,
            "Jet range is not 35 blocks: ${near.health}/${far.health}, p=$p ray=${ray.type}/${ray.location}, query=${hits.map { it.position() }}, nearClip=${near.boundingBox.inflate(0.3).clip(p.add(0.0, 1.0, 0.0), ray.location)}",
        )
        h.assertTrue(
            spread.health == 197.5f && outside.health == 200f,
            "Spread damage does not match the visible expanding jet",
        )
        // A 3×3 bedrock wall at z + 4 sits between the nozzle and the near mob at z + 8. The
        // second spray must leave that mob at 197.5.
        for (x in -1..1) for (y in 0..2) h.level.setBlock(BlockPos.containing(p.add(x.toDouble(), y.toDouble(), 4.0)), Blocks.BEDROCK.defaultBlockState(), 2)
        FlameJet.spray(h.level, base, p.add(0.0, 1.0, 0.0), Vec3(0.0, 0.0, 1.0)); h.assertTrue(near.health == 197.5f, "Flames burned through a wall")
        // The block under the fire spot is remembered and set to stone, and the original is put
        // back afterwards.
        val ground = p.add(5.0, 0.0, 0.0); val fireMob = mob(h, ground)
        val fireSupport = BlockPos.containing(ground).below(); val previousFireSupport = h.level.getBlockState(fireSupport)
        h.level.setBlock(fireSupport, Blocks.STONE.defaultBlockState(), 2)
        // One tick of a jet ground fire must give a 60-tick burn and no panic.
        val field = GroundFireEntity.create(h.level, ground, base); field.tick(); val e = fireMob.getEffect(ModEffects.BURNING.get())
        h.assertTrue(e?.duration == 60 && !fireMob.hasEffect(ModEffects.PANIC.get()), "Ground flame does not refresh three seconds burn")
        val saved = CompoundTag(); field.saveWithoutId(saved)
        val reloaded = (ModEntities.GROUND_FIRE.get().create(h.level)!! as GroundFireEntity).also { fire -> fire.load(saved) }
        h.assertTrue(reloaded.remainingTicks == 299, "Save reset ground flame lifetime")
        // 299 ticks exhaust the lifetime, and one more removes the field.
        repeat(299) { field.tick() }; field.tick()
        h.assertTrue(field.isRemoved, "Ground flame outlived fifteen seconds")
        for (x in -1..1) for (y in 0..2) h.level.setBlock(BlockPos.containing(p.add(x.toDouble(), y.toDouble(), 4.0)), Blocks.AIR.defaultBlockState(), 2)
        h.level.setBlock(fireSupport, previousFireSupport, 2)
        listOf(near,far,spread,outside,fireMob,base,reloaded).forEach { it.discard() }; h.succeed()
    }

    /**
     * Runs a real drop. The pod falls from 30 blocks plus its height onto a 7×22 bedrock floor and
     * engages an invulnerable husk 12 m ahead. The callback at tick 699 fails the test with
     * diagnostics if it has not succeeded by then.
     */
    @GameTest(template = "sentry_test", timeoutTicks = 700, batch = "flame")
    @JvmStatic fun actualDeploymentAmmoIgnitionResumeAndShutdown(h: GameTestHelper) {
        val p = origin(h)
        for (x in -3..3) for (z in -3..18) h.level.setBlock(BlockPos.containing(p.add(x.toDouble(), -1.0, z.toDouble())), Blocks.BEDROCK.defaultBlockState(), 2)
        val pod = (ModEntities.FLAME_SENTRY.get().create(h.level)!! as SentryHellpodEntity).also {
            it.isInvulnerable = true; it.moveTo(p.x, p.y + 30 + it.profile.podHeight, p.z, 0f, 0f); h.level.addFreshEntity(it)
        }
        var enemy = mob(h, p.add(0.0, 0.0, 12.0)).also { it.isInvulnerable = true }
        var ignition = -1L; var stop = -1L; var resume = -1L; var finalGap = -1L; var previous = 0; val shots = mutableListOf<Long>()
        h.runAtTickTime(699) {
            h.fail("Flame deployment incomplete: phase=${pod.phase} age=${pod.phaseAge} entityTicks=${pod.tickCount} position=${pod.position()} ignition=$ignition serial=$previous stopped=$stop resumed=$resume finalGap=$finalGap target=${enemy.position()} valid=${pod.validTarget(enemy)}")
        }
        // A per-tick state machine that records ignition and checks ammo on each new shot serial.
        // After 8 shots it removes the enemy and, 40 ticks later, respawns it. After 12 shots it
        // removes the enemy again and waits 242 ticks for shutdown.
        h.onEachTick {
            val t = h.level.gameTime
            // Fuel must still be the full 900 while igniting.
            if (pod.flameState == FlameClock.State.IGNITING && ignition < 0) { ignition = t; h.assertTrue(pod.clipRemaining == 900, "Fuel spent while igniting") }
            if (pod.shotSerial != previous) {
                // Each jet costs 2, so ammo must equal 900 − 2 × serial.
                shots += t; previous = pod.shotSerial!!; val expectedAmmo = 900 - 2 * (previous)
                h.assertTrue(pod.clipRemaining == expectedAmmo, "Jet ammo cost incorrect")
                // The first jet must come 20 ticks after ignition was observed, with one tick of
                // slack.
                if (previous == 1) h.assertTrue(t - ignition in 20L..21L, "First flame ignored one second ignition: ${t - ignition}")
            }
            if (previous >= 8 && stop < 0) { enemy.discard(); stop = t }
            if (stop >= 0 && resume < 0 && t - stop >= 40) {
                h.assertTrue(pod.flameState == FlameClock.State.READY, "Idle flame lost readiness")
                enemy = mob(h, p.add(0.0, 0.0, 12.0)).also { it.isInvulnerable = true }; resume = t
            }
            if (resume >= 0 && finalGap < 0 && previous >= 12) { enemy.discard(); finalGap = t }
            // 242 ticks exceeds the 240-tick idle shutdown. The flame must be OFF while the pod
            // stays ACTIVE.
            if (finalGap >= 0 && t - finalGap >= 242) {
                h.assertTrue(pod.flameState == FlameClock.State.OFF && pod.phase == AbstractHellpodEntity.Phase.ACTIVE, "Flame did not extinguish after idle")
                h.assertTrue(shots.zipWithNext().all { it.second - it.first >= 5L }, "Jets exceeded five-tick cadence")
                // After resuming, the first jet must arrive within 6 ticks, well short of a second
                // 20-tick ignition.
                h.assertTrue(shots.first { it >= resume } - resume <= 6, "Idle resumption ignited a second time")
                val seek = pod.data().compute().seekInfo!!
                // Seek range must be 35 and max health 120.
                h.assertTrue(abs(seek.maxSeekRange - 35) < 1e-6 && pod.maxHealth == 120f, "Range/health mismatch")
                pod.discard(); h.succeed()
            }
        }
    }
}
