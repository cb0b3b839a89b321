/*
 * Defines a fixed stratagem catalogue, where each entry's code is a list of the direction ints
 * below, and lets callers look entries up by id or by item stack and narrow a loadout by partially
 * entered input. Matching compares the code's leading entries to the input so far, so the input
 * [DOWN, UP, RIGHT] keeps machine_gun_sentry and gatling_sentry but drops ems_mortar_sentry, and
 * an empty input keeps every non-null entry.
 */
package com.example.sbwhelldiver.stratagem

import com.example.sbwhelldiver.item.StratagemItem
import net.minecraft.world.item.ItemStack

object Stratagems {

    /**
     * Direction ints run clockwise from UP (0) to LEFT (3); codes and input prefixes are compared
     * as plain ints, so these values must not be changed once codes use them.
     */
    const val UP = 0
    const val RIGHT = 1
    const val DOWN = 2
    const val LEFT = 3

    /** All stratagem definitions, in declared order, which callers see as the fixed catalogue. */
    val definitions = listOf(
        // --- Eagles ---
        StratagemDefinition("eagle_airstrike", listOf(UP, RIGHT, DOWN, RIGHT), StratagemCategory.RED),
        StratagemDefinition("eagle_strafing_run", listOf(UP, RIGHT, RIGHT), StratagemCategory.RED),
        StratagemDefinition("shield_generator", listOf(DOWN, UP, LEFT, RIGHT, LEFT, DOWN)),
        StratagemDefinition("grenadier_battlement", listOf(DOWN, RIGHT, DOWN, LEFT, RIGHT)),
        StratagemDefinition("anti_tank_emplacement", listOf(DOWN, UP, LEFT, RIGHT, RIGHT, RIGHT)),
        StratagemDefinition("hmg_emplacement", listOf(DOWN, UP, LEFT, RIGHT, RIGHT, LEFT)),
        // --- Sentries ---
        StratagemDefinition("machine_gun_sentry", listOf(DOWN, UP, RIGHT, RIGHT, UP)),
        StratagemDefinition("gatling_sentry", listOf(DOWN, UP, RIGHT, LEFT)),
        StratagemDefinition("rocket_sentry", listOf(DOWN, UP, RIGHT, RIGHT, LEFT)),
        StratagemDefinition("autocannon_sentry", listOf(DOWN, UP, RIGHT, UP, LEFT, UP)),
        StratagemDefinition("mortar_sentry", listOf(DOWN, UP, RIGHT, RIGHT, DOWN)),
        StratagemDefinition("gas_mortar_sentry", listOf(DOWN, UP, RIGHT, DOWN, LEFT)),
        StratagemDefinition("ems_mortar_sentry", listOf(DOWN, DOWN, UP, UP, LEFT)),
        StratagemDefinition("flame_sentry", listOf(DOWN, UP, RIGHT, DOWN, UP, UP)),
        StratagemDefinition("laser_sentry", listOf(DOWN, UP, RIGHT, DOWN, UP, RIGHT)),
        // --- Mines ---
        StratagemDefinition("anti_personnel_minefield", listOf(DOWN, LEFT, UP, RIGHT)),
        StratagemDefinition("incendiary_minefield", listOf(DOWN, LEFT, LEFT, DOWN)),
        StratagemDefinition("gas_minefield", listOf(DOWN, LEFT, LEFT, RIGHT)),
        StratagemDefinition("anti_tank_minefield", listOf(DOWN, LEFT, UP, UP)),
        StratagemDefinition("tesla_tower", listOf(DOWN, UP, RIGHT, UP, LEFT, RIGHT)),
    )

    /**
     * Kept out of definitions, so get("eagle_rearm") returns null and it reaches players only
     * through commands.
     */
    val eagleRearm = StratagemDefinition("eagle_rearm", listOf(UP, UP, LEFT, UP, RIGHT))

    /**
     * The command list offered for a given loadout: the loadout itself, preceded by the Eagle rearm
     * command when [hasEagles] is set (by default, when the loadout holds any RED stratagem).
     */
    fun commands(
        loadout: List<StratagemDefinition>,
        hasEagles: Boolean = loadout.any { it.category == StratagemCategory.RED },
    ): List<StratagemDefinition> = if (hasEagles) listOf(eagleRearm) + loadout else loadout

    /**
     * Linear search that returns the first entry with an equal id, or null for an unknown id.
     */
    operator fun get(id: String): StratagemDefinition? = definitions.find { it.id == id }

    fun fromItem(stack: ItemStack): StratagemDefinition? {
        // Returns null when the stack's m_41720_() result is not a StratagemItem or its
        // dropEntityId is null.
        val id = (stack.m_41720_() as? StratagemItem)?.dropEntityId?.m_135815_() ?: return null
        // An id that is not in the catalogue still yields null here.
        return get(id)
    }

    /** Stratagems in [loadout] whose code starts with [prefix]. */
    fun matching(loadout: List<StratagemDefinition?>, prefix: List<Int>): List<StratagemDefinition> =
        loadout.filterNotNull().filter { it.code.size >= prefix.size && it.code.take(prefix.size) == prefix }
}
