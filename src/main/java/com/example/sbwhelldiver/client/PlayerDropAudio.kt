/*
 * Chooses the sounds of a player hellpod's drop on the client and sets their volumes. reload reads
 * groups of startup cue variants from a JSON resource. ignitionCues then adds two fixed cues to
 * one random variant from each group that matches the viewer's route. gain finds the listener
 * distance, and layerGain turns an effect name, that distance and the brake age into a volume from
 * 0 to 1.
 */
package com.example.sbwhelldiver.client

import com.example.sbwhelldiver.entity.PlayerHellpodEntity
import com.google.gson.JsonParser
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager

object PlayerDropAudio {
    private data class StartupGroup(
        val route: Int,
        val variants: List<List<SoundTimeline.Cue>>,
    )

    private val LOCATOR = "sfx_pod_lid"
    /**
     * Three entry cues at time 0, with suffixes 01 to 03.
     */
    val entryCues = (1..3).map { SoundTimeline.Cue(0.0, "sfx_hellpod_player_entry_0$it", LOCATOR) }
    /**
     * Empty until the first reload, so ignitionCues returns only the two fixed cues before then.
     */
    private var startupGroups = emptyList<StartupGroup>()

    @Suppress("DEPRECATION")
    fun reload(manager: ResourceManager) {
        // A missing file or key throws before the assignment, so the groups from the previous load
        // stay in place.
        val root = manager.getResource(ResourceLocation("sbw_helldiver", "helldivers/player_drop_audio.json")).orElseThrow().openAsReader().use { JsonParser.parseReader(it).asJsonObject }
        startupGroups = root["startup_groups"].asJsonArray.map {
            val value = it.asJsonObject
            StartupGroup(value["listener_route"].asInt, value["variants"].asJsonArray.map { variant -> variant.asJsonArray.map { cue ->
                val json = cue.asJsonObject
                SoundTimeline.Cue(json["time"].asDouble, json["effect"].asString, json["locator"].asString)
            } })
        }
    }

    fun ignitionCues(entity: PlayerHellpodEntity): List<SoundTimeline.Cue> {
        val client = Minecraft.getInstance()
        // 0: own pod, 1: spectating the pod or its rider, 2: anyone else
        val route = when {
            PlayerDropClient.belongsToLocalPlayer(entity) -> 0
            client.player?.isSpectator == true && (client.cameraEntity == entity || client.cameraEntity?.vehicle == entity) -> 1
            else -> 2
        }
        val base = listOf(
            SoundTimeline.Cue(0.0, "sfx_hellpod_retro_start", LOCATOR),
            SoundTimeline.Cue(0.12, "sfx_hellpod_flap_open", LOCATOR),
        )
        val variants = startupGroups.filter { it.route == route }
            .flatMap { it.variants[entity.level().random.nextInt(it.variants.size)] }
        return base + variants
    }

    fun isDescent(effect: String): Boolean = effect.startsWith("sfx_hellpod_player_") || effect.startsWith("sfx_hellpod_retro") || effect.startsWith("sfx_hellpod_thruster")

    fun gain(entity: PlayerHellpodEntity, effect: String, onboard: Boolean): Float {
        // Onboard listeners always use a fixed distance of 22.
        val distance = if (onboard) 22.0 else Minecraft.getInstance().gameRenderer.mainCamera.position.distanceTo(entity.position())
        return layerGain(effect, distance, onboard, entity.brakeAge)
    }

    fun layerGain(effect: String, distance: Double, onboard: Boolean, brakeAge: Int): Float {
        // Smoothstep between start and end
        fun blend(value: Double, start: Double, end: Double): Double {
            val t = ((value - start) / (end - start)).coerceIn(0.0, 1.0)
            return t * t * (3 - 2 * t)
        }
        // Worked example, off board at distance 85: near gives t = 35/70 = 0.5, which stays 0.5;
        // far gives t = 35/75 ≈ 0.467, so about 0.45.
        val near = blend(distance, 50.0, 120.0)
        val far = blend(distance, if (onboard) 80.0 else 50.0, if (onboard) 220.0 else 125.0)
        // Effects without a matching case play at full volume. Entry cues fade over 10 ticks of
        // brake age, so at age 5 entry_01 is about 0.815 and entry_03 is 0.5.
        return (when (effect) {
            "sfx_hellpod_retro_layer_01" -> near
            "sfx_hellpod_retro_layer_03", "sfx_hellpod_retro_layer_04" -> 1.0 - near
            "sfx_hellpod_retro_layer_05" -> 1.0 - far
            "sfx_hellpod_retro_layer_06" -> far
            "sfx_hellpod_retro_layer_02" -> if (onboard) trapezoid(distance, 30.0, 50.0, 100.0, 160.0) else when {
                // Rises from 0 to 1 over distances 0 to 20, eases to 0.708 at 80 and reaches 0 at
                // 140. Both sides meet at 80 because 1 − 0.292054206 = 0.707945794.
                distance <= 0.0 -> 0.0; distance < 20.0 -> distance / 20.0; distance < 80.0 -> 1.0 - ((distance - 20.0) / 60.0 * 0.292054206); distance < 140.0 -> 0.707945794 * ((140.0 - distance) / 60.0); else -> 0.0
            }
            "sfx_hellpod_player_entry_01" -> 1.0 - 0.369043 * ((brakeAge / 10.0).coerceIn(0.0, 1.0))
            "sfx_hellpod_player_entry_03" -> 1.0 - (brakeAge / 10.0).coerceIn(0.0, 1.0)
            else -> 1.0
        }).coerceIn(0.0, 1.0).toFloat()
    }

    // Linear ramp up from startIn to startFull, full until endFull, linear ramp down to endOut
    private fun trapezoid(value: Double, startIn: Double, startFull: Double, endFull: Double, endOut: Double): Double =
        when { value <= startIn || value >= endOut -> 0.0; value < startFull -> (value - startIn) / (startFull - startIn); value <= endFull -> 1.0; else -> (endOut - value) / (endOut - endFull) }
}
