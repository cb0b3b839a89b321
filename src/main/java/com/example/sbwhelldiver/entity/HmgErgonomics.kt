/*
 * Turns an ergonomics score, clamped to 20 to 100, into per-tick aim motion. follow gives the
 * fraction of the remaining error closed per tick, limit gives the per-tick cap in degrees, and
 * step combines both to move an angle toward its target.
 */
package com.example.sbwhelldiver.entity

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sign
import net.minecraft.util.Mth

object HmgErgonomics {
    const val BASE = 65.0

    /**
     * Rises non-linearly from 0.08 at ergo 20 to 0.40 at 100; at BASE 65 the normalized term is
     * 0.5625^1.3 ≈ 0.473, giving about 0.231.
     */
    fun follow(ergo: Double = BASE): Double {
        val value = ergo.coerceIn(20.0, 100.0)
        val normalized = ((value - 20.0) / 80.0).pow(1.3)
        return 0.08 + 0.32 * normalized
    }

    /**
     * Cap of 100 + 4.5 × ergo degrees per second spread over 20 ticks; BASE 65 gives 392.5 / 20 ≈
     * 19.6 degrees per tick.
     */
    fun limit(ergo: Double = BASE): Double {
        return (100.0 + 4.5 * ergo.coerceIn(20.0, 100.0)) / 20.0
    }

    /**
     * current を target へ1ティック分進める。target を越えることはない。
     *
     * @param ergo エルゴノミクス値（20〜100に制限）
     * @param speedMultiplier 速度倍率（0.05〜1.0に制限）
     * @param minimumClosingSpeed 毎秒あたりの最小接近速度
     */
    fun step(
        current: Float,
        target: Float,
        wrap: Boolean,
        ergo: Double = BASE,
        speedMultiplier: Double = 1.0,
        minimumClosingSpeed: Double = 0.0,
    ): Float {
        // With wrap the error takes the short way round: from 170 to -170 it is +20, not -340.
        val error = if (wrap) Mth.wrapDegrees(target - current) else target - current
        val multiplier = speedMultiplier.coerceIn(0.05, 1.0)
        val maxStep = limit(ergo) * multiplier
        val minimumStep = (minimumClosingSpeed / 20.0).coerceIn(0.0, maxStep)
        // The proportional step is raised to the minimum closing step, then capped by maxStep and
        // by the error itself so the result never passes target.
        val step = max(abs(error) * follow(ergo) * multiplier, minimumStep)
            .coerceAtMost(maxStep)
            .coerceAtMost(abs(error).toDouble())
        return current + (step * sign(error)).toFloat()
    }
}
