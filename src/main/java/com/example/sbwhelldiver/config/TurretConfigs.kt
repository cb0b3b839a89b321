/*
 * Builds one config section per turret id inside a "turrets" section of a Forge config spec,
 * feeding each TurretConfig its vehicle data JSON and its entry from a shared profiles JSON, both
 * read from the classpath. register must run before get or forType, because entries starts empty.
 * get throws on an unknown id, while forType returns null. revision is a counter that only
 * changed() increments, so callers can compare it to spot updates.
 */
package com.example.sbwhelldiver.config

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.minecraft.world.entity.EntityType
import net.minecraftforge.common.ForgeConfigSpec
import net.minecraftforge.registries.ForgeRegistries

object TurretConfigs {
    private var entries = mapOf<String, TurretConfig>()
    var revision = 0
        private set

    /**
     * requireNotNull fails fast with an exception when the resource path is missing from the jar.
     */
    private fun json(path: String): JsonObject =
        requireNotNull(javaClass.classLoader.getResourceAsStream(path)).bufferedReader().use { JsonParser.parseReader(it).asJsonObject }

    fun register(builder: ForgeConfigSpec.Builder) {
        val files = json("assets/sbw_helldiver/helldivers/profiles.json")
        val ids = listOf("machine_gun_sentry", "gatling_sentry", "rocket_sentry", "autocannon_sentry", "mortar_sentry", "gas_mortar_sentry", "ems_mortar_sentry", "flame_sentry", "laser_sentry", "tesla_tower", "hmg_emplacement", "anti_tank_emplacement", "grenadier_battlement")
        builder.comment("各炮台独立属性；修改后退出并重新进入存档/重启服务器。 / Per-turret settings; reopen the world or restart the server after editing.").push("turrets")
        // Each id gets its own nested section; pop runs only after TurretConfig is built, so its
        // values land inside that id's section.
        entries = ids.associateWith { id ->
            builder.push(id)
            val file = json("data/sbw_helldiver/sbw/vehicles/$id.json")
            val vanilla = files.getAsJsonObject(id)
            TurretConfig(builder, id, file, vanilla).also { builder.pop() }
        }
        builder.pop()
    }

    fun changed() { revision++ }
    operator fun get(id: String): TurretConfig = entries.getValue(id)
    fun forType(type: EntityType<*>): TurretConfig? {
        val key = ForgeRegistries.ENTITY_TYPES.getKey(type) ?: return null
        // Only entity types in the sbw_helldiver namespace match, keyed by path; for example
        // "sbw_helldiver:tesla_tower" returns the "tesla_tower" entry.
        return if (key.namespace == "sbw_helldiver") entries[key.path] else null
    }
}
