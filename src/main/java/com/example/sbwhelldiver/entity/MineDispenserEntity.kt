/*
 * Runs a hellpod that, once active, throws its mines out in timed waves while spinning, and
 * becomes spent when destroyed. tickActive derives the synced AGE from the active tick count and
 * asks MinefieldClock how many waves are due. For each missing wave it calls release once per
 * panel, then bumps WAVES. release turns a slot and its launch direction by the clock's spin angle
 * and aims the mine at a ring whose radius grows with the wave. The anti_tank_minefield type uses
 * 3 mines per panel and an 18-entry slot table; other types use 8 per panel and 48 entries.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.init.ModEntities
import com.google.gson.JsonParser
import kotlin.math.sqrt
import kotlin.text.Charsets
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.tags.DamageTypeTags
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3

class MineDispenserEntity(type: EntityType<*>, level: Level) :
    AbstractHellpodEntity(type, level) {

    /**
     * True only when the path of the registry key looked up for m_6095_() is anti_tank_minefield;
     * this picks the mine count, slot table and ring spacing.
     */
    val isAntiTank: Boolean
        get() = BuiltInRegistries.f_256780_.m_7981_(m_6095_()).m_135815_() == "anti_tank_minefield"
    val minesPerPanel: Int get() = if (isAntiTank) 3 else MinefieldClock.PER_PANEL
    /**
     * 6 panels times 3 gives 18 for anti-tank and times 8 gives 48 otherwise, matching the sizes
     * the slot tables are required to have.
     */
    val mineCount: Int get() = MinefieldClock.PANELS * minesPerPanel
    val mountedSlots: List<Vec3> get() = if (isAntiTank) tankSlots else slots
    val mountedDirections: List<Vec3> get() = if (isAntiTank) tankLaunchDirections else launchDirections
    val releasedWaves get() = f_19804_.m_135370_(WAVES)
    val spreadAge get() = f_19804_.m_135370_(AGE)
    /**
     * True for AGE 1 through 59, from the tick after activation until throwing (30) plus spindown
     * (30) ends.
     */
    val spinning: Boolean
        get() = phase == Phase.ACTIVE &&
            spreadAge in 1..<MinefieldClock.THROW_TICKS + MinefieldClock.SPINDOWN_TICKS

    override fun m_8097_() {
        super.m_8097_()
        // WAVES starts at 0 released and AGE at -1, the value meaning spreading has not begun.
        f_19804_.m_135372_(WAVES, 0)
        f_19804_.m_135372_(AGE, -1)
    }

    override fun shouldRetract(): Boolean = false

    override fun onActivated() {
        // Only starts the clock from -1, so an AGE restored from the tag is not reset to 0.
        if (spreadAge < 0) f_19804_.m_135381_(AGE, 0)
    }

    override fun tickActive() {
        // The first active tick maps to age 0; AGE is stored capped at 60 so the spin stops, while
        // the uncapped age still drives the wave count.
        val age = (activeTicks - 1).coerceAtLeast(0)
        f_19804_.m_135381_(AGE, age.coerceAtMost(MinefieldClock.THROW_TICKS + MinefieldClock.SPINDOWN_TICKS))
        val needed = MinefieldClock.releasedWaves(age, minesPerPanel)
        // Loops so that every wave that is due but missed is still thrown; with 8 per panel, age 4
        // needs (4*8)/30+1 = 2 waves. Wave w leaves from slot panel*perPanel + w on each panel.
        while (releasedWaves < needed) {
            val wave = releasedWaves
            repeat(MinefieldClock.PANELS) { panel -> release(panel * minesPerPanel + wave, age, wave) }
            f_19804_.m_135381_(WAVES, wave + 1)
        }
    }

    fun interpolatedSpin(partial: Float): Float =
        MinefieldClock.angleAt(spreadAge + partial.toDouble()).toFloat()

    private fun release(index: Int, age: Int, wave: Int) {
        // Slot and direction share one angle, the current spin angle less m_146908_(), so the mine
        // leaves from where its slot is at this age.
        val rotation = Math.toRadians(MinefieldClock.angleAt(age.toDouble()) - m_146908_()).toFloat()
        val slot = mountedSlots[index].m_82524_(rotation)
        val mundane = mountedDirections[index].m_82524_(rotation).m_82541_()
        // Waves alternate in pairs: 0–1 swing -4 degrees, 2–3 +4, 4–5 -4, and so on, each with up
        // to 1.5 degrees of random jitter.
        val sweep = if ((wave / 2) % 2 == 0) -4.0 else 4.0
        val sweepAxis = Vec3(mundane.f_82479_, 0.0, mundane.f_82481_).m_82541_()
            .m_82524_(Math.toRadians(sweep + (f_19796_.m_188500_() - 0.5) * 3).toFloat())
        // Anti-tank rows sit at 7, 12 and 17 blocks; other types use the clock's ring radius. Both
        // get up to ±0.2 of jitter below.
        val rowRadius = if (isAntiTank) 7.0 + wave * 5.0 else MinefieldClock.landingRadius(wave)
        val planar = sweepAxis.m_82490_(rowRadius + (f_19796_.m_188500_() - 0.5) * 0.4)
        val horizontal = Vec3(planar.f_82479_ - slot.f_82479_, 0.0, planar.f_82481_ - slot.f_82481_)
        val ground = m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, m_146903_(), m_146907_())
        // Height of the slot above the ground column under the entity, floored at 0.1 so the
        // flight-time root stays positive.
        val drop = (m_20186_() + slot.f_82480_ - ground).coerceAtLeast(0.1)
        // Rise per unit of horizontal travel along the launch direction.
        val ascent = mundane.f_82480_ / sqrt(mundane.f_82479_ * mundane.f_82479_ + mundane.f_82481_ * mundane.f_82481_)
        // Solves n(n + 1) / 2 * g = distance for the number of ticks in flight
        val launchTicks = (-1 + sqrt(1 + 8 * (drop + horizontal.m_82553_() * ascent) / 0.024525)) / 2
        // Horizontal distance divided by the tick count gives the per-tick speed. For example, a
        // combined height of about 1.349 gives 10 ticks, since 55 × 0.024525 ≈ 1.349. A vertical
        // part scaled by ascent is added, and the last step rescales by m_82553_() clamped to
        // 0.25–0.625.
        val velocity = horizontal.m_82541_().m_82490_(horizontal.m_82553_() / launchTicks)
            .let { it.m_82520_(0.0, it.m_165924_() * ascent, 0.0) }
            .let { it.m_82541_().m_82490_(it.m_82553_().coerceIn(0.25, 0.625)) }
        // Any type path not listed falls back to the anti-personnel mine.
        val mineType = when (BuiltInRegistries.f_256780_.m_7981_(m_6095_()).m_135815_()) {
            "anti_tank_minefield" -> ModEntities.ANTI_TANK_MINE.get()
            "gas_minefield" -> ModEntities.GAS_MINE.get()
            "incendiary_minefield" -> ModEntities.INCENDIARY_MINE.get()
            else -> ModEntities.ANTI_PERSONNEL_MINE.get()
        }
        // If the mine cannot be created, nothing is thrown, yet the caller still counts the wave.
        val mine = mineType.m_20615_(m_9236_()) ?: return
        mine.launch(m_20182_().m_82549_(slot), velocity, m_21805_(), f_19820_)
        m_9236_().m_7967_(mine)
    }

    override fun m_6469_(source: DamageSource, amount: Float): Boolean {
        // Ignored when f_46443_ is set, once m_213877_() holds, or in SPENT or DONE.
        if (m_9236_().f_46443_ || m_213877_() || phase == Phase.SPENT || phase == Phase.DONE) return false
        if (!amount.isFinite() || amount <= 0.0f || m_6673_(source)) return false
        // Damage carrying the f_268415_ tag is halved; all other damage goes through
        // damageModifier.
        val modified = if (source.m_269533_(DamageTypeTags.f_268415_)) {
            amount * 0.5f
        } else damageModifier.compute(this, source, amount)
        val before = getHealth()
        onHurt(modified, source.m_7639_(), true)
        if (getHealth() <= 0.0f) destroy()
        // Reports a hit only when the damage was positive and either health dropped or destroy
        // moved the pod to SPENT.
        return modified > 0.0f && (getHealth() < before || phase == Phase.SPENT)
    }

    override fun onHurt(amount: Float, attacker: Entity?, send: Boolean) {
        if (phase == Phase.SPENT || phase == Phase.DONE) return
        // Positive damage arriving with send false is dropped, so positive hits reach the parent
        // only through calls that pass send true, as m_6469_ does.
        if (!send && amount > 0.0f) return
        super.onHurt(amount, attacker, send)
    }

    override fun destroy() {
        if (m_9236_().f_46443_ || phase == Phase.SPENT || m_213877_()) return
        // Marking every wave released and the clock finished stops further throws and ends
        // spinning; health is refilled before entering SPENT.
        f_19804_.m_135381_(WAVES, minesPerPanel)
        f_19804_.m_135381_(AGE, MinefieldClock.THROW_TICKS + MinefieldClock.SPINDOWN_TICKS)
        setWreck(false)
        setHealth(getMaxHealth())
        enterPhase(Phase.SPENT)
    }

    override fun m_7380_(tag: CompoundTag) {
        super.m_7380_(tag)
        tag.m_128405_("MineWaves", releasedWaves)
        tag.m_128405_("MineSpreadAge", spreadAge)
    }

    override fun m_7378_(tag: CompoundTag) {
        super.m_7378_(tag)
        // WAVES is clamped to 0..minesPerPanel. A missing MineSpreadAge restores -1, so a later
        // activation can still start the clock.
        f_19804_.m_135381_(WAVES, tag.m_128451_("MineWaves").coerceIn(0, minesPerPanel))
        f_19804_.m_135381_(AGE, if (tag.m_128441_("MineSpreadAge")) tag.m_128451_("MineSpreadAge") else -1)
    }

    companion object {
        private val WAVES: EntityDataAccessor<Int> =
            SynchedEntityData.m_135353_(MineDispenserEntity::class.java, EntityDataSerializers.f_135028_)
        private val AGE: EntityDataAccessor<Int> =
            SynchedEntityData.m_135353_(MineDispenserEntity::class.java, EntityDataSerializers.f_135028_)
        /**
         * Each list holds 18 entries from the anti-tank table; tankSocketVectors throws during
         * companion setup if the count differs.
         */
        val tankSlots: List<Vec3> = tankSocketVectors("offset")
        val tankLaunchDirections: List<Vec3> = tankSocketVectors("launch_direction")

        // Slot offsets and launch directions are read from the bundled JSON, one entry per mine
        val launchDirections: List<Vec3> = run {
            // Loading throws if the resource is missing or the array does not hold COUNT (48)
            // entries; slots reads the same file for offset.
            val stream = requireNotNull(
                MineDispenserEntity::class.java.classLoader
                    .getResourceAsStream("assets/sbw_helldiver/helldivers/minefield_slots.json")
            )
            stream.bufferedReader(Charsets.UTF_8).use { reader ->
                JsonParser.parseReader(reader).asJsonArray.map { item ->
                    val p = item.asJsonObject.get("launch_direction").asJsonArray
                    Vec3(p[0].asDouble, p[1].asDouble, p[2].asDouble)
                }
            }.also { require(it.size == MinefieldClock.COUNT) }
        }
        val slots: List<Vec3> = run {
            val stream = requireNotNull(
                MineDispenserEntity::class.java.classLoader
                    .getResourceAsStream("assets/sbw_helldiver/helldivers/minefield_slots.json")
            )
            stream.bufferedReader(Charsets.UTF_8).use { reader ->
                JsonParser.parseReader(reader).asJsonArray.map { item ->
                    val p = item.asJsonObject.get("offset").asJsonArray
                    Vec3(p[0].asDouble, p[1].asDouble, p[2].asDouble)
                }
            }.also { require(it.size == MinefieldClock.COUNT) }
        }

        private fun tankSocketVectors(key: String): List<Vec3> {
            val stream = requireNotNull(
                MineDispenserEntity::class.java.classLoader
                    .getResourceAsStream("assets/sbw_helldiver/helldivers/anti_tank_minefield_slots.json")
            )
            return stream.bufferedReader(Charsets.UTF_8).use { reader ->
                JsonParser.parseReader(reader).asJsonArray.map { item ->
                    val p = item.asJsonObject.get(key).asJsonArray
                    Vec3(p[0].asDouble, p[1].asDouble, p[2].asDouble)
                }
            }.also { require(it.size == 18) }
        }
    }
}
