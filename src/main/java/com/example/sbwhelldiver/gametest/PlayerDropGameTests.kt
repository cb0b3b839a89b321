/*
 * Game tests that run the player hellpod on a real server level: descent schedule and braking,
 * occupant protection, release on removal, save and reload, landing-site checks, the marking and
 * drop commands, and steering. Most tests lay a stone floor below the fixed point `at`, spawn a
 * fake player there, launch a pod through `drop`, check results with the helper's assertions, then
 * call `clean` before succeeding. `TargetMarks`, `MarkSettings` and `PlayerDrops` hold state that
 * outlives a test, so the tests that change them reset or clear it before finishing.
 */
package com.example.sbwhelldiver.gametest

import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.HellpodCapEntity
import com.example.sbwhelldiver.entity.PlayerDrops
import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.marking.MarkSettings
import com.example.sbwhelldiver.marking.TargetMarks
import com.mojang.authlib.GameProfile
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTest
import net.minecraft.gametest.framework.GameTestHelper
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.common.util.FakePlayer
import net.minecraftforge.event.entity.living.LivingAttackEvent
import net.minecraftforge.gametest.GameTestHolder
import net.minecraftforge.gametest.PrefixGameTestTemplate

/** Real-server player hellpod scenarios, including lifecycle and command permission. */
@GameTestHolder("sbw_helldiver_drop")
@PrefixGameTestTemplate(false)
object PlayerDropGameTests {
	/**
	 * Shared high point used as the player's spawn, the pod's landing target and, raised by 0.35,
	 * the expected exit position.
	 */
	private val at = Vec3(8.5, 300.0, 8.5)

	private fun floor(h: GameTestHelper) {
		// Lays a 31 by 31 stone square one block below `at`, so landing checks and the exit
		// position find solid ground.
		for (x in -15..15) for (z in -15..15) h.m_177100_().m_7731_(BlockPos.m_274446_(at).m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 2)
	}

	private fun player(h: GameTestHelper): FakePlayer {
		val level = h.m_177100_()
		// Each fake player gets a random UUID, so a second call such as the steering test's
		// stranger is a separate player; the name suffix is a random number from 0 to 999.
		val profile = GameProfile(UUID.randomUUID(), "DropTest" + h.m_177100_().f_46441_.m_188503_(1_000))
		// Rejects any teleport to a different level and moves the player in place otherwise.
		return object : FakePlayer(level, profile) {
			// Teleports must stay inside the test level
			override fun m_8999_(l: ServerLevel, x: Double, y: Double, z: Double, yaw: Float, pitch: Float) { if (l !== m_9236_()) error("Check failed."); m_7678_(x, y, z, yaw, pitch) }
		}.also { it.m_146884_(at) }
	}

	private fun drop(h: GameTestHelper): Pair<PlayerHellpodEntity, ServerPlayer> {
		floor(h); val p = player(h)
		val d = ModEntities.PLAYER_HELLPOD.get().m_20615_(h.m_177100_())!!
		// `launch` returns whether the player was mounted; a false result fails the test here.
		h.m_246336_(d.launch(p, at), "Cannot mount a launched transport")
		return d to p
	}

	private fun clean(h: GameTestHelper, d: PlayerHellpodEntity, p: ServerPlayer) {
		d.release(); d.m_146870_(); p.m_146870_()
		// Removes cap entities within 30 blocks of the pod's bounds so leftovers do not carry into
		// other tests.
		h.m_177100_().m_45976_(HellpodCapEntity::class.java, d.m_20191_().m_82400_(30.0)).forEach { it.m_146870_() }
	}

