/*
 * A wall panel entity that stands in as a collision and hit box for one part of a parent
 * battlement entity. `bind` stores the parent's entity id and a panel index in synced data and
 * places the panel at once. Each tick rebuilds the position and box from the parent's position and
 * yaw, and the server discards the panel once the parent is missing, removed, wrecked or not
 * ACTIVE. Damage and interaction are passed on to the parent, and nothing is saved, so a reloaded
 * panel has no parent.
 */
package com.example.sbwhelldiver.entity

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ClientGamePacketListener
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraftforge.network.NetworkHooks

class GrenadierWallPanelEntity(
    type: EntityType<*>,
    level: Level
) : Entity(type, level) {

    /**
     * Looked up by the synced id on every access, so it is null while PARENT is still -1 or the id
     * names no loaded battlement.
     */
    val battlement: GrenadierBattlementEntity?
        get() = level().getEntity(entityData.get(PARENT)) as? GrenadierBattlementEntity

    override fun defineSynchedData() {
        entityData.define(PARENT, -1)
        entityData.define(INDEX, 0)
    }

    fun bind(parent: GrenadierBattlementEntity, index: Int) {
        entityData.set(PARENT, parent.id)
        // INDEX must be set before `syncBounds` runs, because `syncBounds` reads it to choose the
        // panel's extents.
        entityData.set(INDEX, index)
        syncBounds(parent)
    }

    // Panel 0 is the left wing, 1 the taller centre piece, anything else the right wing.
    private fun syncBounds(parent: GrenadierBattlementEntity) {
        val index = entityData.get(INDEX)
        val localStart = when (index) {
            0 -> -3.2801875
            1 -> -0.63
            else -> 0.63
        }
        val localEnd = when (index) {
            0 -> -0.63
            1 -> 0.63
            else -> 3.2801875
        }
        // For panel 0 the centre is (-3.2801875 + -0.63) / 2 = -1.95509375 and `halfX` is
        // 1.32509375.
        val localCenter = (localStart + localEnd) * 0.5
        val halfX = (localEnd - localStart) * 0.5
        val topLocalY = when (index) {
            1 -> 1.46
            else -> 1.1
        }
        val bottomLocalY = -0.1262
        // The local offset is `localCenter` along the wall and 0.063 across it, rotated by the
        // parent's yaw. At yaw 0, x = parent.x + localCenter and z = parent.z + 0.063.
        val yaw = Math.toRadians(parent.yRot.toDouble())
        val x = parent.x + cos(yaw) * localCenter - sin(yaw) * 0.063
        val z = parent.z + sin(yaw) * localCenter + cos(yaw) * 0.063
        // This is the axis-aligned half-extent of the rotated panel, whose half-depth is 0.035. At
        // yaw 0, xSpread = halfX and zSpread = 0.035, and at yaw 90° the two swap.
        val xSpread = abs(cos(yaw)) * halfX + abs(sin(yaw)) * 0.035
        val zSpread = abs(sin(yaw)) * halfX + abs(cos(yaw)) * 0.035
        setPos(x, parent.y + bottomLocalY, z)
        // The previous-position fields are set equal to the new position, so the panel shows no
        // motion between the old and new spot.
        xOld = x
        yOld = y
        zOld = z
        xo = x
        yo = y
        zo = z
        // The box is assigned after `setPos`, which replaces the box `setPos` builds from the
        // entity type's size.
        boundingBox = AABB(
            x - xSpread,
            parent.y + bottomLocalY,
            z - zSpread,
            x + xSpread,
            parent.y + topLocalY,
            z + zSpread
        )
    }

    override fun tick() {
        super.tick()
        // A missing parent is allowed for the first 40 ticks. After that the server discards the
        // panel, while the client only skips the update.
        val parent = battlement ?: run {
            if (!level().isClientSide && tickCount > 40) discard()
            return
        }
        if (parent.isRemoved || parent.isWreck || parent.phase != AbstractHellpodEntity.Phase.ACTIVE) {
            if (!level().isClientSide) discard()
            return
        }
        syncBounds(parent)
    }

    /**
     * This is true only while the parent exists, is not a wreck and is ACTIVE, and collision
     * follows the same test.
     */
    override fun isPickable() = battlement?.let { !it.isWreck && it.phase == AbstractHellpodEntity.Phase.ACTIVE } == true
    override fun isPushable() = false
    override fun canBeCollidedWith() = isPickable
    override fun canCollideWith(other: Entity): Boolean =
        canBeCollidedWith() && other !== battlement && other.vehicle !== battlement && other !is GrenadierWallPanelEntity

    /**
     * Damage goes to the parent. The call returns false when there is no parent.
     */
    override fun hurt(source: DamageSource, amount: Float): Boolean =
        battlement?.hurt(source, amount) ?: false

    override fun interact(player: Player, hand: InteractionHand): InteractionResult =
        battlement?.interact(player, hand) ?: InteractionResult.PASS

    /**
     * No state is saved, so after a load PARENT is -1 and `tick` discards the panel once 40 ticks
     * pass.
     */
    override fun readAdditionalSaveData(tag: CompoundTag) = Unit
    override fun addAdditionalSaveData(tag: CompoundTag) = Unit
    override fun getAddEntityPacket(): Packet<ClientGamePacketListener> = NetworkHooks.getEntitySpawningPacket(this)

    companion object {
        // Three panels match the three cases in `syncBounds`: 0, 1 and every other index.
        const val COUNT = 3
        private val PARENT: EntityDataAccessor<Int> =
            SynchedEntityData.defineId(GrenadierWallPanelEntity::class.java, EntityDataSerializers.INT)
        private val INDEX: EntityDataAccessor<Int> =
            SynchedEntityData.defineId(GrenadierWallPanelEntity::class.java, EntityDataSerializers.INT)
    }
}
