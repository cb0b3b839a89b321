package com.example.sbwhelldiver.entity

import com.example.sbwhelldiver.client.ShieldGeneratorClient
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.tags.DamageTypeTags
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

/**
 * Deployable shield generator. Once its hellpod is active it keeps up a shield that
 * absorbs hits passed to [absorb], recharges while online and breaks when drained.
 * [ShieldGeneratorClient] follows the synced shield state on the client.
 */
class ShieldGeneratorEntity(type: EntityType<*>, level: Level) : AbstractHellpodEntity(type, level) {
    /** Current shield charge, 0..[CAPACITY]. */
    val shieldHealth get() = f_19804_.m_135370_(SHIELD_HEALTH)

    /**
     * Once true it stays true for this entity: nothing here clears it, and shieldOnline then stays
     * false.
     */
    val shieldBroken get() = f_19804_.m_135370_(BROKEN)

    /** gameTime the shield broke ([BROKEN] false -> true), or -1 if it never has; synced and saved
     * with the entity like [SHIELD_HEALTH]. */
    val brokenAt get() = f_19804_.m_135370_(BROKEN_AT)

    /** Bounded hit-marker log: a compound carrying a serial and a ListTag of
     * (x, y, z offsets from the shield centre + absolute game time); the client diffs serials
     * to spot new impacts. */
    val shieldHits get() = f_19804_.m_135370_(HITS)

    /** True while the shield is up and absorbing hits. */
    val shieldOnline: Boolean
        get() = phase == Phase.ACTIVE && !isWreck && !shieldBroken && shieldHealth > 0f

    /**
     * Counts ticks in the current phase, not only while the shield is online.
     */
    val shieldAge get() = phaseAge

    /** The bubble's centre, [CENTER_HEIGHT] above the entity's position. */
    fun shieldCenter(partial: Float = 1f): Vec3 = m_20318_(partial).m_82520_(0.0, CENTER_HEIGHT, 0.0)

    /** Emitter origin, slightly above the shield centre. */
    fun emitter(partial: Float = 1f): Vec3 = m_20318_(partial).m_82520_(0.0, 1.57, 0.0)

    override fun m_8097_() {
        super.m_8097_()
        f_19804_.m_135372_(SHIELD_HEALTH, CAPACITY)
        f_19804_.m_135372_(BROKEN, false)
        f_19804_.m_135372_(BROKEN_AT, -1L)
        f_19804_.m_135372_(HITS, CompoundTag())
    }

    /**
     * Passengers are always refused.
     */
    override fun m_7310_(passenger: Entity) = false

    override fun m_8119_() {
        super.m_8119_()
        // the client-side mirror advances once per game tick
        if (m_9236_().f_46443_) ShieldGeneratorClient.update(this)
    }

    override fun tickActive() {
        // slow recharge while the shield is up
        if (shieldOnline) f_19804_.m_135381_(SHIELD_HEALTH, (shieldHealth + REGEN_PER_TICK).coerceAtMost(CAPACITY))
    }

    override fun shouldRetract() = activeTicks >= LIFETIME_TICKS

    /** Absorbs a hit at [point] while the shield is online: drains the shield by [amount],
     * logs the hit for the client and breaks the shield once it is empty. Server side only;
     * returns whether the hit was absorbed. */
    fun absorb(amount: Float, point: Vec3): Boolean {
        if (m_9236_().f_46443_ || !shieldOnline) return false
        // NaN / ±Infinity: coerceAtLeast alone lets NaN through to corrupt the synced health.
        if (!amount.isFinite()) return false
        // Negative amounts are treated as 0 so a hit can never heal the shield.
        f_19804_.m_135381_(SHIELD_HEALTH, (shieldHealth - amount.coerceAtLeast(0f)).coerceAtLeast(0f))
        // hit-marker packet: bounded so a spray doesn't grow it without limit; serial lets the
        // client count impacts even when writes land between its ticks
        val tag = shieldHits.m_6426_()
        // Type 10 reads the list as compound tags; a missing or other-typed entry gives an empty
        // list.
        val hits = tag.m_128437_("hits", 10)
        hits.add(CompoundTag().apply {
            val local = point.m_82546_(shieldCenter())   // relative to the shield centre
            m_128347_("x", local.f_82479_); m_128347_("y", local.f_82480_); m_128347_("z", local.f_82481_)
            m_128356_("time", m_9236_().m_46467_())
        })
        // Keeps only the newest 8 hits, dropping the oldest first.
        while (hits.size > 8) hits.removeAt(0)
        tag.m_128365_("hits", hits)
        // A missing serial reads as 0, so the first hit writes 1.
        tag.m_128405_("serial", tag.m_128451_("serial") + 1)
        f_19804_.m_135381_(HITS, tag)
        // Checked after logging, so the breaking hit still shows a marker.
        if (shieldHealth <= 0f) breakShield()
        return true
    }

