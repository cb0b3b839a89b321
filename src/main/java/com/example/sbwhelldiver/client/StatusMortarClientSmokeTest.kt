/*
 * Runs a client-side end-to-end check of the gas and EMS mortar sentries, and only when the system
 * property sbw_helldiver.statusMortarSmokeTest is true. On the first qualifying tick it queues
 * server-thread work that clears and floors a test area, registers a shell-spawn listener, places
 * two markers with husk and cow targets, and moves the player. Later ticks pin the camera, record
 * which pods reached ACTIVE and which field kinds appear, and every 20 ticks the server collects
 * applied effects into thread-safe sets. Fixed tick counts then trigger screenshots and the
 * assertions at 690, the field removal at 740 and the audio shutdown checks at 800.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.MortarFieldEntity
import com.example.sbwhelldiver.entity.MortarShellEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModEffects
import com.example.sbwhelldiver.init.ModEntities
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.animal.Cow
import net.minecraft.world.entity.monster.Husk
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.entity.EntityJoinLevelEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

/**
 * Registered for the client dist only; all run state lives in these fields, and started is never
 * reset, so setup runs once per client session.
 */
@Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object StatusMortarClientSmokeTest {
    /**
     * Ensures the server-side setup block is queued exactly once.
     */
    private var started = false
    /**
     * Counts END-phase ticks only after a player and an integrated server exist; every scheduled
     * step and screenshot window is keyed to this value, with the first counted tick being 1.
     */
    private var tick = 0
    /**
     * Filled by the spawn listener on the server thread and read on the client thread, hence the
     * concurrent map and synchronized lists; keys are profile ids, values are the game times of
     * each shot.
     */
    private val shots: ConcurrentHashMap<String, MutableList<Long>> = ConcurrentHashMap()
    /**
     * Client-thread only; the tick-690 check expects two kinds.
     */
    private val observedFields = mutableSetOf<MortarFieldEntity.Kind>()
    /**
     * Profile ids of mortar sentries seen in ACTIVE phase; two are expected.
     */
    private val pods = mutableSetOf<String>()
    /**
     * Set on the server thread once a gas mortar sentry has rejected a gassed target, and read on
     * the client at tick 690.
     */
    private val poisonedExclusionChecked = AtomicBoolean(false)
    /**
     * Collects "gas", "confusion" and "stun" as a set, so repeats are ignored; all three are
     * required.
     */
    private val serverEffects = ConcurrentHashMap.newKeySet<String>()

    @SubscribeEvent
    fun tick(event: TickEvent.ClientTickEvent) {
        // getBoolean yields false when the property is absent, so normal sessions do nothing here.
        if (!java.lang.Boolean.getBoolean("sbw_helldiver.statusMortarSmokeTest")) { return }
        if (event.phase != TickEvent.Phase.END) { return }

        val mc = Minecraft.m_91087_()
        // With no player or no integrated server the tick returns before counting, so the schedule
        // starts only once both exist.
        val player = mc.f_91074_ ?: return
        val server = mc.m_91092_() ?: return
        if (!started) {
            started = true
            mc.f_91066_.f_92062_ = true
            // The screenshot subfolder must exist before any frame is written into it.
            Files.createDirectories(mc.f_91069_.toPath().resolve("screenshots/$SHOT_DIR"))
            server.execute {
                val level = server.m_129783_()
                // Same x and z bounds are reused for later sentry, field and effect queries.
                val area = AABB(600.0, 250.0, 600.0, 690.0, 350.0, 715.0)
                level.m_45976_(Entity::class.java, area).filterNot { it is Player }.forEach { it.m_146870_() }
                level.m_8615_(1000)
                // Places a block at y 256 over x 603..681 and z 603..710, under markers and mobs
                // placed at y 257.
                for (x in 603 until 682) for (z in 603 until 711) {
                    level.m_7731_(BlockPos(x, 256, z), Blocks.f_50752_.m_49966_(), 2)
                }
                // Record every shell fired by a status mortar sentry and verify it leaves from the muzzle
                MinecraftForge.EVENT_BUS.addListener { spawn: EntityJoinLevelEvent ->
                    val shell = spawn.entity as? MortarShellEntity ?: return@addListener
                    val gun = shell.m_19749_() as? SentryHellpodEntity ?: return@addListener
                    // Only shells in this server level from gas or EMS profiles are recorded;
                    // everything else is ignored.
                    if (spawn.level === level && (gun.profile.isGasMortar || gun.profile.isEmsMortar)) {
                        shots.computeIfAbsent(gun.profile.id) { Collections.synchronizedList(mutableListOf()) }.add(level.m_46467_())
                        val tag = CompoundTag(); gun.m_20240_(tag)
                        // The origin is read back from the gun's saved MortarShotX/Y/Z tags and
                        // logged under the label randomImpact.
                        val origin = Vec3(tag.m_128459_("MortarShotX"), tag.m_128459_("MortarShotY"), tag.m_128459_("MortarShotZ"))
                        LOGGER.info("STATUS_MORTAR_SHOT: type={} time={} velocity={} randomImpact={}", gun.profile.id, level.m_46467_(), shell.m_20184_(), origin)
                        // The shell's position must lie within 1.0e-5 of getShootPos("Main",
                        // 1.0f), otherwise check throws inside the listener.
                        check(shell.m_20182_().m_82554_(gun.getShootPos("Main", 1.0f)) < 1.0e-5)
                    }
                }
                // Index 0 sets up the gas lane at x 619.5 and index 1 the EMS lane at x 659.5.
                listOf("gas_mortar_sentry", "ems_mortar_sentry").forEachIndexed { index, id ->
                    val x = 619.5 + index * 40.0
                    (ModEntities.STRATAGEM_MARKER.get().m_20615_(level) as StratagemMarker).run {
                        m_7678_(x, 257.01, 612.5, 0f, 0f); configure(ResourceLocation("sbw_helldiver", id), 80, player.m_20148_(), Direction.UP, 257.0); level.m_7967_(this)
                    }
                    (EntityType.f_20458_.m_20615_(level) as Husk).run {
                        // One husk per lane, 20 blocks along z from its marker, with a 2000
                        // attribute base and 2000f health value.
                        m_21557_(true); m_20331_(true); m_21051_(Attributes.f_22276_)!!.m_22100_(2000.0); m_21153_(2000f); m_7678_(x, 257.0, 632.5, 0f, 0f); level.m_7967_(this)
                    }
                    // Only the gas lane gets three extra husks at z 649.5, 666.5 and 683.5 (632.5
                    // + 17·j).
                    if (index == 0) {
                        for (j in 1 until 4) (EntityType.f_20458_.m_20615_(level) as Husk).run {
                            m_21557_(true); m_20331_(true); m_6034_(x, 257.0, 632.5 + j * 17); level.m_7967_(this)
                        }
                    }
                    // Five cows per lane at offsets −3.0 to +3.0 in x, all at z 633.5.
                    for (i in -2..2) (EntityType.f_20557_.m_20615_(level) as Cow).run {
                        m_21557_(true); m_21051_(Attributes.f_22276_)!!.m_22100_(2000.0); m_21153_(2000f); m_6034_(x + i * 1.5, 257.0, 633.5); level.m_7967_(this)
                    }
                }
                // The position and angles match the camera values forced every tick below.
                server.m_6846_().m_11259_(player.m_20148_())!!.m_8999_(level, 626.0, 260.0, 607.5, 55f, 38f)
            }
        }

        tick++
        player.m_146922_(55f); player.f_19859_ = 55f; player.m_146926_(38f); player.f_19860_ = 38f
        mc.f_91066_.m_231927_().m_231514_(1.0)
        if (tick % 100 == 0) LOGGER.info("STATUS_MORTAR_CAMERA: tick={} xyz={} yaw={} pitch={}", tick, player.m_20182_(), player.m_146908_(), player.m_146909_())

        val level = mc.f_91073_!!
        // Copied to a list so both filters iterate the same snapshot.
        val entities = level.m_104735_().toList()
        entities.filterIsInstance<SentryHellpodEntity>().filter { it.profile.isGasMortar || it.profile.isEmsMortar }.forEach {
            if (it.phase == AbstractHellpodEntity.Phase.ACTIVE) pods.add(it.profile.id)
        }
        entities.filterIsInstance<MortarFieldEntity>().forEach { observedFields.add(it.kind) }

        // At tick 350 the view moves to x 666 with pitch 28, nearer the EMS lane.
        if (tick == 350) {
            server.execute {
                server.m_6846_().m_11259_(player.m_20148_())!!.m_8999_(server.m_129783_(), 666.0, 261.5, 608.0, 55f, 28f)
            }
        }

        // Collect applied status effects; gassed targets must be rejected by gas mortar sentries
        if (tick % 20 == 0) {
            // This query's y range tops out at 270, unlike the 350 used elsewhere.
            server.execute {
                val living = server.m_129783_().m_45976_(LivingEntity::class.java, AABB(600.0, 250.0, 600.0, 690.0, 270.0, 715.0))
                living.forEach { target ->
                    if (target.m_21023_(ModEffects.GAS.get())) {
                        serverEffects += "gas"
                        // For each gassed target, every gas mortar sentry must return false from
                        // validTarget; one such pass sets the flag.
                        server.m_129783_().m_45976_(SentryHellpodEntity::class.java, AABB(600.0, 250.0, 600.0, 690.0, 350.0, 715.0))
                            .filter { it.profile.isGasMortar }
                            .forEach { check(!it.validTarget(target)); poisonedExclusionChecked.set(true) }
                    }
                    if (target.m_21023_(ModEffects.CONFUSION.get())) serverEffects += "confusion"
                    if (target.m_21023_(ModEffects.STUN.get())) serverEffects += "stun"
                }
            }
        }

        // Every second tick from 180 to 680 gives frames 0000 to 0250; tick 182, for example,
        // becomes frame 0001.
        if (tick in 180..680 && tick % 2 == 0) Screenshot.m_92295_(mc.f_91069_, "$SHOT_DIR/帧_%04d.png".format((tick - 180) / 2), mc.m_91385_()) {}
        if (tick in setOf(220, 290, 330, 430, 520, 590)) Screenshot.m_92295_(mc.f_91069_, "$SHOT_DIR/视图_$tick.png", mc.m_91385_()) {}

        if (tick == 690) {
            // These counts come from sets, so only distinct pods, kinds and effect names count.
            check(pods.size == 2 && observedFields.size == 2 && serverEffects.size == 3) { "Missing rendered pods/fields/status effects: $pods$observedFields$serverEffects" }
            check((shots["gas_mortar_sentry"]?.size ?: 0) >= 4)
            check(poisonedExclusionChecked.get()) { "Poisoned target exclusion was not tested" }
            check((shots["ems_mortar_sentry"]?.size ?: 0) >= 3)
            shots.forEach { (id, times) ->
                val minimum = if (id.startsWith("gas")) 80L else 120L
                check(times.zipWithNext().all { it.second - it.first >= minimum }) { "Single shot global cooldown violated: $id$times" }
            }
            check(SoundTimeline.startedCount("sfx_mortar_deploy") == 2) { SoundTimeline.debugReport() }
            check(MortarFieldAudio.startedCount("sfx_gas_mortar_impact_1") >= 3) { MortarFieldAudio.debugReport() }
            // All six gas impact variants must have been started the same number of times.
            check((1..6).map { MortarFieldAudio.startedCount("sfx_gas_mortar_impact_$it") }.distinct().size == 1)
            check(MortarFieldAudio.startedCount("sfx_ems_mortar_impact_1") >= 3) { MortarFieldAudio.debugReport() }
            check((1..4).all { MortarFieldAudio.startedCount("sfx_ems_mortar_field_$it") >= 3 }) { MortarFieldAudio.debugReport() }
            check((1..6).all { MortarFieldAudio.allocatedChannel("sfx_gas_mortar_impact_$it") }) { MortarFieldAudio.debugReport() }
            check(MortarFieldAudio.allocatedChannel("sfx_gas_mortar_loop") && MortarFieldAudio.allocatedChannel("sfx_ems_mortar_impact_1")) { MortarFieldAudio.debugReport() }
            check((1..4).all { MortarFieldAudio.allocatedChannel("sfx_ems_mortar_field_$it") }) { MortarFieldAudio.debugReport() }
            LOGGER.info("STATUS_MORTAR_IMPACT_AUDIO_PASSED: {}", MortarFieldAudio.debugReport())
            LOGGER.info("STATUS_MORTAR_CLIENT_PASSED: pods={} fields={} effects={} shots={}", pods, observedFields, serverEffects, shots)
            // Setting every sentry's Main ammo to 0 stops firing before fields are removed at tick
            // 740.
            server.execute {
                server.m_129783_().m_45976_(SentryHellpodEntity::class.java, AABB(600.0, 250.0, 600.0, 690.0, 350.0, 715.0)).forEach {
                    it.modifyGunData("Main") { gunData -> gunData.ammo.set(0) }
                }
            }
        }
        if (tick == 740) {
            server.execute {
                // Fields are removed here so the gas fade can finish before the tick-800 checks.
                server.m_129783_().m_45976_(MortarFieldEntity::class.java, AABB(600.0, 250.0, 600.0, 690.0, 350.0, 715.0)).forEach { it.m_146870_() }
            }
        }
        if (tick == 800) {
            // Needs at least one completed gas fade and no gas sounds still active.
            check(MortarFieldAudio.gasFadeCompletions > 0 && MortarFieldAudio.activeGasSounds == 0) { MortarFieldAudio.debugReport() }
            LOGGER.info("STATUS_MORTAR_IMPACT_AUDIO_STOP_PASSED: {}", MortarFieldAudio.debugReport())
            check(SoundTimeline.startedCount("sfx_mortar_retract") == 2)
            LOGGER.info("STATUS_MORTAR_CLIENT_COMPLETE: deployment, single-shot firing, original sound layers, gas/EMS fields, three debuffs and recovery rendered")
            // Reached only when every check has passed, since a failed check throws first.
            mc.m_91395_()
        }
    }

    /**
     * Subfolder under screenshots, shared by directory creation and both screenshot file names.
     */
    private const val SHOT_DIR = "特殊迫击炮验收_0.3.12"
}
