/*
 * A projectile that records where it was fired from and sends that launch point, its full
 * velocity, its gravity and its owner's id to clients in its spawn data. readSpawnData must read
 * the fields in the same order that writeSpawnData writes them. Once a client has that spawn data,
 * lerpMotion drops later velocity updates that have any component of exactly ±3.9.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ClientGamePacketListener
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import net.minecraftforge.entity.IEntityAdditionalSpawnData
import net.minecraftforge.network.NetworkHooks
import kotlin.math.abs

class SentryBulletEntity(type: EntityType<out ProjectileEntity>, level: Level) :
    ProjectileEntity(type, level),
    IEntityAdditionalSpawnData {
    /**
     * Copy of the gravity last passed to setCustomGravity, kept so writeSpawnData can send it;
     * 0.05f until something sets it.
     */
    private var flightGravity = 0.05f
    /**
     * Set only in readSpawnData, so the lerpMotion filter never applies before spawn data arrives.
     */
    private var receivedFullMotion = false

    /**
     * Velocity exactly as received in spawn data; null on the server and until readSpawnData runs.
     */
    internal var initialSpawnMotion: Vec3? = null
        private set
    var launchPosition: Vec3 = Vec3.ZERO
        private set

    override fun shoot(x: Double, y: Double, z: Double, velocity: Float, inaccuracy: Float) {
        // Captured before super.shoot runs; if shoot is never called, launchPosition stays
        // Vec3.ZERO.
        launchPosition = position()
        super.shoot(x, y, z, velocity, inaccuracy)
    }

    override fun setCustomGravity(gravity: Float) {
        flightGravity = gravity
        super.setCustomGravity(gravity)
    }

    override fun getAddEntityPacket(): Packet<ClientGamePacketListener> = NetworkHooks.getEntitySpawningPacket(this)

    /**
     * Layout: three doubles of launch position, three doubles of velocity, a float of gravity,
     * then an int owner id, which is 0 when there is no owner.
     */
    override fun writeSpawnData(buffer: FriendlyByteBuf) {
        buffer.writeDouble(launchPosition.x)
        buffer.writeDouble(launchPosition.y)
        buffer.writeDouble(launchPosition.z)

        val velocity = deltaMovement
        buffer.writeDouble(velocity.x)
        buffer.writeDouble(velocity.y)
        buffer.writeDouble(velocity.z)
        buffer.writeFloat(flightGravity)

        val owner = owner
        buffer.writeInt(owner?.id ?: 0)
    }

    override fun readSpawnData(buffer: FriendlyByteBuf) {
        launchPosition = Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        deltaMovement = Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        initialSpawnMotion = deltaMovement
        receivedFullMotion = true

        // Goes through the override, so flightGravity is updated on the client too.
        setCustomGravity(buffer.readFloat())
        owner = level().getEntity(buffer.readInt())
        updateHeading()
    }

    override fun lerpMotion(x: Double, y: Double, z: Double) {
        // Once the full spawn motion is known on the client, ignore motion updates clamped to 3.9.
        val synthetic = abs(x) == 3.9 || abs(y) == 3.9 || abs(z) == 3.9
        // For example, on a client that has spawn data, motion (3.9, 0.2, -1.0) is ignored while
        // (3.8, 0.2, -1.0) is applied; on the server, every update is applied.
        if (!level().isClientSide || !receivedFullMotion || !synthetic) {
            super.lerpMotion(x, y, z)
        }
    }
}
