/*
 * Draws a 7x7 arrow that points up when unrotated, filling a square of side scale at x, y for each
 * set pixel.
 */
package com.example.sbwhelldiver.client

import net.minecraft.client.gui.GuiGraphics

/** Arrow shape on a 7x7 pixel grid; direction rotates it in quarter turns. */
object ArrowGlyph {
    private val pixels = listOf(
        "...#...",
        "..###..",
        ".#####.",
        "#######",
        "..###..",
        "..###..",
        "..###..",
    )

    fun draw(gui: GuiGraphics, x: Int, y: Int, direction: Int, color: Int, scale: Int = 1) {
        for (row in 0 until 7) for (col in 0 until 7) {
            if (pixels[row][col] != '#') continue
            // Direction 1 turns it right, 2 down and 3 left; for 1 the tip at row 0, col 3 lands
            // at (6, 3). Any other value leaves it pointing up.
            val (dx, dy) = when (direction) {
                1 -> (6 - row) to col
                2 -> (6 - col) to (6 - row)
                3 -> row to (6 - col)
                else -> col to row
            }
            gui.m_280509_(x + dx * scale, y + dy * scale, x + (dx + 1) * scale, y + (dy + 1) * scale, color)
        }
    }
}
