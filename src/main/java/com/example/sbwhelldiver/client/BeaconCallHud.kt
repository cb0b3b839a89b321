/*
 * Picks the stratagem beacon whose beam passes nearest the crosshair and draws its call label
 * beside it. After each world render, project maps every marker's beam into clip space, finds
 * where the beam crosses the screen's horizontal centre line and keeps the marker closest to the
 * centre as label. draw, called later with the partial tick, renders that label using the grey
 * icon copies that the resource reload builds. project must run before draw in each frame, because
 * draw only reads the label that project stored.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.entity.AbstractHellpodEntity
import com.example.sbwhelldiver.entity.StratagemMarker
import com.example.sbwhelldiver.stratagem.Stratagems
import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.systems.RenderSystem
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector4f

/** Shows the call label for the stratagem beacon closest to the crosshair. */
@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object BeaconCallHud : ResourceManagerReloadListener {
    const val ICON_SIZE = 12
    const val AIM_MARGIN = 32
    const val TITLE_COLOR = 0xFFDB4A
    /**
     * Counts the diagnostic log lines so that at most three are written.
     */
    private var projectionDiagnostics = 0

    data class Label(
        val marker: StratagemMarker,
        val x: Int,
        val y: Int,
        val iconSize: Int,
        val distance: Double,
    )

    /**
     * Replaced in every project pass; null means no beacon is close enough to the crosshair.
     */
    var label: Label? = null
        private set

    /**
     * Maps a stratagem id to the dynamic texture registered for its grey icon.
     */
    private val whiteIcons = mutableMapOf<String, ResourceLocation>()
    var monochromeIconCount = 0
        private set

    /** Rebuilds translucent light-grey copies of every stratagem icon. */
    override fun m_6213_(manager: ResourceManager) {
        val mc = Minecraft.m_91087_()
        // Textures from the previous reload are released before the map is cleared, so they are
        // not left registered.
        whiteIcons.values.forEach(mc.f_90987_::m_118513_)
        whiteIcons.clear()
        monochromeIconCount = 0
        Stratagems.definitions.forEach { def ->
            manager.m_213713_(def.icon).orElseThrow().m_215507_().use { stream ->
                NativeImage.m_85058_(stream).use { source ->
                    val white = NativeImage(source.m_84982_(), source.m_85084_(), false)
                    repeat(source.m_85084_()) { y ->
                        repeat(source.m_84982_()) { x ->
                            val pixel = source.m_84985_(x, y)
                            // Alpha is scaled to 65%, so a fully opaque 255 becomes 165.
                            val alpha = (((pixel ushr 24) and 0xFF) * 0.65f).toInt()
                            // A pixel counts as lit if any channel reaches 80. Channel order does
                            // not matter, because the maximum ignores it and the grey written has
                            // equal channels. Unlit pixels become fully transparent.
                            val lit = maxOf(pixel and 0xFF, (pixel ushr 8) and 0xFF, (pixel ushr 16) and 0xFF) >= 80
                            white.m_84988_(x, y, if (lit) (alpha shl 24) or 0xDADADA else 0)
                        }
                    }
                    val location = ResourceLocation("sbw_helldiver", "dynamic/call_icon/${def.id}")
                    mc.f_90987_.m_118495_(location, DynamicTexture(white))
                    whiteIcons[def.id] = location
                    monochromeIconCount++
                }
            }
        }
    }

    @SubscribeEvent
    fun project(event: RenderLevelStageEvent) {
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_LEVEL) return
        val mc = Minecraft.m_91087_()
        // Cleared first, so a missing level, hidden GUI or open screen leaves no stale label.
        label = null
        val level = mc.f_91073_ ?: return
        if (mc.f_91066_.f_92062_ || mc.f_91080_ != null) return

        val camera = event.camera.m_90583_()
        // Rotation-only view matrix: positions are already relative to the camera, so no
        // translation is needed.
        val view = Matrix4f().rotationY(3.1415927f).rotate(Quaternionf(event.camera.m_253121_()).conjugate())
        val matrix = Matrix4f(event.projectionMatrix).mul(view)
        val width = mc.m_91268_().m_85445_()
        val height = mc.m_91268_().m_85446_()
        val beamHeight = AbstractHellpodEntity.descentSpawnHeight()
        var closest = Double.POSITIVE_INFINITY

        level.m_104735_().filterIsInstance<StratagemMarker>().forEach { marker ->
            if (marker.m_213877_() || marker.stratagem == null || marker.elapsedTicks == 0) return@forEach
            val x = (marker.m_20185_() - camera.f_82479_).toFloat()
            val z = (marker.m_20189_() - camera.f_82481_).toFloat()
            val bottom = matrix.transform(Vector4f(x, (marker.m_20186_() + 0.2 - camera.f_82480_).toFloat(), z, 1f))
            val top = matrix.transform(Vector4f(x, (marker.m_20186_() + beamHeight - camera.f_82480_).toFloat(), z, 1f))
            // Logs only when the sbw_helldiver.beaconSmokeTest system property is true and the
            // marker's x is beyond 590.
            if (java.lang.Boolean.getBoolean("sbw_helldiver.beaconSmokeTest") &&
                marker.m_20185_() > 590.0 &&
                projectionDiagnostics++ < 3
            ) {
                LOGGER.info(
                    "CALL_HUD_PROJECTION: camera={} marker={} rotation={} bottom={} top={}",
                    camera,
                    marker.m_20182_(),
                    event.camera.m_253121_(),
                    bottom,
                    top,
                )
            }
            // Where the beam crosses the vertical screen centre.
            val denominator = top.y - bottom.y
            if (abs(denominator) < 1.0e-6) return@forEach
            // Clip y is linear along the segment, so this fraction gives clip y = 0, the vertical
            // centre. With bottom.y = -2 and top.y = 6 it is 0.25. A fraction outside 0..1 means
            // the beam misses the centre line.
            val bottomFraction = -bottom.y / denominator
            if (bottomFraction !in 0f..1f) return@forEach
            val point = bottom.lerp(top, bottomFraction)
            // A near-zero or negative w means the point is behind the camera; a z outside -w..w
            // lies outside the depth range.
            if (point.w <= 1.0e-5f || point.z < -point.w || point.z > point.w) return@forEach
            val screenX = (point.x / point.w * 0.5f + 0.5f) * width
            val aimError = abs(screenX - width / 2.0)
            // Accepts only beams within AIM_MARGIN pixels of the centre that beat the best so far.
            if (aimError > AIM_MARGIN || aimError >= closest) return@forEach
            closest = aimError
            label = Label(
                marker = marker,
                x = screenX.toDouble().roundToInt(),
                y = height / 2,
                iconSize = ICON_SIZE,
                distance = marker.m_20182_().m_82554_(mc.f_91074_?.m_20182_() ?: camera),
            )
        }
    }

    fun draw(gui: GuiGraphics, partial: Float) {
        val mc = Minecraft.m_91087_()
        val active = label ?: return
        val marker = active.marker
        if (mc.f_91066_.f_92062_ || mc.f_91080_ != null || marker.m_213877_()) return
        val def = marker.stratagem ?: return
        val icon = whiteIcons[def.id] ?: return
        // The icon sits 10 pixels right of the beam, vertically centred on it, above a dark
        // backdrop one pixel wider on each side.
        val x = active.x + 10
        val y = active.y - ICON_SIZE / 2

        gui.m_280509_(x - 1, y - 1, x + ICON_SIZE + 1, y + ICON_SIZE + 1, 0x50000000)
        gui.m_280262_()
        RenderSystem.enableBlend()
        RenderSystem.defaultBlendFunc()
        // The whole 64x64 texture is scaled down to ICON_SIZE, with blending on for the scaled
        // alpha.
        gui.m_280411_(icon, x, y, ICON_SIZE, ICON_SIZE, 0f, 0f, 64, 64, 64, 64)
        RenderSystem.disableBlend()

        val distance = "${active.distance.roundToInt()}m"
        gui.m_280056_(mc.f_91062_, distance, x + ICON_SIZE / 2 - mc.f_91062_.m_92895_(distance) / 2, y + ICON_SIZE + 3, 0xFFFFFF, true)
        val left = x + ICON_SIZE + 5
        val name = Component.m_237115_(def.translation)
        // Ticks to whole seconds, rounded up and never negative: 61 ticks with partial 0.5 gives
        // 60.5 / 20 = 3.025, which shows as 00:04. ticksLeft must not be null here.
        val timerLeft = ceil((marker.ticksLeft!! - partial).coerceAtLeast(0.0f) / 20f).toInt()
        val timer = String.format(Locale.ROOT, "%02d:%02d", timerLeft / 60, timerLeft % 60)
        gui.m_280614_(mc.f_91062_, name, left, active.y - 10, TITLE_COLOR, true)
        val status = if (marker.hasArrived) Component.m_237115_("hud.sbw_helldiver.arrived") else Component.m_237110_("hud.sbw_helldiver.arrival_countdown", timer)
        gui.m_280614_(mc.f_91062_, status, left, active.y + 2, 0xDDE1E5, true)
    }
}
