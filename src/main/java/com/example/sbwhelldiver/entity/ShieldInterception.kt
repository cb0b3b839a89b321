package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.projectile.IBulletProperties
import com.example.sbwhelldiver.compat.TaczBulletAccess
import java.util.IdentityHashMap
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.projectile.AbstractArrow
import net.minecraft.world.entity.projectile.Fireball
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.entity.projectile.SmallFireball
import net.minecraft.world.entity.projectile.Snowball
import net.minecraft.world.entity.projectile.ThrownEgg
import net.minecraft.world.entity.projectile.ThrownEnderpearl
import net.minecraft.world.entity.projectile.ThrownExperienceBottle
import net.minecraft.world.entity.projectile.ThrownPotion
import net.minecraft.world.entity.projectile.ThrownTrident
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.entity.EntityJoinLevelEvent
import net.minecraftforge.event.entity.EntityLeaveLevelEvent
import net.minecraftforge.event.level.LevelEvent
import net.minecraftforge.event.server.ServerStoppedEvent
import net.minecraftforge.eventbus.api.EventPriority
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

@Mod.EventBusSubscriber(modid = "sbw_helldiver")
object ShieldInterception {
    // Per-level index of shield generators, maintained by join/leave/unload events
    // and cleared on server stop.
    private val loaded = IdentityHashMap<ServerLevel, MutableSet<ShieldGeneratorEntity>>()

    @SubscribeEvent
    fun unload(event: LevelEvent.Unload) {
        val level = event.level as? ServerLevel ?: return
        loaded.remove(level)
    }

    @SubscribeEvent
    fun stopped(event: ServerStoppedEvent) {
        loaded.clear()
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun joined(event: EntityJoinLevelEvent) {
        val gen = event.entity as? ShieldGeneratorEntity ?: return
        val level = event.level as? ServerLevel ?: return
        // Lowest priority runs after other handlers, and a cancelled join is not delivered here,
        // so it is never indexed.
        loaded.getOrPut(level) { LinkedHashSet() }.add(gen)
    }

    @SubscribeEvent
    fun left(event: EntityLeaveLevelEvent) {
        val gen = event.entity as? ShieldGeneratorEntity ?: return
        val level = event.level as? ServerLevel ?: return
        loaded[level]?.let {
            it.remove(gen)
            // Empty sets are dropped so tick returns early for levels with no generators.
            if (it.isEmpty()) loaded.remove(level)
        }
    }

    // Parametric ray–sphere entry against the dome. Returns the first-entry parameter t ∈ [0,1],
    // or null. A segment that starts inside never produces a new entry (from inside, the dome is
    // exit-only).
    fun entry(from: Vec3, to: Vec3, center: Vec3, radius: Double = 15.0): Double? {
        val m = from.m_82546_(center)
        val d = to.m_82546_(from)
        val c = m.m_82556_() - radius * radius
        // Tolerance lets a projectile sitting on the surface (c slightly negative) still count as
        // outside.
        if (c < -1e-7) return null // starts (meaningfully) inside: exit-only
        val a = d.m_82556_()
        if (a < 1e-12) return null // zero-length segment: nothing new to enter
        val b = m.m_82526_(d)
        if (b >= 0.0) return null // moving away from the center: leaving, not entering
        val disc = b * b - a * c
        if (disc <= 0.0) return null // segment misses the dome (or grazes the tangent point)
        // Smaller root is the entry point. Example: from x=-20 to x=-10, center 0, radius 15 gives
        // c=175, a=100, b=-200, disc=22500, t=(200-150)/100=0.5, so entry is at x=-15.
        val t = (-b - sqrt(disc)) / a
        // Tiny negative t from rounding is clamped to 0; t beyond 1 means the dome is reached only
        // after this tick.
        return if (t < -1e-7 || t > 1.0) null else t.coerceAtLeast(0.0)
    }

    // Per-projectile-class absorb cost.
    fun projectileDamage(p: Projectile, hit: Vec3 = p.m_20182_()): Float = when (p) {
        // TaCZ bullets report their own cost.
        is TaczBulletAccess -> p.`helldivers$shieldDamage`(hit)

        is IBulletProperties -> (p.getDamage() + p.getExplosionDamage()).coerceAtLeast(0f)
        is ThrownTrident -> 8.0f
        is AbstractArrow -> (p.m_36789_() * p.m_20184_().m_82553_()).toFloat().coerceAtLeast(1.0f)
        is SmallFireball -> 5.0f
        is Fireball -> 6.0f
        // Harmless vanilla projectile families.
        is Snowball, is ThrownEgg, is ThrownEnderpearl,
        is ThrownPotion, is ThrownExperienceBottle -> 0.0f
        else -> 8.0f
    }

    @SubscribeEvent
    fun tick(event: TickEvent.LevelTickEvent) {
        // TaCZ bullets are skipped; every other projectile is swept here.
        val level = event.level as? ServerLevel ?: return
        // Only the START phase is handled, so each projectile is swept once per tick.
        if (event.phase != TickEvent.Phase.START) return
        val generators = loaded[level] ?: return
        // Removed generators may linger until their leave event, so they are filtered out here.
        val shields = generators.filter { it.shieldOnline && !it.m_213877_() }
        if (shields.isEmpty()) return
        for (projectile in level.m_8583_().filterIsInstance<Projectile>()) {
            if (projectile is TaczBulletAccess) continue
            intercept(projectile, shields)
        }
    }

    // Picks the nearest dome the projectile enters this tick and stops the projectile at the
    // entry point, unless a block is hit first or the shield refuses the absorb.
    fun intercept(p: Projectile, shields: List<ShieldGeneratorEntity>): Boolean {
        if (p.m_213877_() || p.m_9236_().f_46443_) return false
        val from = p.m_20182_()
        val to = from.m_82549_(p.m_20184_())
        var chosen: ShieldGeneratorEntity? = null
        var chosenT = Double.POSITIVE_INFINITY
        for (generator in shields) {
            // The shield list is built once per tick, so the online flag is checked again per
            // projectile.
            if (!generator.shieldOnline) continue
            // Shields are visited in index order; only a strictly smaller t replaces the pick, so
            // the first shield wins a tie.
            val t = entry(from, to, generator.shieldCenter()) ?: continue
            if (t < chosenT) { chosenT = t; chosen = generator }
        }
        val generator = chosen ?: return false
        val point = from.m_165921_(to, chosenT)
        val clip = p.m_9236_().m_45547_(ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
        // If a block lies strictly nearer along the move than the dome entry, the block takes the
        // hit and the shield does nothing.
        if (clip.m_6662_() != HitResult.Type.MISS && clip.m_82450_().m_82557_(from) < point.m_82557_(from) - 1e-6) return false
        // A refused absorb leaves the projectile untouched, so it flies on this tick.
        if (!generator.absorb(projectileDamage(p, point), point)) return false
        // Moves the projectile to the entry point before discarding it, so its final position is
        // on the dome surface.
        p.m_146884_(point)
        p.m_146870_()
        return true
    }

}
