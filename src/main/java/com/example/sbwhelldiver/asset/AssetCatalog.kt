/*
 * Reads the bundled profiles.json and sounds.json from the classpath once, on first access, into a
 * map of profiles by id and a set of sound keys. profile maps an entity type's registry key to a
 * profile, and player_hellpod reuses supply_hellpod's data under its own id. sound builds a
 * location in the mod namespace. A missing file or a missing required field throws during
 * initialisation.
 */
package com.example.sbwhelldiver.asset

import com.example.sbwhelldiver.MOD_ID
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType
import net.minecraft.world.phys.Vec3
import net.minecraftforge.registries.ForgeRegistries

/**
 * 把 helldivers/profiles.json 与 sounds.json 读成强类型。
 */
object AssetCatalog {

    /** profile id → profile。类加载时一次读入。 */
    val profiles: Map<String, SentryProfile> = run {
        // requireNotNull turns a missing resource into an IllegalArgumentException, and use closes
        // the reader even if parsing throws.
        val stream = requireNotNull(javaClass.classLoader.getResourceAsStream("assets/sbw_helldiver/helldivers/profiles.json"))
        stream.bufferedReader().use { reader ->
            JsonParser.parseReader(reader).asJsonObject.entrySet().associate { (id, element) ->
                val p = element.asJsonObject
                // Only shell_bone, muzzle_bone and the four single vectors may be absent or JSON
                // null, which yields null. Any other missing key throws.
                id to SentryProfile(
                    id = id,
                    model = p["model"].asString,
                    podHeight = p["pod_height"].asDouble,
                    deployTicks = p["deploy_ticks"].asInt,
                    retractTicks = p["retract_ticks"].asInt,
                    reloadTicks = p["reload_ticks"].asInt,
                    aimHeight = p["aim_height"].asDouble,
                    muzzleOffsets = vectors(p["muzzle_offsets"].asJsonArray),
                    nozzles = vectors(p["nozzles"].asJsonArray),
                    nozzleDirections = vectors(p["nozzle_directions"].asJsonArray),
                    nozzleModelPositions = vectors(p["nozzle_model_positions"].asJsonArray),
                    nozzleBones = p["nozzle_bones"].asJsonArray.map { it.asString },
                    burstSize = p["burst_size"].asInt,
                    burstInterval = p["burst_interval_ticks"].asDouble,
                    burstPause = p["burst_pause_ticks"].asDouble,
                    totalAmmo = p["total_ammo"].asInt,
                    shellOffset = vector(p["shell_offset"]),
                    shellDirection = vector(p["shell_direction"]),
                    shellBone = p["shell_bone"]?.takeUnless { e -> e.isJsonNull }?.asString,
                    shellModelPosition = vector(p["shell_model_position"]),
                    muzzleBone = p["muzzle_bone"]?.takeUnless { e -> e.isJsonNull }?.asString,
                    muzzleModelPosition = vector(p["muzzle_model_position"]),
                )
            }
        }
    }

    /** sounds.json 中声明的音效键。 */
    val audibleEffects: Set<String> = run {
        val stream = requireNotNull(javaClass.classLoader.getResourceAsStream("assets/sbw_helldiver/sounds.json"))
        stream.bufferedReader().use {
            // Only the top-level keys are kept, so {"deploy": {...}} gives {"deploy"}.
            JsonParser.parseReader(it).asJsonObject.keySet().toSet()
        }
    }

    /**
     * Takes the first three entries as x, y, z, so [0, 1.5, -0.25] gives Vec3(0.0, 1.5, -0.25).
     * Extra entries are ignored, and fewer than three throw.
     */
    private fun vector(element: JsonElement?): Vec3? =
        if (element == null || element.isJsonNull) null else element.asJsonArray.let { Vec3(it[0].asDouble, it[1].asDouble, it[2].asDouble) }

    private fun vectors(array: JsonArray): List<Vec3> =
        array.map { Vec3(it.asJsonArray[0].asDouble, it.asJsonArray[1].asDouble, it.asJsonArray[2].asDouble) }

    /**
     * An unregistered type fails requireNotNull, and an id with no profile makes getValue throw
     * NoSuchElementException.
     */
    fun profile(type: EntityType<*>): SentryProfile =
        requireNotNull(ForgeRegistries.ENTITY_TYPES.getKey(type)).m_135815_().let { id ->
            if (id == "player_hellpod") profiles.getValue("supply_hellpod").copy(id = id)
            else profiles.getValue(id)
        }

    /**
     * The effect is not checked against audibleEffects, so "deploy" gives sbw_helldiver:deploy.
     */
    fun sound(effect: String): ResourceLocation = ResourceLocation(MOD_ID, effect)
}
