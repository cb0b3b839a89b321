package com.example.sbwhelldiver.stratagem

/**
 * Colour of the beacon glow, beam and marker. GREEN keeps the marker's default colour, which the
 * beacon smoke test expects on a machine gun call.
 */
enum class StratagemCategory(val beamColor: Int) {
    /**
     * These are 0xRRGGBB with no alpha. RED 0xFF3434 has red 255 and green and blue 52.
     */
    GREEN(0x27BAFF),
    RED(0xFF3434),
}