	@JvmStatic
	@GameTest(m_177042_ = 230, m_177043_ = "player_drop", m_177046_ = "eagle_test")
	fun completesDescentRaisesPlayerAndRestoresDamage(h: GameTestHelper) {
		// Health is recorded here so the damage check below can compare against it.
		val (d, p) = drop(h); val hp = p.m_21223_()
		h.m_246336_(d.m_20186_() > at.f_82480_ + 700 && p.m_20202_() === d, "Player did not start in the high pod")
		// The brake switch point is taken as 68 ticks before the impact deadline, and the schedule
		// is checked over the last 131 ticks.
		val end = d.impactDeadline!!.toDouble(); val boundary = end - 68
		var previous = d.scheduledHeight(end - 131)
		// Height must fall strictly on every one of the 131 ticks.
		for (t in 1..131) { val y = d.scheduledHeight(end - 131 + t); h.m_246336_(y < previous, "Descent stalled or rose at tick $t"); previous = y }
		// One-sided slopes with a 0.001-tick step on each side of the boundary; they must differ
		// by under 0.01 blocks per tick.
		val before = (d.scheduledHeight(boundary - 0.001) - d.scheduledHeight(boundary)) / 0.001
		val after = (d.scheduledHeight(boundary) - d.scheduledHeight(boundary + 0.001)) / 0.001
		h.m_246336_(kotlin.math.abs(before - after) < 0.01, "Brake boundary has a velocity discontinuity")
		// Height one tick before impact must be 4.9 to 5.1 blocks above landing, so the final tick
		// still moves about 5 blocks.
		val d1 = d.scheduledHeight(end - 1) - d.landingY
		h.m_246336_(4.9 <= d1 && d1 <= 5.1, "Touchdown no longer retains the reference terminal speed")
		// Five points of damage while riding must leave health unchanged.
		p.m_6469_(h.m_177100_().m_269111_().m_269318_(), 5f); h.m_246336_(p.m_21223_() == hp, "Transport failed to protect occupant")
		// An ordinary dismount request must not remove the player from a falling pod.
		p.m_8127_(); h.m_246336_(p.m_20202_() === d, "Ordinary sneak dismount escaped a falling pod")
		h.m_177306_(64) {
			val d2 = d.m_20186_() - d.landingY
			// By tick 64 the pod must be braking, 470 to 501 blocks above its landing height.
			h.m_246336_(d.braking && (470.0 <= d2 && d2 <= 501.0), "Player brake did not start at reference height/time: y=${d.m_20186_() - d.landingY}")
		}
		// By tick 146 the pod has landed and is deploying, with the player still aboard.
		h.m_177306_(146) { h.m_246336_(d.phase == AbstractHellpodEntity.Phase.DEPLOYING && p.m_20202_() === d, "Early release phase=${d.phase} age=${d.phaseAge} removed=${d.m_213877_()} passenger=${p.m_20202_()} noPhysics=${p.f_19794_} at=${p.m_20182_()}") }
		h.m_177306_(201) {
			// By tick 201 the pod is active and has released the player; the 230-tick limit leaves
			// margin after this check.
			h.m_246336_(d.phase == AbstractHellpodEntity.Phase.ACTIVE && !p.m_20159_(), "Player did not exit after opening")
			// The released player must have no noclip and no fall distance, and must stand within
			// 0.01 of the point 0.35 above `at`.
			h.m_246336_(!p.f_19794_ && p.f_19789_ == 0f && p.m_20182_().m_82554_(at.m_82520_(0.0, 0.35, 0.0)) < 0.01, "Exit left noclip, fall damage, or a wrong position")
			// `post` returns true when the event was cancelled, so false here means the pod no
			// longer blocks attacks.
			h.m_246336_(!MinecraftForge.EVENT_BUS.post(LivingAttackEvent(p, h.m_177100_().m_269111_().m_269264_(), 1f)), "Protection remained after exit")
			clean(h, d, p); h.m_177412_()
		}
	}

	@JvmStatic
	@GameTest(m_177042_ = 20, m_177043_ = "drop_cleanup", m_177046_ = "eagle_test")
	fun removingTransportReleasesSafely(h: GameTestHelper) {
		// Removing the pod after one tick must release the player at once at the same exit point.
		val (d, p) = drop(h); d.m_8119_(); d.m_146870_()
		h.m_246336_(!p.m_20159_() && !p.f_19794_ && p.m_20182_().m_82554_(at.m_82520_(0.0, 0.35, 0.0)) < 0.01, "Removed pod passenger=${p.m_20202_()}, noclip=${p.f_19794_}, pos=${p.m_20182_()}, expected=$at")
		clean(h, d, p); h.m_177412_()
	}

