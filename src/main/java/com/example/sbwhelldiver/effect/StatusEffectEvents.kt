/*
 * Forge event handlers that put the mod's status effects into force. Players are refused CONFUSION
 * and PANIC. STUN freezes non-player mobs and blocks their direct hits and new projectiles, and
 * BURNING cancels attacks of two damage types. Each tick, a disoriented mob loses its target and
 * gets one ConfusedGoal, which is recorded in confusedGoals and removed once the effects end or
 * the mob leaves. ConfusedGoal marks its own attacks through wildAttacker, and attack and
 * projectile use that mark, plus a persistent projectile flag, to let only those random attacks
 * through.
 */
package com.example.sbwhelldiver.effect

import com.example.sbwhelldiver.init.ModEffects
import net.minecraft.world.damagesource.DamageTypes
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.goal.Goal
import net.minecraft.world.entity.monster.RangedAttackMob
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.phys.Vec3
import net.minecraftforge.event.entity.EntityJoinLevelEvent
import net.minecraftforge.event.entity.EntityLeaveLevelEvent
import net.minecraftforge.event.entity.living.LivingAttackEvent
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent
import net.minecraftforge.event.entity.living.LivingEvent
import net.minecraftforge.event.entity.living.MobEffectEvent
import net.minecraftforge.eventbus.api.Event
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import java.util.EnumSet
import java.util.WeakHashMap
import kotlin.math.cos
import kotlin.math.sin

@Mod.EventBusSubscriber(modid = "sbw_helldiver")
object StatusEffectEvents {
    /**
     * Tracks the goal instance added to each mob, so tick adds it only once and can remove that
     * same instance later; weak keys let an uncollected entry vanish with its mob.
     */
    private val confusedGoals = WeakHashMap<Mob, Goal>()
    // Set while a confused mob performs its own random attack, so that attack is let through
    private val wildAttacker = ThreadLocal<LivingEntity>()
    /**
     * Projectiles spawned during a wild attack get this flag, so their later hits still pass
     * attack after wildAttacker has been cleared.
     */
    private const val WILD_PROJECTILE = "HelldiverConfusedAttack"

    private fun disoriented(entity: LivingEntity) = entity.m_21023_(ModEffects.CONFUSION.get()) || entity.m_21023_(ModEffects.PANIC.get())

    @SubscribeEvent
    fun leave(event: EntityLeaveLevelEvent) { (event.entity as? Mob)?.let { mob -> confusedGoals.remove(mob)?.let { mob.f_21345_.m_25363_(it) } } }

    @SubscribeEvent
    fun applicable(event: MobEffectEvent.Applicable) {
        if (event.entity is Player && (event.effectInstance.m_19544_() == ModEffects.CONFUSION.get() || event.effectInstance.m_19544_() == ModEffects.PANIC.get())) {
            event.result = Event.Result.DENY
        }
    }

    @SubscribeEvent
    fun target(event: LivingChangeTargetEvent) {
        // A null new target is never cancelled, so the target clearing done by tick and StunEffect
        // still works.
        if ((disoriented(event.entity) || event.entity.m_21023_(ModEffects.STUN.get())) && event.newTarget != null) event.isCanceled = true
    }

    @SubscribeEvent
    fun attack(event: LivingAttackEvent) {
        // The early return skips all attacker checks once the damage is cancelled.
        if (event.entity.m_21023_(ModEffects.BURNING.get()) && (event.source.m_276093_(DamageTypes.f_268468_) || event.source.m_276093_(DamageTypes.f_268631_))) {
            event.isCanceled = true
            return
        }
        val attacker = event.source.m_7639_() as? LivingEntity ?: return
        if (attacker is Player) return
        // Only hits whose m_7640_ is the attacker itself are cancelled, so a projectile fired
        // before the stun still lands.
        if (attacker.m_21023_(ModEffects.STUN.get()) && event.source.m_7640_() === attacker) event.isCanceled = true
        // Disoriented mobs may only hurt through their own random attacks or the projectiles fired by them
        if (disoriented(attacker) && wildAttacker.get() !== attacker && event.source.m_7640_()?.persistentData?.m_128471_(WILD_PROJECTILE) != true) {
            event.isCanceled = true
        }
    }

