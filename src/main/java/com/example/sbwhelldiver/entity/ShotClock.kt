package com.example.sbwhelldiver.entity

// Turns a weapon's RPM into the number of shots due this tick, carrying fractional shots
// over between ticks (credit capped at 4).
class ShotClock {
    private var credit = 0.0
    fun advance(rpm: Int): Int {
        // At 20 ticks per second, rpm/1200 is shots per tick; 600 rpm adds 0.5, firing every other
        // tick.
        credit = (credit + rpm.coerceIn(0, 4800) / 1200.0).coerceAtMost(4.0)
        // Epsilon keeps a credit like 0.9999999 from rounding down a due shot.
        val n = (credit + 1e-9).toInt(); credit -= n.toDouble(); return n
    }
    fun reset() { credit = 0.0 }
}
