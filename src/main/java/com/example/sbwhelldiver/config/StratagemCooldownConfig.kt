/*
 * Declares cooldown entries for each stratagem and Eagle rearm timers on a Forge config builder,
 * then reads them back as tick counts. register must run before ticks, maxUses or rearmTicks,
 * because the maps start empty and the two rearm fields are lateinit. Each id in baseSeconds gets
 * its own section under "stratagems", and only ids starting with "eagle_" also get a uses entry.
 */
package com.example.sbwhelldiver.config

import net.minecraftforge.common.ForgeConfigSpec
import kotlin.math.roundToInt

object StratagemCooldownConfig {
    /**
     * register walks this map in insertion order, so the order here sets the order of the config
     * sections.
     */
    val baseSeconds: LinkedHashMap<String, Double> = linkedMapOf(
        "machine_gun_sentry" to 90.0,
        "gatling_sentry" to 150.0,
        "rocket_sentry" to 150.0,
        "autocannon_sentry" to 150.0,
        "mortar_sentry" to 180.0,
        "gas_mortar_sentry" to 180.0,
        "ems_mortar_sentry" to 180.0,
        "flame_sentry" to 100.0,
        "laser_sentry" to 150.0,
        "tesla_tower" to 120.0,
        "hmg_emplacement" to 180.0,
        "anti_tank_emplacement" to 180.0,
        "grenadier_battlement" to 120.0,
        "shield_generator" to 90.0,
        "anti_personnel_minefield" to 120.0,
        "anti_tank_minefield" to 120.0,
        "incendiary_minefield" to 120.0,
        "gas_minefield" to 120.0,
        "eagle_airstrike" to 15.0,
        "eagle_strafing_run" to 15.0
    )

    /**
     * register fills this map using the baseSeconds ids as keys. ticks uses getValue, so it throws
     * for an id that is not in the map.
     */
    internal val cooldowns = linkedMapOf<String, ForgeConfigSpec.DoubleValue>()
    internal val uses = linkedMapOf<String, ForgeConfigSpec.IntValue>()
    internal lateinit var autoRearm: ForgeConfigSpec.DoubleValue
    internal lateinit var manualRearm: ForgeConfigSpec.DoubleValue

    fun register(builder: ForgeConfigSpec.Builder) {
        // This push is matched by the final pop in register, and every inner push has its own pop.
        // An unbalanced pair would nest later entries under the wrong section.
        builder.comment("战备冷却（秒），默认采用满舰船升级。Cooldowns in seconds, fully upgraded defaults.").push("stratagems")
        for ((id, base) in baseSeconds) {
            builder.push(id)
            cooldowns[id] = builder
                .comment(
                    "抵达后开始冷却；飞鹰之间共享周转，采用刚使用战备的冷却时间。",
                    "Cooldown starts on arrival; Eagle turnaround is shared. Zero disables the wait."
                )
                .defineInRange("cooldownSeconds", upgradedSeconds(id, base), 0.0, 86400.0)
            if (id.startsWith("eagle_")) {
                uses[id] = builder
                    .comment("独立使用次数；一次重新武装补满所有飞鹰。Uses per rearm, independent for each Eagle stratagem.")
                    .defineInRange("uses", if (id == "eagle_airstrike") 3 else 5, 1, 1_000)
            }
            builder.pop()
        }
        builder.push("eagle_rearm")
        autoRearm = builder.comment("全部次数耗尽时自动补给，满升级 114 秒。Fully upgraded automatic rearm.")
            .defineInRange("automaticSeconds", 114.0, 0.0, 86400.0)
        manualRearm = builder.comment("仍有余弹时手动补给，满升级 102.6 秒。Manual rearm with remaining ordnance.")
            .defineInRange("manualSeconds", 102.6, 0.0, 86400.0)
        builder.pop()
        builder.pop()
    }

    fun upgradedSeconds(id: String, base: Double): Double =
        base * if (id.startsWith("eagle_")) 0.475 else 0.855

    /**
     * Seconds are multiplied by 20 and rounded, so 76.95 s becomes 1539 ticks.
     */
    fun ticks(id: String): Int = (cooldowns.getValue(id).get() * 20).roundToInt()
    /**
     * Returns -1 for any id without a uses entry, which means every non-Eagle id.
     */
    fun maxUses(id: String): Int = uses[id]?.get() ?: -1
    /**
     * When hasOrdnance is true it uses manualSeconds, otherwise automaticSeconds. The defaults
     * give 102.6 s → 2052 ticks and 114 s → 2280 ticks.
     */
    fun rearmTicks(hasOrdnance: Boolean): Int = ((if (hasOrdnance) manualRearm else autoRearm).get() * 20).roundToInt()
}
