package com.example.sbwhelldiver.entity

/**
 * One gun's short-interval burst schedule.
 *
 * At most one round is made ready per call; an overdue fraction of a tick is
 * carried into the next round's schedule.
 */
class BurstClock {
    var remaining = 0
        private set

    private var readyAt = 0.0

    fun reset() {
        remaining = 0
        readyAt = 0.0
    }

    /**
     * Never negative; zero means a round may be made ready now.
     */
    fun cooldownTicks(gameTime: Long): Double = (readyAt - gameTime).coerceAtLeast(0.0)

    fun restore(roundsRemaining: Int, cooldownTicks: Double, gameTime: Long) {
        remaining = roundsRemaining.coerceAtLeast(0)
        // Non-finite cooldowns become ready immediately instead of poisoning the schedule.
        readyAt = gameTime + if (cooldownTicks.isFinite()) cooldownTicks.coerceAtLeast(0.0) else 0.0
    }

    fun advance(size: Int, interval: Int, pauseTicks: Double, gameTime: Long): Int =
        advance(size, interval.toDouble(), pauseTicks, gameTime)

    /**
     * @param size rounds in this burst; a non-positive size resets the clock.
     * @param interval ticks between rounds; a non-positive or non-finite value resets the clock.
     * @param pauseTicks delay before the next burst (always at least one tick).
     * @param gameTime the current server game time.
     * @return the number of rounds ready to initiate at this tick (0 or 1).
     */
    fun advance(size: Int, interval: Double, pauseTicks: Double, gameTime: Long): Int {
        if (size <= 0 || interval.isNaN() || interval.isInfinite() || interval <= 0.0
            || pauseTicks.isNaN() || pauseTicks.isInfinite() || pauseTicks <= 0.0
        ) {
            reset()
            return 0
        }
        val now = gameTime.toDouble()
        // The small tolerance lets rounds due at a fractional time count as ready on the matching
        // tick.
        if (now + 1.0e-9 < readyAt) return 0
        // Only an overdue amount under one tick is carried; a longer lateness starts the schedule
        // afresh.
        val overdue = (now - readyAt).takeIf { it in 0.0..0.999999999 } ?: 0.0
        // An empty burst starts a new one of the given size.
        if (remaining == 0) remaining = size
        remaining--
        readyAt = now + (if (remaining > 0) interval else pauseTicks.coerceAtLeast(1.0)) - overdue
        return 1
    }
}
