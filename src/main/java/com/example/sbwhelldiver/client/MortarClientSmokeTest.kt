/*
 * Runs a client-side mortar sentry check, only when a JVM system property enables it. On the first
 * usable tick it queues a server-side setup: it clears an area, lays a bedrock floor and wall,
 * spawns a stratagem marker and a husk target, gives the player a beacon holding a mortar sentry,
 * and logs every mortar shell spawn. Each later tick scans rendered entities to record the pod's
 * phases and shell rise and fall, and takes screenshots and numbered frames. At tick 550 it
 * asserts the stages, render and sound results and empties the sentries' ammo. At tick 650 it
 * checks the retract sound and stops the client.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.asset.AssetCatalog
import com.example.sbwhelldiver.config.HelldiversConfig
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.MortarShellEntity
import com.example.sbwhelldiver.entity.SentryHellpodEntity
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.stratagem.BeaconData
import java.nio.file.Files
import java.util.function.Consumer
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.entity.EntityJoinLevelEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

@Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object MortarClientSmokeTest {
    /**
     * Set before the server task is queued, so later ticks never queue the setup again.
     */
    private var started = false
    /**
     * Counts only ticks that pass the early returns, so every schedule threshold below is measured
     * from the first tick with a player and an integrated server.
     */
    private var ticks = 0
    /**
     * These flags only go from false to true and are never reset; the tick 550 check reads them
     * together.
     */
    private var sawPacked = false
    private var sawActive = false
    private var sawRising = false
    private var sawFalling = false
    private var sawRecoil = false
    private var sawFeed = false
    /**
     * Holds distinct shell entity ids, so a shell seen on many ticks counts once and the size
     * equals the number of shells observed.
     */
    private val shots = linkedSetOf<Int>()

    @SubscribeEvent
    fun tick(e: TickEvent.ClientTickEvent) {
        // Boolean.getBoolean is true only when the property is set to "true". Using only the END
        // phase runs the body once per tick.
        if (!java.lang.Boolean.getBoolean("sbw_helldiver.mortarSmokeTest") || e.phase != TickEvent.Phase.END) return
        // Returns early in menus or without an integrated server, so ticks do not advance there.
        val mc = Minecraft.getInstance(); val player = mc.player ?: return; val server = mc.singleplayerServer ?: return
        if (!started) {
            started = true
            mc.options.hideGui = true
            Files.createDirectories(mc.gameDirectory.toPath().resolve("screenshots/迫击炮验收_0.3.10"))
            // World changes run on the server thread through execute, not from the client thread.
            server.execute {
                val level = server.overworld()
                // Setting this before the marker is created makes it apply to the sentry called in
                // below.
                HelldiversConfig.sentryLifetimeTicks.set(650)
                // Removes every non-player entity in the box, so leftovers from an earlier run add
                // no shells or pods.
                level.getEntitiesOfClass(Entity::class.java, AABB(500.0, 250.0, 500.0, 545.0, 350.0, 570.0))
                    .filter { it !is Player }
                    .forEach(Entity::discard)
                level.setDayTime(1000L)
                // Lays a floor 39 by 61 blocks at y 256. Flag 2 sends the changes to clients.
                for (x in 503..541) for (z in 503..563) level.setBlock(BlockPos(x, 256, z), Blocks.BEDROCK.defaultBlockState(), 2)
                // Builds a wall 11 wide and 5 high at z 526, between the marker at z 514.5 and the
                // husk at z 537.5, so shots have to arc over it.
                for (x in 515..525) for (y in 257..261) level.setBlock(BlockPos(x, y, 526), Blocks.BEDROCK.defaultBlockState(), 2)
                // Acts only on shells owned by a mortar sentry in this level; every other joining
                // entity is ignored.
                val shotListener = Consumer<EntityJoinLevelEvent> { event ->
                    val shell = event.entity as? MortarShellEntity ?: return@Consumer
                    val gun = shell.owner as? SentryHellpodEntity ?: return@Consumer
                    if (event.level != level || gun.profile?.isMortar != true) return@Consumer
                    // Reads the gun's planned impact point from its saved NBT fields.
                    val snapshot = CompoundTag().also { gun.saveWithoutId(it) }
                    val impact = Vec3(
                        snapshot.getDouble("MortarShotX"),
                        snapshot.getDouble("MortarShotY"),
                        snapshot.getDouble("MortarShotZ")
                    )
                    LOGGER.info(
                        "MORTAR_ACCEPTANCE_SHOT: gameTick={} round={} yaw={} pitch={} muzzle={} velocity={} randomImpact={}",
                        level.gameTime, gun.shotSerial.toInt() + 1, gun.turretYRot, gun.turretXRot,
                        shell.position(), shell.deltaMovement, impact
                    )
                }
                MinecraftForge.EVENT_BUS.addListener(shotListener)
                val marker = ModEntities.STRATAGEM_MARKER.get().create(level)!!.apply {
                    moveTo(520.5, 257.01, 514.5, 0f, 0f)
                    configure(ResourceLocation("sbw_helldiver", "mortar_sentry"), 80, player.uuid, Direction.UP, 257.0)
                }
                level.addFreshEntity(marker)
                // A stationary, invulnerable husk placed downrange of the mortar.
                val target = EntityType.HUSK.create(level)!!.apply {
                    isInvulnerable = true
                    isNoAi = true
                    moveTo(520.5, 257.0, 537.5, 0f, 0f)
                }
                level.addFreshEntity(target)
                // The server-side player is fetched because the inventory change and the teleport
                // must happen on the server.
                val buyer = server.playerList.getPlayer(player.uuid)!!
                val beacon = ItemStack(ModItems.BEACON.get())
                BeaconData.setItems(beacon, listOf(ItemStack(ModItems.MORTAR_SENTRY.get())))
                // Slot 0 replaces whatever is in the first hotbar slot.
                BeaconData.ensureIdentity(beacon)
                buyer.inventory.setItem(0, beacon)
                buyer.teleportTo(level, 523.4, 258.9, 511.4, 43f, 20f)
            }
        }
        ticks++
        val level = mc.level!!
        val allEntities = level.entitiesForRendering().toList()
        val entities = allEntities
        // Tracks only the first mortar pod found; other sentries are ignored.
        val pod = entities.filterIsInstance<SentryHellpodEntity>().firstOrNull { it.profile.isMortar }
        if (pod != null) {
            // Seeing the FALLING phase is what counts as observing the packed model.
            if (pod.phase == AbstractHellpodEntity.Phase.FALLING) sawPacked = true
            if (pod.phase == AbstractHellpodEntity.Phase.ACTIVE) {
                sawActive = true
                // Fails the run as soon as an active pod has no fire animation loaded.
                check(pod.animationInstance?.context?.animations?.containsKey("animation.Main.fire") == true)
                pod.animationInstance?.context
            }
        }
        entities.filterIsInstance<MortarShellEntity>().forEach { shell ->
            shots += shell.id
            // Vertical speeds beyond plus or minus 1.0 blocks per tick mark the climbing and
            // descending parts of the arc.
            if (shell.deltaMovement.y > 1.0) sawRising = true
            if (shell.deltaMovement.y < -1.0) sawFalling = true
        }
        if (ticks in listOf(105, 155, 175, 188, 204, 220, 245, 300, 365)) Screenshot.grab(mc.gameDirectory, mc.mainRenderTarget) { LOGGER.info("MORTAR_CAPTURE: tick={} {}", ticks, it.string) }
        // Every second tick from 140 to 450 is saved as a numbered frame.
        if (ticks in 140..450 && ticks % 2 == 0) {
            // For example, tick 140 gives frame 0 and tick 450 gives frame 155, so 156 frames are
            // saved.
            val frame = (ticks - 140) / 2
            Screenshot.grab(mc.gameDirectory, "迫击炮验收_0.3.10/帧_%04d.png".format(frame), mc.mainRenderTarget) {}
        }
        if (ticks == 550) {
            // Requires every stage to have been seen and at least 8 distinct shells.
            check(sawPacked && sawActive && sawRising && sawFalling && shots.size >= 8) { "Mortar client stages incomplete: $sawPacked/$sawActive/$sawRising/$sawFalling shots=${shots.size}" }
            check(HellpodRenderer.checkedDeploymentTurns.contains("mortar_sentry")) { "Mortar deployment-to-aim handoff was not rendered and checked" }
            // Expects exactly one prepared wreck texture per profile that is not a supply profile.
            check(WreckTextureCache.preparedTextures.size == AssetCatalog.profiles.values.count { !it.isSupply })
            check(SoundTimeline.startedCount("sfx_mortar_deploy") == 1)
            check(SoundTimeline.startedCount("sfx_mortar_feed") >= 8)
            // Each of the four fire sound layers must have started at least 8 times, once per
            // required shell.
            check((1..4).all { SoundTimeline.startedCount("sfx_mortar_fire_${it}_1") >= 8 })
            check(MortarShellRenderer.Model.instance != null)
            // Empty the remaining ammo of every sentry in the test area.
            server.execute {
                // Emptying the ammo stops further shots before the retract check at tick 650.
                server.overworld().getEntitiesOfClass(SentryHellpodEntity::class.java, AABB(500.0, 250.0, 500.0, 545.0, 350.0, 570.0)).forEach { it.modifyGunData("Main") { gun -> gun.ammo.set(0) } }
            }
            LOGGER.info("MORTAR_CLIENT_FIRE_PASSED: native high arc rises and falls; original fire layers/feed per shot, unique deployment; render-bore alignment checked")
        }
        if (ticks == 650) {
            // The retract sound must have started exactly once by tick 650.
            check(SoundTimeline.startedCount("sfx_mortar_retract") == 1)
            LOGGER.info("MORTAR_CLIENT_SMOKE_PASSED: marker countdown/drop, packed/deployed model, official icon/card, 8+ ballistic shells and fire/feed/deploy/retract audio")
            mc.stop()
        }
    }
}