	@JvmStatic
	@GameTest(m_177042_ = 20, m_177043_ = "drop_saved", m_177046_ = "eagle_test")
	fun transportSaveKeepsOwnerDestinationAndPhase(h: GameTestHelper) {
		// Writes the pod to a tag and loads it into a fresh entity, which must match the occupant,
		// the deadline and the height scheduled 30 ticks ahead.
		val (d, p) = drop(h); val tag = CompoundTag(); d.m_20240_(tag)
		val r = ModEntities.PLAYER_HELLPOD.get().m_20615_(h.m_177100_())!!; r.m_20258_(tag)
		h.m_246336_(r.occupant == p.m_20148_() && r.impactDeadline == d.impactDeadline && r.scheduledHeight(h.m_177100_().m_46467_() + 30.0) == d.scheduledHeight(h.m_177100_().m_46467_() + 30.0), "Save lost occupant or descent schedule")
		r.m_146870_(); clean(h, d, p); h.m_177412_()
	}

	@JvmStatic
	@GameTest(m_177042_ = 20, m_177043_ = "drop_safe", m_177046_ = "eagle_test")
	fun landingRejectsAirWaterAndBlockedHeadroom(h: GameTestHelper) {
		floor(h); val p = player(h)
		h.m_246336_(PlayerHellpodEntity.safeLanding(h.m_177100_(), p, at), "Flat solid ground rejected")
		val vec = at.m_82520_(0.0, 4.0, 0.0)
		h.m_246336_(!PlayerHellpodEntity.safeLanding(h.m_177100_(), p, vec), "Floating landing accepted")
		val b = BlockPos.m_274446_(at)
		// Stone placed above the landing block fills the headroom; the next line restores air
		// before testing water.
		h.m_177100_().m_7731_(b.m_7494_(), Blocks.f_50069_.m_49966_(), 2)
		h.m_246336_(!PlayerHellpodEntity.safeLanding(h.m_177100_(), p, at), "Blocked headroom accepted")
		h.m_177100_().m_7731_(b.m_7494_(), Blocks.f_50016_.m_49966_(), 2)
		h.m_177100_().m_7731_(b, Blocks.f_49990_.m_49966_(), 2)
		h.m_246336_(!PlayerHellpodEntity.safeLanding(h.m_177100_(), p, at), "Water landing accepted")
		// Air is restored at the landing block so the column is left empty.
		h.m_177100_().m_7731_(b, Blocks.f_50016_.m_49966_(), 2); p.m_146870_(); h.m_177412_()
	}

	@JvmStatic
	@GameTest(m_177042_ = 20, m_177043_ = "mark_command", m_177046_ = "eagle_test")
	fun markingCommandClearsHiddenOrdersAndRejectsInput(h: GameTestHelper) {
		// Source with permission level 4.
		val p = player(h); val server = h.m_177100_().m_7654_(); val source = server.m_129893_().m_81327_(h.m_177100_()).m_81325_(4)
		// A mark is stored first so that disabling marking has something it must clear.
		val level = h.m_177100_(); val uuid = p.m_20148_(); TargetMarks.put(level, uuid, null, at)
		h.m_246336_(server.m_129892_().m_230957_(source, "helldivers marking false") == 1, "Marking command missing")
		h.m_246336_(!MarkSettings.get(server).enabled && TargetMarks.current(level, uuid) == null, "Disabling left a hidden instruction")
		// Marking input aimed straight down after disabling must not create a mark.
		TargetMarks.input(p, p.m_146892_(), Vec3(0.0, -1.0, 0.0), false)
		h.m_246336_(TargetMarks.current(level, uuid) == null, "Disabled marking accepted a packet")
		// The settings are written to a tag to check that the disabled flag is saved.
		val n = CompoundTag(); MarkSettings.get(server).m_7176_(n)
		h.m_246336_(!n.m_128471_("Enabled"), "World flag was not saved")
		server.m_129892_().m_230957_(source, "helldivers marking true")
		h.m_246336_(MarkSettings.get(server).enabled, "Marking failed to re-enable")
		// Marks are global, so they are cleared before the test finishes.
		TargetMarks.clear(); p.m_146870_(); h.m_177412_()
	}

