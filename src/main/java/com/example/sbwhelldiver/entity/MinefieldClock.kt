/*
 * Holds shared timing and geometry for minefield pods: how many waves are due at a given age, how
 * far each wave lands, and how far the pod has spun.
 */
package com.example.sbwhelldiver.entity

object MinefieldClock {
    const val PANELS = 6
    const val PER_PANEL = 8
    const val COUNT = PANELS * PER_PANEL.toInt()
    const val THROW_DELAY_TICKS = 40
    const val THROW_TICKS = 30
    const val SPINDOWN_TICKS = 30
    const val ARM_TICKS = 40
    const val RPM = 400.0
    const val MIN_SPEED = 5.0
    const val MAX_SPEED = 12.5
    const val SPREAD_DEGREES = 45.0

    /**
     * Waves pair up on rings: 0–1 land at 7, 2–3 at 10.5, 4–5 at 14 and 6–7 at 17.5 blocks;
     * out-of-range waves are clamped.
     */
    fun landingRadius(wave: Int): Double {
        val i = wave.coerceIn(0, PER_PANEL - 1) / 2
        return 7.0 + 3.5 * i
    }

    /**
     * Age 0 already releases one wave; with 8 per panel, age 27 reaches (27*8)/30+1 = 8, the cap.
     */
    fun releasedWaves(age: Int, perPanel: Int = PER_PANEL): Int =
        if (age < 0) 0 else ((age * perPanel) / THROW_TICKS + 1).coerceAtMost(perPanel)

    // Spin speed in degrees per tick: 120 (400 rpm) while throwing, then easing to zero over the spindown
    fun speedAt(age: Double): Double {
        if (age < 0.0) return 0.0
        if (age < THROW_TICKS) return 120.0
        val decay = ((age - THROW_TICKS) / SPINDOWN_TICKS).coerceIn(0.0, 1.0)
        return 120.0 * (1.0 - decay)
    }

    /**
     * Integral of speedAt: 120 degrees per tick for 30 ticks, then a slowdown adding 120*(d −
     * d²/60). It totals 5400 degrees at age 60 and stays there.
     */
    fun angleAt(age: Double): Double {
        val acceleration = age.coerceIn(0.0, THROW_TICKS.toDouble())
        val deceleration = (age - THROW_TICKS).coerceIn(0.0, SPINDOWN_TICKS.toDouble())
        return 120.0 * (acceleration + deceleration - deceleration * deceleration / (2.0 * SPINDOWN_TICKS))
    }
}
