package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity
import com.atsuishio.superbwarfare.tools.forceHurt
import com.example.sbwhelldiver.init.ModSounds
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ClientGamePacketListener
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.DamageTypeTags
import net.minecraft.util.Mth
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.MoverType
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.NetworkHooks

/**
 * Deployed mine. It falls until it lands, arms once it has lived 40 ticks and rests on the ground,
 * and detonates when a projectile touches it or when something steps on it while armed.
 *
 * One entity class serves every variant; the variant ([kind]) is resolved from the entity type:
 *  - [Kind.PERSONNEL]: 100 damage / 5 m blast.
 *  - [Kind.INCENDIARY]: 50 damage / 4 m blast plus a 4 m ground-fire field.
 *  - [Kind.GAS]: no blast, a 6 m gas field ([MortarFieldEntity.Kind.GAS]).
 *  - [Kind.ANTI_TANK]: 320 damage / 7 m blast, only set off by heavy targets.
 */
class AntiPersonnelMineEntity(
    type: EntityType<AntiPersonnelMineEntity>,
    level: Level
) : Entity(type, level) {

    /** Mine variant with its blast and field parameters. */
    enum class Kind(
        val blastDamage: Float,
        val blastRadius: Double,
        /** Radius of the ground-fire or gas field left behind; 0 = no field. */
        val fieldRadius: Double,
        /** Full-damage radius passed to [SentryExplosion.damageAt]. */
        val innerRadius: Double = INNER_RADIUS,
    ) {
        PERSONNEL(DAMAGE, OUTER_RADIUS, 0.0),
        INCENDIARY(50f, 4.0, 4.0),
        GAS(0f, 0.0, 6.0),

        /** AT mine: 320 damage / 7 m radius with a 3 m full-damage inner radius. */
        ANTI_TANK(320f, 7.0, 0.0, innerRadius = 3.0),
    }

    private var ownerId: UUID? = null
    /** Id of the entity that dispensed this mine; touching it does not set the mine off. */
    var dispenserId: UUID? = null
        private set
    private var age = 0
    private var exploded = false
    /** Game time at which a deferred chain detonation fires (see [hurt] / [tick]); `-1` means none is pending. */
    private var chainDue: Long = -1L

    fun getOwnerId(): UUID? = ownerId

    /** Resolved from the entity type's registry id. */
    val kind: Kind
        get() = when (BuiltInRegistries.ENTITY_TYPE.getKey(type).path) {
            "incendiary_mine" -> Kind.INCENDIARY
            "gas_mine" -> Kind.GAS
            "anti_tank_mine" -> Kind.ANTI_TANK
            else -> Kind.PERSONNEL
        }
    private var lerpSteps = 0
    private var lerpPosition: Vec3 = Vec3.ZERO
    private var lerpYaw = 0f

    fun launch(at: Vec3, velocity: Vec3, owner: UUID?, dispenser: UUID?) {
        ownerId = owner
        dispenserId = dispenser
        setPos(at)
        deltaMovement = velocity
        // A random yaw in [0, 360) degrees.
        yRot = random.nextFloat() * 360f
    }

    override fun tick() {
        super.tick()
        if (level().isClientSide) {
            if (lerpSteps > 0) {
                // Moves a 1/lerpSteps share of the remaining distance each tick, so it reaches the
                // target exactly when lerpSteps hits 0; with 3 steps the shares are 1/3, 1/2, then
                // 1.
                setPos(position().add(lerpPosition.subtract(position()).scale(1.0 / lerpSteps)))
                yRot += Mth.wrapDegrees(lerpYaw - yRot) / lerpSteps
                lerpSteps--
            }
            return
        }
        // A pending chain detonation fires before anything else.
        if (chainDue >= 0 && level().gameTime >= chainDue) {
            detonate()
            return
        }
        age++

        if (!settled) {
            deltaMovement = deltaMovement.add(0.0, -GRAVITY, 0.0)
            move(MoverType.SELF, deltaMovement)
            if (onGround()) {
                entityData.set(SETTLED, true)
                deltaMovement = Vec3.ZERO
                play("sfx_ap_mine_land_1")
            }
        } else if (!level().getCollisions(this, boundingBox.move(0.0, -0.04, 0.0)).iterator().hasNext()) {
            // Ground dropped out from beneath the mine.
            entityData.set(SETTLED, false)
        }

        // Arms 40 ticks after spawning, once it rests on the ground.
        if (age >= 40 && settled) entityData.set(ARMED, true)

        // Contacts: a thin box around the mine, ignoring deployment hardware and other field entities.
        val others = level().getEntities(this, boundingBox.inflate(0.04, 0.1, 0.04)) { e ->
            !e.isRemoved && e.isAlive && !e.isSpectator && !e.noPhysics &&
                !deploymentHardware(e) &&
                e !is AntiPersonnelMineEntity &&
                e !is GroundFireEntity &&
                e !is MortarFieldEntity &&
                e !is StratagemMarker &&
                e !is StratagemBeacon
        }
        // A touching projectile detonates the mine whether or not it is armed or settled.
        if (others.any { it is Projectile }) {
            detonate()
        } else if (armed && settled) {
            // AT mines only go off under targets with at least 100 max health.
            if (others.any { e -> pressureTrigger(e) }) {
                detonate()
            }
        }

        // Mines that fall 32 blocks below the build floor are removed without exploding.
        if (y < level().minBuildHeight - 32) discard()
    }

    private fun pressureTrigger(target: net.minecraft.world.entity.Entity): Boolean {
        if (kind == Kind.ANTI_TANK) {
            val heavy = when (target) {
                is LivingEntity -> target.maxHealth >= 100f
                is VehicleEntity -> target.maxHealth >= 100f
                else -> false
            }
            // Any entity that is neither living nor a vehicle, or has under 100 max health, never
            // triggers an AT mine; other kinds trigger on any contact.
            if (!heavy) return false
        }
        return true
    }

    /**
     * Fire and invalid amounts are ignored, and other mines can only reach this one through their
     * blasts. Explosions defer the detonation by one tick via [chainDue] (weak blasts from other
     * mines are absorbed); any other hit detonates at once.
     */
    override fun hurt(source: DamageSource, amount: Float): Boolean {
        if (level().isClientSide || isRemoved || exploded) return false
        // NaN, infinite, zero and negative amounts are rejected before any state changes.
        if (!amount.isFinite() || amount <= 0f) return false
        if (source.`is`(DamageTypeTags.IS_FIRE)) return false
        // Non-explosive damage credited to another mine is ignored, so mines can only set each
        // other off through blast damage.
        if ((source.entity is AntiPersonnelMineEntity || source.directEntity is AntiPersonnelMineEntity) &&
            !source.`is`(DamageTypeTags.IS_EXPLOSION)
        ) return false
        if (source.`is`(DamageTypeTags.IS_EXPLOSION)) {
            val mineBlast = source.directEntity is AntiPersonnelMineEntity || source.entity is AntiPersonnelMineEntity
            // A weak mine blast is absorbed without arming a chain, so a 50-damage incendiary
            // blast still passes (not below 50) while lighter blasts do not.
            if (mineBlast && amount < CHAIN_BLAST_DAMAGE) return false
            // Only the first explosion schedules the deferred detonation; later blasts in the same
            // tick keep the earlier due time instead of pushing it back.
            if (chainDue < 0L) chainDue = level().gameTime + 1L
            return true
        }
        detonate()
        return true
    }

    /** True for the entity that dispensed this mine, or a hellpod cap belonging to that pod. */
    private fun deploymentHardware(entity: net.minecraft.world.entity.Entity): Boolean {
        // With no dispenser recorded nothing counts as deployment hardware.
        val dispenser = dispenserId ?: return false
        return entity.uuid == dispenser ||
            (entity is HellpodCapEntity && entity.sourcePodUUID == dispenser)
    }

    /**
     * Mines do not collide with each other or their dispenser, so a batch of mines can land in a
     * pile without pushing apart.
     */
    override fun canCollideWith(entity: net.minecraft.world.entity.Entity): Boolean =
        super.canCollideWith(entity) && entity !is AntiPersonnelMineEntity && !deploymentHardware(entity)

    override fun canBeCollidedWith(): Boolean = false

    override fun isPickable(): Boolean = !isRemoved && !exploded

    override fun canBeHitByProjectile(): Boolean = isPickable

    override fun isPushedByFluid(): Boolean = false

    override fun shouldRenderAtSqrDistance(distance: Double): Boolean = distance < RENDER_DISTANCE * RENDER_DISTANCE

    override fun lerpTo(x: Double, y: Double, z: Double, yRot: Float, xRot: Float, steps: Int, teleport: Boolean) {
        lerpPosition = Vec3(x, y, z)
        lerpYaw = yRot
        // A teleport snaps in one tick; a step count of zero or less is raised to 1 to avoid
        // dividing by zero in tick.
        lerpSteps = if (teleport) 1 else steps.coerceAtLeast(1)
    }

    private fun play(name: String) {
        ModSounds.EVENTS[name]?.get()?.let {
            level().playSound(null, x, y, z, it, SoundSource.BLOCKS, 1f, 1f)
        }
    }

    /**
     * Queues this mine's explosion. Only the outermost call drains the queue, so detonations
     * triggered while another mine is exploding resolve one after another instead of recursing.
     */
    fun detonate() {
        if (level().isClientSide || isRemoved || exploded) return
        chainDue = -1L
        // Set before queuing so hurt, tick and detonate calls reaching this mine during the chain
        // return early and it is queued once.
        exploded = true
        pending.addLast(this)
        // A nested call only enqueues; the outer loop resolves this mine after the ones already
        // queued, so deep chains never grow the call stack.
        if (draining) return
        draining = true
        try {
            while (pending.isNotEmpty()) {
                pending.removeFirst().resolveExplosion()
            }
        } finally {
            pending.clear()
            draining = false
        }
    }

    private fun resolveExplosion() {
        // Damage is dealt directly with a distance falloff; no blocks are touched.
        val level = level() as? ServerLevel ?: return
        val center = position().add(0.0, 0.1, 0.0)
        // The owner is only credited when it is loaded and living; otherwise the blast has no
        // attacking entity.
        val sourceEntity = ownerId?.let { level.getEntity(it) } as? LivingEntity
        val source = level.damageSources().explosion(this, sourceEntity)
        // Discarded before targets are gathered, so the blast cannot hit this mine and re-enter
        // its own hurt.
        discard()
        // Gas mines have zero blast damage, so no targets are gathered and only the field is
        // spawned.
        val targets = if (kind.blastDamage > 0f) {
            level.getEntities(this, AABB(center, center).inflate(kind.blastRadius)) {
                !it.isRemoved && !it.ignoreExplosion()
            }
        } else {
            emptyList()
        }
        // Each target's hurt cooldown is cleared for the hit and restored afterwards.
        for (target in targets) {
            val damage = SentryExplosion.damageAt(
                SentryExplosion.distanceToBody(center, target.boundingBox),
                kind.blastDamage,
                kind.innerRadius,
                kind.blastRadius
            )
            // Targets beyond the falloff range get nothing; zero damage is skipped instead of
            // clearing their cooldown.
            if (damage <= 0f) continue
            // The previous cooldown is put back even if forceHurt throws, so a blast never leaves
            // a target without its usual hurt cooldown.
            val preZeroTickCount = target.invulnerableTime
            target.invulnerableTime = 0
            try {
                forceHurt(target, source, damage)
            } finally {
                target.invulnerableTime = preZeroTickCount
            }
        }
        if (kind == Kind.INCENDIARY) {
            GroundFireEntity.create(level, position(), sourceEntity, kind.fieldRadius)
        }
        if (kind == Kind.GAS) {
            MortarFieldEntity.create(level, position(), MortarFieldEntity.Kind.GAS, kind.fieldRadius, true)
        }
        // Flash and smoke for every player within render distance; gas mines skip the flash.
        for (player in level.players()) {
            // Compared squared against 128 squared, i.e. 16384.
            if (player.distanceToSqr(center) <= RENDER_DISTANCE * RENDER_DISTANCE) {
                if (kind != Kind.GAS) {
                    level.sendParticles(player, ParticleTypes.EXPLOSION_EMITTER, true, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0)
                }
                level.sendParticles(player, ParticleTypes.SMOKE, true, center.x, center.y, center.z, 20, 0.8, 0.4, 0.8, 0.08)
            }
        }
        play("sfx_ap_mine_trigger_1")
        val explosionSfx = when (kind) {
            Kind.INCENDIARY -> "sfx_incendiary_mine_explosion"
            Kind.GAS -> "sfx_gas_mine_release"
            else -> "sfx_ap_mine_explosion_1"
        }
        play(explosionSfx)
    }

    override fun getAddEntityPacket(): Packet<ClientGamePacketListener> = NetworkHooks.getEntitySpawningPacket(this)

    override fun defineSynchedData() {
        entityData.define(SETTLED, false)
        entityData.define(ARMED, false)
    }

    override fun addAdditionalSaveData(tag: CompoundTag) {
        ownerId?.let { tag.putUUID("MineOwner", it) }
        dispenserId?.let { tag.putUUID("MineDispenser", it) }
        tag.putLong("MineChainDue", chainDue)
        tag.putInt("MineAge", age)
        tag.putBoolean("MineSettled", settled)
        tag.putBoolean("MineArmed", armed)
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        ownerId = if (tag.hasUUID("MineOwner")) tag.getUUID("MineOwner") else null
        dispenserId = if (tag.hasUUID("MineDispenser")) tag.getUUID("MineDispenser") else null
        // Saves without this key load with no pending chain; a saved due time that has passed
        // fires on the first tick after loading.
        chainDue = if (tag.contains("MineChainDue")) tag.getLong("MineChainDue") else -1L
        // A missing age reads as 0, so the mine counts toward the 40-tick arm delay again, though
        // a saved armed flag is restored directly.
        age = tag.getInt("MineAge")
        entityData.set(SETTLED, tag.getBoolean("MineSettled"))
        entityData.set(ARMED, tag.getBoolean("MineArmed"))
    }

    companion object {
        const val RENDER_DISTANCE = 128.0
        /** Blast damage of the personnel mine. */
        const val DAMAGE = 100f
        /** Minimum blast damage from another mine that sets this one off. */
        const val CHAIN_BLAST_DAMAGE = 50f
        const val INNER_RADIUS = 1.2
        const val OUTER_RADIUS = 5.0
        /**
         * Downward speed gained each tick while falling; after 40 ticks of free fall the mine
         * drops about 0.98 blocks per tick.
         */
        const val GRAVITY = 0.024525

        /** Whether the mine rests on the ground; synced to clients. */
        private val SETTLED: EntityDataAccessor<Boolean> =
            SynchedEntityData.defineId(AntiPersonnelMineEntity::class.java, EntityDataSerializers.BOOLEAN)

        /** Whether the mine can be set off by pressure; synced to clients. */
        private val ARMED: EntityDataAccessor<Boolean> =
            SynchedEntityData.defineId(AntiPersonnelMineEntity::class.java, EntityDataSerializers.BOOLEAN)

        /** Mines waiting to explode while a detonation chain is being resolved (see [detonate]). */
        private val pending = ArrayDeque<AntiPersonnelMineEntity>()
        private var draining = false
    }

    val settled
        get() = entityData.get(SETTLED)

    /** Gate for pressure detonation. Server-computed, synced to clients. */
    val armed
        get() = entityData.get(ARMED)
}
