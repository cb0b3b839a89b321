/*
 * Handles marking on the client. Each client tick, queued key presses become mark requests sent to
 * the server; a press counts as a cancel when the player is looking at one of their own marks. The
 * receive method stores the server's snapshot for the current dimension, along with the game time
 * it arrived. Each frame, project turns the stored marks into screen-space labels, and hud draws
 * them afterwards. The labels list is rebuilt every frame and read by both hud and tick, so the
 * cancel decision uses the last projected frame. The four counters are only ever incremented.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.LOGGER
import com.example.sbwhelldiver.marking.TargetMarks
import com.example.sbwhelldiver.network.BeaconNetwork
import com.example.sbwhelldiver.network.MarkRequestPacket
import com.example.sbwhelldiver.network.MarkSnapshotPacket
import com.mojang.blaze3d.platform.InputConstants
import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.locale.Language
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.ClientPlayerNetworkEvent
import net.minecraftforge.client.event.RegisterKeyMappingsEvent
import net.minecraftforge.client.event.RenderGuiEvent
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.client.settings.KeyConflictContext
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector4f
import org.lwjgl.glfw.GLFW
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

@Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT])
object TargetMarkClient {
  /**
   * The x position is the projected screen point, and y sits 30 pixels above it. The remaining
   * value is in ticks, and distance is the rounded number of blocks from the player's eyes.
   */
  data class Label(val mark: TargetMarks.View, val point: Vec3, val x: Int, val y: Int, val hovered: Boolean, val remaining: Int, val distance: Int)

  @Mod.EventBusSubscriber(modid = "sbw_helldiver", value = [Dist.CLIENT], bus = Mod.EventBusSubscriber.Bus.MOD)
  object Bindings {
    /**
     * This is registered on the mod event bus, separately from the outer object's game bus
     * handlers.
     */
    @SubscribeEvent fun register(e: RegisterKeyMappingsEvent) = e.register(KEY)
  }

  private val ICON = ResourceLocation("sbw_helldiver", "textures/gui/target_mark.png")
  private val LOCATION = ResourceLocation("sbw_helldiver", "textures/gui/target_mark_location.png")
  private val CORNERS = ResourceLocation("sbw_helldiver", "textures/gui/target_mark_corners.png")
  private val POINTER = ResourceLocation("sbw_helldiver", "textures/gui/target_mark_pointer.png")
  val KEY: KeyMapping = KeyMapping("key.sbw_helldiver.mark", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, "key.categories.sbw_helldiver")
  var rendered = 0
    private set
  var expanded = 0
    private set
  var compact = 0
    private set
  var requests = 0
    private set
  /**
   * Disabling drops both lists, so marks received earlier stay hidden after re-enabling until the
   * next snapshot arrives.
   */
  var enabled = true
    set(value) {
      field = value
      if (!value) {
        entries = emptyList()
        labels = emptyList()
      }
    }
  private var entries: List<TargetMarks.View> = emptyList()
  var labels: List<Label> = emptyList()
    private set
  /**
   * This is the game time of the last accepted snapshot; project counts each mark's remaining time
   * down from it.
   */
  private var receivedAt = 0L
  const val COMPACT_SCALE = 0.72f

  fun receive(packet: MarkSnapshotPacket) {
    val level = Minecraft.getInstance().level ?: return
    // A snapshot for another dimension is ignored, and the previous entries are kept.
    if (level.dimension().location() != packet.dimension) return
    entries = packet.marks
    receivedAt = level.gameTime
  }

  /**
   * On logout, all mark state is cleared and marking is re-enabled.
   */
  @SubscribeEvent fun disconnect(e: ClientPlayerNetworkEvent.LoggingOut) { entries = emptyList(); labels = emptyList(); enabled = true }

  @SubscribeEvent fun tick(e: TickEvent.ClientTickEvent) {
    if (e.phase != TickEvent.Phase.END) return
    val mc = Minecraft.getInstance()
    val player = mc.player ?: return
    // Clicks are drained so that presses made while a screen is open or marking is off do not fire
    // later.
    if (mc.screen != null || !enabled) { while (KEY.consumeClick()) Unit; return }
    while (KEY.consumeClick()) {
      val camera = mc.gameRenderer.mainCamera
      val direction = Vec3.directionFromRotation(camera.xRot, camera.yRot)
      // Pressing the key while looking at one of our own marks cancels it instead of placing a new one
      val cancel = labels.any { it.hovered && it.mark.owner == player.uuid }
      // This logs only when the JVM system property is set to true.
      if (java.lang.Boolean.getBoolean("sbw_helldiver.markSmokeTest")) LOGGER.info("MARK_REQUEST start={} direction={} cancel={}", camera.position, direction, cancel)
      // One packet is sent for each queued click.
      BeaconNetwork.CHANNEL.sendToServer(MarkRequestPacket(camera.position, direction, cancel))
      requests++
    }
  }

  @SubscribeEvent fun project(e: RenderLevelStageEvent) {
    if (e.stage != RenderLevelStageEvent.Stage.AFTER_LEVEL) return
    // Labels are cleared first so that every early return leaves nothing to draw.
    labels = emptyList()
    val mc = Minecraft.getInstance()
    val level = mc.level ?: return
    if (!enabled || mc.options.hideGui || mc.screen != null) return
    // This is the inverse camera rotation turned 180 degrees about Y; applied to camera-relative
    // deltas, it yields clip space.
    val view = Matrix4f().rotationY(Math.PI.toFloat()).rotate(Quaternionf(e.camera.rotation()).conjugate())
    val matrix = Matrix4f(e.projectionMatrix).mul(view)
    val camera = e.camera.position
    val w = mc.window.guiScaledWidth
    val h = mc.window.guiScaledHeight
    labels = entries.mapNotNull { entry ->
      val remaining = (entry.remaining - (level.gameTime - receivedAt)).toInt()
      if (remaining <= 0) return@mapNotNull null
      // An entity found by id is used only if its UUID matches the target; otherwise the stored
      // point is used.
      val entity = if (entry.entityId >= 0) level.getEntity(entry.entityId)?.takeIf { it.uuid == entry.target } else null
      if ((entity as? LivingEntity)?.isAlive == false) return@mapNotNull null
      // The label aims at the mid-height of the entity's interpolated position.
      val point = entity?.let { it.getPosition(e.partialTick).add(0.0, it.bbHeight * 0.5, 0.0) } ?: entry.point
      val delta = point.subtract(camera)
      // Project the world point into GUI-scaled screen space
      val clip = matrix.transform(Vector4f(delta.x.toFloat(), delta.y.toFloat(), delta.z.toFloat(), 1f))
      // A w value near or below zero means the point is behind the camera.
      if (clip.w <= 0.001f) return@mapNotNull null
      // Normalised device coordinates become GUI pixels: clip.x/w of 0 maps to w/2, and 1 maps to
      // w.
      val x = (clip.x / clip.w * 0.5 + 0.5) * w
      val y = (-clip.y / clip.w * 0.5 + 0.5) * h
      // Points within 12 pixels of either side, 14 of the top or 24 of the bottom are dropped, not
      // clamped.
      if (x !in 12.0..(w - 12.0) || y !in 14.0..(h - 24.0)) return@mapNotNull null
      val ix = x.roundToInt()
      // The icon is drawn 30 pixels above the point, so the pointer below it lands on the target.
      val iy = y.roundToInt() - 30
      // The screen centre must lie within 15 pixels horizontally, and between 44 pixels above and
      // 5 below the projected point. With h=240, y must be between 115 and 164.
      val hovered = abs(x - w * 0.5) <= 15.0 && y - 44.0 <= h * 0.5 && h * 0.5 <= y + 5.0
      Label(entry, point, ix, iy, hovered, remaining, point.distanceTo(mc.player?.eyePosition ?: camera).roundToInt())
    }
    // Among the hovered labels, the one whose shifted position is closest to the centre wins.
    // Identity comparison then leaves exactly one label hovered.
    val focus = labels.filter { it.hovered }.minByOrNull { hypot(it.x - w * 0.5, it.y - h * 0.5) }
    labels = labels.map { it.copy(hovered = it === focus) }
  }

  @SubscribeEvent fun hud(e: RenderGuiEvent.Post) {
    val mc = Minecraft.getInstance()
    if (!enabled || mc.options.hideGui || mc.screen != null) return
    val g = e.guiGraphics
    labels.forEach { label ->
      val x = label.x
      val y = label.y
      // A hovered label is drawn at full size, and every other label at 72 percent.
      val scale = if (label.hovered) 1f else COMPACT_SCALE
      g.pose().pushPose()
      // Scaling is done around the projected point (x, y+30), so a compact label shrinks toward
      // its target.
      g.pose().translate(x.toDouble(), y + 30.0, 0.0)
      g.pose().scale(scale, scale, 1f)
      g.pose().translate(-x.toDouble(), -y - 30.0, 0.0)
      val hostile = label.mark.hostile
      val accent = if (hostile) 0xFFFF7777.toInt() else 0xFFF3F0DC.toInt()
      g.fill(x - 11, y - 11, x + 12, y + 12, 0x58272727)
      // The fill is flushed before the shader colour changes, so the batched background is not
      // tinted by the later state.
      g.flush()
      RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc()
      // Custom icons are drawn untinted; the default textures are tinted red when hostile, or
      // cream otherwise.
      if (label.mark.icon.isNotEmpty()) RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
      else if (hostile) RenderSystem.setShaderColor(1f, 0.42f, 0.42f, 1f)
      else RenderSystem.setShaderColor(1f, 0.98f, 0.91f, 1f)
      if (label.mark.icon.isEmpty()) g.blit(if (label.mark.target == null) LOCATION else ICON, x - 9, y - 9, 0f, 0f, 19, 19, 19, 19)
      else g.blit(ResourceLocation("sbw_helldiver", label.mark.icon.replace("textures/item/", "textures/gui/target_marks/")), x - 9, y - 9, 19, 19, 0f, 0f, 64, 64, 64, 64)
      RenderSystem.setShaderColor(1f, 1f, 1f, 1f); RenderSystem.disableBlend()
      // A value of 160 ticks fills every corner. With 100 remaining, ratio×4 is 2.5: corners 0 and
      // 1 are full, corner 2 is at half alpha and corner 3 is hidden.
      val ratio = label.remaining / 160.0
      g.flush()
      RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc()
      // Each of the four corners fades out in turn as the mark's remaining time runs down
      repeat(4) { i ->
        val part = (ratio * 4 - i).coerceIn(0.0, 1.0).toFloat()
        if (part <= 0f) return@repeat
        // The index runs clockwise from the top-left: top-left, top-right, bottom-right, then
        // bottom-left.
        val cx = if (i == 0 || i == 3) 0 else 12
        val cy = if (i < 2) 0 else 12
        RenderSystem.setShaderColor(1f, if (hostile) 0.42f else 0.98f, if (hostile) 0.42f else 0.91f, part)
        g.blit(CORNERS, x - 11 + cx, y - 11 + cy, cx.toFloat(), cy.toFloat(), 11, 11, 23, 23)
      }
      RenderSystem.setShaderColor(1f, 1f, 1f, 1f); RenderSystem.disableBlend()
      val distance = Component.translatable("hud.sbw_helldiver.mark_distance", label.distance)
      g.drawString(mc.font, distance, x - mc.font.width(distance) / 2, y + 13, 0xFFF4F1DF.toInt(), true)
      g.flush()
      RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc()
      RenderSystem.setShaderColor(if (hostile) 1f else 0.96f, if (hostile) 0.42f else 0.95f, if (hostile) 0.42f else 0.88f, 1f)
      g.blit(POINTER, x - 5, y + 24, 0f, 0f, 11, 7, 11, 7)
      RenderSystem.setShaderColor(1f, 1f, 1f, 1f); RenderSystem.disableBlend()
      if (label.hovered) {
        val textX = x + 17
        // The name is clipped to fit before the right screen edge, with at least 16 pixels of
        // width allowed.
        val name = mc.font.substrByWidth(label.mark.name, (mc.window.guiScaledWidth - textX - 5).coerceAtLeast(16))
        g.drawString(mc.font, Language.getInstance().getVisualOrder(name), textX, y - 9, accent, true)
        // The cancel hint appears only on the player's own marks, matching tick's rule for sending
        // a cancel.
        if (label.mark.owner == mc.player?.uuid) {
          val key = KEY.translatedKeyMessage
          val keyW = max(9, mc.font.width(key) + 4)
          g.fill(textX, y + 2, textX + keyW, y + 12, 0xFFE5E5DB.toInt())
          g.drawString(mc.font, key, textX + 2, y + 3, 0xFF262626.toInt(), false)
          g.drawString(mc.font, Component.translatable("hud.sbw_helldiver.cancel_mark"), textX + keyW + 4, y + 3, 0xFFF4F1DF.toInt(), true)
        }
        expanded++
      } else compact++
      g.pose().popPose()
      rendered++
    }
  }
}