    @SubscribeEvent
    fun projectile(event: EntityJoinLevelEvent) {
        if (event.level.f_46443_) return
        val projectile = event.entity as? Projectile ?: return
        val owner = projectile.m_19749_() as? LivingEntity ?: return
        if (owner !is Player && owner.m_21023_(ModEffects.STUN.get())) {
            event.isCanceled = true
            return
        }
        // A projectile created inside ConfusedGoal's attack call is tagged; any other projectile
        // from a disoriented non-player owner is cancelled.
        if (wildAttacker.get() === owner) projectile.persistentData.m_128379_(WILD_PROJECTILE, true)
        else if (owner !is Player && disoriented(owner)) event.isCanceled = true
    }

    @SubscribeEvent
    fun tick(event: LivingEvent.LivingTickEvent) {
        if (event.entity.m_9236_().f_46443_) return
        if (event.entity !is Player && event.entity.m_21023_(ModEffects.STUN.get())) {
            StunEffect.disable(event.entity)
            // Only downward vertical speed is kept: a y of 0.4 becomes 0 and a y of -0.2 stays, so
            // the mob can fall but not move sideways or rise.
            event.entity.m_20256_(Vec3(0.0, event.entity.m_20184_().f_82480_.coerceAtMost(0.0), 0.0))
            event.entity.f_20900_ = 0f
            event.entity.f_20902_ = 0f
            event.entity.m_6862_(false)
        } else StunEffect.restore(event.entity)
        val mob = event.entity as? Mob ?: return
        if (disoriented(mob)) {
            mob.m_6710_(null)
            if (!confusedGoals.containsKey(mob)) {
                val goal = ConfusedGoal(mob)
                confusedGoals[mob] = goal
                // Priority -100 ranks ahead of the mob's other goals, and the goal claims move,
                // look, target and jump control.
                mob.f_21345_.m_25352_(-100, goal)
            }
        } else confusedGoals.remove(mob)?.let { mob.f_21345_.m_25363_(it); mob.m_21573_().m_26573_() }
    }

    // Makes a disoriented mob wander randomly and lash out at whatever is near it
    private class ConfusedGoal(private val mob: Mob) : Goal() {
        init { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET, Flag.JUMP)) }
        /**
         * A mob that is both confused and stunned keeps the goal, but the goal cannot start.
         */
        override fun m_8036_() = disoriented(mob) && !mob.m_21023_(ModEffects.STUN.get())
        override fun m_183429_() = true
        override fun m_8041_() = mob.m_21573_().m_26573_()
        override fun m_8037_() {
            // The goal acts only on every 20th value of f_19797_.
            if (mob.f_19797_ % 20 != 0) return
            val angle = mob.m_217043_().m_188500_() * Math.PI * 2
            // The angle covers a full turn and the distance lies between 2 and 6, so a random 0.5
            // gives a wander point 4 blocks away.
            val distance = 2.0 + mob.m_217043_().m_188500_() * 4.0
            mob.m_21573_().m_26519_(mob.m_20185_() + cos(angle) * distance, mob.m_20186_(), mob.m_20189_() + sin(angle) * distance, 1.0)
            val ranged = mob is RangedAttackMob
            // Ranged mobs search a box grown by 10, melee mobs by 2.5; the mob itself is excluded.
            val nearby = mob.m_9236_().m_6443_(LivingEntity::class.java, mob.m_20191_().m_82400_(if (ranged) 10.0 else 2.5)) {
                it !== mob && it.m_6084_() && !it.m_5833_() && !(it is Player && it.m_7500_()) && mob.m_142582_(it)
            }
            if (nearby.isEmpty()) {
                mob.m_21563_().m_24946_(mob.m_20185_() + cos(angle) * 4, mob.m_20188_(), mob.m_20189_() + sin(angle) * 4)
                return
            }
            // m_188503_(size) picks an index from 0 to size-1, e.g. 0, 1 or 2 for three
            // candidates.
            val target = nearby[mob.m_217043_().m_188503_(nearby.size)]
            mob.m_21563_().m_24960_(target, 180f, 180f)
            // The finally block clears the mark even if the attack throws, so the mob's later
            // normal attacks stay blocked.
            wildAttacker.set(mob)
            try {
                if (ranged) (mob as RangedAttackMob).m_6504_(target, 1.0f) else mob.m_7327_(target)
            } finally {
                wildAttacker.remove()
            }
        }
    }
}
