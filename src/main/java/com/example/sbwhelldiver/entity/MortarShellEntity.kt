/*
 * Mortar shell that flies with the gravity MortarBallistics uses and explodes through
 * SentryExplosion on impact. shoot records the launch point. The spawn data then sends the motion,
 * gravity, launch point and owner to the client, so the client shell starts on the same arc. All
 * impacts pass through impact, which uses the mortar sentry's inner radius.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity
import com.example.sbwhelldiver.config.TurretConfigs
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.Vec3

/**
 * Mortar shell whose impacts explode through [SentryExplosion] using the mortar sentry's configured inner radius.
 */
open class MortarShellEntity(type: EntityType<out SmallCannonShellEntity>, level: Level) : SmallCannonShellEntity(type, level) {
    /**
     * This is null until the shell explodes, and then holds where it hit.
     */
    internal var impactPosition: Vec3? = null
        private set
    private var receivedFullMotion = false
    /**
     * This is set only from spawn data, so it stays null on the server.
     */
    internal var initialSpawnMotion: Vec3? = null
        private set
    var launchPosition: Vec3 = Vec3.ZERO
        private set

    init {
        damage = 2f
        explosionDamage = 64f
        explosionRadius = 9f
        setHeadShot(1f)
        setLegShot(1f)
        customGravity = MortarBallistics.GRAVITY.toFloat()
    }

    override fun shoot(x: Double, y: Double, z: Double, velocity: Float, inaccuracy: Float) {
        // The launch point is captured before the base shoot runs.
        launchPosition = this.position()
        super.shoot(x, y, z, velocity, inaccuracy)
    }

    override fun writeSpawnData(buffer: FriendlyByteBuf) {
        // The field order here must match readSpawnData exactly.
        super.writeSpawnData(buffer)
        buffer.writeDouble(deltaMovement.x)
        buffer.writeDouble(deltaMovement.y)
        buffer.writeDouble(deltaMovement.z)
        buffer.writeFloat(customGravity)
        buffer.writeDouble(launchPosition.x)
        buffer.writeDouble(launchPosition.y)
        buffer.writeDouble(launchPosition.z)
        // A shell with no owner writes 0.
        buffer.writeInt(getOwner()?.id ?: 0)
    }

    override fun readSpawnData(buffer: FriendlyByteBuf) {
        super.readSpawnData(buffer)
        setDeltaMovement(Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()))
        customGravity = buffer.readFloat()
        launchPosition = Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        setOwner(level().getEntity(buffer.readInt()))
        // This keeps the motion just read from spawn data.
        initialSpawnMotion = deltaMovement
        receivedFullMotion = true
        // Setting the previous rotation equal to the current rotation means the first frame starts
        // from the spawn heading.
        updateRotation()
        yRotO = yRot
        xRotO = xRot
    }

    override fun lerpMotion(x: Double, y: Double, z: Double) {
        // On the client, after spawn data has arrived, a motion update with any axis of magnitude
        // exactly 3.9 is ignored, and the spawn-data motion is kept.
        if (level().isClientSide && receivedFullMotion && (kotlin.math.abs(x) == 3.9 || kotlin.math.abs(y) == 3.9 || kotlin.math.abs(z) == 3.9)) return
        super.lerpMotion(x, y, z)
    }

    /**
     * This does nothing, so the base crush behaviour is turned off.
     */
    override fun crushProjectile(velocity: Vec3) = Unit

    protected override fun impact(at: Vec3, destroyBlocks: Boolean) {
        // This assumes the mortar_sentry config defines innerRadius, and it throws if that is
        // null.
        SentryExplosion.explode(this, at, TurretConfigs.get("mortar_sentry").innerRadius!!.get(), destroyBlocks)
    }

    override fun causeExplode(vec3: Vec3) {
        impactPosition = vec3
        impact(vec3, hasExplosionDestroy())
    }

    override fun afterHitEntity(result: EntityHitResult) {
        impactPosition = result.location
        // An entity hit never destroys blocks. A block hit goes through causeExplode and uses
        // hasExplosionDestroy.
        impact(result.location, false)
        this.discard()
    }

    override fun afterHitBlock(result: BlockHitResult) {
        causeExplode(result.location)
        this.discard()
    }

}
