package com.example.sbwhelldiver.client

import com.atsuishio.superbwarfare.client.animation.AnimationPlayType
import com.atsuishio.superbwarfare.client.animation.entity.VehicleAnimationContext
import com.maydaymemory.mae.control.runner.AnimationRunner

/** Plays a vehicle animation and fast-forwards it to [age] ticks in. */
object AnimationTiming {
    /**
     * Opened by reflection once, when the object loads.
     */
    private val runners = VehicleAnimationContext::class.java.getDeclaredField("weaponRunners").apply { isAccessible = true }

    fun play(ctx: VehicleAnimationContext<*>, name: String, type: AnimationPlayType, age: Int = 0) {
        ctx.playAnimation(name, type, 0)
        if (age <= 0) return
        // The runner map is keyed without the "animation." prefix; when no runner is found the
        // animation still plays from the start.
        val clock = ((runners.get(ctx) as Map<*, *>)[name.removePrefix("animation.")] as? AnimationRunner<*>)
            ?.animationContext ?: return
        // One tick is 50 ms of progress, in nanoseconds.
        clock.progress = (age * 50_000_000L).coerceAtMost(clock.maxProgress)
        // Resetting the update time stops the next frame from adding the time elapsed before the
        // jump.
        clock.lastUpdateTime = System.nanoTime()
    }
}
