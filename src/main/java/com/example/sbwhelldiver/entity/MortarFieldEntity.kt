/*
 * Spawns a lingering area effect after a mortar strike and ticks it on the server. A living entity
 * gets effects while it stands inside a horizontal circle around the field: a gas effect, plus
 * confusion for non-players, for GAS, or stun for EMS. The kind, radius, remaining ticks and
 * mine-cloud flag are kept in synced entity data, so clients see the same values. They are also
 * saved to and loaded from NBT. A field is normally made through create, which fills this data and
 * adds the field to the level, and it removes itself once its counter reaches zero.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.init.ModEffects
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ClientGamePacketListener
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.NetworkHooks

/**
 * Lingering area left by a mortar strike that applies gas or EMS effects
 * to living entities within its horizontal radius until its lifetime runs out.
 */
class MortarFieldEntity(type: EntityType<out MortarFieldEntity>, level: Level) : Entity(type, level) {

    /**
     * The radius is in blocks and the lifetime is in ticks. Kinds are saved and synced by ordinal,
     * so reordering the entries changes which kind existing fields load as.
     */
    enum class Kind(val radius: Double, val lifetime: Int, val effectTicks: Int) {
        GAS(7.0, 300, 100),
        EMS(10.0, 140, 60),
    }

    val mineCloud: Boolean
        get() = entityData.get(MINE_CLOUD)
    /**
     * Clamping the stored index keeps a bad value from throwing: any value above the last index
     * maps to EMS, and any negative value maps to GAS.
     */
    val kind: Kind
        get() = Kind.entries[entityData.get(KIND).coerceIn(0, Kind.entries.size - 1)]
    /**
     * A stored radius of 0 is the defined default and means "use the kind's radius", so an unset
     * GAS field covers 7.0 blocks.
     */
    val radius: Double
        get() = entityData.get(AREA_RADIUS).toDouble().takeIf { it > 0.0 } ?: kind.radius
    val remainingTicks: Int
        get() = entityData.get(REMAINING)

    init {
        noPhysics = true
    }

    override fun defineSynchedData() {
        entityData.define(MINE_CLOUD, false)
        entityData.define(AREA_RADIUS, 0f)
        entityData.define(KIND, 0)
        // The default of 300 matches the lifetime of kind index 0, GAS.
        entityData.define(REMAINING, 300)
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        entityData.set(MINE_CLOUD, tag.getBoolean("MineCloud"))
        entityData.set(KIND, tag.getInt("Kind").coerceIn(0, Kind.entries.size - 1))
        // A tag without a radius stores 0, so the getter falls back to the kind's radius.
        entityData.set(AREA_RADIUS, if (tag.contains("Radius")) tag.getDouble("Radius").coerceIn(0.1, 16.0).toFloat() else 0f)
        // This must run after KIND is set, because the upper clamp reads that kind's lifetime.
        entityData.set(REMAINING, tag.getInt("Remaining").coerceIn(0, kind.lifetime))
    }

    override fun addAdditionalSaveData(tag: CompoundTag) {
        tag.putBoolean("MineCloud", mineCloud)
        tag.putDouble("Radius", radius)
        tag.putInt("Kind", kind.ordinal)
        tag.putInt("Remaining", remainingTicks)
    }

    override fun getAddEntityPacket(): Packet<ClientGamePacketListener> = NetworkHooks.getEntitySpawningPacket(this)

    override fun tick() {
        super.tick()
        if (level().isClientSide) return

        // A field created with lifetime L applies effects on L ticks and is discarded on the tick
        // after that, so a GAS field is removed on its 301st tick.
        if (remainingTicks <= 0) {
            discard()
            return
        }

        // The box only pre-filters candidates, from 0.25 below to 3 above the field. The predicate
        // then keeps a true horizontal circle: an entity 6 blocks off on both x and z gives 72,
        // which is more than 49, so it is skipped by a radius 7 field.
        val area = AABB(x - radius, y - 0.25, z - radius, x + radius, y + 3.0, z + radius)
        level().getEntitiesOfClass(LivingEntity::class.java, area) { it.isAlive && !it.isSpectator && (it.x - x) * (it.x - x) + (it.z - z) * (it.z - z) <= radius * radius }.forEach {
            // Effects are reapplied every tick, so they last as long as the entity stays inside
            // and run out after it leaves.
            if (kind == Kind.GAS) {
                it.addEffect(MobEffectInstance(ModEffects.GAS.get(), 100, 0, false, true, true))
                if (it !is Player) {
                    it.addEffect(MobEffectInstance(ModEffects.CONFUSION.get(), 100, 0, false, true, true))
                }
            } else {
                it.addEffect(MobEffectInstance(ModEffects.STUN.get(), 60, 0, false, true, true))
            }
        }
        entityData.set(REMAINING, remainingTicks - 1)
    }

    /**
     * 16384 is 128 squared, so the field renders within 128 blocks.
     */
    override fun shouldRenderAtSqrDistance(distance: Double): Boolean = distance < 16384.0

    companion object {
        private val MINE_CLOUD: EntityDataAccessor<Boolean> = SynchedEntityData.defineId(MortarFieldEntity::class.java, EntityDataSerializers.BOOLEAN)
        private val AREA_RADIUS: EntityDataAccessor<Float> = SynchedEntityData.defineId(MortarFieldEntity::class.java, EntityDataSerializers.FLOAT)
        private val KIND: EntityDataAccessor<Int> = SynchedEntityData.defineId(MortarFieldEntity::class.java, EntityDataSerializers.INT)
        private val REMAINING: EntityDataAccessor<Int> = SynchedEntityData.defineId(MortarFieldEntity::class.java, EntityDataSerializers.INT)

        fun create(
            level: ServerLevel,
            at: Vec3,
            kind: Kind,
            radius: Double = kind.radius,
            mineCloud: Boolean = false,
        ): MortarFieldEntity {
            val field = MortarFieldEntity(ModEntities.MORTAR_FIELD.get(), level)
            // The field is lifted 0.02 above the given point.
            field.setPos(at.add(0.0, 0.02, 0.0))
            field.entityData.set(MINE_CLOUD, mineCloud)
            field.entityData.set(AREA_RADIUS, radius.coerceIn(0.1, 16.0).toFloat())
            field.entityData.set(KIND, kind.ordinal)
            // The countdown always starts at the kind's full lifetime, whatever radius is passed.
            field.entityData.set(REMAINING, kind.lifetime)
            level.addFreshEntity(field)
            return field
        }
    }
}
