/*
 * Declares the Forge config entries for one turret type and feeds the configured values into that
 * turret's gun data. Defaults come from hard-coded per-id values, the vehicle's `Weapons.Main`
 * JSON, its `SeekInfo` block or the profile's `total_ammo`. Construction registers each entry on
 * the shared builder in field declaration order, and which entries exist depends on whether the id
 * is manual, energy, explosive, mortar, laser or tesla. `applyWeapon` merges the current values
 * into the gun's JSON override string, while `burstInterval` and `effectiveBeamRange` derive
 * timing and reach when called.
 */
package com.example.sbwhelldiver.config

import com.atsuishio.superbwarfare.data.gun.GunData
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraftforge.common.ForgeConfigSpec

class TurretConfig(
    private val builder: ForgeConfigSpec.Builder,
    val id: String,
    vehicle: JsonObject,
    profile: JsonObject
) {
    /**
     * Manual ids default to a lifetime of 0, get no `range` or `minimumRange` entries, and have
     * their rpm capped at 1200.
     */
    private val manual = id in setOf("hmg_emplacement", "anti_tank_emplacement", "grenadier_battlement")
    private val energy = id in setOf("laser_sentry", "tesla_tower")
    /**
     * Property initializers run top-down, so this must stay above the first `number()` call. A
     * missing `Weapons` or `Main` object becomes an empty object, which makes every `number()`
     * lookup fall back.
     */
    private val weapon = vehicle.getAsJsonObject("Weapons")?.getAsJsonObject("Main") ?: JsonObject()

    val maxHealth = real("maxHealth", vehicle["MaxHealth"].asDouble, 1.0,
        comment = "本体最大生命值。已部署炮台不会因提高上限而自动回血。 / Maximum hull health; raising it does not heal existing turrets.")
    val explosionResistance = real("explosionResistance", 0.5, max = 1.0,
        comment = "爆炸减伤比例；0 为不减伤，1 为免疫爆炸。 / Explosion resistance: 0 = none, 1 = immune.")
    /**
     * Manual emplacements default to 0 and automatic sentries to -1. The upper bound of 240000
     * ticks is 12000 seconds at 20 ticks per second.
     */
    val lifetimeTicks = integer("lifetimeTicks", if (manual) 0 else -1, -1, 240_000,
        "工作时限，20 tick = 1 秒；-1 使用全局 sentryLifetimeTicks，0 不按时间回收。 / Lifetime: -1 = global, 0 = unlimited.")

    val damage = real(
        "damage",
        when (id) {
            "laser_sentry" -> 7.5
            "hmg_emplacement" -> 15.0
            "tesla_tower" -> 80.0
            "anti_tank_emplacement" -> 200.0
            "grenadier_battlement" -> 5.0
            else -> number("Damage")
        },
        comment = "每发直击伤害；火焰为每次射流、激光为每次结算、电塔为每次放电对每个目标的伤害，不含持续燃烧。 / Direct damage per shot/pulse, excluding burning."
    )
    /**
     * This is a plain value, not a config entry, and it stays fixed as the baseline that
     * `burstInterval` scales against.
     */
    val defaultRpm = when (id) {
        "laser_sentry" -> 240
        "hmg_emplacement" -> 600
        "tesla_tower" -> 30
        "anti_tank_emplacement" -> 60
        "grenadier_battlement" -> 160
        else -> number("RPM", 60.0).toInt()
    }
    /**
     * Ids not listed here and neither manual nor energy, such as `rocket_sentry`, may go up to
     * 4800.
     */
    private val maximumRpm = when (id) {
        "mortar_sentry" -> 480
        "autocannon_sentry" -> 900
        "ems_mortar_sentry", "gas_mortar_sentry", "flame_sentry" -> 1200
        "tesla_tower" -> 600
        else -> if (manual || energy) 1200 else 4800
    }
    val rpm = integer("rpm", defaultRpm, 1, maximumRpm,
        "每分钟发射/伤害结算次数。连发炮台同比缩放连发间隔和组间停顿；火焰燃料消耗随射流次数变化。 / Rounds or damage pulses per minute; scales burst timing.")
    /**
     * Energy turrets get no ammunition entry, so `applyWeapon` never writes `Magazine` for them.
     */
    val ammunition = if (energy) null else integer("ammunition", profile["total_ammo"].asInt,
        comment = "总弹药/燃料。只决定新部署容量，不会给已有炮台补弹。 / Total ammunition/fuel; does not refill deployed turrets.")
    /**
     * Only `rocket_sentry` gets this entry; its default is the gun's `Magazine` value or 16, with
     * a minimum of 1.
     */
    val magazineSize = if (id == "rocket_sentry") integer("magazineSize", number("Magazine", 16.0).toInt(), 1,
        comment = "火箭单次装填容量，受总弹药量限制；其余弹药作为备用弹药。 / Rocket magazine capacity; remaining rounds are reserves.") else null

    val range = if (manual) null else real("range", vehicle.getAsJsonObject("SeekInfo")["MaxSeekRange"].asDouble, max = 256.0,
        comment = "自动索敌最大距离，单位为格。火焰也使用此射流长度。 / Acquisition range in blocks; also sets flame reach.")
    val minimumRange = if (manual) null else real("minimumRange", vehicle.getAsJsonObject("SeekInfo")["MinSeekRange"].asDouble, max = 256.0,
        comment = "最小索敌距离；超过最大射程时按最大射程处理。 / Minimum acquisition range, clamped to maximum range.")

    private val explosive = id in setOf("rocket_sentry", "autocannon_sentry", "mortar_sentry", "ems_mortar_sentry", "anti_tank_emplacement", "grenadier_battlement")
    val explosionDamage = if (explosive) real("explosionDamage", when (id) {
        "anti_tank_emplacement" -> 20.0
        "grenadier_battlement" -> 60.0
        else -> number("ExplosionDamage")
    }, comment = "爆炸伤害，独立于直击伤害。 / Blast damage, separate from direct damage.") else null
    val outerRadius = if (explosive) real("explosionOuterRadius", when (id) {
        "anti_tank_emplacement" -> 7.0
        "grenadier_battlement" -> 7.5
        else -> number("ExplosionRadius")
    }, max = 128.0, comment = "爆炸外半径；0 关闭范围伤害。 / Outer blast radius; 0 disables area damage.") else null
    /**
     * For example, `autocannon_sentry` defaults to 2.0, `rocket_sentry` to 1.0, and the
     * `mortar_sentry` and `anti_tank_emplacement` entries to 3.0.
     */
    val innerRadius = if (explosive) real("explosionInnerRadius", when (id) {
        "autocannon_sentry", "rocket_sentry" -> if (id == "autocannon_sentry") 2.0 else 1.0
        "ems_mortar_sentry" -> 1.0
        "grenadier_battlement" -> 3.5
        else -> 3.0
    }, max = 128.0, comment = "爆炸满伤内半径，实际不超过外半径。 / Full-damage inner radius, clamped to the outer radius.") else null
    /**
     * The suffix matches `mortar_sentry`, `ems_mortar_sentry` and `gas_mortar_sentry`;
     * `gas_mortar_sentry` is not explosive, so it gets scatter but no blast entries.
     */
    val scatterRadius = if (id.endsWith("mortar_sentry")) real("scatterRadius", if (id == "mortar_sentry") 10.0 else 5.0, max = 64.0,
        comment = "迫击炮落点散布半径。 / Mortar impact scatter radius.") else null

    val beamRange = if (id == "laser_sentry") real("beamRange", 200.0, max = 512.0,
        comment = "激光光束与已锁定目标的最大距离，不能小于索敌距离。 / Beam reach and locked-target range, at least acquisition range.") else null
    val maxHeat = if (id == "laser_sentry") real("maxHeat", 250.0, 1.0,
        comment = "激光过热自爆阈值。 / Laser overload heat threshold.") else null
    val heatPerSecond = if (id == "laser_sentry") real("heatPerSecond", 8.0,
        comment = "激光开火每秒累积热量。 / Laser heat gained per second.") else null
    val jumpRange = if (id == "tesla_tower") real("jumpRange", 30.0, max = 128.0,
        comment = "电弧相邻目标间的最大跳跃距离。 / Maximum chain-lightning jump distance.") else null
    val maxVictims = if (id == "tesla_tower") integer("maxVictims", 3, 1, 32,
        "每次放电最多命中的生物数。 / Maximum victims per discharge.") else null

    private fun number(key: String, fallback: Double = 0.0) = weapon[key]?.asDouble ?: fallback
    /**
     * Each call defines an entry on the builder immediately, attaching the bilingual comment and
     * the allowed range.
     */
    private fun real(name: String, value: Double, min: Double = 0.0, max: Double = 100_000.0, comment: String): ForgeConfigSpec.DoubleValue =
        builder.comment(comment).defineInRange(name, value, min, max)
    private fun integer(name: String, value: Int, min: Int = 0, max: Int = 100_000, comment: String): ForgeConfigSpec.IntValue =
        builder.comment(comment).defineInRange(name, value, min, max)

    fun applyWeapon(gun: GunData) {
        // If the stored overrides fail to parse or are not an object, the merge starts from an
        // empty object.
        val overrides = runCatching { JsonParser.parseString(gun.propertyOverrideString.get()).asJsonObject }
            .getOrElse { JsonObject() }
        overrides.addProperty("Damage", damage.get())
        overrides.addProperty("RPM", rpm.get())
        ammunition?.let {
            val total = it.get()
            // Non-rocket turrets use the whole total as the magazine. For a rocket turret with
            // total 10 and magazine 16, `Magazine` becomes 10.
            val magazine = magazineSize?.get() ?: total
            overrides.addProperty("Magazine", minOf(total, magazine))
        }
        // These are written only for explosive ids; the inner radius and scatter radius are not
        // part of the overrides.
        explosionDamage?.let { overrides.addProperty("ExplosionDamage", it.get()) }
        outerRadius?.let { overrides.addProperty("ExplosionRadius", it.get()) }
        val encoded = overrides.toString()
        // Only write back when the serialized overrides actually changed.
        if (gun.propertyOverrideString.get() != encoded) gun.propertyOverrideString.set(encoded)
    }

    /**
     * For example, an original interval of 10 with `defaultRpm` 600 and a configured rpm of 1200
     * gives 5. The rpm minimum of 1 keeps the divisor above zero.
     */
    fun burstInterval(original: Double) = original * defaultRpm / rpm.get().toDouble()

    /**
     * For the laser, a beam of 200 and a range of 256 give 256. Other ids return their range, and
     * manual ids with no range return 0.
     */
    fun effectiveBeamRange(): Double = maxOf(beamRange?.get() ?: 0.0, range?.get() ?: 0.0)
}