    private fun breakShield() {
        // Keeps the first break time; a later call does not move BROKEN_AT.
        if (shieldBroken) return
        f_19804_.m_135381_(BROKEN, true)
        f_19804_.m_135381_(SHIELD_HEALTH, 0f)
        f_19804_.m_135381_(BROKEN_AT, m_9236_().m_46467_())
    }

    /** Damage tagged with [DamageTypeTags.f_268415_] (at half strength) and damage from players is
     * applied directly through [onHurt]; everything else goes through the regular hurt path. */
    override fun m_6469_(source: DamageSource, amount: Float): Boolean {
        if (m_9236_().f_46443_ || m_213877_() || isWreck) return false
        // a spent or finished generator takes no damage
        if (phase == Phase.DONE || phase == Phase.SPENT) return false
        if (!amount.isFinite() || amount <= 0f || m_6673_(source)) return false
        // Damage that is neither tagged nor from a player uses the normal path, counted as
        // accepted if it returned true or health fell anyway.
        val accepted = if (!source.m_269533_(DamageTypeTags.f_268415_) && source.m_7639_() !is Player) {
            val before = health
            super.m_6469_(source, amount) || health < before
        } else {
            lastDamageSource = source
            lastDamageStamp = m_9236_().m_46467_()
            source.m_7639_()?.let { lastAttackerUUID = it.m_20149_() }
            // Tagged damage is halved; player damage goes through damageModifier.
            val damage = if (source.m_269533_(DamageTypeTags.f_268415_)) amount * 0.5f
            else damageModifier.compute(this, source, amount)
            onHurt(damage, source.m_7639_(), true)
            true
        }
        // destroy runs only on accepted hits that take health to 0 or below.
        if (accepted && health <= 0f) destroy()
        return accepted
    }

    override fun destroy() {
        if (phase in listOf(Phase.DESTROYED, Phase.SPENT, Phase.DONE)) return
        // a destroyed generator has no shield left
        breakShield()
        isWreck = true
        // Health is set before and after super.destroy so the wreck stays at 1 whatever the parent
        // sets in between.
        health = 1f
        super.destroy()
        health = 1f
        enterPhase(Phase.DESTROYED)
    }

    override fun onHurt(amount: Float, attacker: Entity?, send: Boolean) {
        // unsent positive damage on an intact generator is dropped
        if (!send && amount > 0f && !isWreck) return
        if (phase !== Phase.SPENT && phase !== Phase.DONE) super.onHurt(amount, attacker, send)
    }

    override fun m_142687_(reason: Entity.RemovalReason) {
        // a fully worn-down wreck is kept as a spent generator instead of being discarded
        if (reason === Entity.RemovalReason.DISCARDED && phase === Phase.DESTROYED && isWreck && health <= -maxHealth) {
            if (!m_9236_().f_46443_) {
                isWreck = false
                health = maxHealth
                enterPhase(Phase.SPENT)
            }
            // On the client this returns without removing the entity either, leaving the server to
            // decide.
            return
        }
        super.m_142687_(reason)
    }

    override fun m_7380_(tag: CompoundTag) {
        super.m_7380_(tag)
        tag.m_128350_("ShieldHealth", shieldHealth)
        tag.m_128379_("ShieldBroken", shieldBroken)
        tag.m_128356_("ShieldBrokenAt", brokenAt)
    }

    override fun m_7378_(tag: CompoundTag) {
        super.m_7378_(tag)
        // A save without ShieldHealth loads a full shield, and stored values are clamped to
        // 0..CAPACITY.
        val health = if (tag.m_128441_("ShieldHealth")) tag.m_128457_("ShieldHealth").coerceIn(0f, CAPACITY) else CAPACITY
        // An empty shield is loaded as broken even if the flag is missing.
        val broken = tag.m_128471_("ShieldBroken") || health <= 0f
        f_19804_.m_135381_(SHIELD_HEALTH, health)
        f_19804_.m_135381_(BROKEN, broken)
        f_19804_.m_135381_(BROKEN_AT, if (tag.m_128441_("ShieldBrokenAt")) tag.m_128454_("ShieldBrokenAt") else -1L)
    }

    companion object {
        const val RADIUS = 15.0
        const val CENTER_HEIGHT = 1.25
        const val CAPACITY = 640f
        const val REGEN_PER_TICK = 3.2f

        /** Active ticks after which the generator retracts. */
        const val LIFETIME_TICKS = 800

        private val SHIELD_HEALTH: EntityDataAccessor<Float> =
            SynchedEntityData.m_135353_(ShieldGeneratorEntity::class.java, EntityDataSerializers.f_135029_)
        private val BROKEN: EntityDataAccessor<Boolean> =
            SynchedEntityData.m_135353_(ShieldGeneratorEntity::class.java, EntityDataSerializers.f_135035_)
        private val BROKEN_AT: EntityDataAccessor<Long> =
            SynchedEntityData.m_135353_(ShieldGeneratorEntity::class.java, EntityDataSerializers.f_244073_)
        private val HITS: EntityDataAccessor<CompoundTag> =
            SynchedEntityData.m_135353_(ShieldGeneratorEntity::class.java, EntityDataSerializers.f_135042_)
    }
}
