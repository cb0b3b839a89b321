/*
 * A timed area of ground fire that exists only to place flame blocks and ignite living entities
 * over them. Remaining ticks and radius are synced to clients and saved along with the source's
 * UUID. On the server, each tick ignites qualifying entities in a thin slab around the fire,
 * counts REMAINING down and discards the entity at zero. `create` either refreshes a matching fire
 * nearby or spawns a new one. Flame blocks are placed at creation and again on the first tick.
 */
package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.effect.FlameDamage
import com.example.sbwhelldiver.init.ModBlocks
import com.example.sbwhelldiver.init.ModEntities
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ClientGamePacketListener
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.NetworkHooks

class GroundFireEntity(
    type: EntityType<out GroundFireEntity>,
    level: Level
) : Entity(type, level) {

    /**
     * The source is kept as a UUID and looked up at each ignition. If it is unset or not loaded,
     * the source passed on is null.
     */
    private var sourceUuid: UUID? = null

    val remainingTicks: Int
        get() = entityData.get(REMAINING)

    val radius: Double
        get() = entityData.get(AREA_RADIUS).toDouble()

    init {
        noPhysics = true
    }

    override fun defineSynchedData() {
        // A new fire starts with the full LIFETIME of 300 ticks.
        entityData.define(REMAINING, LIFETIME)
        entityData.define(AREA_RADIUS, RADIUS.toFloat())
    }

    override fun getAddEntityPacket(): Packet<ClientGamePacketListener> = NetworkHooks.getEntitySpawningPacket(this)

    override fun addAdditionalSaveData(tag: CompoundTag) {
        tag.putInt("Remaining", remainingTicks)
        tag.putDouble("Radius", radius)
        sourceUuid?.let { tag.putUUID("Source", it) }
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        // `getInt` returns 0 for a missing key, so a tag without "Remaining" gives a fire that is
        // discarded on its next server tick.
        entityData.set(REMAINING, tag.getInt("Remaining").coerceIn(0, LIFETIME))
        entityData.set(AREA_RADIUS, if (tag.contains("Radius")) tag.getDouble("Radius").coerceIn(0.1, 16.0).toFloat() else RADIUS.toFloat())
        sourceUuid = if (tag.hasUUID("Source")) tag.getUUID("Source") else null
    }

    override fun tick() {
        super.tick()
        // Clients only mirror the synced values.
        if (level().isClientSide) return
        // Zero is checked before the count goes down. With 300 remaining, ticks 1 to 300 ignite
        // and tick 301 discards.
        if (remainingTicks <= 0) {
            discard()
            return
        }
        // Flames are also placed in `create`, so this pass only fills cells that are still air and
        // able to hold fire.
        if (tickCount == 1) placeFlames()
        // This coarse query covers the radius sideways, from 0.1 below to 0.45 above.
        // `igniteInside` applies the exact tests.
        val entities = level().getEntitiesOfClass(
            LivingEntity::class.java,
            AABB(x - radius, y - 0.1, z - radius, x + radius, y + 0.45, z + radius)
        )
        entities.forEach(::igniteInside)
        entityData.set(REMAINING, remainingTicks - 1)
    }

    override fun shouldRenderAtSqrDistance(distance: Double) = distance < 16384.0

    fun igniteInside(target: LivingEntity) {
        // A target is only ignited if the cell under its own x/z, at the fire's level, still holds
        // a SENTRY_FIRE block. Cells that never got a flame, or lost it, do no harm.
        val flame = BlockPos.containing(target.x, floor(y), target.z)
        if (!level().getBlockState(flame).`is`(ModBlocks.SENTRY_FIRE.get())) return
        if (!target.isAlive || target.isSpectator || target.y > y + 0.45 || target.boundingBox.maxY < y) return
        // This is a horizontal circle test. With radius 0.75, a target 0.8 away is rejected
        // because 0.64 > 0.5625.
        if ((target.x - x) * (target.x - x) + (target.z - z) * (target.z - z) > radius * radius) return
        val source = sourceUuid?.let { (level() as? ServerLevel)?.getEntity(it) }
        FlameDamage.ignite(target, source)
    }

    private fun placeFlames() {
        val state = ModBlocks.SENTRY_FIRE.get().defaultBlockState()
        // Below radius 2 only the centre cell is tried. Radius 2.5 gives extent 3, a 7×7 grid of
        // candidates filtered by `coversCell`.
        val extent = if (radius < 2.0) 0 else ceil(radius).toInt()
        for (dx in -extent..extent) for (dz in -extent..extent) {
            val pos = BlockPos(blockX + dx, floor(y).toInt(), blockZ + dz)
            // A cell gets a flame only if it is air and the block can survive there. Flag 3
            // updates neighbours and sends the change to clients.
            if (coversCell(pos) &&
                level().getBlockState(pos).isAir &&
                state.canSurvive(level(), pos)
            ) level().setBlock(pos, state, 3)
        }
    }

    /**
     * The fire's y must lie within 0.1 of the cell's integer y, otherwise no cell is covered. The
     * circle test uses cell centres: with the fire at x = z = 10.5 and radius 2, the cell 2 east
     * is exactly 2.0 away and included, while the cell 2 east and 1 south is about 2.24 away and
     * excluded.
     */
    fun coversCell(pos: BlockPos) = abs(pos.y - y) <= 0.1 && if (radius < 2.0) {
        pos.x == blockX && pos.z == blockZ
    } else {
        val dx = pos.x + 0.5 - x
        val dz = pos.z + 0.5 - z
        dx * dx + dz * dz <= radius * radius
    }

    companion object {
        const val LIFETIME = 300
        const val RADIUS = 0.75
        private val AREA_RADIUS: EntityDataAccessor<Float> =
            SynchedEntityData.defineId(GroundFireEntity::class.java, EntityDataSerializers.FLOAT)
        private val REMAINING: EntityDataAccessor<Int> =
            SynchedEntityData.defineId(GroundFireEntity::class.java, EntityDataSerializers.INT)

        /**
         * A fire with the same radius within 0.6 horizontally and 0.25 vertically is reused. It
         * gets a full timer, the new source (null if none is given) and another flame pass instead
         * of a second entity.
         */
        fun create(level: ServerLevel, at: Vec3, source: Entity? = null, radius: Double = RADIUS): GroundFireEntity {
            val box = AABB(at, at).inflate(0.6)
            level.getEntitiesOfClass(GroundFireEntity::class.java, box) {
                abs(it.radius - radius) < 0.001 && abs(it.y - at.y) < 0.25 && it.position().distanceToSqr(at) < 0.36
            }.firstOrNull()?.let { fire ->
                fire.entityData.set(REMAINING, LIFETIME)
                fire.sourceUuid = source?.uuid
                fire.placeFlames()
                return fire
            }
            val fire = GroundFireEntity(ModEntities.GROUND_FIRE.get(), level)
            // The radius is clamped to the same 0.1 to 16 range used on load. The 0.015 lift stays
            // inside `coversCell`'s 0.1 vertical tolerance.
            fire.entityData.set(AREA_RADIUS, radius.coerceIn(0.1, 16.0).toFloat())
            fire.setPos(at.add(0.0, 0.015, 0.0))
            fire.sourceUuid = source?.uuid
            level.addFreshEntity(fire)
            // Flames are placed after the entity is added, so the surrounding cells are filled on
            // the creating tick.
            fire.placeFlames()
            return fire
        }
    }
}