	@JvmStatic
	@GameTest(m_177042_ = 60, m_177043_ = "drop_command", m_177046_ = "eagle_test")
	fun commandSelectsPlayerAndRejectsPermissionZero(h: GameTestHelper) {
		floor(h); val p = player(h); val server = h.m_177100_().m_7654_()
		// Source built from the player with permission level 0; the drop command must return 0.
		val source = p.m_20203_().m_81327_(h.m_177100_()).m_81325_(0)
		h.m_246336_(server.m_129892_().m_230957_(source, "helldivers drop @s") == 0, "Unprivileged source triggered a drop")
		val admin = source.m_81325_(4)
		// With level 4 and explicit coordinates the command returns 1 and creates a pending order,
		// but does not mount the player yet.
		h.m_246336_(server.m_129892_().m_230957_(admin, "helldivers drop @s 8.5 300 8.5") == 1, "Selector drop command failed")
		val uuid = p.m_20148_(); val order = PlayerDrops.pending(uuid)!!
		h.m_246336_(!p.m_20159_(), "Drop started before loading confirmation")
		// A random token must not match the pending order.
		PlayerDrops.ready(p, UUID.randomUUID())
		h.m_246336_(!p.m_20159_(), "Forged readiness token launched a drop")
		// A second drop for a player with an order already pending must return 0.
		h.m_246336_(server.m_129892_().m_230957_(admin, "helldivers drop @s") == 0, "Repeated call duplicated a pending transport")
		h.m_177306_(25) {
			// At tick 25 the real token mounts the player and removes the pending order.
			PlayerDrops.ready(p, order.token)
			val d = p.m_20202_() as? PlayerHellpodEntity
			h.m_246336_(d != null && PlayerDrops.pending(p.m_20148_()) == null, "Loading-confirmed player is not transported")
			h.m_246336_(!d!!.shouldRiderSit(), "Transport forces sitting pose")
			clean(h, d, p); h.m_177412_()
		}
	}

	@JvmStatic
	@GameTest(m_177042_ = 30, m_177043_ = "drop_steer", m_177046_ = "eagle_test")
	fun steeringIsBoundedOwnerOnlyAndMovesLanding(h: GameTestHelper) {
		// A second fake player acts as a non-owner; the pod's starting Z is kept for comparison.
		val (d, p) = drop(h); val stranger = player(h); val z = d.m_20189_()
		d.acceptSteering(stranger, 1f, 0f); d.m_8119_(); h.m_246336_(d.m_20189_() == z, "Another player steered the pod")
		d.acceptSteering(p, Float.NaN, 0f); d.m_8119_(); h.m_246336_(d.m_20189_() == z, "Non-finite input moved the pod")
		// Five ticks of full input must move Z by more than 1 and at most 2.251 blocks, about 0.45
		// per tick.
		d.acceptSteering(p, 1f, 0f); repeat(5) { d.m_8119_() }
		h.m_246336_(d.m_20189_() > z + 1.0 && d.m_20189_() <= z + 2.251, "Steering didn't use the bounded speed")
		val n = CompoundTag(); d.m_20240_(n)
		// The saved exit Z must follow the pod's current Z.
		h.m_246336_(kotlin.math.abs(n.m_128459_("ExitZ") - d.m_20189_()) < 0.001, "Steering did not move the landing point")
		// Reloads the pod's own tag with the phase set to deploying, which stands in for
		// touchdown; steering after that must not move it.
		val tag = CompoundTag(); d.m_20240_(tag); tag.m_128405_("HellpodPhase", AbstractHellpodEntity.Phase.DEPLOYING.ordinal); d.m_20258_(tag)
		val stopped = d.m_20189_(); d.acceptSteering(p, 1f, 0f); d.m_8119_(); h.m_246336_(d.m_20189_() == stopped, "Steering continued after touchdown")
		stranger.m_146870_(); clean(h, d, p); h.m_177412_()
	}
}
