/*
 * Keeps the client's copy of the server's stratagem cooldown snapshot and turns it into
 * per-stratagem display state, HUD text and icon drawing. receive stores the snapshot and indexes
 * its entries by id; visual reads them against a clock extrapolated from the server time;
 * automaticNotice, available, text and drawIcon all derive from visual. On resource reload,
 * m_6213_ builds a greyscale texture for each icon, and drawIcon uses it for blocked icons and
 * fill overlays. Logging out clears the snapshot so nothing stale carries over.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.network.CooldownSnapshotPacket
import com.example.sbwhelldiver.stratagem.CallPhase
import com.example.sbwhelldiver.stratagem.StratagemDefinition
import com.example.sbwhelldiver.stratagem.Stratagems
import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.ClientPlayerNetworkEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import kotlin.math.ceil

@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "sbw_helldiver")
object StratagemCooldownClient : ResourceManagerReloadListener {
	data class Visual(
		val phase: CallPhase = CallPhase.READY,
		val start: Long = 0,
		val end: Long = 0,
		val remaining: Int = -1,
		val rearming: Boolean = false,
		val blocked: Boolean = false,
	) {
		/**
		 * Fraction of the start-to-end span that has passed, clamped to 0..1; for example start
		 * 100, end 300 and now 200 give 0.5. An empty or inverted span counts as finished.
		 */
		fun progress(now: Double) =
			if (end <= start) 1.0
			else ((now - start) / (end - start)).coerceIn(0.0, 1.0)
	}
	private var data = CompoundTag()
	private var serverTime = 0L
	private var localTime = 0L
	/**
	 * Maps each source icon to its generated grey texture id. Icons with no entry fall back to
	 * their coloured texture.
	 */
	private val grey = linkedMapOf<ResourceLocation, ResourceLocation>()
	private var entries: Map<String, CompoundTag> = emptyMap()

	fun receive(packet: CooldownSnapshotPacket) {
		data = packet.state
		serverTime = packet.serverTime
		// Entries are indexed by their "Id" string; with duplicate ids, the last one wins.
		entries = data.m_128437_("Entries", 10)
			.map { it as CompoundTag }
			.associateBy { it.m_128461_("Id") }
		// The local world time is recorded at the same moment as serverTime, so now can add only
		// the time that has passed locally since this packet arrived.
		localTime = Minecraft.m_91087_().f_91073_?.m_46467_() ?: 0L
	}

	@SubscribeEvent
	fun logout(event: ClientPlayerNetworkEvent.LoggingOut) {
		// With no "Enabled" key left, visual returns the default ready state for every id until
		// the next snapshot arrives.
		data = CompoundTag()
		entries = emptyMap()
		serverTime = 0L
		localTime = 0L
	}

	fun commands(loadout: List<StratagemDefinition?>): List<StratagemDefinition> {
		// Eagle commands are offered if the snapshot lists equipped eagles or any non-null loadout
		// slot has an id starting with "eagle_".
		val eagleAccess =
			data.m_128437_("EquippedEagles", 8).isNotEmpty() ||
					loadout.any { it?.id?.startsWith("eagle_") == true }
		return Stratagems.commands(loadout.filterNotNull(), eagleAccess)
	}

	/**
	 * For example, serverTime 1000, localTime 500, a current world time of 520 and partial 0.5
	 * give 1020.5. Without a world, the local delta is zero.
	 */
	fun now(partial: Float = 0f) =
		serverTime.toDouble() + ((Minecraft.m_91087_().f_91073_?.m_46467_() ?: localTime) - localTime) + partial

	fun visual(id: String, partial: Float = 0f): Visual {
		// The checks run in priority order and the first match wins: the eagle rearm window, then
		// thrown, arriving, eagle turnaround, cooldown, and finally ready.
		if (!data.m_128441_("Enabled") || !data.m_128471_("Enabled")) return Visual()
		val now = now(partial)
		val entry = entries[id]
		val eagle = id.startsWith("eagle_")
		if (eagle && data.m_128454_("RearmEnd") > now)
			return Visual(CallPhase.COOLDOWN, data.m_128454_("RearmStart"), data.m_128454_("RearmEnd"), entry?.m_128451_("Remaining") ?: -1, rearming = true, blocked = true)
		if (id == "eagle_rearm") return Visual()
		val remaining = entry?.m_128451_("Remaining") ?: -1
		// A missing entry, or a phase index outside CallPhase, is treated as READY. remaining
		// stays -1 when there is no entry.
		val phase = entry?.let { CallPhase.entries.getOrNull(it.m_128451_("Phase")) } ?: CallPhase.READY
		val end = entry?.m_128454_("End") ?: 0L
		if (phase == CallPhase.THROWN) return Visual(phase, remaining = remaining, blocked = true)
		if (phase == CallPhase.ARRIVING && end > now) return Visual(phase, entry!!.m_128454_("Start"), end, remaining, blocked = true)
		if (eagle && data.m_128454_("TurnaroundEnd") > now)
			return Visual(CallPhase.COOLDOWN, data.m_128454_("TurnaroundStart"), data.m_128454_("TurnaroundEnd"), remaining, blocked = true)
		if (phase == CallPhase.COOLDOWN && end > now)
			return Visual(phase, entry!!.m_128454_("Start"), end, remaining, blocked = true)
		// The entry for id itself cannot match here, because its thrown and live-arriving cases
		// have already returned.
		val otherEagleInFlight = eagle && entries.values.any {
			it.m_128461_("Id").startsWith("eagle_") &&
				(it.m_128451_("Phase") == CallPhase.THROWN.ordinal
					|| it.m_128451_("Phase") == CallPhase.ARRIVING.ordinal && it.m_128454_("End") > now)
		}
		return Visual(remaining = remaining, blocked = eagle && (remaining == 0 || otherEagleInFlight))
	}

	fun automaticNotice(id: String, partial: Float = 0f): Boolean {
		val visual = visual(id, partial)
		if (
			visual.phase == CallPhase.THROWN ||
			visual.phase == CallPhase.ARRIVING
		) return true
		// Cooldowns are announced only in their last 60 units before end, and only if uses remain
		// or a rearm is running; for example, 45 left with remaining 2 returns true.
		return visual.phase == CallPhase.COOLDOWN &&
			(visual.end - now(partial)).let { it in 0.0..60.0 } &&
			(visual.remaining != 0 || visual.rearming)
	}

	fun available(id: String) =
		!visual(id).blocked && (id != "eagle_rearm" || !data.m_128441_("Enabled") || data.m_128471_("Enabled"))

	fun text(v: Visual, partial: Float): Component? {
		// The first matching case picks the text key. remaining -1 (no entry) never reads as
		// "no_uses", and a ready, unblocked stratagem gets no text.
		val key = when {
			v.rearming -> "rearming"
			v.phase == CallPhase.ARRIVING -> "arrival"
			v.phase == CallPhase.COOLDOWN -> "cooldown"
			v.phase == CallPhase.THROWN -> "waiting_beacon"
			v.remaining == 0 -> "no_uses"
			v.blocked -> "eagle_busy"
			else -> return null
		}
		// For example, end - now = 1210 gives ceil(60.5) = 61, shown as "01:01". Past the end, the
		// value is clamped to "00:00".
		val seconds = ceil(((v.end - now(partial)).coerceAtLeast(0.0)) / 20).toInt()
		return Component.m_237110_("hud.sbw_helldiver.$key", "%02d:%02d".format(seconds / 60, seconds % 60))
	}

	fun drawIcon(gui: GuiGraphics, def: StratagemDefinition, x: Int, y: Int, partial: Float) {
		val v = visual(def.id, partial)
		val g = grey[def.icon] ?: def.icon
		val arrival = v.phase == CallPhase.ARRIVING
		val cooling = v.phase == CallPhase.COOLDOWN
		// The full icon is drawn in colour while arriving or unblocked, and in grey otherwise.
		gui.m_280411_(if (arrival || !v.blocked) def.icon else g, x, y, 26, 26, 0f, 0f, 64, 64, 64, 64)
		if (arrival || (cooling && (v.remaining != 0 || v.rearming))) {
			val h = (v.progress(now(partial)) * 26).toInt().coerceIn(0, 26)
			// The overlay covers the top h rows, with its source height scaled from 26 to 64;
			// progress 0.5 gives h = 13 and a source height of 32. While arriving, grey fills over
			// colour; during cooldown, colour fills over grey.
			if (h > 0) gui.m_280411_(if (arrival) g else def.icon, x, y, 26, h, 0f, 0f, 64, (h * 64f / 26).toInt(), 64, 64)
		}
	}

	// Builds a greyscale copy of every stratagem icon for the blocked and cooldown overlays.
	override fun m_6213_(manager: ResourceManager) {
		val textures = Minecraft.m_91087_().f_90987_
		// Textures from the previous reload are handed back to the texture manager before the map
		// is rebuilt. Icons the resource manager lacks are skipped, so they keep drawing in
		// colour.
		grey.values.forEach(textures::m_118513_)
		grey.clear()
		(Stratagems.definitions + Stratagems.eagleRearm).forEach { def ->
			val source = manager.m_213713_(def.icon).orElse(null) ?: return@forEach
			val image = source.m_215507_().use { input -> NativeImage.m_85058_(input) }
			// Splits a pixel into three 8-bit channels, taken from the lowest bits upward.
			fun rgb(c: Int) = doubleArrayOf((c and 255).toDouble(), (c ushr 8 and 255).toDouble(), (c ushr 16 and 255).toDouble())
			val paper = rgb(image.m_84985_(0, 0))
			val red = rgb(image.m_84985_(1, 1))
			var artBase = image.m_84985_(0, 0)
			var artLuma = -1.0
			// The brightest opaque pixel is taken as the artwork colour.
			for (yy in 0 until image.m_85084_()) for (xx in 0 until image.m_84982_()) {
				val c = image.m_84985_(xx, yy)
				val v = rgb(c)
				val luma = v[0] * 0.2126 + v[1] * 0.7152 + v[2] * 0.0722
				if (c ushr 24 != 0 && luma > artLuma) {
					artBase = c
					artLuma = luma
				}
			}
			val black = rgb(artBase)
			val redVector = DoubleArray(3) { red[it] - paper[it] }
			val blackVector = DoubleArray(3) { black[it] - paper[it] }
			fun dot(a: DoubleArray, b: DoubleArray) = a.indices.sumOf { a[it] * b[it] }
			val redRedBlack = dot(redVector, redVector)
			val redBlack = dot(redVector, blackVector)
			val blackBlack = dot(blackVector, blackVector)
			// Solving offset as a·redVector + b·blackVector by least squares, the alpha expression
			// below equals a + b. A determinant of 1 or less means the axes are nearly parallel,
			// so only the artwork axis is used.
			val determinant = redRedBlack * blackBlack - redBlack * redBlack
			// Each pixel is projected onto the background-to-category and background-to-artwork colour axes
			// to get how much of the foreground it shows, which becomes its grey level.
			for (yy in 0 until image.m_85084_()) for (xx in 0 until image.m_84982_()) {
				val c = image.m_84985_(xx, yy)
				val v = rgb(c)
				val offset = DoubleArray(3) { v[it] - paper[it] }
				val alpha = if (determinant > 1) {
					((dot(offset, redVector) * (blackBlack - redBlack) + dot(offset, blackVector) * (redRedBlack - redBlack))
						/ determinant).coerceIn(0.0, 1.0)
				} else (dot(offset, blackVector) / blackBlack.coerceAtLeast(1.0)).coerceIn(0.0, 1.0)
				// Coverage maps linearly onto grey levels 96..255: alpha 0 gives 96, 0.5 gives 175
				// and 1 gives 255.
				val lift = (96 + 159 * alpha).toInt().coerceIn(96, 255)
				// The top byte, which the scan above tests for opacity, is kept, and all three
				// colour channels are set to lift.
				image.m_84988_(xx, yy, (c and 16777215.inv()) or lift or (lift shl 8) or (lift shl 16))
			}
			val id = ResourceLocation("sbw_helldiver", "dynamic/cooldowns/${def.id}")
			textures.m_118495_(id, DynamicTexture(image))
			grey[def.icon] = id
		}
	}
}
