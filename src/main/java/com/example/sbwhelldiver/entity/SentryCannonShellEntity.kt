/*
 * A small cannon shell that takes its damage, explosion damage and blast radii from the turret
 * config chosen by configId, which subclasses can override. After the superclass's spawn data, it
 * appends its velocity, gravity, launch position and owner id, and the client reads them back in
 * that order. Hitting a block, hitting an entity, or running into another large projectile sets
 * off a SentryExplosion and removes the shell. Explosions from entity hits never destroy blocks.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.DestroyableProjectile
import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity
import com.atsuishio.superbwarfare.tools.ParticleTool
import com.example.sbwhelldiver.config.TurretConfigs
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.level.Level
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.abs

/**
 * Small cannon shell whose damage and blast radii come from the turret config and whose
 * explosions go through [SentryExplosion].
 */
open class SentryCannonShellEntity(type: EntityType<out SmallCannonShellEntity>, level: Level) :
    SmallCannonShellEntity(type, level) {
    /**
     * Set only in readSpawnData; it turns on the ±3.9 filter in lerpMotion.
     */
    private var receivedFullMotion = false

    /**
     * Velocity as received in spawn data; null until readSpawnData runs.
     */
    internal var initialSpawnMotion: Vec3? = null
        private set
    var launchPosition: Vec3 = Vec3.ZERO
        private set

    init {
        // Defaults, then overridden by the configured values below.
        setDamage(70.0f)
        setExplosionDamage(20.0f)
        setExplosionRadius(5.0f)
        setHeadShot(1.0f)
        setLegShot(1.0f)

        // configId is open, and an override's getter runs here before the subclass has
        // initialised, so it must not depend on subclass fields. The !! calls throw if this config
        // has no explosionDamage or outerRadius entry.
        val config = TurretConfigs.get(configId)
        setDamage(config.damage.get().toFloat())
        setExplosionDamage(config.explosionDamage!!.get().toFloat())
        setExplosionRadius(config.outerRadius!!.get().toFloat())
    }

    protected open val configId: String
        get() = "autocannon_sentry"
    /**
     * Read from the config on each access, not cached.
     */
    protected open val innerBlastRadius: Double
        get() = TurretConfigs.get(configId).innerRadius!!.get()

    /**
     * null is passed straight to SentryExplosion as the particle type.
     */
    protected open val explosionParticleType: ParticleTool.ParticleType?
        get() = null

    override fun shoot(x: Double, y: Double, z: Double, velocity: Float, inaccuracy: Float) {
        launchPosition = position()
        super.shoot(x, y, z, velocity, inaccuracy)
    }

    /**
     * Four appended fields: velocity, gravity, launch position, owner id (0 when there is no
     * owner).
     */
    override fun writeSpawnData(buffer: FriendlyByteBuf) {
        super.writeSpawnData(buffer)
        buffer.writeDouble(deltaMovement.x)
        buffer.writeDouble(deltaMovement.y)
        buffer.writeDouble(deltaMovement.z)
        buffer.writeFloat(customGravity)
        buffer.writeDouble(launchPosition.x)
        buffer.writeDouble(launchPosition.y)
        buffer.writeDouble(launchPosition.z)
        buffer.writeInt(owner?.id ?: 0)
    }

    override fun readSpawnData(buffer: FriendlyByteBuf) {
        super.readSpawnData(buffer)
        deltaMovement = Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        setCustomGravity(buffer.readFloat())
        launchPosition = Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        owner = level().getEntity(buffer.readInt())
        initialSpawnMotion = deltaMovement
        receivedFullMotion = true
        // Rotation is derived from the restored motion and then copied into the previous-tick
        // values, so the first rendered frame does not interpolate from old angles.
        updateRotation()
        xRotO = xRot
        yRotO = yRot
    }

    override fun lerpMotion(x: Double, y: Double, z: Double) {
        // After spawn data, the client drops any motion update that has a component of exactly
        // ±3.9.
        if (level().isClientSide && receivedFullMotion && (abs(x) == 3.9 || abs(y) == 3.9 || abs(z) == 3.9)) return
        super<SmallCannonShellEntity>.lerpMotion(x, y, z)
    }

    override fun crushProjectile(velocity: Vec3) {
        val level = level()
        if (level !is ServerLevel || exploded) return

        // The search box is the shell's bounds grown by 0.5 and stretched along its velocity. Only
        // the nearest projectile counts, and it must not be another small cannon shell and must be
        // at least 0.3 wide or tall; a 0.25 × 0.25 one is ignored.
        val box = boundingBox.inflate(0.5).expandTowards(velocity)
        val projectile = level.getEntitiesOfClass(Projectile::class.java, box) {
            it !== this &&
                it !is SmallCannonShellEntity &&
                (it.bbWidth >= 0.3f || it.bbHeight >= 0.3f)
        }.minByOrNull { it.position().distanceToSqr(position()) } ?: return

        val impact = projectile.position()
        // The blast is centred on the other projectile. Destroyable projectiles take the shell's
        // damage, while any other projectile is removed outright.
        causeExplode(impact)
        if (projectile is DestroyableProjectile) {
            performDamage(projectile, damage, false)
        } else {
            projectile.discard()
        }
        discard()
    }

    /**
     * Block destruction follows hasExplosionDestroy here, unlike in afterHitEntity.
     */
    override fun causeExplode(vec3: Vec3) {
        SentryExplosion.explode(
            this,
            vec3,
            innerBlastRadius,
            destroyBlocks = hasExplosionDestroy(),
            particleType = explosionParticleType,
        )
    }

    override fun afterHitEntity(result: EntityHitResult) {
        val impact = result.location
        SentryExplosion.explode(
            this,
            impact,
            innerBlastRadius,
            destroyBlocks = false,
            particleType = explosionParticleType,
        )
        discard()
    }

    override fun afterHitBlock(result: BlockHitResult) {
        val impact = result.location
        causeExplode(impact)
        discard()
    }
}
