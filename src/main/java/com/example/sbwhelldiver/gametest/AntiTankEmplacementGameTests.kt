/*
 * Game tests for the anti-tank emplacement. Each test spawns the emplacement through setup,
 * already in its active phase. Most tests then mount a fake-player operator, drive the gun with
 * acceptInput and check its state tick by tick in onEachTick. One test fires a shell directly at
 * stationary targets instead. The checks cover optic lowering, health and aim limits, aim
 * settling, the one-second feed cycle and shell damage falloff. Every test discards the entities
 * it spawned before calling succeed, so tests in separate batches do not share anything.
 */
package com.example.sbwhelldiver.gametest

import com.atsuishio.superbwarfare.world.phys.EntityResult
import com.atsuishio.superbwarfare.world.phys.ExtendedEntityRayTraceResult
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementEntity
import com.example.sbwhelldiver.entity.AntiTankEmplacementShellEntity
import com.example.sbwhelldiver.entity.HmgErgonomics
import com.example.sbwhelldiver.init.ModEntities
import com.mojang.authlib.GameProfile
import java.util.UUID
import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.util.Mth
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.util.FakePlayerFactory
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

/**
 * With prefixing disabled, the template name "sentry_test" is used as written instead of being
 * prefixed with the class name.
 */
@GameTestHolder("sbw_helldiver_hmg") @PrefixGameTestTemplate(false)
object AntiTankEmplacementGameTests {
    // Spawns the emplacement on a stone pad and loads it straight into its active phase.
    private fun setup(h: GameTestHelper, ammo: Int = 30): AntiTankEmplacementEntity {
        // The chunk is loaded before any blocks are placed or entities are added at this high
        // position.
        val p = h.absolutePos(BlockPos(8,240,8)); h.level.getChunkAt(p)
        // This builds a 9x9 stone pad one block under the spawn point, so the emplacement has
        // ground to rest on.
        for (x in -4..4) for (z in -4..4) h.level.setBlock(p.offset(x,-1,z), Blocks.STONE.defaultBlockState(),2)
        val e = (ModEntities.ANTI_TANK_EMPLACEMENT.get().create(h.level)!! as AntiTankEmplacementEntity)
        e.setPos(p.x + 0.5, p.y.toDouble(), p.z + 0.5)
        // The entity is saved to NBT, the phase is overridden, and the tag is loaded back in. This
        // skips the drop and deploy sequence.
        val t = CompoundTag(); e.saveWithoutId(t); t.putInt("HellpodPhase", AbstractHellpodEntity.Phase.ACTIVE.ordinal)
        // The rest height is set to the current y, so the emplacement counts as settled where it
        // stands. The ammo parameter defaults to 30 rounds.
        t.putDouble("HellpodRestY", e.y); t.putInt("HmgAmmo", ammo); e.load(t); h.level.addFreshEntity(e); return e
    }
    @GameTest(timeoutTicks = 45, batch = "at_emplacement_optic", template = "sentry_test")
    @JvmStatic fun opticLowersForOperatorAndStaysFlatDuringFeed(h: GameTestHelper) {
        val e = setup(h)
        val op = FakePlayerFactory.get(h.level, GameProfile(UUID.randomUUID(), "AtOptic"))
        op.setPos(e.position()); h.level.addFreshEntity(op)
        var t = 0
        var previous = 0
        var observedFeeding = false
        h.onEachTick {
            t++
            if (t < 5) h.assertTrue(e.opticLowerTicks == 0 && abs(e.opticPitchDegrees() - 80.26107f) < 0.001,
                "Unused optic lowered without an operator")
            if (t == 5) op.startRiding(e, true)
            // From ticks 6 to 14 the lowering count may stay the same or rise, but it must never
            // fall while the operator is mounted.
            if (t in 6..14) {
                h.assertTrue(e.opticLowerTicks!! >= previous, "Mounted optic reversed its lowering")
                previous = e.opticLowerTicks!!
            }
            if (t == 14) {
                // After nine mounted ticks the optic must reach its limit of 6 lowering ticks and
                // sit at 0 degrees pitch.
                h.assertTrue(e.opticLowerTicks == 6 && abs(e.opticPitchDegrees()) < 0.001,
                    "Occupied optic did not finish horizontal")
                e.acceptInput(op, 0f, 0f, true)
            }
            // The trigger press from tick 14 has to start a feed cycle within ticks 15 to 19. The
            // trigger is held released, and the optic must stay level the whole time.
            if (t in 15..19) {
                observedFeeding = observedFeeding || e.isMechanicallyFeeding
                h.assertTrue(abs(e.opticPitchDegrees()) < 0.001, "Feed cycle raised the operator optic")
                e.acceptInput(op, 0f, 0f, false)
            }
            if (t == 20) op.stopRiding()
            // Ten ticks after dismounting, the optic must be fully raised again, and a feed must
            // have been seen earlier.
            if (t == 30) {
                h.assertTrue(observedFeeding && e.opticLowerTicks == 0,
                    "Optic or firing cycle failed to follow operator occupancy")
                op.discard(); e.discard(); h.succeed()
            }
        }
    }
    @GameTest(timeoutTicks = 10, batch = "at_emplacement_stats", template = "sentry_test")
    @JvmStatic fun fiftyHealthAndErgoAim(h: GameTestHelper){val e=setup(h)
        // A freshly set-up emplacement must have 50 health, 30 rounds and a seated rider.
        h.assertTrue(e.health==50f&&e.ammoRemaining==30&&e.shouldRiderSit(),"Wrong health, capacity or seated posture: ${e.health}")
        // One wrapped step from 0 toward 179 degrees is capped at 12.3125 degrees per call.
        val ergo=HmgErgonomics.step(0f,179f,true,e.getMechanicalErgonomics())
        h.assertTrue(abs(ergo-12.3125f)<0.001&&e.getAimZoom()==4.0,"Wrong Ergo 32.5 or 4x zoom")
        // Adding the aim speed multiplier lowers the cap to 8.003125, which is 0.65 times 12.3125.
        val arms=HmgErgonomics.step(0f,179f,true,e.getMechanicalErgonomics(),e.getAimSpeedMultiplier())
        h.assertTrue(abs(arms-8.003125f)<0.001,"AT turning cap was not reduced")
        for(send in listOf(e.position().add(4.0,2.0,8.0),e.position().add(-10.0,1.0,30.0))){
            // The computed aim angles are written in through NBT, and the entity is reloaded with
            // them.
            val aim=e.aimAnglesAt(send);val tag=CompoundTag();e.saveWithoutId(tag);tag.putFloat("HmgYaw",aim.x);tag.putFloat("HmgPitch",aim.y);e.load(tag)
            // This removes the component of the muzzle-to-target offset along the bore. What
            // remains is the perpendicular miss distance, which must be under 0.002 blocks.
            val offset=send.subtract(e.muzzlePosition(0));val bore=e.boreDirection();h.assertTrue(offset.subtract(bore.scale(offset.dot(bore))).length() < 0.002,"Actual single bore misses aim target")}
        val owner=FakePlayerFactory.get(h.level,GameProfile(UUID.randomUUID(),"AtOwner"));owner.setPos(e.position());h.level.addFreshEntity(owner)
        // An explosion of 20 must remove exactly 10 health, which is half.
        val before=e.health;e.hurt(h.level.damageSources().explosion(e,owner),20f)
        h.assertTrue(abs(e.health-(before-10f))<0.01,"Explosion resistance differs from other emplacements")
        // A 1000-point player attack must move the emplacement into the DESTROYED phase.
        e.hurt(h.level.damageSources().playerAttack(owner),1000f);h.assertTrue(e.phase==AbstractHellpodEntity.Phase.DESTROYED,"Operator could not destroy emplacement")
        owner.discard();e.discard();h.succeed()}
    @GameTest(timeoutTicks = 30, batch = "at_emplacement_close_aim", template = "sentry_test")
    @JvmStatic fun smallCorrectionSettlesPromptlyWithoutOvershoot(h: GameTestHelper) {
        val e = setup(h)
        val op = FakePlayerFactory.get(h.level, GameProfile(UUID.randomUUID(), "AtCloseAim"))
        op.setPos(e.position()); h.level.addFreshEntity(op); op.startRiding(e, true)
        val startedAt = h.level.gameTime
        h.onEachTick {
            // Every tick the gun is asked for yaw 5 and pitch -5. Both angles must stay between
            // the start value and the target, so neither passes its goal.
            e.acceptInput(op, 5f, -5f, false)
            h.assertTrue(0f<=e.weaponYaw&&e.weaponYaw<=5.001f&&-5.001f<=e.weaponPitch&&e.weaponPitch<=0f,
                "Finishing correction overshot the aim point")
            // Within 10 ticks of mounting, both angles must land exactly on target with no
            // lingering tail.
            if (h.level.gameTime - startedAt >= 10) {
                h.assertTrue(abs(e.weaponYaw-5f)<0.001&&abs(e.weaponPitch+5f)<0.001,
                    "Five-degree correction still has a slow proportional tail: ${e.weaponYaw}/${e.weaponPitch}")
                // Starting from 0, each sub-degree correction down to 0.01 must be reached in a
                // single step without overshoot.
                for (correction in listOf(.01f, -.01f, .1f, -.1f, .5f, -.5f)) {
                    val next = HmgErgonomics.step(0f, correction, false,
                        e.getMechanicalErgonomics(), e.getAimSpeedMultiplier(), e.getMinimumClosingSpeed())
                    h.assertTrue(abs(next - correction) < 0.0001, "Sub-degree final correction overshot or failed to settle")
                }
                // From 179.8 toward -179.8 the short route is 0.4 degrees across 180. Adding 179.8
                // and wrapping must therefore give 0.
                val wrapped = HmgErgonomics.step(179.8f, -179.8f, true,
                    e.getMechanicalErgonomics(), e.getAimSpeedMultiplier(), e.getMinimumClosingSpeed())
                h.assertTrue(abs(Mth.wrapDegrees(wrapped + 179.8f)) < 0.001,
                    "Finishing yaw chose the wrong path across 180 degrees")
                op.discard(); e.discard(); h.succeed()
            }
        }
    }
    @GameTest(timeoutTicks = 80, batch = "at_emplacement_feed", template = "sentry_test")
    @JvmStatic fun feedCannotBeSkippedByRemountOrTrigger(h: GameTestHelper){val e=setup(h,3);val p=FakePlayerFactory.get(h.level,GameProfile(UUID.randomUUID(),"AtRate"));p.setPos(e.position());h.level.addFreshEntity(p);p.startRiding(e,true)
        // shot holds the last shotSerial seen, last holds the tick of that shot, and emptyAt holds
        // the first tick with no ammo.
        var shot=0;var last=-100L;var emptyAt=-1L;var dismounted=false
        // The trigger is held down every tick for the whole test.
        h.onEachTick{e.acceptInput(p,0f,0f,true)
            // Consecutive shots must be at least 20 ticks apart.
            if(e.shotSerial!!>shot){if(shot>0){h.assertTrue(h.level.gameTime-last>=20,"Reload was skipped on remount")};last=h.level.gameTime;shot=e.shotSerial!!
                // After shots 1 and 2 the operator dismounts, remounts and presses the trigger
                // again, which must not cut the feed short.
                if(shot<3){p.stopRiding();p.startRiding(e,true);e.acceptInput(p,0f,0f,false);e.acceptInput(p,0f,0f,true)}}
            if(e.ammoRemaining==0){if(emptyAt<0)emptyAt=h.level.gameTime
                // For 10 ticks after ammo runs out, the operator must stay mounted and the
                // emplacement must stay ACTIVE.
                if(!dismounted){h.assertTrue(shot==3 && p.vehicle===e && e.phase==AbstractHellpodEntity.Phase.ACTIVE,
                    "Empty cannon ejected its operator or began retracting")
                    if(h.level.gameTime-emptyAt>=10){p.stopRiding();dismounted=true}
                } else if(h.level.gameTime>emptyAt+10){h.assertTrue(p.vehicle==null&&e.phase==AbstractHellpodEntity.Phase.RETRACTING,"Empty cannon did not retract after voluntary dismount")
                    p.discard();e.discard();h.succeed()}}}}
    @GameTest(timeoutTicks = 45, batch = "at_emplacement_free_feed", template = "sentry_test")
    @JvmStatic fun feedKeepsAimAndAllowsTrackingForTwentyTicks(h: GameTestHelper) {
        val e = setup(h)
        // The gun is preset to 15/-30, the same as the first input, so it fires without first
        // turning.
        val tag = CompoundTag(); e.saveWithoutId(tag); tag.putFloat("HmgYaw", 15f); tag.putFloat("HmgPitch", -30f); e.load(tag)
        val p = FakePlayerFactory.get(h.level, GameProfile(UUID.randomUUID(), "AtFreeFeed"))
        p.setPos(e.position()); h.level.addFreshEntity(p); p.startRiding(e, true)
        var shotAt = -1L
        var feedTicks = 0
        h.onEachTick {
            val elapsed = if (shotAt < 0) 0L else h.level.gameTime - shotAt
            // From 6 ticks after the shot, the requested aim moves to 25/-20.
            val moving = elapsed >= 6
            // The trigger is held only until the first shot is registered, so a second shot means
            // the trigger was never released.
            e.acceptInput(p, if (moving) 25f else 15f, if (moving) -20f else -30f, shotAt < 0)
            if (shotAt < 0 && e.shotSerial!! > 0) shotAt = h.level.gameTime
            if (shotAt >= 0) {
                val feedElapsed = h.level.gameTime - shotAt
                if (feedElapsed < 20) {
                    // For 20 ticks after the shot, the feed must be active with a shot interval of
                    // 20. Pitch must stay near -20 or lower, never levelled.
                    h.assertTrue(e.isMechanicallyFeeding && e.getShotInterval() == 20, "Supply clock must remain one second")
                    h.assertTrue(e.weaponPitch < -19.9f, "Reload unexpectedly levelled the gun")
                    feedTicks++
                } else {
                    // The feed must end after exactly 20 counted ticks. By then the gun must have
                    // tracked to 25/-20, which shows aim kept moving during the feed.
                    h.assertTrue(feedTicks == 20 && !e.isMechanicallyFeeding, "Supply did not finish in exactly twenty ticks")
                    h.assertTrue(abs(e.weaponYaw - 25f) < 0.001 && abs(e.weaponPitch + 20f) < 0.001,
                        "Aim was locked during supply")
                    h.assertTrue(e.shotSerial == 1, "Unexpected second shot")
                    p.discard(); e.discard(); h.succeed()
                }
            }
        }
    }
    @GameTest(timeoutTicks = 10, batch = "at_emplacement_damage", template = "sentry_test")
    @JvmStatic fun realShellDirectHitAndThreeToSevenMetreBlast(h: GameTestHelper){val pos=h.absolutePos(BlockPos(15,240,15));val origin=Vec3(pos.x+.5,pos.y.toDouble(),pos.z+.5);val shell=(ModEntities.ANTI_TANK_EMPLACEMENT_SHELL.get().create(h.level)!! as AntiTankEmplacementShellEntity)
        shell.setPos(origin);shell.tickCount=1;shell.setExplosionDestroy(false);h.level.addFreshEntity(shell)
        // Four ravagers are placed along x at offsets 0, 3, 5 and 7.1. Adding half the bounding
        // width puts each near face at exactly its offset.
        val mobs=listOf(0.0,3.0,5.0,7.1).map{EntityType.RAVAGER.create(h.level)!!.apply{isNoAi=true
            isNoGravity=true
            // Zero armor and 1000 health let the damage be read directly without any target dying.
            getAttribute(Attributes.ARMOR)!!.baseValue=0.0
            getAttribute(Attributes.MAX_HEALTH)!!.baseValue=1000.0
            health=1000f
            setPos(origin.x+it+bbWidth/2,origin.y-.5,origin.z);h.level.addFreshEntity(this)}}
        val before=mobs.map{it.health};mobs.forEach{h.level.getChunkAt(it.blockPosition())}
        // After two ticks a direct hit on the first ravager is applied at the origin.
        h.runAfterDelay(2){ shell.onHitEntity(ExtendedEntityRayTraceResult(EntityResult(mobs[0],origin,false,false)))
            // Expected losses are 220 for the direct hit, 20 at 3 metres, 9.5 at 5 metres and 0
            // past 7 metres, each within 0.03.
            listOf(220f,20f,9.5f,0f).forEachIndexed{i,v->h.assertTrue(abs(before[i]-mobs[i].health-v)<0.03,"Real shell damage at index $i: ${before[i]-mobs[i].health}");mobs[i].discard()};h.succeed()}}
}
